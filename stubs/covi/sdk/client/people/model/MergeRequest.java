/*
 * Stand-in for the CoVi people and vision SDK (vendor, not served): a request to merge one person
 * (the source) into another (the destination), optionally only some of its faces.
 */
package covi.sdk.client.people.model;

import java.util.ArrayList;
import java.util.List;

public class MergeRequest
{
	private String sourceId;
	private String destinationId;
	private List<String> faceIds = new ArrayList<String>();

	public String getSourceId() { return sourceId; }
	public void setSourceId(String sourceId) { this.sourceId = sourceId; }
	public String getDestinationId() { return destinationId; }
	public void setDestinationId(String destinationId) { this.destinationId = destinationId; }
	public List<String> getFaceIds() { return faceIds; }
	public void setFaceIds(List<String> faceIds) { this.faceIds = faceIds == null ? new ArrayList<String>() : faceIds; }
}
