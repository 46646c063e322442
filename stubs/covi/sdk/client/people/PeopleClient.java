/*
 * Stand-in for the CoVi people and vision SDK's client (vendor, not served). It keeps the
 * account's people in this process: detectFaces hands the image to Android's
 * android.media.FaceDetector, addFaces files each new face under a new person (people are joined
 * later by merge, as the real service's suggestions do), and the people can be listed, updated
 * and merged. The terms-of-service answer is kept per account.
 */
package covi.sdk.client.people;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.media.FaceDetector;

import covi.sdk.client.people.model.FaceDetectionResult;
import covi.sdk.client.people.model.MergeRequest;
import covi.sdk.client.people.model.PeopleResponse;
import covi.sdk.client.people.model.PersonInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PeopleClient
{
	private static final int MAX_FACES = 16;
	private static final PeopleClient instance = new PeopleClient();

	private final Map<String, PersonInfo> people = new LinkedHashMap<String, PersonInfo>();
	private final Map<String, String> faceOwner = new HashMap<String, String>();
	private final Map<String, Boolean> tos = new HashMap<String, Boolean>();
	private int nextPerson = 1;
	private int nextFace = 1;

	public static PeopleClient getInstance()
	{
		return instance;
	}

	/** Finds the faces of an image (FaceDetector needs RGB_565 and an even width). */
	public FaceDetectionResult detectFaces(Bitmap image)
	{
		FaceDetectionResult result = new FaceDetectionResult();
		if (image == null)
		{
			return result;
		}
		int width = image.getWidth() & ~1;
		Bitmap bitmap = image;
		if (image.getConfig() != Bitmap.Config.RGB_565 || width != image.getWidth())
		{
			bitmap = Bitmap.createBitmap(width, image.getHeight(), Bitmap.Config.RGB_565);
			new android.graphics.Canvas(bitmap).drawBitmap(image, 0, 0, null);
		}
		FaceDetector.Face[] found = new FaceDetector.Face[MAX_FACES];
		int count = new FaceDetector(bitmap.getWidth(), bitmap.getHeight(), MAX_FACES).findFaces(bitmap, found);
		synchronized (this)
		{
			for (int i = 0; i < count; i++)
			{
				FaceDetector.Face face = found[i];
				if (face == null || face.confidence() < FaceDetector.Face.CONFIDENCE_THRESHOLD)
				{
					continue;
				}
				PointF mid = new PointF();
				face.getMidPoint(mid);
				result.getFaces().add(new FaceDetectionResult.Face("f" + (nextFace++), mid.x, mid.y, face.eyesDistance(), face.confidence()));
			}
		}
		return result;
	}

	/** Files the faces of one item: each face not yet known becomes a new person. */
	public synchronized List<PersonInfo> addFaces(String itemId, FaceDetectionResult result)
	{
		List<PersonInfo> touched = new ArrayList<PersonInfo>();
		for (FaceDetectionResult.Face face : result.getFaces())
		{
			if (faceOwner.containsKey(face.id))
			{
				continue;
			}
			PersonInfo person = new PersonInfo("p" + nextPerson);
			person.setDisplayName("Person " + (nextPerson++)); // the label the service shows until the person is named
			person.getFaceIds().add(face.id);
			people.put(person.getId(), person);
			faceOwner.put(face.id, person.getId());
			face.personId = person.getId();
			touched.add(person);
		}
		return touched;
	}

	public synchronized PeopleResponse getAllPeople()
	{
		PeopleResponse response = new PeopleResponse();
		response.people.addAll(people.values());
		return response;
	}

	/** Applies the fields an update carries; false when the person is unknown. */
	public synchronized boolean updatePerson(PersonInfo update)
	{
		PersonInfo person = people.get(update.getId());
		if (person == null)
		{
			return false;
		}
		if (update.getDisplayName() != null)
		{
			person.setDisplayName(update.getDisplayName());
			person.setName(update.getDisplayName());
		}
		if (update.getTags() != null)
		{
			List<String> tags = new ArrayList<String>();
			for (String tag : update.getTags())
			{
				if (tag != null && !tag.isEmpty())
				{
					tags.add(tag);
				}
			}
			person.setTags(tags);
		}
		if (update.getFavorite() != null)
		{
			person.setFavorite(update.isFavorite());
		}
		return true;
	}

	/** Moves the faces (all when none are named) of the source to the destination; false when either is unknown. */
	public synchronized boolean merge(MergeRequest request)
	{
		PersonInfo source = people.get(request.getSourceId());
		PersonInfo destination = people.get(request.getDestinationId());
		if (source == null || destination == null || source == destination)
		{
			return false;
		}
		List<String> moving = request.getFaceIds().isEmpty() ? new ArrayList<String>(source.getFaceIds()) : request.getFaceIds();
		for (String faceId : moving)
		{
			if (source.getFaceIds().remove(faceId))
			{
				destination.getFaceIds().add(faceId);
				faceOwner.put(faceId, destination.getId());
			}
		}
		if (source.getFaceIds().isEmpty())
		{
			people.remove(source.getId());
		}
		return true;
	}

	public synchronized void setTosAccepted(String accountId, boolean accepted)
	{
		tos.put(accountId, accepted);
	}

	public synchronized boolean isTosAccepted(String accountId)
	{
		return Boolean.TRUE.equals(tos.get(accountId));
	}

	/** Forgets every person (a new account or a test). */
	public synchronized void reset()
	{
		people.clear();
		faceOwner.clear();
		tos.clear();
	}
}
