/*
 * Builds the SMS share text for a media entity and keeps a recipient list, leaving the actual
 * transmission to subclasses through send(). sendMessage fills a resource format chosen by media
 * kind with a shortened title and a base text, then drops title characters until SmsManager would
 * send the text as one part. formatKddiMessage uses alternate formats with no title. Both write
 * the same shareText field, so the later call wins.
 */
package com.altarel.IMP.sms;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.SmsManager;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.IMPUtil;

import java.util.ArrayList;
import java.util.List;

import sharing.ShareTargetResolver;

public abstract class SmsSender
{
	public enum SmsSenderType
	{
		SMS_INTENT_SENDER,
		SMS_MANAGER_SENDER
	};
	
	protected List<String> recipients;
	protected Context context;
	protected MediaEntity media;
	protected String shareText;
	
	public SmsSender(MediaEntity media)
	{
		this.media = media;
		context = App.getInstance().getContext();
		
		recipients = new ArrayList<String>();
	}
	
	public abstract void send();
	
	/**
	 * The SmsManager path needs API level DONUT or later. The intent path needs
	 * IMPUtil.isAvailable to accept what the share resolver returns for "message".
	 */
	public static boolean isSenderAvailable(SmsSenderType senderType, Context context)
    {
		switch (senderType)
		{
			case SMS_MANAGER_SENDER:
				return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.DONUT);
			
			case SMS_INTENT_SENDER:
				return IMPUtil.isAvailable(ShareTargetResolver.getInstance().resolve("message", false, null));
		}
		
		return false;
    }
	
	/**
	 * True when SmsManager.divideMessage splits the text into more than one part, meaning it would
	 * not fit in a single SMS.
	 */
	public static boolean isMultipart(String text)
	{
		SmsManager smsManager = SmsManager.getDefault();
		ArrayList<String> smsParts = smsManager.divideMessage(text);
		
		if (smsParts.size() > 1)
		{
			return true;
		}
		else 
		{
			return false;
		}
	}
	
	/**
	 * Null or empty recipients return false; duplicates are added again because the list is not
	 * checked.
	 */
	public boolean addRecipient(String recipient)
    {
		if (recipient != null && !recipient.isEmpty())
		{
			recipients.add(recipient);
			return true;
		}
		else
		{
			return false;
		}
    }
	
	public void sendMessage(String baseText)
    {
		if (media != null)
		{
			// Get the media title and strip any quotes at the extremes of th string
			// This media title is our copyText. If this cant fit in single part message then we need to truncate it
			String mediaTitle = getMediaTitle();
			String copyText = (mediaTitle != null) ? stripQuotes(mediaTitle) : "";
			String lastCopy = copyText;
			setShareText(baseText, copyText);
			
			// Check if the string needs truncating
			while (isMultipart(shareText) && copyText.length() > 1)
			{
				copyText = copyText.substring(0, copyText.length() - 1);
				
				// We have changed the copy text so we need to re-set the share text and re-test for length
				setShareText(baseText, copyText);
			}
			
			if (copyText.length() != lastCopy.length()) // We did truncate it if the text is different than our original lastCopy
			{
				// Example: a 30-char title trimmed to 20 becomes its first 17 chars plus "...", so
				// the dots replace tail characters rather than lengthening the text that just fit.
				copyText = truncateText(copyText);
				setShareText(baseText,copyText);
			}
		}
	}
	
	public void formatKddiMessage(String baseText)
	{
		setKddiShareText(baseText);
	}
	
	/**
	 * Titles over 40 chars become their first 37 plus "..." (40 in total). A title whose original
	 * length is 2 or more is then wrapped in double quotes, which sendMessage strips again before
	 * formatting.
	 */
	private String getMediaTitle()
	{
		if (media == null)
		{
			return null;
		}
		
		String title = media.getTitle();
		if (title != null)
		{
			int len = title.length();
			if (len > 40)
			{
				title = title.substring(0, 37) + "...";
			}
			
			if (len > 1)
			{
				title = "\"" + title + "\"";
			}
		}
		
		return title;
	}
	
	/**
	 * The kinds are checked in the order story, video, photo, album or collection, and the first
	 * match picks the format. If none matches, shareText keeps its previous value.
	 */
	private void setShareText(String baseText, String copyText)
	{
		Resources resources = App.getInstance().getResources();
		
		if (media != null)
		{
			if (media.isStory())
			{
				shareText = resources.getString(R.string.sms_share_story_format, copyText, baseText);
			}
			else if (media.isVideo())
			{
				shareText = resources.getString(R.string.sms_share_video_format, copyText, baseText);
			}
			else if (media.isPhoto())
			{
				shareText = resources.getString(R.string.sms_share_photo_format, copyText, baseText);
			}
			else if (media.isAlbum() || media.isCollection())
			{
				shareText = resources.getString(R.string.sms_share_album_format, copyText, baseText);
			}
		}
	}
	
	private void setKddiShareText(String baseText)
	{
		Resources resources = App.getInstance().getResources();
		
		if (media != null)
		{
			if (media.isStory())
			{
				shareText = resources.getString(R.string.sms_share_story_format_kddi_au, baseText);
			}
			else if (media.isVideo())
			{
				shareText = resources.getString(R.string.sms_share_video_format_kddi_au, baseText);
			}
			else if (media.isPhoto())
			{
				shareText = resources.getString(R.string.sms_share_photo_format_kddi_au, baseText);
			}
			else if (media.isAlbum() || media.isCollection())
			{
				shareText = resources.getString(R.string.sms_share_album_format_kddi_au, baseText);
			}
		}
	}
	
	
	
	private String stripQuotes(String text)
    {
		// Removes one double quote at the start and one at the end, if present; inner quotes stay.
		return text.replaceAll("^\"|\"$", "");
    }
	
	private String truncateText(String originaltext)
	{
		String truncatedText = originaltext;
		
		if (truncatedText.length() > 3)
		{
			truncatedText = truncatedText.substring(0, truncatedText.length() - 3);
			truncatedText = truncatedText + "...";
		}
		
		return truncatedText;
	}
}
