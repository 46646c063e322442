/*
 * Pairs a size parsed from a folder name with the image path listed for it.
 */
package unnamed;

final class ImageVariant
{
	public ImageVariant(int sizeParam, String urlParam)
	{
		size = sizeParam;
		url = urlParam;
	}

	public int size;
	public String url;
}
