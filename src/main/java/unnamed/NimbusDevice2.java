/*
 * Talks to a device through XML requests posted to the /NimbusAPI path and turns its directory
 * answers into MediaEntry maps of video files. Each request is a nimbus element with api and
 * operation attributes and an optional path child, built by buildRequestXml. Answers are read with
 * a pull parser whose root must be a nimbus element with an errcode attribute.
 * registerNotifications starts a listing at /storage: getFolderListing posts getDir, parseItems
 * walks items and entries, and readEntry keeps a video entry or, for a folder, calls
 * getFolderListing again, so the tree is walked depth first. Results collect in the shared
 * activeItems list rather than in return values.
 */
package unnamed;

import com.altarel.util.URL;

import android.content.Context;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class NimbusDevice2 extends NimbusDevice
{
	public NimbusDevice2(Context context, int devType,
			String accessUrl, String namespace,
			String devTitle, String devSubTitle)
	{
		super(context, devType, accessUrl, namespace, devTitle,
				devSubTitle);
	}

	
	///////////////////////////////////////////////////////////////////////
	/////////////////////// overridable implementations ///////////////////
	///////////////////////////////////////////////////////////////////////
	@Override
	protected boolean initialize()
	{		
		// Creates /RPCloud_Upload with an mkdir POST. Success needs status 200, a body and an
		// accepted errcode; parseShortAnswer gives -1 for an answer that cannot be parsed or has
		// no errcode, which fails.
		boolean	ok = false;
		final String baseUrl 			= this.client.getBaseUrl();
		final String mkdirRequest		= mkdirRequest("/RPCloud_Upload");
		final String xmlAnswerBody 		= this.client.sendRequest(mkdirRequest, baseUrl, "POST");
		
    	AppLog.debug("RP-NimbusDevice", "trying to create upload folder mhttpclient.getStatus() : " + this.client.getStatusCode2());
    	AppLog.debug("RP-NimbusDevice", "trying to create upload folder xmlAnswerBody : " + xmlAnswerBody);
           
		
		if (  this.client.getStatusCode2() == HttpStatus.SC_OK &&  xmlAnswerBody != null )
		{
			final int errCode = this.parseShortAnswer(xmlAnswerBody);

			if ( errCode == 0 || errCode == 17 ) // 17: folder already exists
				ok = true;
		}
        
		return ok;
	}


   /**
    * Builds a getDir request with no path child, since buildRequestXml omits a null path.
    */
   protected String getLastRefreshTime()
   {
		String lastUpdated = null;
		String xmlGetDirRequest = this.getDirRequest(lastUpdated); 
		return xmlGetDirRequest;
   }

	
	
	
	
   /**
    * Answers whose errcode is missing or not 0 give null, and so do answers with no items child.
    * If several items children occur, only the last one's list is returned.
    */
   @Override
   protected List parseItems(XmlPullParser parser, String parentPid, boolean isContainer, String fileNameToFind) throws IOException, XmlPullParserException
   {
		AppLog.debug("RP-NimbusDevice", "readFeed ++");

		List		objects = null;
		
		parser.require(XmlPullParser.START_TAG, this.getNamespace(), "nimbus");
		String currTagName = parser.getName();
		
		//read attributes of nimbus tag
		if (currTagName.equals("nimbus"))
		{
			String errCode = parser.getAttributeValue(null, "errcode");
			if ( errCode == null || !errCode.equalsIgnoreCase("0") )
			{
				return objects;
			}
		}

		// Non-items children are skipped whole, so the loop stops at </nimbus>.
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			currTagName = parser.getName();
			
			if (currTagName.equals("items"))
			{
				objects = readItems(parser, parentPid, true, fileNameToFind);
				continue;
			}

			this.skipSubTree(parser);
		}

		AppLog.debug("RP-NimbusDevice", "readFeed --");
		return objects;
	}
   
   @Override
   public void fetchInfo(URL httpUrl, int width, int height, int containerType, InfoCallback callback)
	{
		// The resolved URL goes straight to the callback with null as the third argument.
		URL resolvedUrl = ArtworkUrls.resolveForType(httpUrl, width, height, client.getBaseUrl(), getType(), containerType);
		if(callback != null)
			callback.onInfo(this, resolvedUrl, null);
	}
	
	
   
   
	
	///////////////////////////////////////////////////////////////////////
	/////////////////////// internal implementations //////////////////////
	///////////////////////////////////////////////////////////////////////
	
	protected void getFolderListing(final String parentPid, final String relativeFilePath)
	{
		// Entries are appended to the shared activeItems list instead of returned, which is how
		// folders reached through readEntry add their contents too. Any exception ends only this
		// listing, with a logged error.
		if ( client == null || activeItems == null )
			return;
		
		try
		{		
			final String baseUrl 			= this.client.getBaseUrl();
			final String getLastDriveRefreshRequest	= getLastRefreshTime();
			String xmlAnswerBody 			= null;
			xmlAnswerBody = this.client.sendRequest(getLastDriveRefreshRequest, baseUrl, "POST");
			
			AppLog.debug("RP-NimbusDevice", "getFolderListing deltaForNimbus Media Drive querying... relativeFilePath : " + relativeFilePath);
			final String getDirRequest				= this.getDirRequest(relativeFilePath);
			xmlAnswerBody 							= this.client.sendRequest(getDirRequest, baseUrl, "POST");
	
			if ( xmlAnswerBody != null )
			{
				// A nested listing started inside parseItems does its own setPath and reset before
				// this parse continues.
				this.setPath(xmlAnswerBody);
				final List objects = parseItems(this.getAnswerParser(), relativeFilePath, true, null);
				this.setPath((String)null);
				
				if ( objects != null )
					activeItems.addAll(objects);
			}
	
		}
		catch ( final Exception e )
		{
			AppLog.error("RP-NimbusDevice", "ERROR: delta could not reconcile. message : " + e.getMessage());
		}
	}
	

	
	
   
   

   
	/**
	 * Keeps each entry that is non-null and non-empty. readEntry is always given true for
	 * isContainer here, so every folder entry is descended into.
	 */
	private List readItems(XmlPullParser parser, String parentPid, boolean isContainer, String fileNameToFind) throws IOException, XmlPullParserException
	{
		AppLog.debug("RP-NimbusDevice", "readItems ++");

		List objects = new ArrayList();

		parser.require(XmlPullParser.START_TAG, this.getNamespace(), "items");
		while(parser.next() != XmlPullParser.END_TAG)
		{
			if(parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			String currTagName = parser.getName();
			if (currTagName.equals("entry"))
			{
				MediaEntry readObject = null;
				final int entryDepth = parser.getDepth();
				
				try
				{
					readObject = readEntry(parser, parentPid, true, fileNameToFind);
				}
				catch(Exception	e)
				{
					e.printStackTrace();
					// After a failed entry, advance to that entry's own end tag. An END_TAG
					// reports the same depth as its START_TAG, so the loop stops at </entry> and
					// the outer loop moves on to the next sibling. END_DOCUMENT bounds the loop on
					// truncated input.
					while ( parser.getEventType() != XmlPullParser.END_DOCUMENT
							&& (parser.getDepth() > entryDepth || parser.getEventType() != XmlPullParser.END_TAG) )
						parser.next();
				}
				
				if ( readObject != null && !readObject.isEmpty())
					objects.add(readObject);
				continue;
			}

			this.skipSubTree(parser);
		}

		AppLog.debug("RP-NimbusDevice", "readItems --");
		return objects;
	}
	
	
	
   /**
    * Returns the root's errcode as an int, or -1 when it is absent. A non-numeric value throws
    * NumberFormatException, which parseShortAnswer turns into -1.
    */
   private int readShortAnswer(XmlPullParser parser) throws IOException, XmlPullParserException
   {
		AppLog.debug("RP-NimbusDevice", "readShortAnswer ++");

		int errCode = -1;

		parser.require(XmlPullParser.START_TAG, this.getNamespace(), "nimbus");
		String currTagName = parser.getName();
		
		//read attributes of nimbus tag
		if (currTagName.equals("nimbus"))
		{
			String errCodeStr = parser.getAttributeValue(null, "errcode");
			if ( errCodeStr != null )
			{
				errCode = Integer.valueOf(errCodeStr);
			}
		}

		AppLog.debug("RP-NimbusDevice", "readShortAnswer -- ErrCode : " + errCode);
		return errCode;
   }
	
	
   
	
	/**
	 * An entry with a skip key or no is_dir is dropped. A directory inside a container starts a
	 * nested listing of its path and is itself dropped. Any other entry is kept only if
	 * isVideoType accepts it and, when fileNameToFind is set, its file_name equals that name
	 * exactly.
	 */
	private MediaEntry readEntry(XmlPullParser parser, String parentPid, boolean isContainer, String fileNameToFind) throws IOException, XmlPullParserException
	{
		AppLog.debug("RP-NimbusDevice", "readEntry ++");

		MediaEntry newEntry = this.readMediaEntry(parser, parentPid, isContainer, fileNameToFind);
		if ( newEntry.get("skip") != null )
		    newEntry = null;
		else
		{
			final String isdir = (String)newEntry.get("is_dir");
			
			if ( isdir == null || isdir.isEmpty() )
			{
				newEntry = null;
			}
			else if ( isdir.equals("true") && isContainer )
			{
				// descend into the folder; its entries are added by the listing itself
				AppLog.debug("RP-NimbusDevice", "looking into folder : "+ (String)newEntry.get("path"));
				getFolderListing(null, (String)newEntry.get("path"));
				newEntry = null;
			}
			else if ( isVideoType(isdir, (String)newEntry.get("file_name")) )
			{
				AppLog.debug("RP-NimbusDevice", "readEntry newEntry's name to keep : " + newEntry.get("file_name"));
				AppLog.debug("RP-NimbusDevice", "readEntry filenameToFind to keep : " + fileNameToFind);
				if ( fileNameToFind != null && !fileNameToFind.equals(newEntry.get("file_name")) )
					newEntry = null;
				else
					AppLog.debug("RP-NimbusDevice", "readEntry --");
			}
			else
			{
				newEntry = null;
			}
		}
		
		return newEntry;
	}


	
	

   /* request for the given operation, without a path */ 
   public static synchronized String buildRequest(String operation) 
   {
	   // buildRequest("getNimbusInfo") yields a nimbus element with api 1.0, operation
	   // getNimbusInfo and no path child; discovery probes and startPingDevice send this.
	   return buildRequestXml(operation, null);
   }
   
   
   /* message for getting nimbus directory */ 
   private String getDirRequest(String path) 
   {
	   return buildRequestXml("getDir", path);
   }
   
   
   /* message for creating directory */ 
   private String mkdirRequest(String path) 
   {
	   return buildRequestXml("mkdir", path);
   }
   
   
   
   /**
    * Writes an XML declaration and one nimbus element. A path child is added only for a non-null,
    * non-empty path, so getDir("/storage") nests <path>/storage</path> and getDir(null) has none.
    * Serializer errors become unchecked RuntimeExceptions.
    */
   private static String buildRequestXml(String operation, String path)
   {	 
	   XmlSerializer serializer = Xml.newSerializer();
	   StringWriter writer = new StringWriter();
	   try 
	   {
		   serializer.setOutput(writer);
		   serializer.startDocument("UTF-8", true);

		   serializer.startTag("", "nimbus");// <nimbus>
		   serializer.attribute("", "api", "1.0");// api=1.0
		   serializer.attribute("", "operation", operation);

		   if ( path != null && !path.isEmpty() )
		   {
			   serializer.startTag("", "path");// <path>
			   serializer.text(path);
			   serializer.endTag("", "path");// </path>
		   }
		   
		   serializer.endTag("", "nimbus");// </nimbus>   
		   serializer.endDocument();

		   return writer.toString();
	   } 
	   catch (Exception e) 
	   {
		   throw new RuntimeException(e);
	   }
   }
   
	
	
	
	/**
	 * Copies known children into map keys and skips any other child; is_dir comes from an
	 * attribute and is stored as text.
	 */
	private MediaEntry readMediaEntry(XmlPullParser parser, String path, boolean isContainer, String fileNameToFind) throws IOException, XmlPullParserException
	{
		AppLog.debug("RP-NimbusDevice", "readMediaEntry ++");

		parser.require(XmlPullParser.START_TAG, this.getNamespace(), "entry");
		MediaEntry newEntry = new MediaEntry();
		
		String currTagName = parser.getName();

		//read attributes of entry tag
		if (currTagName.equals("entry"))
		{
			String name = parser.getAttributeValue(null, "is_dir");
			
			if ( name != null )
				newEntry.put("is_dir", name);
		}
		
		while (parser.next() != XmlPullParser.END_TAG)
		{
			if(parser.getEventType() != XmlPullParser.START_TAG)
				continue;

			currTagName = parser.getName();

			if ( currTagName.equals("path") )
			{
				String test = readTextElement(parser, "path");
				String currPath = path + "/" + test;
				newEntry.put("file_name", test);

				newEntry.put("path", currPath);
				
				String parentPid = "nimbus://" + getDeviceId() + path;
				
				AppLog.debug("RP-NimbusDevice", "readMediaEntry groupPID : " + parentPid);
				
				String groupTitle = PathUtils.getFileName(path);
				
				AppLog.debug("RP-NimbusDevice", "readMediaEntry groupTitle : " + groupTitle);

				
				newEntry.put("album_id", parentPid);
				newEntry.put("album", groupTitle);
				
				continue;
			}
			
			if ( currTagName.equals("modified") )
			{
				final Long longDate = readLongElement(parser, "modified");
				newEntry.put("modified_long_format", longDate);
				continue;
			}
			
			if( currTagName.equals("bytes") )
			{
				Long size = readLongElement(parser, "bytes");
				newEntry.put("size", size.longValue());
				continue;
			}
			
			
			
			if( currTagName.equals("duration") )
			{
				Long durationMs 		= readLongElement(parser, "duration");
				newEntry.put("duration", durationMs);
				continue;
			}


			if( currTagName.equals("height") )
			{
				final Integer height = readIntElement(parser, "height");
				newEntry.put("height", height);
				continue;
			}
			
			if( currTagName.equals("width") )
			{
				final Integer width = readIntElement(parser, "width");
				newEntry.put("width", width);
				continue;
			}

			
			if( currTagName.equals("added_date") )
			{
				final Long longDate = readLongElement(parser, "added_date");
				newEntry.put("added_date_long_format", longDate);
				continue;
			}
			
			
			if( currTagName.equals("title") )
			{
				newEntry.put("title", readTextElement(parser, "title"));
				continue;
			}

			
			if( currTagName.equals("album_id") )
			{
				newEntry.put("album_id", readTextElement(parser, "album_id"));
				continue;
			}
			
			if( currTagName.equals("album") )
			{
				newEntry.put("album", readTextElement(parser, "album"));
				continue;
			}

			if( currTagName.equals("thumbnail") )
			{
				String thumbnailURL = readTextElement(parser, "thumbnail");
				newEntry.put("thumbnail", thumbnailURL);
				continue;
			}
			
			if( currTagName.equals("mime_type") )
			{
				newEntry.put("mime_type", readTextElement(parser, "mime_type"));
				continue;
			}

			if( currTagName.equals("file_count") )
			{
				newEntry.put("file_count", readTextElement(parser, "file_count"));
				continue;
			}
			
			skipSubTree(parser);
		}

		
		AppLog.debug("RP-NimbusDevice", "readMediaEntry -- newEntry : " + newEntry.toString());
		
		return newEntry;
	}
	

	
	
   
   /**
    * Any failure, including a non-numeric errcode, returns -1, the same value as a missing
    * errcode. The stream is closed either way.
    */
   public int parseShortAnswer(String nimbusAnswer)
   {
		AppLog.debug("RP-NimbusDevice", "parseShortAnswer ++");
		int nimbusInfo = -1;
		InputStream in = null;
		
		try 
		{
			in = new ByteArrayInputStream(nimbusAnswer.getBytes("UTF-8"));
			XmlPullParser parser = Xml.newPullParser();				
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(in, null);
			parser.nextTag();
			
			nimbusInfo = readShortAnswer(parser);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			AppLog.debug("RP-NimbusDevice", "parseShortAnswer -- after parsing ERROR");
			return -1;
		}
		finally
		{
			try 
			{
				if (in != null)
					in.close();
			}
			catch(Exception e1) 
			{
				e1.printStackTrace();
			}
		}

		return nimbusInfo;
   }
   

	
 	@Override
 	protected void registerNotifications() 
 	{
 		// Order matters: the reconciler is reset, getFolderListing fills activeItems from /storage
 		// and all nested folders, performFullReconciliation runs, and clearActiveItems then
 		// empties the list.
 		resetReconciler();
 		
		getFolderListing(null, "/storage");
	    
		performFullReconciliation();
		clearActiveItems();
		
 	}


 	@Override
 	protected String getUrlSuffix()
 	{

 	   return "/NimbusAPI";
 	}


	
	
	@Override
	public void startPingDevice()
	{
		// Uses the same getNimbusInfo request that discovery uses to probe devices.
		super.pingDevice(NimbusDevice2.buildRequest("getNimbusInfo"));
	}
	
	
}
