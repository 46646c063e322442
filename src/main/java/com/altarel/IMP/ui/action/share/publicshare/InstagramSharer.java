/*
 * Shares a photo or video by sending an ACTION_SEND intent with a file Uri to the package set on
 * the intent. share() and shareWithUrl() both build a caption from the media title, group data or
 * URL. When a caption exists, an alert is shown, and once it is dismissed the caption is copied to
 * the clipboard and the intent is sent; otherwise the intent is sent at once. setFile, setGroup
 * and setCaptionEnabled take effect only if called before sharing, because the mime type, Uri and
 * caption read those fields.
 */
package com.altarel.IMP.ui.action.share.publicshare;

import android.content.Intent;
import android.net.Uri;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.URL;

import java.io.File;

import unnamed.AppUtils;

public class InstagramSharer extends ShareAction
{
	public enum InstagramSharedContentType
	{
		IMAGE,
		VIDEO,
		RTGROUP
	}
	
	/**
	 * When false, URLs are left out of captions; titles are still used.
	 */
	private boolean captionEnabled = true;
	private String caption;
	private InstagramSharer.InstagramSharedContentType contentType;
	private RealTimesGroup group;
	private File file;

	public InstagramSharer(MediaEntity mediaEntity, String identifier, InstagramSharedContentType contentType, ActionManager.ActionCompletionListener completionListener)
	{
		super(mediaEntity, identifier, "instagram", completionListener);
		this.contentType = contentType;
	}
	
	public void setGroup(RealTimesGroup g)
	{
		this.group = g;
	}
	
	public void share()
	{
		// Builds the caption with no URL.
		caption = buildCaption((String)null);
		
		if (caption != null && !caption.isEmpty())
		{
			showCaptionDialog();
		}
		else
		{
			shareMedia();
		}
	}
	
	public void setFile(File f)
	{
		file = f;		
	}
	
	public void setCaptionEnabled(boolean enabled)
	{
		captionEnabled = enabled;
	}
	
	private void shareMedia()
	{
		Uri uri = getShareUri();
		
		// With no Uri, nothing is launched and notifyCompleted is not called.
		if (uri != null) 
		{
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			shareIntent.setType(getMimeType());
			shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
			shareIntent.setPackage("com.instagram.android");
			App.getInstance().startActivity(shareIntent);
			
			notifyCompleted();
		}
	}
	
	private void showCaptionDialog()
	{
		AlertPresenter.showAlert(R.string.instagram_caption_dialog_title, R.string.instagram_caption_dialog_messsage, 
			new ViewController.PresentationCompletionHandler()
			{
				@Override
				public void viewControllerDidFinishPresentation(ViewController viewController, int resultCode)
				{
					// Runs for any result code of the alert, so the caption is copied and the
					// share goes ahead whichever way the alert closes.
					AppUtils.copyToClipboard(caption, caption);
					shareMedia();
				}
			});
	}
	
	@Override
	protected void shareWithUrl(URL url)
	{
		String sharedUrl = url.getAbsoluteString();
		caption = buildCaption(sharedUrl);
		
		if (caption != null && !caption.isEmpty())
		{
			showCaptionDialog();
		}
		else
		{
			shareMedia();
		}
	}
	
	/**
	 * A set file takes its type from contentType, with RTGROUP treated as video. Otherwise the
	 * entity decides, and an entity that is neither photo nor video gives null.
	 */
	private String getMimeType()
	{
		String type = null;
		
		if (file != null)
		{
			switch (contentType)
			{
				case VIDEO:
				case RTGROUP:
					type = "video/*";
					break;
				default:
					type = "image/*";
					break;
			}
		}
		else
		{
			if (mediaEntity.isPhoto())
			{
				type = "image/*";
			}
			else if (mediaEntity.isVideo())
			{
				type = "video/*";
			}
		}
		
		return type;
	}
	
	/**
	 * Example for VIDEO: a title plus a usable URL gives the with-title link string, and no title
	 * and no URL gives null. RTGROUP with no group set returns null. IMAGE never includes the URL.
	 */
	private String buildCaption(String sharedUrl)
	{
		String caption = null;
		
		switch (this.contentType)
		{
			case VIDEO:
				caption = mediaEntity.getDisplayTitle();
				boolean hasCaption =  (caption != null && !caption.isEmpty());
				
				boolean hasUrl = hasCaption(sharedUrl);
				if (hasUrl)
				{
					if (hasCaption)
					{
						caption = App.getInstance().getString(R.string.instagram_video_caption_link_with_title, caption, sharedUrl);
					}
					else
					{
						caption = App.getInstance().getString(R.string.instagram_video_caption_link_no_title, sharedUrl);
					}
				}
				else
				{
					if (!hasCaption)
					{
						caption = null;
					}
				}

				break;
				
			case RTGROUP:
				if (group != null)
				{
					if (hasCaption(sharedUrl))
					{
						caption = App.getInstance().getString(R.string.instagram_story_caption_with_link, buildGroupCaption(group), sharedUrl);
					}
					else
					{
						caption = buildGroupCaption(group);
					}
				}
				break;
			case IMAGE:
				caption = mediaEntity.getDisplayTitle();
				if (caption == null || caption.isEmpty())
				{
					caption = null;
				}
				break;
		}
		
		return caption;
	}
	
	private Uri getShareUri()
	{
		Uri shareUri = null;
		
		if (file != null)
		{
			shareUri = Uri.fromFile(file);
		}
		else if (mediaEntity != null)
		{
			// The entity must be a MediaItem here, or the cast throws ClassCastException.
			shareUri = Uri.fromFile(((MediaItem)mediaEntity).getAssetUrl().getFile());
		}
		
		return shareUri;
	}
	
	/**
	 * Applied to the shared URL: true only if it is non-empty and captionEnabled is set.
	 */
	private boolean hasCaption(String caption)
	{
		return caption != null && !caption.isEmpty() && captionEnabled;
	}
	
	/**
	 * Reads the flags and date from the group field; buildCaption passes that same object.
	 * Example: title "Beach" with date string D, not user-set and differing from D, gives
	 * "Beach\nD". A user-set title, or one equal to D, stays alone. A missing title falls back to
	 * getDisplayTitle.
	 */
	private String buildGroupCaption(RealTimesGroup group)
	{
		String cap = group.getTitle();
		String date = MediaItemGroup.getDateString(this.group);
		
		// flag 0x40: the title was set by the user
		boolean userhasSetTitle = (this.group.getFlags() & 0x40) != 0;
		boolean hasTitle = cap != null && !cap.isEmpty();
		boolean hasDate = date != null && !date.isEmpty();
		
		if (!hasTitle)
		{
			cap = group.getDisplayTitle();
		}
		else
		{
			if (!userhasSetTitle && hasDate && !cap.equals(date))
			{
				cap = cap  + "\n" + date;
			}
		}
		
		return cap;
	}
}
