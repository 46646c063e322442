/*
 * Stand-in for the CoVi people and vision SDK (vendor, not served): the faces found in one image,
 * each with its place (the midpoint between the eyes), the eyes' distance and the confidence.
 */
package covi.sdk.client.people.model;

import java.util.ArrayList;
import java.util.List;

public class FaceDetectionResult
{
	public static class Face
	{
		public final String id;
		public final float x;
		public final float y;
		public final float eyesDistance;
		public final float confidence;
		public String personId;

		public Face(String id, float x, float y, float eyesDistance, float confidence)
		{
			this.id = id;
			this.x = x;
			this.y = y;
			this.eyesDistance = eyesDistance;
			this.confidence = confidence;
		}
	}

	private final List<Face> faces = new ArrayList<Face>();

	public List<Face> getFaces() { return faces; }

	public int getFaceCount() { return faces.size(); }
}
