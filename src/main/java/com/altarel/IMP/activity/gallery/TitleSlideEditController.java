/*
 * Edits a group's title slide: its title, its description, a background color and a background
 * scene taken from the theme's resolved scene selections. setGroup must run before the content
 * view is built, because onCreateContentView ends with init, which copies theme and group values
 * into paired initial and working fields. A two-page pager, switched through the tab bar, shows a
 * scene picker and a color picker, whose callbacks update the working fields and the preview. Done
 * writes back only the values that differ from the initial ones; Cancel writes nothing.
 */
package com.altarel.IMP.activity.gallery;

import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.SceneSelection;
import com.altarel.IMP.realtimes.Segment;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.ui.view.ColorPickerView;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.IMP.ui.view.TabLayout;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.NotificationCenter;
import com.altarel.util.NotificationListener;

import java.util.List;

public class TitleSlideEditController extends ViewController implements View.OnClickListener, TabLayout.Delegate, ColorPickerView.OnColorPickListener,
                                                                        SceneSelectionPickerView.OnScenePickListener, NotificationListener {
    /**
     * These values are page positions in the pager and the values given to addTabWithLabel.
     * tabLayoutSelectedTabDidChange casts the selected tab's tag back to an Integer page position,
     * so the two numbering schemes must stay equal.
     */
    private static final int IMAGE_PICKER_OPTION = 0;
    private static final int COLOR_PICKER_OPTION = 1;
    private static final int EDITOR_OPTIONS_COUNT = 2;
    
    /**
     * Builds each page on demand through newOptionsView. The page view itself is the key object,
     * so destroyItem removes that view and isViewFromObject compares by identity.
     */
    private class EditorPagerAdapter extends PagerAdapter {
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
        
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View optionsView = newOptionsView(position, container);
            container.addView(optionsView);
            return optionsView;
        }

        @Override
        public int getCount() {
            return EDITOR_OPTIONS_COUNT;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
    
    private EditorPagerAdapter mAdapter;
    private LayoutInflater mInflater;
    private CustomPager mPager;
    private ImageView mScenePreviewImage;
    private TextView mTitleView;
    private TextView mDescriptionView;
    private ImageButton mCancelButton;
    private Button mDoneButton;
    private TabLayout mTabBar;
    private View mColorOverlayView;
    private String mInitialTitle;
    private String mInitialDescription;
    private int mTextColor;
    private int mBackgroundColor;
    /**
     * Holds the raw theme color, even when it is 0, so commitChanges can compare it against the
     * working color.
     */
    private int mInitalBackgroundColor;
    private long mInitialBackgroundItemStartTime;
    private long mBackgroundItemStartTime;
    private String mInitialBackgroundItemGPID;
    private String mBackgroundItemGPID;
    private List<SceneSelection> mScenes;
    /**
     * Set once in init and used to seed the scene picker; onScenePick does not update it.
     */
    private int mSelectedScenePosition;
    private RealTimesGroup mGroup;
    private Theme mTheme;
    private int mOrientation;
    /**
     * Stays null until the first keyboard notification arrives, and updateUIOnKeyboardChange runs
     * only after that assignment.
     */
    private Boolean mIsKeyboardVisible;
    
    /**
     * Each theme field is written only when its working value differs from its initial value. A
     * change to the title updates both the group's display title and the presentation title.
     */
    private void commitChanges() {
        if (mInitalBackgroundColor != mBackgroundColor) {
            mTheme.setBackgroundColor(mBackgroundColor);
        }
        // Compares references, not string contents. When init fills a null GPID from the first
        // scene, the references differ, so that GPID is written even though no scene was picked.
        if (mInitialBackgroundItemGPID != mBackgroundItemGPID) {
            mTheme.setBackgroundItemGPID(mBackgroundItemGPID);
        }
        if (mInitialBackgroundItemStartTime != mBackgroundItemStartTime) {
            mTheme.setBackgroundItemStartTime(mBackgroundItemStartTime);
        }

        String title = mTitleView.getText().toString();
        String description = mDescriptionView.getText().toString();
        
        if (title.compareTo(mInitialTitle) != 0) {
            mGroup.setDisplayTitle(title);
            mTheme.setPresentationTitle(title);
        }
        if (description.compareTo(mInitialDescription) != 0) {
            mTheme.setPresentationDescription(description);
        }
    }

    /**
     * Returns the index of the first scene whose segment matches both the start time and the GPID.
     * For example, GPID "a" with start 5000 that matches the scene at index 2 returns 2. A null or
     * empty GPID, or no match, returns -1.
     */
    private int getSelectedScenePosition(List<SceneSelection> scenes, String GPID, long startTime) {
        if (GPID == null || GPID.isEmpty()) {
            return -1;
        }
        for (int i = 0, count = scenes.size(); i < count; i++) {
        	Segment segment = scenes.get(i).getSegment();
            if (segment.getSourceStartTime() == startTime &&
                GPID.compareTo(segment.getMediaItemGpid()) == 0) {
                    return i;
                }
        }
        return -1;
    }

    private void init() {
        mInitialBackgroundItemStartTime = mTheme.getBackgroundItemStartTime();
        mInitialBackgroundItemGPID = mTheme.getBackgroundItemGPID();
        mInitialTitle = mGroup.getTitle();
        mInitialDescription = mTheme.getPresentationDescription();
        mInitalBackgroundColor = mTheme.getBackgroundColor();
        // A theme color of 0 is replaced by Theme.defaultBackgroundColor. Unless that default is
        // itself 0, the working color then differs from the initial one, and Done writes it.
        mBackgroundColor = (mInitalBackgroundColor == 0) ? Theme.defaultBackgroundColor : mInitalBackgroundColor;
        mBackgroundItemGPID = mInitialBackgroundItemGPID;
        mBackgroundItemStartTime = mInitialBackgroundItemStartTime;

        mScenes = mTheme.getResolvedSceneSelections();
        // With no scenes, the editor closes as canceled before the preview, the texts and the tabs
        // are set up.
        if (mScenes.isEmpty()) {
            dismiss(0);
            return;
        }

        // A missing or unmatched saved background gives -1, which is clamped to 0, so the first
        // scene is selected.
        mSelectedScenePosition = Math.max(0, getSelectedScenePosition(mScenes, mInitialBackgroundItemGPID, mInitialBackgroundItemStartTime));
        
        Segment segment = mScenes.get(mSelectedScenePosition).getSegment();
        
        mScenePreviewImage.setImageURL(segment.getThumbnailUrl());
        
        // Only the GPID is filled from the selected segment; the working start time keeps its
        // initial value.
        if (mBackgroundItemGPID == null) {
        	mBackgroundItemGPID = segment.getMediaItemGpid();
        }
        
        mTextColor = Theme.titleTextColor;
        
        mColorOverlayView.setBackgroundColor(mBackgroundColor);

        mTitleView.setText(mInitialTitle);
        mTitleView.setTextColor(mTextColor);
        
        mDescriptionView.setText(mInitialDescription);
        mDescriptionView.setTextColor(mTextColor);
        
        mTabBar.addTabWithLabel(R.string.tab_image, IMAGE_PICKER_OPTION);
        mTabBar.addTabWithLabel(R.string.tab_color, COLOR_PICKER_OPTION);
        mTabBar.selectTab(0);
    }
    
    /**
     * Position IMAGE_PICKER_OPTION gets the scene picker, and any other position gets the color
     * picker, seeded with the current working color.
     */
    private View newOptionsView(int position, ViewGroup container) {
        if (position == IMAGE_PICKER_OPTION) {
            View sceneSelectionView = mInflater.inflate(R.layout.title_scene_picker_layout, container, false);

            SceneSelectionPickerView pickerView = (SceneSelectionPickerView) sceneSelectionView.findViewById(R.id.scene_picker);
            pickerView.setScenes(mScenes, mSelectedScenePosition);
            pickerView.setOnScenePickListener(this);

            return sceneSelectionView;
        }
        View colorPicker = mInflater.inflate(R.layout.color_picker_layout, container, false);
        
        ColorPickerView pickerView = (ColorPickerView) colorPicker.findViewById(R.id.color_picker);
        pickerView.setSelectedColor(mBackgroundColor);
        pickerView.setOnColorPickListener(this);

        return colorPicker;
    }

    /**
     * Hides the tabs and the pager while the keyboard is shown, and drops focus from both text
     * fields once it hides. The null check skips this work if the content view has not been built
     * yet.
     */
    private void updateUIOnKeyboardChange() {
        if (mTabBar != null) {
            mTabBar.setVisibility(mIsKeyboardVisible ? View.GONE : View.VISIBLE);
            mPager.setVisibility(mIsKeyboardVisible ? View.GONE : View.VISIBLE);
            
            if (!mIsKeyboardVisible) {
                mDescriptionView.clearFocus();
                mTitleView.clearFocus();
            }
        }
    }

    /**
     * Locks when the settings require it or when the device model contains "nexus 7", ignoring
     * case.
     */
    public boolean isOrientationLockEnabled() {
        return AppSettings.getInstance().isOrientationLockRequired() || Build.MODEL.toLowerCase().contains("nexus 7");
    }

    @Override
    public void handleNotification(String name, Object data, Object sender) {
        // The visibility flag arrives as the data and is unboxed as a Boolean.
        if (name == "app.keyboard_visibility_changed") {
            mIsKeyboardVisible = (Boolean) data;
            updateUIOnKeyboardChange();
        }
    }

    /**
     * Cancel dismisses with 0 and leaves the theme untouched. Done commits first and then
     * dismisses with 1.
     */
    @Override
    public void onClick(View view) {
        if (mCancelButton == view) {
            dismiss(0);
        } else if (mDoneButton == view) {
            commitChanges();
            dismiss(1);
        }
    }

    @Override
    public void onColorPick(int color) {
        // Ignores picks that arrive before the content view exists.
        if (mColorOverlayView != null) {
            mBackgroundColor = color;
            mColorOverlayView.setBackgroundColor(mBackgroundColor);
        }
    }
    
    @Override
    protected View onCreateContentView(LayoutInflater inflater,
                            ViewGroup container, Bundle savedInstanceState) {     
        // The inflater is kept because the pager builds its pages later through newOptionsView.
        mInflater = inflater;
        View view = mInflater.inflate(R.layout.title_slide_editor_layout, container, false);
        
        TextView tv = (TextView) view.findViewById(R.id.title);
        if (tv != null) {
            tv.setText(R.string.edit_title_slide_title);
        }
        
        mTitleView = (TextView) view.findViewById(R.id.title_view);
        mDescriptionView = (TextView) view.findViewById(R.id.description);
        
        mCancelButton = (ImageButton) view.findViewById(R.id.back_button);
        mCancelButton.setOnClickListener(this);    
        
        mDoneButton = (Button) view.findViewById(R.id.right_button);
        mDoneButton.setText(R.string.done);
        mDoneButton.setVisibility(View.VISIBLE);
        mDoneButton.setOnClickListener(this);
        
        mAdapter = new EditorPagerAdapter();
        mScenePreviewImage = (ImageView) view.findViewById(R.id.preview_image);
        mScenePreviewImage.setContentMode(2);
        mColorOverlayView = view.findViewById(R.id.overlay);
        mPager = (CustomPager) view.findViewById(R.id.pager);
        mPager.setPagingEnabled(false);
        mPager.setAdapter(mAdapter);
        mPager.setCurrentItem(IMAGE_PICKER_OPTION);
        mTabBar = (TabLayout) view.findViewById(R.id.tabs_bar);
        mTabBar.setDelegate(this);
        
        // Runs last, because it fills in views found above and adds the tabs whose selection
        // drives the pager.
        init();
        return view;
    }

    /**
     * Mirrors onVisible by removing the keyboard observer and restoring the orientation saved
     * there.
     */
    @Override
    protected void onHidden() {
        super.onHidden();
        NotificationCenter.getDefaultCenter().removeObserver(this, "app.keyboard_visibility_changed");
        
        if (isOrientationLockEnabled()) {
            getActivity().setRequestedOrientation(mOrientation);
        }
    }

    /**
     * Updates the working GPID and start time, which commitChanges compares against the initial
     * values when Done is pressed.
     */
    @Override
    public void onScenePick(Segment segment) {
        if (mScenePreviewImage != null) {
            mBackgroundItemGPID = segment.getMediaItemGpid();
            mBackgroundItemStartTime = segment.getSourceStartTime();
            mScenePreviewImage.setImageURL(segment.getThumbnailUrl());
        }
    }

    @Override
    protected void onVisible() {
        super.onVisible();
        NotificationCenter.getDefaultCenter().addObserver(this, "app.keyboard_visibility_changed");
        
        if (isOrientationLockEnabled()) {
            // Saves the activity's requested orientation before forcing portrait, so onHidden can
            // restore it.
            mOrientation = getActivity().getRequestedOrientation();
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }       

    /**
     * Must be called before the content view is created, because init reads both mGroup and
     * mTheme.
     */
    public void setGroup(RealTimesGroup group) {
        mGroup = group;
        mTheme = mGroup.getOrCreateTheme();
    }

    @Override
    public void tabLayoutSelectedTabDidChange(TabLayout tabLayout, View selectedTab) {
        if (mPager != null) {
            // The tag must be an Integer page position, or this cast fails.
            mPager.setCurrentItem((Integer) selectedTab.getTag());
        }
    }
}
