/*
 * Lists a device's folders over WebDAV and turns the multistatus replies into MediaEntry maps.
 * getFolderListing sends a PROPFIND and passes the reply down through parseItems, readItems,
 * readEntry and readMediaEntry, appending kept entries to the shared activeItems list. readEntry
 * calls getFolderListing again for each subfolder, so a listing walks the tree depth first.
 * registerNotifications runs a full listing from the files root before reconciliation, initialize
 * ensures an upload folder exists, and queryMediaItem fetches one named video through its own
 * client as a MediaItem.
 */
package unnamed;

import android.content.Context;
import android.util.Xml;

import com.altarel.IMP.medialibrary.MediaItem;

import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class NimbusDevice3 extends NimbusDevice {
	public NimbusDevice3(Context context, int state, String id, String name, String baseUrl, String host) {
		super(context, state, id, name, baseUrl, host);
	}

	/**
	 * Falls back to the current time, created before the try, when parsing fails; a null string
	 * throws NullPointerException, which is not caught here.
	 */
	private Date parseDate(SimpleDateFormat formatter, String dateToRead) {

		Date dateToReturn = new Date();
		try {
			// Every Z, not only a trailing one, becomes +0000, so a UTC marker is read as a
			// numeric offset; uppercasing first turns a lowercase z into Z too.
			dateToRead = dateToRead.trim().toUpperCase().replace("Z", "+0000");	
			AppLog.debug("RP-NimbusDevice", "dateToRead " + dateToRead);
			synchronized (formatter) { // one formatter serves the device's threads; it is not thread-safe
				dateToReturn =  formatter.parse(dateToRead);
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dateToReturn;
	}

	/**
	 * Advances to the first D:response start tag and hands the parser, still on it, to readItems;
	 * returns null when D:multistatus closes before any response, so callers check for null.
	 */
	@Override
	protected List parseItems(XmlPullParser parser,
			String remoteId, boolean includeSubfolders,
			String filenameToFind) throws IOException, XmlPullParserException {
		AppLog.debug("RP-NimbusDevice", "readFeed ++");
		List itemToReturn = null;
		while (parser.next() != XmlPullParser.END_TAG
				|| ((parser.getName() != null) && !(parser.getName()
						.equals("D:multistatus")))) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String currTagName = parser.getName();
			AppLog.debug("RP-NimbusDevice", "readFeed currTagName : " + currTagName);
			if (currTagName.equals("D:response")) {
				// readItems starts with next(), so the children of this first response reach it as
				// non-response tags and go to skipSubTree; this entry never becomes a MediaEntry.
				itemToReturn = readItems(parser,
						remoteId, includeSubfolders, filenameToFind);
				break;
			}
		}
		AppLog.debug("RP-NimbusDevice", "readFeed --");
		return itemToReturn;
	}

	/**
	 * Collects one entry per remaining D:response until D:multistatus closes. An entry that
	 * throws, such as one whose href is not a valid URI, is printed and dropped so the rest still
	 * loads; null or empty entries are dropped as well.
	 */
	private List readItems(XmlPullParser parser, String remoteId,
			boolean includeSubFolders, String filenameToFind) throws IOException,
			XmlPullParserException {
		AppLog.debug("RP-NimbusDevice", "readItems ++");
		List entries = new ArrayList();

		while (parser.next() != XmlPullParser.END_TAG
				|| ((parser.getName() != null) && !(parser.getName()
						.equals("D:multistatus")))) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			AppLog.debug("RP-NimbusDevice", "readItems name : " + name);
			if (name.equals("D:response")) {
				MediaEntry newEntry = null;
				try {
					newEntry = readEntry(parser, remoteId, includeSubFolders, filenameToFind);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (newEntry != null && !newEntry.isEmpty()) {
					entries.add(newEntry);
				}
			} else {
				skipSubTree(parser);
			}
		}

		AppLog.debug("RP-NimbusDevice", "readItems --");
		return entries;
	}


	/**
	 * Keeps an entry only when isVideoType accepts it and, if filenameToFind is given, its decoded
	 * name matches exactly; the folder's own entry, a missing or empty MIME type and other types
	 * return null. A text/directory entry with subfolders included starts a nested
	 * getFolderListing on its href, whose entries go straight into activeItems before this returns
	 * null; without subfolders a directory falls through to the video test.
	 */
	private MediaEntry readEntry(XmlPullParser parser, String remoteId,
			boolean includeSubFolders, String filenameToFind) throws IOException,
			URISyntaxException, XmlPullParserException {
		AppLog.debug("RP-NimbusDevice", "readEntry ++");
		MediaEntry entry = readMediaEntry(parser, remoteId, includeSubFolders, filenameToFind);

		MediaEntry newEntry = entry;
		if (newEntry.get("skip") == null) {
			String mimeType = (String) newEntry.get("mime_type");
			if ((mimeType == null) || mimeType.isEmpty()) {
				newEntry = null;
			} else if (mimeType.equals("text/directory")
					&& includeSubFolders) {
				// opening directory
				String newHttpRequest = (String) newEntry
						.get("file_full_path");
				getFolderListing(newHttpRequest, null);
				newEntry = null;
			} else if (isVideoType(mimeType,
					(String) newEntry.get("file_name"))) {
				AppLog.debug("RP-NimbusDevice", "readEntry newEntry's name to keep : "	+ (String) newEntry.get("file_name"));

				AppLog.debug("RP-NimbusDevice", "readEntry filenameToFind to keep : " + filenameToFind);
				if ((filenameToFind != null)
						&& (!filenameToFind.equals((String) newEntry.get("file_name")))) {
					newEntry = null;

				} else {
					AppLog.debug("RP-NimbusDevice", "readEntry --");
				}
			} else {
				newEntry = null;
			}
		} else {
			newEntry = null;
		}
		return newEntry;
	}

	/**
	 * Walks the events of one D:response up to its END_TAG and stores each recognised property
	 * under a fixed key. Unlisted elements are not skipped, so the loop enters container elements
	 * and reaches the property tags inside them. The result is never null.
	 */
	private MediaEntry readMediaEntry(XmlPullParser parser, String remoteId,
			boolean includeSubFolders, String filenameToFind) throws IOException,
			URISyntaxException, XmlPullParserException {

		AppLog.debug("RP-NimbusDevice", "readMediaEntry ++");
		MediaEntry newEntry = new MediaEntry();

		while (parser.next() != XmlPullParser.END_TAG
				|| ((parser.getName() != null) && !(parser.getName()
						.equals("D:response")))) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();
			AppLog.debug("RP-NimbusDevice", "readMediaEntry name : " + name);
			if (name.equals("D:href")) {
				String fullPath = readTextElement(parser, "D:href");
				// An href equal to remoteId is the listed folder itself; the skip mark makes
				// readEntry drop it.
				if ((fullPath != null) && (fullPath.equals(remoteId))) {
					newEntry.put("skip", true);
				} else {
					newEntry.put("file_full_path", fullPath);

					String fileName = PathUtils.getFileName(fullPath);
					fileName =UrlDecoder.decode(fileName);
					newEntry.put("file_name", fileName);

					// new URI throws URISyntaxException for an href a URI cannot hold, which
					// readItems handles by dropping the entry.
					URI uri = new URI(fullPath);
					String filePathSection = uri.getPath();
					AppLog.debug("RP-NimbusDevice", "readMediaEntry filePathSection : " + filePathSection);
					newEntry.put("path", filePathSection);

					String strGroupPath = PathUtils.getParentPath(filePathSection);
					AppLog.debug("RP-NimbusDevice", "readMediaEntry strGroupPath : " + strGroupPath);
					String groupPID = "nimbus://" + getId() + strGroupPath;
					AppLog.debug("RP-NimbusDevice", "readMediaEntry groupPID : " + groupPID);
					String groupTitle = PathUtils.getFileName(strGroupPath);
					AppLog.debug("RP-NimbusDevice", "readMediaEntry groupTitle : " + groupTitle);
					newEntry.put("album_id", groupPID);
					newEntry.put("album", groupTitle);

				}
			} else if (name.equals("D:getlastmodified")) {
				String modified = readTextElement(parser, "D:getlastmodified");
				Date modifiedDate = parseDate(httpDateFormat, modified);
				newEntry.put("modified", modifiedDate);

			} else if (name.equals("D:creationdate")) {
				String added = readTextElement(parser, "D:creationdate");
				Date addedDate = parseDate(isoDateFormat, added);
				newEntry.put("added_date", addedDate);

			} else if (name.equals("D:getcontentlength")) {
				long size = ((Long) readLongElement(parser,
						"D:getcontentlength")).longValue();
				// Autoboxed to Long, the type createMediaItem casts it back to.
				newEntry.put("size", size);

			} else if (name.equals("D:getcontenttype")) {
				String mimeType = readTextElement(parser, "D:getcontenttype");					
				newEntry.put("mime_type", mimeType);

			} else if (name.equals("D:getetag")) {
				String eTag = readTextElement(parser, "D:getetag");					
				// The ETag becomes hash, which createMediaItem uses as the hub asset id when
				// present.
				newEntry.put("hash", eTag);

			} else if (name.equals("D:supportedlock")) {

				skipSubTree(parser);

			}
		}

		AppLog.debug("RP-NimbusDevice", "readMediaEntry --"
				+ " newEntry : " + newEntry.toString());
		return newEntry;
	}
	/**
	 * Serialises a PROPFIND body requesting all properties, with prefix D bound to the DAV:
	 * namespace; serializer errors are rethrown as RuntimeException.
	 */
	private String buildPropfindRequest(String pathToExplore) {
		XmlSerializer xmlMakerSerializer = Xml.newSerializer();

		String propFindRequest = "";
		final StringWriter writer = new StringWriter();
		try {
			xmlMakerSerializer.setOutput(writer);
			xmlMakerSerializer.startDocument("UTF-8", true);
			xmlMakerSerializer.setPrefix("D", "DAV:");

			xmlMakerSerializer.startTag("DAV:", "propfind");

			xmlMakerSerializer.startTag("DAV:", "allprop");
			xmlMakerSerializer.endTag("DAV:", "allprop");

			xmlMakerSerializer.endTag("DAV:", "propfind");

			xmlMakerSerializer.endDocument();

			propFindRequest = writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		return propFindRequest;
	}
	/**
	 * Ensures the upload folder exists: a 404 leads to MKCOL, and only a 201 reply to that
	 * succeeds; any status other than 207 or 404 fails. Reply bodies are not read.
	 */
	@Override
	protected boolean initialize() {
		String httpRequestCommand = null;
		boolean successInitialize = true;
		String hubUploadPath = client.getBaseUrl() + "/files/RPCloud_Upload/";
		hubUploadPath = UrlEncoder.encode(hubUploadPath);

		String propFindRequest = buildPropfindRequest(httpRequestCommand);
		String xmlAnswerToRead = client.sendRequest(propFindRequest,
				hubUploadPath, null);

		AppLog.debug("RP-NimbusDevice", "trying to create upload folder mhttpclient.getStatus() : "	+ client.getStatusCode());
		// 207 Multi-Status means the upload folder already exists
		if (client.getStatusCode() != 207) {
			if (client.getStatusCode() == 404) {
				AppLog.debug("RP-NimbusDevice", "trying to create upload folder");
				client.sendRequest(null, hubUploadPath, "MKCOL");
				if (client.getStatusCode() == 201) {
					successInitialize = true;
				} else {
					successInitialize = false;
				}
			} else {
				successInitialize = false;
			}
		}
		return successInitialize;
	}
	/**
	 * Lists one folder into activeItems, doing nothing when the client, activeItems or the folder
	 * is null. Subfolders are always followed. Exceptions are logged and swallowed, so entries
	 * already added by nested listings stay.
	 */
	protected void getFolderListing(String folderToExplore, String filenameToFind) {

		if ((client != null) && (activeItems != null)) {
			try {

				AppLog.debug("RP-NimbusDevice", "getFolderListing deltaForNimbus querying...HttpRequestToSend : " + folderToExplore);

				if (folderToExplore != null) {

					if (!folderToExplore.endsWith("/")) {
						AppLog.debug("RP-NimbusDevice", "getFolderListing request : "	+ folderToExplore + " needs more characters");
						// This slash-terminated form is both the request target and the remoteId
						// compared with each href.
						folderToExplore = folderToExplore.concat("/");
					}

					String propFindRequest = buildPropfindRequest(folderToExplore);
					String xmlAnswerToRead = client.sendRequest(propFindRequest, folderToExplore, null);

					AppLog.debug("RP-NimbusDevice", "getFolderListing xmlAnswerToRead : " + xmlAnswerToRead);

					if (xmlAnswerToRead != null) {
						// setPath receives the reply before getAnswerParser is called and is reset
						// after the parse; an exception from parseItems skips the reset.
						setPath(xmlAnswerToRead);
						List childrenAnswer = parseItems(getAnswerParser(),
								folderToExplore, true, null);
						setPath(null);
						if (childrenAnswer != null)
							activeItems.addAll(childrenAnswer);
					}

				}

			} catch (Exception e) {
				AppLog.error("RP-NimbusDevice", "ERROR: delta could not reconcile. message : "
						+ e.getMessage());
			}
		}
	}


	/**
	 * Looks in one folder for a video named filenameToFind, using a new WebDavClient rather than
	 * the shared client and passing false for subfolders. Returns the first converted item, or
	 * null when nothing matches or when a request or parse error is logged.
	 */
	public MediaItem queryMediaItem(String requestTitle, String filenameToFind) {
		MediaItem foundMediaItem = null;

		WebDavClient mhttpclient = new WebDavClient(getIdentifierString(), "",
				getType());
		if (mhttpclient != null) {
			try {

				AppLog.debug("RP-NimbusDevice", "deltaForNimbus querying...HttpRequestToSend : " + requestTitle);
				AppLog.debug("RP-NimbusDevice", "request : " + requestTitle);

				if (requestTitle != null) {

					if (!requestTitle.endsWith("/")) {
						AppLog.debug("RP-NimbusDevice", "request : " + requestTitle + " needs more characters");
						requestTitle = requestTitle.concat("/");
					}
					String propFindRequest = buildPropfindRequest(requestTitle);
					String xmlAnswerToRead = mhttpclient.sendRequest(
							propFindRequest, requestTitle, null);

					AppLog.debug("RP-NimbusDevice", "xmlAnswerToRead : " + xmlAnswerToRead);

					if (xmlAnswerToRead != null) {
						List childrenAnswer = readNimbusAnswer(
								xmlAnswerToRead, requestTitle, false,
								filenameToFind);
						NimbusItemToMediaItem FtsListMediaTreeQuery3 = new NimbusItemToMediaItem(
								this);

						MediaListing newListing = FtsListMediaTreeQuery3
								.parseMediaInfoAnswer(childrenAnswer, getId());

						AppLog.debug("RP-NimbusDevice", "runMediaQuery mActiveItems.size() = "
										+ newListing.items.size());
						if (newListing.items.size() > 0) {
							foundMediaItem = newListing.items.get(0);
						}
					}
				}
			} catch (Exception e) {
				AppLog.error("RP-NimbusDevice", "ERROR: delta could not reconcile. message : "
								+ e.getMessage());
			}
		}
		return foundMediaItem;

	}

	@Override
	protected String getUrlSuffix() {
		return "";
	}

	/**
	 * Order matters: the reconciler is reset, the recursive listing from the files root fills
	 * activeItems, reconciliation runs over them, and only then are they cleared.
	 */
	@Override
	protected void registerNotifications() {
		resetReconciler();

		String httpRequestUrl = client.getBaseUrl() + "/files/";

		getFolderListing(httpRequestUrl, null);

		performFullReconciliation();

		clearActiveItems();
	}

}
