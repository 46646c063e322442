/*
 * Stand-in for the CoVi people and vision SDK (vendor, not served): two people that may be the
 * same one, and the faces that would move from the source to the destination.
 */
package covi.sdk.client.people.merge;

import java.util.ArrayList;
import java.util.List;

public class MergeCandidate
{
	private final String sourceId;
	private final String destinationId;
	private final List<String> faceIds;

	public MergeCandidate(String sourceId, String destinationId, List<String> faceIds)
	{
		this.sourceId = sourceId;
		this.destinationId = destinationId;
		this.faceIds = faceIds == null ? new ArrayList<String>() : faceIds;
	}

	public String getSourceId() { return sourceId; }
	public String getDestinationId() { return destinationId; }
	public List<String> getFaceIds() { return faceIds; }
}
