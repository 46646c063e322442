/*
 * Shows the comments on one media entity and share event as a list, with a likes row on top when
 * there are likes and an entry bar for posting. Comments are read from SocialManager when the view
 * becomes visible. They are reloaded whenever a social-info notification for the same media
 * reports a comment change. updateComments rebuilds the list but reuses each comment's
 * CommentState by id, so a running highlight flash survives a reload. A one-second poll rebinds
 * the date text of the rows on screen. Post, edit and delete results come back through
 * SocialManager callbacks that are re-posted onto the list view's thread; setMedia must be called
 * before the view is shown, because every query uses those two values.
 */
package com.altarel.IMP.ui.viewcontroller.social;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import base.app.api.social.CommentsResponse;
import backend.app.cloud.social.SocialInfoChange;
import base.app.api.social.SocialManager;
import base.app.api.social.StoryOwner;

import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.device.Device;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.eventtracker.EventTracker;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.ShareEvent;
import com.altarel.IMP.ui.menu.MenuBuilder;
import com.altarel.IMP.ui.menu.MenuController;
import com.altarel.IMP.ui.menu.MenuItem;
import com.altarel.IMP.ui.view.DividerItemDecoration;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.AvatarPlaceholders;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationListener;
import com.altarel.widget.FadingProgressBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click, editor-action, text, menu-completion, notification and gesture listener,
 * so each callback below first checks which view or notification name raised it.
 */
