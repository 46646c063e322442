/*
 * Shows one of two inflated panels: entity details (title, location, release date) when bound to
 * an entity alone, or social counters with a like button when bound to an entity plus a share
 * event. bind picks the panel and fills it. While attached to a window, the view observes
 * social-info change notifications, moves them onto the UI thread and re-renders the counters with
 * a fade. Taps either open the likes list, or go through a credentials prompt before opening
 * comments or flipping the like. onMeasure and onLayout stack the visible panels at the padded
 * top-left corner.
 */
package com.altarel.IMP.ui.view;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.IMP.ui.viewcontroller.social.CommentsViewController;
import com.altarel.IMP.ui.viewcontroller.social.LikesViewController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.DateFormatter;
import com.altarel.util.IMPUtil;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationListener;

import backend.app.cloud.social.SocialInfo;
import backend.app.cloud.social.SocialInfoChange;
import backend.app.cloud.social.SocialInfoManager;

public final class MediaPresenterPageFooterInfo extends ViewGroup implements View.OnClickListener, NotificationListener {
	/**
	 * The bound pair. bind compares it by reference, every social call uses it, and notifications
	 * are matched against it.
	 */
	private MediaEntity mediaEntity;
	private ShareEvent shareEvent;
	
	private View infoView;
	private View socialView;
	
	private TextView dateView;
	private TextView titleView;
	private TextView locationView;

	private TextView commentsView;
	private TextView likesView;
	private TextView commentsButton;

    private LinearLayout countersLayout;
    private FrameLayout commentsFrame;
	private ImageButton likeButton;
	
	/**
	 * True between registering and unregistering with the NotificationCenter, so attach and detach
	 * never add or remove the observer twice.
	 */
	private boolean    listening;
	/**
	 * Last counts written to the labels, starting at 0. updateCounters only touches a label when
	 * the fresh count differs, so a first bind with a count of 0 leaves that label as inflated.
	 * The counts also survive a rebind to another pair, so an equal count there skips the update
	 * too.
	 */
	private int        likeCount;
	private int        commentCount;
	
	public MediaPresenterPageFooterInfo(Context context) {
		this(context, null);
	}
	
