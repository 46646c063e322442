/*
 * Shows one share event of a media entity as a single row: an avatar, a title, an optional like
 * count and, for owned non-public shares, a like toggle button. setSocialInfo binds the pair and
 * fills the children, and onMeasure/onLayout pick the public or participant arrangement from
 * shareEvent.isPublic(). While attached, the view listens for "sm.socialinfo.changed" and
 * refreshes the like state on the UI thread. Touches on the likes text and like button are routed
 * by hand through enlarged hit rectangles, and clicks open modal view controllers or toggle the
 * like through SocialInfoManager.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.medialibrary.ShareParticipant;
import com.altarel.IMP.ui.viewcontroller.AvatarPlaceholders;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.social.LikesViewController;
import com.altarel.IMP.ui.viewcontroller.social.ParticipantsViewController;
import com.altarel.IMP.ui.viewcontroller.social.ShareOptionsViewController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationListener;

import backend.app.cloud.social.SocialInfo;
import backend.app.cloud.social.SocialInfoChange;
import backend.app.cloud.social.SocialInfoManager;

import java.util.List;

public final class SocialView extends ViewGroup implements View.OnClickListener, NotificationListener, ViewController.PresentationCompletionHandler
{
	/**
	 * Set from index 3 of the styled attributes; the button is shown only when this is true and
	 * the share is owned.
	 */
	private boolean showsLikeButton;
	
	private boolean showsLikes;
	
	/**
	 * When true and the share note is not empty, a non-public title becomes a two-line bold name
	 * plus note.
	 */
	private boolean showsShareNote;
	
	/**
	 * Guards the observer registration so attach/detach add and remove it at most once each.
	 */
	private boolean registered;
	
	private MediaEntity mediaEntity;
	
	private ShareEvent shareEvent;
	
	private ImageView avatarView;
	
	private TextView titleView;
	
	private TextView likesView;
	
	private ImageButton likeButton;
	
	/**
	 * Last like count shown; updateLikes compares the new count with it to decide whether to
	 * change the text and fade it.
	 */
	private int likeCount;
	
	/**
	 * Child chosen on ACTION_DOWN that receives the rest of the gesture; cleared only on
	 * ACTION_CANCEL.
	 */
	private View pressedView;
	
	/**
	 * Copy of the pressed child's hit rect grown by touchSlop; MOVE and UP count as inside only
	 * within it.
	 */
	private Rect touchArea;
	
	private int touchSlop;
	
	/**
	 * Filled in onLayout; stays empty (so contains() is false) when the child is gone or has no
	 * width.
	 */
	private Rect likesHitRect;
	
	private Rect likeButtonHitRect;
	
	/**
	 * 10dp in pixels, e.g. 20px at density 2.0, added on every side of the hit rects so small
	 * children are easier to press.
	 */
	private int hitSlopPadding;
	
	
	public SocialView(Context context)
	{
		this(context, null);
	}
	
	
	public SocialView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	
	public SocialView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		Resources resources = context.getResources();
		int iconSize = resources.getDimensionPixelSize(R.dimen.sv_icon_size);
		int titleSize = resources.getDimensionPixelSize(R.dimen.sv_text_spec);
		int likesSize = resources.getDimensionPixelSize(R.dimen.sv_text_spec);
		
		this.showsLikeButton = true;
		this.showsLikes = true;
		this.showsShareNote = false;
		
		this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		this.likesHitRect = new Rect();
		this.likeButtonHitRect = new Rect();
		// Computed once from the display metrics at construction time.
		this.hitSlopPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, resources.getDisplayMetrics());
		
		setFocusable(false);
		
		if (attrs != null)
		{
			// Indices 0-5 are read by position: 0-2 are sizes in pixels, 3-5 the show flags;
			// values not given keep the defaults set above.
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ToolbarLayout);
			
			try
			{
				showsLikeButton = a.getBoolean(3, showsLikeButton);
				showsLikes = a.getBoolean(4, showsLikes);
				showsShareNote = a.getBoolean(5, showsShareNote);
				iconSize = a.getDimensionPixelSize(0, iconSize);
				titleSize = a.getDimensionPixelSize(1, titleSize);
				likesSize = a.getDimensionPixelSize(2, likesSize);
			}
			finally
			{
				// Recycle in finally so the TypedArray is released even if a read throws.
				a.recycle();
			}
		}
		
		// participant avatar image view
		avatarView = new ImageView(context);
		avatarView.setContentMode(2);
		avatarView.setMaskType(1);
		avatarView.setBorderWidthDips(1.0f);
		avatarView.setBorderColor(0xffffffff);
		avatarView.setOnClickListener(this);
		// Fixed square size of iconSize; measureChildWithMargins later uses these params.
		addView(avatarView, new MarginLayoutParams(iconSize, iconSize));
		
		// title text view
		titleView = new TextView(context);
		titleView.setPadding(resources.getDimensionPixelSize(R.dimen.sv_icon_label_gap), 0, 0, 0);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleSize);
		titleView.setTextColor(0xffffffff);
		titleView.setSingleLine();
		titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
		titleView.setOnClickListener(this);
		addView(titleView);
		
		// like count text view
		likesView = new TextView(context);
		likesView.setPadding(resources.getDimensionPixelSize(R.dimen.sv_label_likes_gap), 0, 0, 0);
		likesView.setTextSize(TypedValue.COMPLEX_UNIT_PX, likesSize);
		// Starts transparent with a zero-count text; updateLikes sets the real text and alpha once
		// content is bound.
		likesView.setText(resources.getString(R.string.n_likes, 0));
		likesView.setTextColor(0xffffffff);
		likesView.setSingleLine();
		likesView.setEllipsize(TextUtils.TruncateAt.END);
		likesView.setAlpha(0.0f);
		likesView.setOnClickListener(this);
		likesView.setVisibility(showsLikes ? VISIBLE : GONE);
		addView(likesView);
		
		// like toggle button
		likeButton = new ImageButton(context);
		// Resource 0 removes the default button background so only the like drawable shows.
		likeButton.setBackgroundResource(0);
		likeButton.setPadding(0, 0, 0, 0);
		likeButton.setImageResource(R.drawable.btn_action_like);
		likeButton.setOnClickListener(this);
		addView(likeButton);
	}
	
	
	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams()
	{
		// Children added without params get MarginLayoutParams, which the casts in the layout
		// methods rely on.
		return new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	
	public MediaEntity getMediaEntity()
	{
		return mediaEntity;
	}
	
	
	public ShareEvent getShareEvent()
	{
		return shareEvent;
	}
	
	
	public void setSocialInfo(MediaEntity mediaEntity, ShareEvent shareEvent)
	{
		// Compared by reference, so binding the same pair again does nothing.
		if (this.mediaEntity != mediaEntity || this.shareEvent != shareEvent)
		{
			this.mediaEntity = mediaEntity;
			this.shareEvent = shareEvent;
			
			// Content is filled only when both are non-null; otherwise the children are reset and
			// onMeasure reports 0x0.
			if (this.mediaEntity != null && this.shareEvent != null)
				bindContent(this.mediaEntity, this.shareEvent);
			else
				clearContent();
			
			requestLayout();
		}
	}
	
	
	public void setShowsLikeButton(boolean value)
	{
		if (showsLikeButton != value)
		{
			showsLikeButton = value;
			
			// Only an owned, bound share shows the button; in any other case the flag just takes
			// effect on the next updateLikes.
			if (mediaEntity != null && shareEvent != null && shareEvent.isOwned())
			{
				// updateLikes is used instead of setting VISIBLE so the selected state is
				// refreshed from the manager too.
				if (showsLikeButton)
					updateLikes(false);
				else
					likeButton.setVisibility(GONE);
			}
		}
	}
	
	
	public void setShowsLikes(boolean value)
	{
		if (showsLikes != value)
		{
			showsLikes = value;
			
			// No requestLayout here; visibility changes on the child request a layout themselves.
			likesView.setVisibility(showsLikes ? VISIBLE : GONE);
		}
	}
	
	
	public void setShowsShareNote(boolean value)
	{
		if (showsShareNote != value)
		{
			showsShareNote = value;
			
			// Rebuilds the title text and its line mode, which differ when a share note is shown.
			updateTitle();
		}
	}
	
	
	// refreshes the like state on the UI thread when the social info of the shown entity changes
	@Override
	public void handleNotification(String notificationName, final Object sender, Object args)
	{
		if (notificationName == "sm.socialinfo.changed")
		{
			// The notification may arrive off the UI thread, so the check and refresh run later on
			// it; mediaEntity and shareEvent are read when the runnable runs, not when the
			// notification came.
			post(new Runnable()
			{
				@Override
				public void run()
				{
					SocialInfoChange si = (SocialInfoChange) sender;
					if (si.matches(mediaEntity, shareEvent))
					{
						refreshIfFlagsChanged(si.getFlags());
					}
				}
			});
		}
	}
	
	
	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
		// Skipped in edit mode so the layout preview does not touch NotificationCenter.
		if ((!registered) && (!isInEditMode()))
		{
			registered = true;
			NotificationCenter.getInstance().addObserver(this, "sm.socialinfo.changed");
		}
	}
	
	
	@Override
	public void onClick(View v)
	{
		// Public shares open share options from avatar or title and have no like toggle; others
		// open the participant list or toggle the like.
		if (shareEvent.isPublic())
		{
			if (v == avatarView || v == titleView)
				presentShareOptions();
			
			// Alpha above zero means a like count is showing, so a faded-out count does not open
			// the likes screen.
			if (v == likesView && likesView.getAlpha() > 0.0f)
				presentSocialInfo();
		}
		else
		{
			if (v == avatarView || v == titleView)
				presentParticipants();
			
			if (v == likesView && likesView.getAlpha() > 0.0f)
				presentSocialInfo();
			
			if (v == likeButton)
				toggleLike();
		}
	}
	
	
	@Override
	protected void onDetachedFromWindow()
	{
		if (registered)
		{
			// Removed before super so no notification is handled after the view leaves the window.
			NotificationCenter.getInstance().removeObserver(this, "sm.socialinfo.changed");
			registered = false;
		}
		
		super.onDetachedFromWindow();
	}
	
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Nothing is placed until content is bound; onMeasure has then reported 0x0.
		if (shareEvent != null && mediaEntity != null)
		{
			int offsetX = getPaddingLeft();
			int offsetY = getPaddingTop();
			// Inner size after padding, clamped at zero so layout never gets a negative width or
			// height.
			int width = Math.max(getWidth() - getPaddingLeft() - getPaddingRight(), 0);
			int height = Math.max(getHeight() - getPaddingTop() - getPaddingBottom(), 0);
			
			// layout avatar, title, and like count
			if (shareEvent.isPublic())
				layoutEveryone(offsetX, offsetY, width, height);
			else
				layoutParticipant(offsetX, offsetY, width, height);
			
			// get the hit areas for hit detection
			likesHitRect.setEmpty();
			likeButtonHitRect.setEmpty();
			
			// Hit rects are taken after the children are placed, since getHitRect reads their new
			// bounds in this view's coordinates.
			if (likesView.getVisibility() != GONE && likesView.getWidth() > 0)
			{
				likesView.getHitRect(likesHitRect);
				likesHitRect.inset(-hitSlopPadding, -hitSlopPadding);
			}
			
			if (likeButton.getVisibility() != GONE && likeButton.getWidth() > 0)
			{
				likeButton.getHitRect(likeButtonHitRect);
				likeButtonHitRect.inset(-hitSlopPadding, -hitSlopPadding);
			}
		}
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Public and participant rows measure different children, matching the layout chosen in
		// onLayout.
		if (shareEvent != null && mediaEntity != null)
		{
			if (shareEvent.isPublic())
				measureEveryone(widthMeasureSpec, heightMeasureSpec);
			else
				measureParticipant(widthMeasureSpec, heightMeasureSpec);
		}
		else
		{
			setMeasuredDimension(0, 0);
		}
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int x = (int) event.getX();
		int y = (int) event.getY();
		int action = event.getAction();
		View view = null;
		boolean dispatch = false;
		boolean hit = false;
		Rect rect = null;
		
		switch (action)
		{
			case MotionEvent.ACTION_DOWN:
				
				// The like button is tested first, so where the two enlarged rects overlap the
				// button wins.
				if (likeButtonHitRect.contains(x, y))
				{
					pressedView = likeButton;
					rect = likeButtonHitRect;
					dispatch = true;
				}
				else if (likesHitRect.contains(x, y))
				{
					pressedView = likesView;
					rect = likesHitRect;
					dispatch = true;
				}
				
				// With no hit, rect stays null, dispatch stays false and false is returned, so
				// this view gets no further events of that gesture.
				if (rect != null)
				{
					touchArea = new Rect(rect);
					touchArea.inset(-touchSlop, -touchSlop);
				}
				
				// hit is true even when nothing was pressed; it only matters when dispatch is set.
				hit = true;
				view = pressedView;
				break;
			
			case MotionEvent.ACTION_UP:
				
				dispatch = (pressedView != null);
				// An UP outside the touch area is moved off the child below so the child drops its
				// pressed state without clicking.
				hit = dispatch && touchArea.contains(x, y);
				view = pressedView;
				break;
			
			case MotionEvent.ACTION_MOVE:
				
				dispatch = (pressedView != null);
				hit = dispatch && touchArea.contains(x, y);
				view = pressedView;
				break;
			
			// pressedView is cleared so the next gesture starts fresh; the cancel is still passed
			// to the child.
			case MotionEvent.ACTION_CANCEL:
				
				dispatch = (pressedView != null);
				hit = true;
				view = pressedView;
				pressedView = null;
				break;
		}
		
		if (dispatch)
		{
			// if the touch point is outside the dispatch area, then push the event far outside both the
			// parent and child views. this allows the child handlers to do the appropriate cleanup.
			
			if (hit)
				event.setLocation(view.getWidth() / 2, view.getHeight() / 2);
			else
				event.setLocation(-touchSlop * 2, -touchSlop * 2);
			
			// The child's answer becomes this method's return value.
			dispatch = view.dispatchTouchEvent(event);
		}
		
		return dispatch;
	}
	
	
	@Override
	public void viewControllerDidFinishPresentation(ViewController viewController, int result)
	{
	}
	
	
	private void bindContent(MediaEntity mediaEntity, ShareEvent shareEvent)
	{
		if (shareEvent.isPublic())
		{
			// Public shares show a fixed avatar; others load the participant's image URL over a
			// placeholder.
			avatarView.setImageResource(R.drawable.icn_avatar_everyone);
		}
		else
		{
			ShareParticipant participant = shareEvent.getParticipant();
			avatarView.setPlaceholderImage(AvatarPlaceholders.forParticipant(participant));
			avatarView.setImageURL(participant.getImageUrl());
		}
		
		updateTitle();
		// Not animated, so a newly bound row shows its count at once.
		updateLikes(false);
	}
	
	
	private void clearContent()
	{
		avatarView.setImageURL(null);
		likesView.setText("");
		// Reset so the next updateLikes compares against zero.
		likeCount = 0;
		likesView.setAlpha(1.0f);
		likeButton.setVisibility(GONE);
		updateTitle();
	}
	
	
	private void refreshIfFlagsChanged(int flags)
	{
		// only changes to the like flags need a refresh
		if ((flags & 0xa) != 0)
			updateLikes(true);
	}
	
	
	private void updateLikes(boolean animated)
	{
		// Reads the current liked flag and count from the manager; requires mediaEntity and
		// shareEvent to be set.
		SocialInfo likeState = SocialInfoManager.getInstance().getLikeState(mediaEntity, shareEvent);
		
		Resources resources = getResources();
		boolean liked = likeState.isLiked();
		int likeCount = likeState.getLikeCount();
		
		// update like button
		if (shareEvent.isOwned() && showsLikeButton)
		{
			likeButton.setSelected(liked);
			likeButton.setVisibility(VISIBLE);
		}
		else
		{
			likeButton.setVisibility(GONE);
		}
		
		// update likes
		int previousCount = this.likeCount;
		// The text and alpha change only when the count changes, so repeated updates with the same
		// count leave them alone.
		if (likeCount != previousCount)
		{
			this.likeCount = likeCount;
			
			// like text visibility
			boolean fade = (likeCount != 0 || previousCount <= 0);
			float alpha = (fade) ? 1.0f : 0.0f;
			
			// like text
			if (fade)
			{
				String text;
				
				// Counts above 1 use the plural string with the number; 1 uses the single-like
				// string.
				if (likeCount > 1)
					text = resources.getString(R.string.n_likes, likeCount);
				else
					text = resources.getString(R.string.one_like);
				
				likesView.setText(text);
			}
			
			// fade the text
			if (animated)
				likesView.animate().alpha(alpha).setDuration(250);
			else
				likesView.setAlpha(alpha);
		}
	}
	
	
	private void layoutEveryone(int offsetX, int offsetY, int width, int height)
	{
		int iconHeight = avatarView.getMeasuredHeight();
		int titleHeight = titleView.getMeasuredHeight();
		int likesHeight = likesView.getMeasuredHeight();
		// Centers every child on the half height of the tallest one. Example: icon 40, title 20,
		// likes 16 gives centerY = offsetY + 20 and the title top at offsetY + 10.
		int centerY = (offsetY + Math.max(iconHeight / 2, Math.max(titleHeight / 2, likesHeight / 2)));
		MarginLayoutParams frame = (MarginLayoutParams) avatarView.getLayoutParams();
		int imageTop, imageLeft, imageBottom, imageRight;
		int labelTop, labelLeft, labelBottom, labelRight;
		int likeTop, likeLeft, likeBottom, likeRight;
		
		// avatar placement
		imageLeft = (offsetX + frame.leftMargin);
		imageTop = (centerY - iconHeight / 2);
		imageRight = (imageLeft + avatarView.getMeasuredWidth());
		imageBottom = (imageTop + iconHeight);
		avatarView.layout(imageLeft, imageTop, imageRight, imageBottom);
		
		// title placement
		labelLeft = (imageRight + frame.rightMargin);
		frame = (MarginLayoutParams) titleView.getLayoutParams();
		labelLeft += frame.leftMargin;
		labelTop = (centerY - titleHeight / 2);
		labelRight = (labelLeft + titleView.getMeasuredWidth());
		labelBottom = (labelTop + titleHeight);
		titleView.layout(labelLeft, labelTop, labelRight, labelBottom);
		
		// likes placement
		if (likesView.getVisibility() != GONE)
		{
			frame = (MarginLayoutParams) likesView.getLayoutParams();
			// Likes text is pinned to the right edge of the inner area, so any space left over
			// sits between title and likes.
			likeLeft = (offsetX + width - frame.rightMargin - likesView.getMeasuredWidth());
			likeTop = (centerY - likesHeight / 2);
			likeRight = (likeLeft + likesView.getMeasuredWidth());
			likeBottom = (likeTop + likesHeight);
			likesView.layout(likeLeft, likeTop, likeRight, likeBottom);
		}
	}
	
	
	protected void measureEveryone(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width, height, state, iconWidth, iconHeight, iconState, titleWidth, titleHeight, titleState, likesWidth, likesHeight, likesState;
		
		state = 0;
		
		// avatar measure
		measureChildWithMargins(avatarView, widthMeasureSpec, 0, heightMeasureSpec, 0);
		iconWidth = avatarView.getMeasuredWidth();
		iconHeight = avatarView.getMeasuredHeight();
		iconState = avatarView.getMeasuredState();
		state = combineMeasuredStates(state, iconState);
		
		// likes measure
		if (likesView.getVisibility() != GONE)
		{
			// Avatar width is passed as used space so the likes text is measured against what is
			// left of the row.
			measureChildWithMargins(likesView, widthMeasureSpec, iconWidth, heightMeasureSpec, 0);
			likesWidth = likesView.getMeasuredWidth();
			likesHeight = likesView.getMeasuredHeight();
			likesState = likesView.getMeasuredState();
			state = combineMeasuredStates(state, likesState);
		}
		else
		{
			likesWidth = likesHeight = 0;
		}
		
		// title measure
		measureChildWithMargins(titleView, widthMeasureSpec, iconWidth + likesWidth, heightMeasureSpec, 0);
		titleWidth = titleView.getMeasuredWidth();
		titleHeight = titleView.getMeasuredHeight();
		titleState = titleView.getMeasuredState();
		state = combineMeasuredStates(state, titleState);
		
		// set dimension
		width = getPaddingLeft() + iconWidth + titleWidth + likesWidth + getPaddingRight();
		// Height is the tallest child plus vertical padding.
		height = getPaddingTop() + Math.max(iconHeight, Math.max(titleHeight, likesHeight)) + getPaddingBottom();
		
		// Child measured states are combined so a too-small child reports MEASURED_STATE_TOO_SMALL
		// for this view.
		setMeasuredDimension(resolveSizeAndState(width, widthMeasureSpec, state),
				resolveSizeAndState(MeasureSpec.getSize(height), heightMeasureSpec, (state << MEASURED_HEIGHT_STATE_SHIFT)));
	}
	
	
	private void measureParticipant(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width, height, state, imageWidth, imageHeight, imageState, labelWidth, labelHeight, labelState, likesWidth, likesHeight, likesState, likeButtonWidth, likeButtonHeight, likeButtonState;
		
		state = 0;
		
		// avatar measuring
		measureChildWithMargins(avatarView, widthMeasureSpec, 0, heightMeasureSpec, 0);
		imageWidth = avatarView.getMeasuredWidth();
		imageHeight = avatarView.getMeasuredHeight();
		imageState = avatarView.getMeasuredState();
		state = combineMeasuredStates(state, imageState);
		
		// like button measurement
		if (likeButton.getVisibility() != GONE)
		{
			measureChildWithMargins(likeButton, widthMeasureSpec, imageWidth, heightMeasureSpec, 0);
			likeButtonWidth = likeButton.getMeasuredWidth();
			likeButtonHeight = likeButton.getMeasuredHeight();
			likeButtonState = likeButton.getMeasuredState();
			state = combineMeasuredStates(state, likeButtonState);
		}
		else
		{
			likeButtonWidth = likeButtonHeight = 0;
		}
		
		// like count measuring
		if (likesView.getVisibility() != GONE)
		{
			// Used widths add up in order; e.g. at an exact 300px width with avatar 40, button 48
			// and likes 60, the title gets about 152px less padding and margins.
			measureChildWithMargins(likesView, widthMeasureSpec, imageWidth + likeButtonWidth, heightMeasureSpec, 0);
			likesWidth = likesView.getMeasuredWidth();
			likesHeight = likesView.getMeasuredHeight();
			likesState = likesView.getMeasuredState();
			state = combineMeasuredStates(state, likesState);
		}
		else
		{
			likesWidth = likesHeight = 0;
		}
		
		// label measuring
		measureChildWithMargins(titleView, widthMeasureSpec, imageWidth + likesWidth + likeButtonWidth, heightMeasureSpec, 0);
		labelWidth = titleView.getMeasuredWidth();
		labelHeight = titleView.getMeasuredHeight();
		labelState = titleView.getMeasuredState();
		state = combineMeasuredStates(state, labelState);
		
		// set measured dimension
		width = getPaddingLeft() + imageWidth + labelWidth + likesWidth + likeButtonWidth + getPaddingRight();
		height = getPaddingTop() + Math.max(imageHeight, Math.max(labelHeight, Math.max(likesHeight, likeButtonHeight)))
				+ getPaddingBottom();
		
		setMeasuredDimension(resolveSizeAndState(width, widthMeasureSpec, state),
				resolveSizeAndState(MeasureSpec.getSize(height), heightMeasureSpec, (state << MEASURED_HEIGHT_STATE_SHIFT)));
	}
	
	
	private void layoutParticipant(int offsetX, int offsetY, int width, int height)
	{
		int likesHeight;
		int centerY;
		int iconHeight = avatarView.getMeasuredHeight();
		int labelHeight = titleView.getMeasuredHeight();
		
		likesHeight = likesView.getMeasuredHeight();
		
		int buttonHeight = likeButton.getMeasuredHeight();
		// Same centering as the public row, with the like button included in the tallest-child
		// check.
		int maxHeight = Math.max(iconHeight / 2,
				Math.max(labelHeight / 2, Math.max(likesHeight / 2, buttonHeight / 2)));
		
		centerY = (offsetY + maxHeight);
		
		// avatar placement
		MarginLayoutParams frame = (MarginLayoutParams) avatarView.getLayoutParams();
		int imageLeft = (offsetX + frame.leftMargin);
		int imageTop = (centerY - iconHeight / 2);
		int imageRight = (imageLeft + avatarView.getMeasuredWidth());
		int imageBottom = (imageTop + iconHeight);
		avatarView.layout(imageLeft, imageTop, imageRight, imageBottom);
		
		// title placement
		int labelLeft = (imageRight + frame.rightMargin);
		frame = (MarginLayoutParams) titleView.getLayoutParams();
		labelLeft += frame.leftMargin;
		int labelTop = (centerY - labelHeight / 2);
		int labelRight = (labelLeft + titleView.getMeasuredWidth());
		int labelBottom = (labelTop + labelHeight);
		titleView.layout(labelLeft, labelTop, labelRight, labelBottom);
		
		// like count placement
		if (likesView.getVisibility() != GONE)
		{
			// In this row the likes text follows right after the title instead of being pinned to
			// the edge.
			int likesLeft = (labelRight + frame.rightMargin);
			frame = (MarginLayoutParams) likesView.getLayoutParams();
			likesLeft += frame.leftMargin;
			int likesTop = (centerY - likesHeight / 2);
			int likesRight = (likesLeft + likesView.getMeasuredWidth());
			int likesBottom = likesTop + likesHeight;
			likesView.layout(likesLeft, likesTop, likesRight, likesBottom);
		}
		
		// like button placement
		if (likeButton.getVisibility() != GONE)
		{
			frame = (MarginLayoutParams) likeButton.getLayoutParams();
			int buttonWidth = likeButton.getMeasuredWidth();
			// The like button is pinned to the right edge of the inner area.
			int buttonLeft = (offsetX + width - frame.rightMargin - buttonWidth);
			int buttonTop = (centerY - buttonHeight / 2);
			likeButton.layout(buttonLeft, buttonTop, buttonLeft + buttonWidth, buttonTop + buttonHeight);
		}
	}
	
	
	private void updateTitle()
	{
		if (mediaEntity != null && shareEvent != null)
		{
			if (shareEvent.isPublic())
			{
				List<ShareParticipant> participants = shareEvent.getParticipants();
				// Public title is only the number of participants.
				titleView.setText(Integer.toString(participants.size()));
			}
			else
			{
				String participant = shareEvent.getParticipant().getDisplayName();
				CharSequence title = participant;
				String shareNote = shareEvent.getShareNote();
				
				// compose title: bold participant name followed by the share note
				boolean multiline = false;
				
				if (showsShareNote && IMPUtil.isNotEmpty(shareNote))
				{
					SpannableStringBuilder span = new SpannableStringBuilder();
					
					span.append(title);
					// Bold covers just the name, which is the first text in the builder.
					span.setSpan(new StyleSpan(Typeface.BOLD), 0, participant.length(), 0);
					span.append(" ");
					span.append(shareNote);
					title = span;
					multiline = true;
				}
				
				titleView.setText(title);
				
				if (multiline)
				{
					// Two lines with an end ellipsis so a long note is cut at the end; the plain
					// name keeps one line with a middle ellipsis.
					titleView.setSingleLine(false);
					titleView.setMaxLines(2);
					titleView.setEllipsize(TextUtils.TruncateAt.END);
				}
				else
				{
					titleView.setSingleLine(true);
					titleView.setEllipsize(TextUtils.TruncateAt.MIDDLE);
				}
			}
		}
		else
		{
			titleView.setSingleLine(true);
			titleView.setText("");
		}
	}
	
	
	private void presentController(ViewController viewController)
	{
		// Every screen opened from this view is shown modally with this view as the anchor.
		viewController.showModal(this);
	}
	
	
	private void presentParticipants()
	{
		ParticipantsViewController viewController = new ParticipantsViewController();
		
		viewController.setShareEvent(shareEvent);
		presentController(viewController);
	}
	
	
	private void presentShareOptions()
	{
		ShareOptionsViewController viewController = new ShareOptionsViewController();
		
		viewController.setShareEvent(shareEvent);
		presentController(viewController);
	}
	
	
	private void presentSocialInfo()
	{
		LikesViewController viewController = new LikesViewController();
		
		viewController.setContent(mediaEntity, shareEvent);
		presentController(viewController);
	}
	
	
	private void toggleLike()
	{
		// The like is set only after the credentials prompt reports success.
		UIUtils.showCredentialsPrompt(R.string.complete_your_profile_message_sharing, true, false,
				new UIUtils.CredentialsCallback()
				{
					@Override
					public void onResult(boolean success, String cid, String email, String displayName)
					{
						if (success)
							SocialInfoManager.getInstance().setLiked(mediaEntity, shareEvent, !likeButton.isSelected());
					}
				});
	}
}
