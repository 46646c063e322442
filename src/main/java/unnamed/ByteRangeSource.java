/*
 * Declares a byte source that can be limited to a start–end range, written and read in chunks, and
 * queried for its name, MIME type, position, offset, size and length.
 */
package unnamed;

public interface ByteRangeSource {
	
	public void setRange(long start, long end);
	
	public void writeChunkRange(byte [] block, int start, int len);

	public void writeChunk(byte[] block, int offset);

	public void readChunk(byte[] block, int offset, long chunkId);

	public void readChunkAt(byte [] block, int len, long position);

	public String getName();
	
	public String getMimeType();
	
	public long getPosition();
	
	public long getOffset();
	
	public long getSize();
	
	public long getLength();
}