	public MediaPresenterPageFooterInfo(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public MediaPresenterPageFooterInfo(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Inflated without a parent, so the panel has no layout params and addView gives it the
		// defaults from generateDefaultLayoutParams.
		infoView = ViewGroup.inflate(context, R.layout.player_entity_info_layout, null);
		addView(infoView);
		
		titleView = (TextView) infoView.findViewById(R.id.entity_info_title);
		locationView = (TextView) infoView.findViewById(R.id.entity_info_location);
		dateView = (TextView) infoView.findViewById(R.id.entity_info_date);
		
		socialView = ViewGroup.inflate(context, R.layout.player_bottom_social_layout, null);
		addView(socialView);
		
		commentsView = (TextView) socialView.findViewById(R.id.social_comments);
		TextView viewsView = (TextView) socialView.findViewById(R.id.social_views);
		likesView = (TextView) socialView.findViewById(R.id.social_likes);
		TextView sharesView = (TextView) socialView.findViewById(R.id.social_shares);
		commentsButton = (TextView) socialView.findViewById(R.id.social_comments_button);
		
		countersLayout = (LinearLayout) socialView.findViewById(R.id.counters_layout);
		commentsFrame = (FrameLayout) socialView.findViewById(R.id.social_comments_frame);
		likeButton = (ImageButton) socialView.findViewById(R.id.social_like_button);
		
		// All four click targets route to onClick, which tells them apart by identity.
		commentsView.setOnClickListener(this);
		likesView.setOnClickListener(this);
		commentsButton.setOnClickListener(this);
		likeButton.setOnClickListener(this);
		
		// Applies the orientation-specific side padding once here; onConfigurationChanged repeats
		// it after rotation.
		updatePadding(getResources().getConfiguration());
	}
	
	/**
	 * Re-renders only when the entity or share event reference changes, so binding the same pair
	 * again does nothing. A null entity hides both panels whatever the share event is. For
	 * example, bind(e, null) shows details, bind(e, s) shows counters and bind(null, s) hides
	 * everything.
	 */
	public void bind(MediaEntity mediaEntity, ShareEvent shareEvent) {
		if (this.mediaEntity != mediaEntity || this.shareEvent != shareEvent) {
			this.mediaEntity = mediaEntity;
			this.shareEvent = shareEvent;
	
			if (this.mediaEntity != null && this.shareEvent != null) {
				showSocialView(mediaEntity, shareEvent);
			} else if (this.mediaEntity != null && this.shareEvent == null) {
				showEntityInfo(mediaEntity);
			} else {
				hideAll();
			}
		}
	}
	
	/**
	 * Re-reads the bound entity's title without rebinding. It is skipped while the details panel
	 * is hidden or nothing is bound.
	 */
	public void refreshTitle() {
		if (mediaEntity != null && (infoView.getVisibility() == View.VISIBLE)) {
			titleView.setText(mediaEntity.getTitle());
			requestLayout();
		}
	}
	
	/**
	 * Hides the comment counter and its frame and pushes the remaining counters to the right.
	 * Nothing in this class makes them visible again.
	 */
	public void hideCommentsCounter() {
		commentsFrame.setVisibility(View.INVISIBLE);
		countersLayout.setGravity(Gravity.RIGHT);
		commentsView.setVisibility(View.GONE);
	}
	
	private void showEntityInfo(MediaEntity mediaEntity) {
		String date;
		String location;
		String title;
		
		title = mediaEntity.getTitle();
		
		location = mediaEntity.getLocationLabel();
		date = DateFormatter.getInstance().format(mediaEntity.getReleaseDate());
		
		titleView.setText(title);
		
		locationView.setText(location);
		// Location and date lines that IMPUtil.isNotEmpty rejects collapse with GONE, so the
		// remaining lines close up.
		locationView.setVisibility(IMPUtil.isNotEmpty(location) ? View.VISIBLE : View.GONE);

		dateView.setText(date);
		dateView.setVisibility(IMPUtil.isNotEmpty(date) ? View.VISIBLE : View.GONE);
		
		infoView.setVisibility(View.VISIBLE);
		socialView.setVisibility(View.GONE);
	}
	
	private void showSocialView(MediaEntity mediaEntity, ShareEvent shareEvent) {
		// Not animated, so counters snap to their values when the panel first appears; only
		// notification-driven refreshes fade.
		updateCounters(false);
				
		socialView.setVisibility(View.VISIBLE);
		infoView.setVisibility(View.GONE);
	}

	private void hideAll() {
		socialView.setVisibility(View.GONE);
		infoView.setVisibility(View.GONE);
		// With both children GONE, the next onMeasure reports only the padding.
		requestLayout();
	}
	
	/**
	 * Reads the current social info for the bound pair and syncs the like button and both labels.
	 * For each count, a drop from a positive value to 0 fades the label to alpha 0 but keeps its
	 * old text. Any other change sets alpha 1 and new text: the singular string for counts not
	 * above 1, and the formatted string above 1. For example, likes 3→0 fade out still showing the
	 * three-like text, 0→1 shows the one-like string, and 1→4 shows the n-likes string with 4.
	 */
	private void updateCounters(boolean animated) {
		SocialInfoManager store = SocialInfoManager.getInstance();
		SocialInfo socialInfo = store.getSocialInfo(mediaEntity, shareEvent);
		Resources resources = getResources();

		boolean liked = socialInfo.isLiked();
		int likeCount = socialInfo.getLikeCount();
		int commentCount = socialInfo.getCommentCount();
		((MediaItem) mediaEntity).isLikeable();
		
		// The selected state mirrors the stored liked flag; toggleLike reads it back to choose the
		// new value.
		likeButton.setSelected(liked);
		likeButton.setVisibility(View.VISIBLE);
		
		if (likeCount != this.likeCount) {
			boolean showSocialButton = true;
			float alpha = 1.0f;
			
			if (likeCount == 0 && this.likeCount > 0) {
				showSocialButton = false;
				alpha = 0;
			}
			
			this.likeCount = likeCount;
			
			if (showSocialButton) {
				String likesText;
				
				if (likeCount > 1) {
					likesText = resources.getString(R.string.n_likes, likeCount);
				} else {
					likesText = resources.getString(R.string.one_like);
				}
				
				likesView.setText(likesText);
			}
			
			if (animated) {
				// Fades over 250 ms; the non-animated branch jumps straight to the target alpha.
				likesView.animate().alpha(alpha).setDuration(250);
			} else {
				likesView.setAlpha(alpha);
			}
		}
		
		// Same rules as the like counter, applied to the comment label.
		if (commentCount != this.commentCount) {
			boolean showSocialButton = true;
			float alpha = 1.0f;
			
			if (commentCount == 0 && this.commentCount > 0) {
				showSocialButton = false;
				alpha = 0;
			}
			
			this.commentCount = commentCount;

			if (showSocialButton) {
				String commentsText;
				
				if (commentCount > 1) {
					commentsText = resources.getString(R.string.n_comments, commentCount);
				} else {
					commentsText = resources.getString(R.string.one_comment);
				}
				
				commentsView.setText(commentsText);
			}
			
			if (animated) {
				commentsView.animate().alpha(alpha).setDuration(250);
			} else {
				commentsView.setAlpha(alpha);
			}
		}
	}
	
	/**
	 * Opens the likes list directly, without the credentials prompt that comments and liking go
	 * through.
	 */
	private void showSocialModal() {
		LikesViewController controller = new LikesViewController();
		controller.setMedia(mediaEntity, shareEvent);
		controller.showModal(null);
	}
	
	/**
	 * Once the credentials prompt reports modified, stores the opposite of the button's selected
	 * state at that moment. The button itself is only reselected by updateCounters.
	 */
	private void toggleLike() {
		UIUtils.CredentialsCallback callback = new UIUtils.CredentialsCallback() {
			@Override
			public void onResult(boolean modified, String codeOrError, String firstName, String lastName) {
				if (modified) {
					SocialInfoManager.getInstance().setLiked(mediaEntity, shareEvent, !likeButton.isSelected());
				}
			}
		};
		
		UIUtils.showCredentialsPrompt(R.string.complete_your_profile_message_sharing, true, false, callback);
	}
	
	/**
	 * Landscape and all other orientations read separate left and right padding resources. Top and
	 * bottom padding are kept, and requestLayout lets onMeasure account for the new sides.
	 */
	private void updatePadding(Configuration configuration) {
		Resources resources = getResources();
		int leftPadding;
		int rightPadding;
		
		if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			leftPadding = resources.getDimensionPixelSize(R.dimen.player_social_view_land_left_padding);
			rightPadding = resources.getDimensionPixelSize(R.dimen.player_social_view_land_right_padding);
		} else {
			leftPadding = resources.getDimensionPixelSize(R.dimen.player_social_view_left_padding);
			rightPadding = resources.getDimensionPixelSize(R.dimen.player_social_view_right_padding);
		}
		
		setPadding(leftPadding, getPaddingTop(), rightPadding, getPaddingBottom());
		requestLayout();
	}
	
	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	@Override
	public void handleNotification(String name, final Object object, Object metadata) {
		if (name == "sm.socialinfo.changed") {
			// post runs the work on this view's UI thread. The match is checked when the runnable
			// runs, against whatever pair is bound then, so a rebind in between drops changes
			// meant for the old pair.
			post(new Runnable() {
				@Override
				public void run() {
					SocialInfoChange notification = (SocialInfoChange) object;
					if (notification.matches(mediaEntity, shareEvent)) {
						onSocialChanged(notification.getChangeTypes());
					}
				}
			});
		}
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// isInEditMode skips registration in the layout editor, and the flag keeps repeated
		// attaches from adding a second observer.
		if (!listening && !isInEditMode()) {
			listening = true;
			NotificationCenter.getDefault().addObserver(this, "sm.socialinfo.changed");
		}
	}