public final class CommentsViewController extends ViewController
        implements View.OnClickListener, TextView.OnEditorActionListener, TextWatcher,
        MenuController.CompletionListener, NotificationListener,
        GestureDetector.OnGestureListener {
    /**
     * Together with shareEvent this identifies the item being commented on; both are passed to
     * every SocialManager call and used to filter change notifications.
     */
    private MediaEntity mediaEntity;
    private ShareEvent shareEvent;
    /**
     * visible is set from outside and gates keyboard focus; once focusRequested is true,
     * focusCommentEntry does nothing, and nothing in this class clears it, so the soft keyboard is
     * requested at most once.
     */
    private boolean visible, focusRequested;
    /**
     * Id of a comment to scroll to and flash; scrolledToPending records that this has happened, so
     * later reloads neither jump back to it nor flash it again.
     */
    private String pendingCommentId;
    /**
     * Gates posting from both the button and the keyboard; the button is only faded, never
     * disabled, so this flag is what actually blocks a post.
     */
    private boolean postEnabled;
    /**
     * Id of the comment just posted or edited; the next updateComments flashes that comment and
     * then clears this field.
     */
    private String lastPostedId;
    private boolean scrolledToPending;
    /**
     * Null until the first updateComments, then kept sorted by ascending timestamp; adapter
     * positions are one higher than list indexes whenever the likes row is shown.
     */
    private List<CommentState> comments;
    private CommentsAdapter adapter;
    private GestureDetectorCompat gestureDetector;
    /**
     * Row view that last received a touch, stored by the row's touch listener just before the
     * gesture detector runs, so onSingleTapUp knows which comment was tapped.
     */
    private View touchedView;
    /**
     * Captured in onVisible and passed to every date format, so all rows format their dates
     * against the same calendar instance.
     */
    private Calendar calendar;
    /**
     * Read once in each onVisible; a value above zero adds the likes row at position 0 and shifts
     * every comment position by one.
     */
    private int likeCount;
    /**
     * pollHandler is non-null only between startPolling and stopPolling; hideHandler holds the
     * delayed runnable that shows the progress bar.
     */
    private Handler pollHandler, hideHandler;
    /**
     * Walks only the attached child views rather than the whole data set, rebinding their dates
     * through the holder stored in each view's tag, then re-posts itself every 1000 ms until
     * stopPolling removes it.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            if (commentsTable != null) {
                int count = commentsTable.getChildCount();

                for (int i = 0; i < count; i++) {
                    Object holder = commentsTable.getChildAt(i).getTag();

                    if (holder instanceof RecyclerView.ViewHolder) {
                        adapter.rebindHolder((RecyclerView.ViewHolder) holder);
                    }
                }
            }

            pollHandler.postDelayed(this, 1000);
        }
    };

    private View backButton, commentEntryBar;
    private FadingProgressBar progressView;
    private View overlayView;
    private TextView titleView;
    private EditText commentEntry;
    private Button postButton;
    private RecyclerView commentsTable;

    public CommentsViewController() {
    }

    public void setMedia(MediaEntity mediaEntity, ShareEvent shareEvent) {
        this.mediaEntity = mediaEntity;
        this.shareEvent = shareEvent;
    }

    public void setPendingCommentId(String commentId) {
        pendingCommentId = commentId;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    // ----------------------------------------------------------------------
    // region ViewController implementation
    // ----------------------------------------------------------------------

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.comments_dialog, container, false);
        FragmentActivity activity = getActivity();

        // Row touch listeners feed this detector, and this controller receives its tap callbacks.
        gestureDetector = new GestureDetectorCompat(activity, this);

        titleView = (TextView) v.findViewById(com.facebook.core.R.id.title);

        backButton = v.findViewById(R.id.back_button);
        backButton.setOnClickListener(this);

        commentEntryBar = v.findViewById(R.id.comment_entry_bar);
        commentEntry = (EditText) v.findViewById(R.id.comment_entry);
        commentEntry.addTextChangedListener(this);
        commentEntry.setOnEditorActionListener(this);
        // Input beyond 200 characters, whether typed or pasted, is cut off by the filter before it
        // reaches afterTextChanged.
        commentEntry.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(200) });
        postButton = (Button) v.findViewById(R.id.post_button);
        postButton.setOnClickListener(this);
        // The entry starts empty, so the post button starts hidden, without animation.
        setPostEnabled(false, false);

        overlayView = v.findViewById(R.id.overlay);
        // The overlay stays hidden until updateComments finds zero comments.
        overlayView.setVisibility(View.GONE);

        progressView = (FadingProgressBar) v.findViewById(R.id.progress_view);

        commentsTable = (RecyclerView) v.findViewById(R.id.comments_table);
        commentsTable.setHasFixedSize(true);
        commentsTable.setLayoutManager(new LinearLayoutManager(activity));
        commentsTable.addItemDecoration(
                new DividerItemDecoration(activity, R.drawable.div_horizontal_on_light));

        // The adapter is an inner class and reads comments and likeCount straight from this
        // controller, so those fields must be set before notifyDataSetChanged runs.
        adapter = new CommentsAdapter();
        commentsTable.setAdapter(adapter);

        return v;
    }

    @Override
    protected void onVisible() {
        super.onVisible();

        // Fresh calendar for each showing, used by bindDate for every row.
        calendar = Calendar.getInstance();

        EventTracker.getInstance().logEvent("Open", 0);

        // likeCount has to be set before updateComments, since the adapter's row count and
        // position offset depend on it.
        likeCount = SocialManager.getInstance().getSocialInfo(mediaEntity, shareEvent).getLikeCount();

        CommentsResponse response = SocialManager.getInstance().getComments(mediaEntity, shareEvent);

        // comments being non-null means an earlier load exists, so the list is refreshed even when
        // this response holds no data; otherwise only the bare title and a delayed spinner are
        // shown, and the list fills when a change notification leads to loadComments.
        if (response.hasData() || comments != null) {
            updateComments(response);

            // With a pending id, the list scrolls to that comment instead of the bottom; if it is
            // not in the list yet, scrolledToPending stays false and loadComments tries again on
            // the next reload.
            if (IMPUtil.isNotEmpty(pendingCommentId)) {
                scrolledToPending = scrollToPendingComment();
            }
            else {
                scrollToBottom(false);
            }

            focusCommentEntry();
        }
        else {
            titleView.setText(getString(R.string.cmsvc_title));

            // If updateComments runs within 500 ms, hideProgress cancels this timer and the
            // spinner never appears.
            showProgressAfterDelay(500);
        }

        // Polling runs only while visible; onHidden stops it.
        startPolling();
    }

    @Override
    protected void onHidden() {
        // Both timers are cancelled so that no delayed runnable touches the views while the
        // controller is hidden.
        stopPolling();
        cancelHideTimer();

        super.onHidden();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Listeners live from onCreate to onDestroy rather than only while visible, so a comment
        // change that arrives while hidden still reloads the list.
        NotificationCenter.getInstance().addListener(this, "sm.socialinfo.changed");
        NotificationCenter.getInstance().addListener(this, "app.keyboard_visibility_changed");
    }

    @Override
    public void onDestroy() {
        NotificationCenter.getInstance().removeListener(this, "app.keyboard_visibility_changed");
        NotificationCenter.getInstance().removeListener(this, "sm.socialinfo.changed");

        super.onDestroy();
    }

    // ----------------------------------------------------------------------
    // region OnClickListener implementation
    // ----------------------------------------------------------------------

    @Override
    public void onClick(View v) {
        if (backButton == v) {
            dismiss();
        }
        else if (postButton == v) {
            // A tap on the faded, invisible button still arrives here, so the flag check is what
            // stops an empty post.
            if (isPostEnabled()) {
                postComment();
            }
        }
        else if (commentEntryBar == v) {
            commentEntry.requestFocus();
        }
    }

    // endregion

    // ----------------------------------------------------------------------
    // region OnEditorActionListener implementation
    // ----------------------------------------------------------------------

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Counts IME Done, or the key-down half of a hardware Enter, so one Enter press posts once
        // rather than on both down and up.
        boolean imeAction = ((actionId == EditorInfo.IME_ACTION_DONE) ||
                ((event != null) && (event.getAction() == KeyEvent.ACTION_DOWN) &&
                (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)));

        // Returns true only when a post was sent; otherwise the event falls through to the default
        // editor handling.
        if (imeAction && isPostEnabled()) {
            postComment();

            return true;
        }

        return false;
    }

    // endregion

    // ----------------------------------------------------------------------
    // region TextWatcher implementation
    // ----------------------------------------------------------------------

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every edit; the text is not trimmed, so whitespace alone is enough to show
        // the button.
        setPostEnabled(!getCommentText().isEmpty(), true);
    }

    // endregion

    // ----------------------------------------------------------------------
    // region NotificationListener implementation
    // ----------------------------------------------------------------------

    @Override
    public void handleNotification(String name, final Object data, Object options) {
        // The keyboard notification is handled on the calling thread, while social-info changes
        // are re-posted to the UI thread because they reload views.
        if (name.equals("app.keyboard_visibility_changed")) {
            onKeyboardVisibilityChanged((Boolean) data);
        }
        else if (name.equals("sm.socialinfo.changed")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final SocialInfoChange event = (SocialInfoChange) data;

                    // Changes for other media or share events are ignored.
                    if (event.matches(mediaEntity, shareEvent)) {
                        onSocialFlagsChanged(event.getFlags());
                    }
                }
            });
        }
    }

    // endregion

    // ----------------------------------------------------------------------
    // region CompletionListener implementation
    // ----------------------------------------------------------------------

    @Override
    public void menuControllerDidComplete(MenuController controller, MenuItem item, int selection) {
        // getLevel returns the MENU_ITEM constant given as the second argument to addItem in
        // showCommentMenu, and the tag carries the comment that was tapped.
        switch (item.getLevel()) {
            case MENU_ITEM_EDIT:
                showEditDialog((StoryOwner) item.getTag());
                break;

            case MENU_ITEM_DELETE:
                deleteComment((StoryOwner) item.getTag());
                break;
        }
    }

    // endregion

    // ----------------------------------------------------------------------
    // region OnGestureListener implementation
    // ----------------------------------------------------------------------

    @Override
    public boolean onDown(MotionEvent event) {
        // Returning false leaves ACTION_DOWN unconsumed by the listener, so the row view's own
        // handling decides whether the rest of the gesture reaches it; rows are made clickable
        // only for the user's own comments.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent event) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        // A null device means no menu. Otherwise the menu opens only if the device's user owns the
        // comment.
        Device device = DeviceManager.getInstance().getDevice(8);
        CommentViewHolder vh = (CommentViewHolder) touchedView.getTag();
        final CommentState commentState = vh.state;
        final StoryOwner comment = commentState.comment;

        // Any tap on a row ends its highlight flash at once, whether or not a menu follows.
        commentState.setState(CommentState.STATE_CLEARED);

        if ((device != null) && comment.isOwnedBy(device.getUser())) {
            // The tap coordinates are relative to the row, and the menu uses them as its offset
            // within that row.
            showCommentMenu(touchedView, event.getX(), event.getY(), comment);
        }

        return true;
    }

    @Override
    public boolean onScroll(MotionEvent event1, MotionEvent event2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent event) {
    }

    @Override
    public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {
        return true;
    }

    // endregion

    private final class CommentState {
        /**
         * Lifecycle: a new state starts NORMAL and updateComments turns it into CLEARED unless it
         * should flash; a flash runs ANIMATE_IN for FLASH_DURATION, then ANIMATE_OUT for
         * FADE_DURATION, then CLEARED.
         */
        public static final int STATE_NORMAL = 0;
        private static final int STATE_ANIMATE_IN = 1;
        private static final int STATE_ANIMATE_OUT = 2;
        private static final int STATE_CLEARED = 3;

        /**
         * Both durations are in milliseconds and are used as Handler delays and view animation
         * lengths.
         */
        private static final int FLASH_DURATION = 1000;
        private static final int FADE_DURATION = 800;

        /**
         * Replaced in place on each reload so the state object, and any running flash, stays
         * attached to the same comment id.
         */
        public StoryOwner comment;
        public int state;
        /**
         * Start time of the current state, used by applyState to resume a fade part-way through
         * when a row is rebound.
         */
        private long stateStartTime;
        /**
         * Holds the pending transition to the next state; it is null when no transition is
         * scheduled.
         */
        private Handler stateHandler;

        public CommentState(StoryOwner comment) {
            this.comment = comment;
            state = STATE_NORMAL;
        }

        /**
         * Every call first cancels any pending transition, so a comment can be re-flashed or
         * cleared mid-animation without an older timer overriding the new state.
         */
        public void setState(int state) {
            cancelStateTimer();

            this.state = state;
            stateStartTime = System.currentTimeMillis();

            switch (state) {
                case STATE_NORMAL:
                case STATE_CLEARED:
                    // findViewHolder returns null when the row is not on screen; in that case only
                    // the fields change, and applyState draws the state when the row is next
                    // bound.
                    CommentViewHolder vh = findViewHolder(this);

                    if (vh != null) {
                        vh.highlight.clearAnimation();
                        vh.highlight.setAlpha(0);
                    }

                    break;

                case STATE_ANIMATE_IN:
                    vh = findViewHolder(this);

                    if (vh != null) {
                        vh.highlight.setAlpha(1);
                    }

                    // The Handler is created on the calling thread, and the next transition runs
                    // there.
                    stateHandler = new Handler();
                    stateHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setState(STATE_ANIMATE_OUT);
                        }
                    }, FLASH_DURATION);
                    break;

                case STATE_ANIMATE_OUT:
                    vh = findViewHolder(this);

                    if (vh != null) {
                        vh.highlight.animate().setDuration(FADE_DURATION).alpha(0);
                    }

                    stateHandler = new Handler();
                    stateHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setState(STATE_CLEARED);
                        }
                    }, FADE_DURATION);
                    break;

                default:
                    throw new IllegalStateException();
            }
        }

        /**
         * Redraws the current state on a freshly bound highlight view; for ANIMATE_OUT it starts
         * from the fade's current point, e.g. 200 ms into the 800 ms fade gives alpha 1 - 200/800
         * = 0.75 and a 600 ms animation to 0.
         */
        public void applyState(View highlight) {
            switch (state) {
                case STATE_NORMAL:
                case STATE_CLEARED:
                    highlight.setAlpha(0);
                    break;

                case STATE_ANIMATE_IN:
                    highlight.setAlpha(1);
                    break;

                case STATE_ANIMATE_OUT:
                    long elapsedTime = System.currentTimeMillis() - stateStartTime;
                    float alpha = 1 -
                            (float) Math.max(Math.min(elapsedTime, FADE_DURATION), 0) / FADE_DURATION;

                    highlight.setAlpha(alpha);
                    highlight.animate().setDuration((long) (FADE_DURATION * alpha)).alpha(0);
                    break;

                default:
                    throw new IllegalStateException();
            }
        }

        /**
         * Removes the handler's pending runnables; it is safe to call when no timer is set.
         */
        public void cancelStateTimer() {
            if (stateHandler != null) {
                stateHandler.removeCallbacksAndMessages(null);
                stateHandler = null;
            }
        }
    }

    /**
     * Links back to its CommentState so timers can find the on-screen row and the date poll can
     * find the comment.
     */
    private final class CommentViewHolder extends RecyclerView.ViewHolder {
        public CommentState state;
        public ImageView avatar;
        public TextView name, date, text;
        public View highlight;

        public CommentViewHolder(View itemView, ImageView avatar, TextView name, TextView date,
                TextView text, View highlight) {
            super(itemView);

            this.avatar = avatar;
            this.name = name;
            this.date = date;
            this.text = text;
            this.highlight = highlight;
        }
    }

    private final class LikesViewHolder extends RecyclerView.ViewHolder {
        public TextView likesLabel;

        public LikesViewHolder(View itemView, TextView likesLabel) {
            super(itemView);

            this.likesLabel = likesLabel;
        }
    }

    /**
     * View types are layout resource ids, so onCreateViewHolder inflates the viewType directly and
     * onViewRecycled can tell the row kinds apart.
     */
    private final class CommentsAdapter extends RecyclerView.Adapter {
        // ------------------------------------------------------------------
        // region RecyclerView.Adapter implementation
        // ------------------------------------------------------------------

        @Override
        public int getItemCount() {
            // For example, 3 comments and 5 likes give 4 rows: the likes row at 0 and the comments
            // at 1 to 3.
            int count = 0;

            if (comments != null) {
                count += comments.size();
            }

            if (likeCount > 0) {
                ++count;
            }

            return count;
        }

        @Override
        public int getItemViewType(int position) {
            final int type;

            // The likes row exists only at position 0, and only while likeCount is positive.
            if ((likeCount > 0) && (position == 0)) {
                type = R.layout.comments_dialog_likes_button;
            }
            else {
                type = R.layout.comments_dialog_tile;
            }

            return type;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
            RecyclerView.ViewHolder vh;

            if (viewType == R.layout.comments_dialog_likes_button) {
                TextView likes = (TextView) v.findViewById(R.id.likes);

                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showLikes();
                    }
                });

                vh = new LikesViewHolder(v, likes);
            }
            else {
                ImageView icon = (ImageView) v.findViewById(com.facebook.core.R.id.icon);
                TextView name = (TextView) v.findViewById(R.id.name);
                TextView date = (TextView) v.findViewById(R.id.date);
                TextView comment = (TextView) v.findViewById(R.id.comment);
                View highlight = v.findViewById(R.id.highlight);

                // The touch listener stores the row before handing the event to the shared
                // detector, since the detector's callbacks do not say which view was touched.
                v.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        touchedView = view;

                        return gestureDetector.onTouchEvent(motionEvent);
                    }
                });

                vh = new CommentViewHolder(v, icon, name, date, comment, highlight);
            }

            // The tag lets refreshRunnable and findViewHolder get from a child view back to its
            // holder.
            v.setTag(vh);

            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            int type = getItemViewType(position);

            if (type == R.layout.comments_dialog_likes_button) {
                LikesViewHolder vh = (LikesViewHolder) holder;
                int numLikes = likeCount;
                String likesText;

                switch (numLikes) {
                    case 0:
                        likesText = getString(R.string.zero_likes);
                        break;

                    case 1:
                        likesText = getString(R.string.one_like);
                        break;

                    default:
                        // The count is passed as a format argument to the plural string.
                        likesText = getString(R.string.n_likes, likeCount);
                        break;
                }

                vh.likesLabel.setText(likesText);
            }
            else {
                Device device = DeviceManager.getInstance().getDevice(8);
                CommentViewHolder vh = (CommentViewHolder) holder;
                // getCommentAt turns the adapter position into a list index by removing the
                // likes-row offset.
                CommentState commentState = getCommentAt(position);
                final StoryOwner comment = commentState.comment;
                String displayName = AppConfiguration.getInstance().getDisplayName(comment, getResources());

                // The state is attached before applyState, so a recycled holder stops pointing at
                // the previous comment's state and findViewHolder matches the right row.
                vh.state = commentState;
                vh.avatar.setPlaceholderImage(AvatarPlaceholders.getPlaceholder(comment));
                vh.avatar.setImageURL(comment.getImageUrl());
                vh.name.setText(displayName);
                vh.text.setText(comment.getText());
                // Only the user's own comments are clickable rows; a null device leaves every row
                // unclickable.
                vh.itemView.setClickable((device != null) && comment.isOwnedBy(device.getUser()));

                // Restores the highlight after recycling, including a flash or fade that is still
                // running.
                commentState.applyState(vh.highlight);

                bindDate(vh, comment);
            }
        }

        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            // Stops a pending avatar download so a recycled row is not later filled with the
            // previous comment's image.
            if (holder.getItemViewType() == R.layout.comments_dialog_tile) {
                ((CommentViewHolder) holder).avatar.cancelImageLoading();
            }

            super.onViewRecycled(holder);
        }

        // endregion

        // ------------------------------------------------------------------
        // region Public interface
        // ------------------------------------------------------------------

        public void rebindHolder(RecyclerView.ViewHolder holder) {
            // Only the date is rebound; the likes row is skipped.
            if (holder instanceof CommentViewHolder) {
                CommentViewHolder vh = (CommentViewHolder) holder;
                StoryOwner comment = vh.state.comment;

                bindDate(vh, comment);
            }
        }

        /**
         * For example, with the likes row shown, position 3 maps to list index 2; the position
         * must be a comment row, not the likes row.
         */
        public CommentState getCommentAt(int index) {
            if (likeCount > 0) {
                --index;
            }

            return comments.get(index);
        }

        /**
         * Returns an adapter position rather than a list index: with the likes row, a match at
         * list index 2 returns 3. It returns -1 when nothing is loaded or the id is absent.
         */
        public int indexOfComment(String commentId) {
            if (comments == null) {
                return -1;
            }

            int index = 0;

            for (CommentState state : comments) {
                StoryOwner comment = state.comment;

                if (comment.getId().equals(commentId)) {
                    if (likeCount > 0) {
                        ++index;
                    }

                    return index;
                }

                ++index;
            }

            return -1;
        }

        // endregion

        // ------------------------------------------------------------------
        // region Implementation helpers
        // ------------------------------------------------------------------

        private void bindDate(CommentViewHolder vh, StoryOwner comment) {
            // The third argument is always true here, and the calendar is the one captured in
            // onVisible.
            String displayDate = AvatarPlaceholders.formatDate(comment.getTimestamp(), calendar, true, getResources());

            vh.date.setText(displayDate);
        }

        // endregion
    }

    // region Event handling
    // ----------------------------------------------------------------------

    private void focusCommentEntry() {
        // The view must be marked visible, focus must not have been requested before, and the
        // entry must not already have focus; the keyboard is asked for with SHOW_IMPLICIT right
        // after focus.
        if (visible && !focusRequested && !commentEntry.isFocused()) {
            commentEntry.requestFocus();

            InputMethodManager manager = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);

            manager.showSoftInput(commentEntry, InputMethodManager.SHOW_IMPLICIT);

            focusRequested = true;
        }
    }

    /**
     * Returns whether the comment was found, which becomes scrolledToPending; the scroll is
     * immediate, not animated.
     */
    private boolean scrollToPendingComment() {
        int index = adapter.indexOfComment(pendingCommentId);
        boolean scrolled = index >= 0;

        if (scrolled) {
            commentsTable.stopScroll();
            commentsTable.scrollToPosition(index);
        }

        return scrolled;
    }

    /**
     * Opens the likes list as a separate modal for the same media and share event.
     */
    private void showLikes() {
        LikesViewController vc = new LikesViewController();

        vc.setMedia(mediaEntity, shareEvent);
        vc.setAnimated(true);
        vc.showModal(null);
    }

    /**
     * The null check keeps a second call from starting a second one-second loop.
     */
    private void startPolling() {
        if (pollHandler == null) {
            pollHandler = new Handler();
            pollHandler.postDelayed(refreshRunnable, 1000);
        }
    }

    private void loadComments() {
        CommentsResponse response = SocialManager.getInstance().getComments(mediaEntity, shareEvent);
        // Measured before updateComments, because once new rows are added the old last row is no
        // longer last; a reader scrolled up into older comments is not moved.
        boolean scroll = isAtBottom();

        updateComments(response);

        // Scrolling to a pending comment takes priority over following the bottom, and it is
        // attempted until it succeeds once.
        if (IMPUtil.isNotEmpty(pendingCommentId) && !scrolledToPending) {
            scrolledToPending = scrollToPendingComment();
        }
        else {
            if (scroll) {
                scrollToBottom(false);
            }
        }

        // On error the overlay text already reflects it when the list is empty; the alert appears
        // either way, and the keyboard is not focused.
        if (response.getError() == null) {
            focusCommentEntry();
        }
        else {
            AlertPresenter.show(0,
                    R.string.cmsvc_get_comments_error_message, R.string.ok, null);
        }
    }

    private void scrollToBottom(boolean animated) {
        // An empty adapter gives -1, which is clamped to position 0.
        int index = Math.max(adapter.getItemCount() - 1, 0);

        commentsTable.stopScroll();

        if (animated) {
            commentsTable.smoothScrollToPosition(index);
        }
        else {
            commentsTable.scrollToPosition(index);
        }
    }

    private void stopPolling() {
        if (pollHandler != null) {
            pollHandler.removeCallbacksAndMessages(null);
            pollHandler = null;
        }
    }

    /**
     * Cancels the delayed progress show, if any, and forgets the handler.
     */
    private void cancelHideTimer() {
        if (hideHandler != null) {
            hideHandler.removeCallbacksAndMessages(null);
            hideHandler = null;
        }
    }

    private String getCommentText() {
        return commentEntry.getText().toString();
    }

    /**
     * Cancelling first keeps a pending delayed show from popping the spinner back up after it was
     * hidden.
     */
    private void hideProgress() {
        cancelHideTimer();

        progressView.hide();
    }

    private boolean isPostEnabled() {
        return postEnabled;
    }

    /**
     * Counts as at the bottom when nothing is fully visible, the list is empty, or the last
     * completely visible row is the last row; a partly visible last row does not count.
     */
    private boolean isAtBottom() {
        RecyclerView.LayoutManager lm = commentsTable.getLayoutManager();
        int lastVisibleIndex = ((LinearLayoutManager) lm).findLastCompletelyVisibleItemPosition();
        int lastIndex = adapter.getItemCount() - 1;

        return ((lastVisibleIndex < 0) || (lastIndex < 0) || (lastVisibleIndex == lastIndex));
    }

    private void postComment() {
        final String text = getCommentText();

        // The button goes invisible before the request is sent, and neither Enter nor a tap posts
        // while isPostEnabled is false. Only a failure re-enables it; success clears the text, and
        // afterTextChanged then leaves it disabled.
        setPostEnabled(false, true);

        // Only the text's length is logged, not the text itself.
        EventTracker.getInstance().logEvent("Post", text.length());

        SocialManager.getInstance().postComment(mediaEntity, shareEvent, text, new SocialManager.PostCallback() {
            @Override
            public void onComplete(SocialManager sm, MediaEntity mediaEntity, ShareEvent shareEvent,
                    final StoryOwner comment, final Exception error) {
                // The callback may come on another thread, so the result is posted to the list
                // view's thread before any view or field is touched.
                commentsTable.post(new Runnable() {
                    @Override
                    public void run() {
                        if (error == null) {
                            commentEntry.setText("");

                            // Recording the id makes the next updateComments flash the new
                            // comment; this method does not add it to the list itself.
                            lastPostedId = comment.getId();
                        }
                        else {
                            setPostEnabled(true, true);
                            AlertPresenter.show(0,
                                    R.string.cmsvc_post_comment_error_message, R.string.ok, null);

                            // The text is kept on failure, so the user can retry with the re-shown
                            // button.
                            lastPostedId = null;
                        }
                    }
                });
            }
        });
    }

    private void onSocialFlagsChanged(int flags) {
        // 0x10 marks a change of the comments
        if ((flags & 0x10) != 0) {
            loadComments();
        }
    }

    /**
     * When the keyboard opens and the list was at the bottom, it scrolls back to the last row,
     * which the smaller viewport would otherwise hide.
     */
    private void onKeyboardVisibilityChanged(boolean visible) {
        if (visible) {
            commentsTable.stopScroll();

            if (isAtBottom()) {
                scrollToBottom(false);
            }
        }
    }

    // endregion

    // region UI
    // ----------------------------------------------------------------------

    private void updateComments(CommentsResponse response) {
        // Stopping the scroll first keeps a running fling from working against a list whose
        // contents are about to change.
        commentsTable.stopScroll();

        // Create a map of the old list of comments so we can update references
        // without recreating all of the CommentStates. This allows us to
        // preserve animation state
        Map<String, CommentState> map = indexComments(comments);
        // A null comment list in the response is not handled here; an empty list leads to the
        // overlay branch below.
        List<StoryOwner> incoming = response.getComments();
        int numComments = incoming.size();

        // A new list object is built, so the old one is only read, through the map.
        comments = new ArrayList<>(incoming.size());

        for (StoryOwner comment : incoming) {
            String id = comment.getId();
            CommentState state = map.get(id);

            if (state != null) {
                state.comment = comment;
            }
            else {
                state = new CommentState(comment);
            }

            // The pending comment flashes on each reload until a scroll to it succeeds.
            if (!scrolledToPending && IMPUtil.isNotEmpty(pendingCommentId) && id.equals(pendingCommentId)) {
                state.setState(CommentState.STATE_ANIMATE_IN);
            }

            // Edited comments also come through lastPostedId, so they flash the same way as new
            // ones.
            if (IMPUtil.isNotEmpty(lastPostedId) && id.equals(lastPostedId)) {
                state.setState(CommentState.STATE_ANIMATE_IN);
            }

            // Only a brand-new state is still NORMAL here; a reused state keeps its flash, fade or
            // cleared state.
            if (state.state == CommentState.STATE_NORMAL) {
                state.setState(CommentState.STATE_CLEARED);
            }

            comments.add(state);
        }

        // Cleared after one reload whether or not the id was in this response, so a flash is only
        // shown if the comment arrives in this very response.
        lastPostedId = null;

        // Update the overall number of comments
        String title;

        // With zero comments the title falls back to the plain screen title; one comment and
        // several comments use separate strings.
        switch (numComments) {
            case 0:
                title = getString(R.string.cmsvc_title);
                break;

            case 1:
                title = getString(R.string.one_comment);
                break;

            default:
                title = getString(R.string.n_comments, numComments);
                break;
        }

        titleView.setText(title);

        // Sorting happens after the states are built, so reuse by id does not depend on order;
        // Collections.sort is stable, so equal timestamps keep their response order.
        Collections.sort(comments, new Comparator<CommentState>() {
            @Override
            public int compare(CommentState lhs, CommentState rhs) {
                return lhs.comment.getTimestamp().compareTo(rhs.comment.getTimestamp());
            }
        });

        adapter.notifyDataSetChanged();

        // The overlay replaces the list only when there are no comments, but it can still show the
        // likes button when there are likes.
        overlayView.setVisibility((numComments > 0) ? View.GONE : View.VISIBLE);

        if (numComments == 0) {
            int visibility = (likeCount > 0) ? View.VISIBLE : View.GONE;
            TextView message = (TextView) overlayView.findViewById(com.facebook.core.R.id.text);

            // An empty result caused by an error shows the error text instead of the empty-list
            // text.
            message.setText((response.getError() == null) ?
                    R.string.cmsvc_no_comments_text : R.string.cmsvc_get_comments_error_message);
            overlayView.findViewById(R.id.likes_button).setVisibility(visibility);
            overlayView.findViewById(R.id.divider).setVisibility(visibility);
        }

        // Any delayed spinner is cancelled and a visible one hidden once the list is filled.
        hideProgress();
    }

    /**
     * A null list gives an empty map; if two old states share an id, the later one wins.
     */
    private Map<String, CommentState> indexComments(List<CommentState> comments) {
        int capacity = (comments != null) ? comments.size() : 0;
        Map<String, CommentState> map = new HashMap<>(capacity);

        if (comments != null) {
            for (CommentState state : comments) {
                map.put(state.comment.getId(), state);
            }
        }

        return map;
    }

    /**
     * Replaces any earlier delayed show, so only one is pending at a time.
     */
    private void showProgressAfterDelay(long delay) {
        cancelHideTimer();

        hideHandler = new Handler();
        hideHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressView.show();
            }
        }, delay);
    }

    /**
     * Only alpha changes, animated over 200 ms or set at once, and the flag is updated immediately
     * rather than when the animation ends.
     */
    private void setPostEnabled(boolean enabled, boolean animate) {
        float alpha = enabled ? 1 : 0;

        if (animate) {
            postButton.animate().alpha(alpha).setDuration(200);
        }
        else {
            postButton.setAlpha(alpha);
        }

        postEnabled = enabled;
    }

    private void showCommentMenu(View anchor, float x, float y, StoryOwner comment) {
        MenuBuilder builder = MenuBuilder.create();

        // Both items carry the comment as their tag, and menuControllerDidComplete reads it back
        // from there.
        builder.addItem(R.string.edit, MENU_ITEM_EDIT, comment);
        builder.addItem(R.string.action_delete, MENU_ITEM_DELETE, comment);

        new MenuController(builder).showAtOffset(anchor, (int) x, (int) y, this);
    }

    private void showEditDialog(final StoryOwner comment) {
        final EditCommentViewController vc = new EditCommentViewController();

        vc.setText(comment.getText());
        // The dialog is seeded with the current text, and the result arrives in the completion
        // handler.
        vc.showModal(new PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                // Only a result of 1 sends the update; any other result drops the edit.
                if (result == 1) {
                    updateComment(comment, vc.getText());
                }
            }
        });
    }

    /**
     * Linear search over attached children only; it returns null for any state whose row is off
     * screen or not yet bound.
     */
    private CommentViewHolder findViewHolder(CommentState state) {
        CommentViewHolder match = null;
        int count = commentsTable.getChildCount();

        for (int i = 0; i < count; i++) {
            Object holder = commentsTable.getChildAt(i).getTag();

            if (holder instanceof CommentViewHolder) {
                CommentViewHolder vh = (CommentViewHolder) holder;

                if (vh.state == state) {
                    match = vh;
                    break;
                }
            }
        }

        return match;
    }

    // endregion

    // region Editing
    // ----------------------------------------------------------------------

    private void updateComment(final StoryOwner comment, String newText) {
        // The local list is not changed here; on success lastPostedId makes the next reload flash
        // the edited comment.
        EventTracker.getInstance().logEvent("Update", newText.length());

        SocialManager.getInstance().updateComment(mediaEntity, shareEvent, comment, newText,
                new SocialManager.UpdateCallback() {
                    @Override
                    public void onComplete(SocialManager sm, MediaEntity mediaEntity, ShareEvent shareEvent,
                            final StoryOwner comment, final Exception error) {
                        commentsTable.post(new Runnable() {
                            @Override
                            public void run() {
                                if (error == null) {
                                    lastPostedId = comment.getId();
                                }
                                else {
                                    AlertPresenter.show(0,
                                            R.string.cmsvc_post_comment_error_message, R.string.ok, null);

                                    lastPostedId = null;
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Only failures are reported; the local list is not changed here, so the row stays until the
     * comments are reloaded.
     */
    private void deleteComment(final StoryOwner comment) {
        EventTracker.getInstance().logEvent("Delete", comment.getText().length());

        SocialManager.getInstance().deleteComment(mediaEntity, shareEvent, comment,
                new SocialManager.DeleteCallback() {
                    @Override
                    public void onComplete(SocialManager sm, MediaEntity mediaEntity, ShareEvent shareEvent,
                            final StoryOwner comment, final Exception error) {
                        commentsTable.post(new Runnable() {
                            @Override
                            public void run() {
                                if (error != null) {
                                    AlertPresenter.show(0,
                                            R.string.cmsvc_delete_comment_error_message, R.string.ok, null);
                                }
                            }
                        });
                    }
                });
    }

    // endregion

    // region Constants
    // --------------------------------------------------------------------------------------------

    private static final int MENU_ITEM_EDIT = 0;
    /**
     * These values are passed as the item level to MenuBuilder and compared in
     * menuControllerDidComplete.
     */
    private static final int MENU_ITEM_DELETE = 1;

    // endregion
}