	@Override
	public void onClick(View view) {
		// Both comment controls open the comments modal; only the button passes true to
		// setVisible.
		if (view == commentsButton || view == commentsView) {
			showComments(view == commentsButton);
		} else if (view == likesView) {
			showSocialModal();
		} else if (view == likeButton) {
			toggleLike();
		}
	}
	
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		// Rotation reapplies the side padding from the new configuration.
		updatePadding(newConfig);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Mirrors onAttachedToWindow; clearing the flag lets a later attach register again.
		if (listening) {
			NotificationCenter.getDefault().removeObserver(this, "sm.socialinfo.changed");
			listening = false;
		}
		
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Both panels start at the same padded top-left corner. After the first bind, at most one
		// is visible, so they don't draw over each other.
		int left = getPaddingLeft();
		int top = getPaddingTop();
		
		if (infoView.getVisibility() != View.GONE) {
			infoView.layout(
					left,
					top,
					left + infoView.getMeasuredWidth(),
					top + infoView.getMeasuredHeight());
		}
		
		if (socialView.getVisibility() != View.GONE) {
			socialView.layout(
					left,
					top,
					left + socialView.getMeasuredWidth(),
					top + socialView.getMeasuredHeight());
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int infoWidth = 0;
		int infoHeight = 0;
		int socialWidth = 0;
		int socialHeight = 0;

		int totalWidth;
		int totalHeight;
		int totalState = 0;
		
		// measureChild subtracts this view's padding from the specs, so each panel measures within
		// the padded area.
		if (infoView.getVisibility() != View.GONE) {
			measureChild(infoView, widthMeasureSpec, heightMeasureSpec);
			infoWidth = infoView.getMeasuredWidth();
			infoHeight = infoView.getMeasuredHeight();
			totalState = ViewGroup.combineMeasuredStates(totalState, infoView.getMeasuredState());
		}
		
		if (socialView.getVisibility() != View.GONE) {
			measureChild(socialView, widthMeasureSpec, heightMeasureSpec);
			socialWidth = socialView.getMeasuredWidth();
			socialHeight = socialView.getMeasuredHeight();
			totalState = ViewGroup.combineMeasuredStates(totalState, socialView.getMeasuredState());
		}
		
		// The wanted size is the larger visible panel plus padding. For example, padding of 16
		// left and 24 right with only a 300 px social panel gives 340 before resolveSizeAndState
		// applies the parent's spec.
		totalWidth = getPaddingLeft() + Math.max(infoWidth, socialWidth) + getPaddingRight();
		totalHeight = getPaddingTop() + Math.max(infoHeight, socialHeight) + getPaddingBottom();
		// getMeasuredState packs height bits shifted down into the combined state; shifting back
		// up lets the height resolve see them.
		setMeasuredDimension(
				ViewGroup.resolveSizeAndState(totalWidth, widthMeasureSpec, totalState),
				ViewGroup.resolveSizeAndState(totalHeight, heightMeasureSpec, totalState << ViewGroup.MEASURED_HEIGHT_STATE_SHIFT));
	}
	
	/**
	 * Once the credentials prompt reports modified, opens the comments modal for the bound pair,
	 * passing the flag from onClick straight to the controller.
	 */
	private void showComments(final boolean visible) {
		UIUtils.CredentialsCallback callback = new UIUtils.CredentialsCallback() {
			@Override
			public void onResult(boolean modified, String codeOrError, String firstName, String lastName) {
				if (modified) {
					CommentsViewController controller = new CommentsViewController();
					controller.setMedia(mediaEntity, shareEvent);
					controller.setVisible(visible);
					controller.showModal(null);
				}
			}
		};
		
		UIUtils.showCredentialsPrompt(R.string.complete_your_profile_message_sharing, true, false, callback);
	}
	
	/**
	 * types is a bit mask, and only the low four bits (0xa | 5 = 0xf) trigger an animated refresh.
	 * For example, 0x10 alone does nothing.
	 */
	private void onSocialChanged(int types) {
		// Either group of change bits refreshes the counters.
		if ((types & 0xa) != 0) {
			updateCounters(true);
		} else if ((types & 5) != 0) {
			updateCounters(true);
		}
	}
}
