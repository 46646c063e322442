package com.altarel.IMP.activity.gallery;

import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.altarel.IMP.device.User;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.Logger;

/**
 * Remix dialog for choosing a target duration and the shuffle and music options. setVideoStory
 * must be called before the view is created, and the caller reads the choices through the
 * getConfig methods once the dialog is dismissed.
 */
public final class RealTimesRemixViewController extends ViewController implements View.OnClickListener,
		NumberPicker.OnValueChangeListener, CompoundButton.OnCheckedChangeListener {
	
	/**
	 * Appended to the label of any duration the current account cannot use.
	 */
	private static final String DURATION_PREMIUM_MARKER = " \u2606";
	
	/**
	 * Sentinel stored in mDurationMapings for the last, custom option. Its real length is kept in
	 * mUnlimitedDuration.
	 */
	private static final int UNLIMITED = -1;
	private static final int SHOW_NONE = -1;
	private static final int SHOW_UNLIMITED_UPSELL = 0;
	private static final int SHOW_UNLIMITED_UPSELL_NO_UPGRADE = 1;
	private static final int SHOW_PREMIUM_UPSELL = 2;
	
	private static final int MILLIS_IN_MINUTES = 60 * 1000;
	private static final int MILLIS_IN_SECONDS = 1000;
	private static final long FIVE_SECONDS = 5 * 1000L;
	private static final long ONE_SECOND = 1000L;
	
	private String[] mPickerLabelsArray;
	
	private SwitchCompat mShuffleSwitch;
	private SwitchCompat mRandomizeSwitch;
	
	private NumberPicker mDurationPicker;
	/**
	 * Keys are picker positions, contiguous from 0. Values are milliseconds or UNLIMITED.
	 */
	private SparseIntArray mDurationMapings = new SparseIntArray();
	
	private int mTargetDurationKey; 
	private int mKeyUnlimitedDuration;
	private long mUnlimitedDuration;
	private int mDurationLimitFreeIndex;
	private int mDurationLimitPremiumIndex;
	
	private RealTimesGroup mGroup;
	private boolean mIsTrackChangedOnRemix;
	private boolean mIsSceneOrderShuffledOnRemix;
	
	/** Result from purchase subscription view. */
	protected Integer mPurchaseResult;
	
	// Whether the duration options have been adjusted to the suggested duration already.
	private boolean mDidInitializedDurationOptions;

	
	public RealTimesRemixViewController() {
		
		// Pre-defined list of durations.
		mDurationMapings.put(0, 15 * 1000);		// 15 sec
		mDurationMapings.put(1, 20 * 1000);		// 20 sec
		mDurationMapings.put(2, 30 * 1000);		// 30 sec
		mDurationMapings.put(3, 40 * 1000);		// 40 sec
		mDurationMapings.put(4, 60 * 1000);		// 1 min
		mDurationMapings.put(5, 120 * 1000);	// 2 min
		mDurationMapings.put(6, 180 * 1000);	// 3 min
		mDurationMapings.put(7, 300 * 1000);	// 5 min
		mDurationMapings.put(8, 600 * 1000);	// 10 min
		mDurationMapings.put(9, 1200 * 1000);	// 20 min
		mDurationMapings.put(10, 1800 * 1000);	// 30 min
		mDurationMapings.put(11, 2400 * 1000);	// 40 min
		mDurationMapings.put(12, UNLIMITED); 	// special option - unlimited
		
		// Key of the last option, 12 for the preset list.
		mKeyUnlimitedDuration = mDurationMapings.size() - 1;
		
		// Find the indexes for the free/premium plans. 
		for (int i = 0 ; i < mDurationMapings.size(); i++) {
			int duration = mDurationMapings.get(i);
			
			if (UNLIMITED == duration) {
				continue;
			}
			
			// The second test already covers the first, so this ends on the highest preset shorter
			// than the limit plus one second. For example, a 60000 ms limit gives index 4. If no
			// preset qualifies, the index stays 0.
			if (Theme.getStoryLengthLimit() == duration || Theme.getStoryLengthLimit() + ONE_SECOND > duration) {
				mDurationLimitFreeIndex = i;
			}

			if (Theme.getMaxDuration() == duration || Theme.getMaxDuration() + ONE_SECOND > duration) {
				mDurationLimitPremiumIndex = i;
			}
		}
	}
	
	/**
	 * Rebuilds the duration picker options around the suggested duration. 
	 * 
	 * @param targetTrackDuration The suggested duration.
	 */
	private void adjustDurationOptions(final long targetTrackDuration) {
		
		// Remove the existing "Unlimited" option.
		mDurationMapings.delete(mKeyUnlimitedDuration);
		
		// Drop the options that are not at least five seconds shorter than the suggested duration.
		int clipsTotalDurationKey = mKeyUnlimitedDuration - 1;
		// Deletes presets from the top down until one is more than 5 s below the target. For a
		// target of 65000 the threshold is 60000, so keys 11 down to 4 are removed and the loop
		// stops on key 3 (40000).
		while (mDurationMapings.get(clipsTotalDurationKey) >= targetTrackDuration - FIVE_SECONDS) {
			
			mDurationMapings.delete(clipsTotalDurationKey);
			clipsTotalDurationKey--;
			
			// Stops once every preset has been removed.
			if (mDurationMapings.size() == 0) {
				break;
			}
		}
		
		// Check if we need to flag the options as locked.
		final boolean shouldSetupLockedDurations = UIUtils.getAccountType() != User.AccountType.UNLIMITED &&
				UIUtils.getAccountType() != User.AccountType.UNLIMITED_STORIES && !mGroup.isPremium();
		
		String[] durationsArray = null; 
		
		// Add the total durations of all clips as a custom option?
		if (shouldDisplaySuggestedDuration(targetTrackDuration, mDurationMapings.get(clipsTotalDurationKey))) {
			
			// Append a new "Unlimited" option at the end with the value of the target track duration.
			mDurationMapings.put(clipsTotalDurationKey + 1, UNLIMITED);
			// One slot per remaining preset plus the appended custom option.
			durationsArray = new String[mDurationMapings.size()];
			
			final int unlimitedIndex = durationsArray.length - 1;
			
			for (int i = 0; i < unlimitedIndex; i++) {
				// This reads the old mPickerLabelsArray by position, so the reassignment below
				// must stay after these loops.
				durationsArray[i] = getPickerLabelEntry(i, shouldSetupLockedDurations);
			}
			
			durationsArray[unlimitedIndex] = 
					getUnlimitedLabelEntry(targetTrackDuration, unlimitedIndex, shouldSetupLockedDurations);
			
			// The map holds UNLIMITED for this key, so the actual length is kept here.
			mUnlimitedDuration = targetTrackDuration;
			mKeyUnlimitedDuration = unlimitedIndex;
		}
		else {
			// Adding an extra option for the clips total duration is not needed.
			durationsArray = new String[mDurationMapings.size()];
			
			for (int i = 0; i < durationsArray.length; i++) {
				durationsArray[i] = getPickerLabelEntry(i, shouldSetupLockedDurations);
			}
			
			// The highest remaining preset becomes the last option and stands in for the custom
			// one.
			mUnlimitedDuration = mDurationMapings.get(clipsTotalDurationKey);
			mKeyUnlimitedDuration = clipsTotalDurationKey;
		}
		
		mPickerLabelsArray = durationsArray;
		
		/* 
		 * If the targetDuration was previously valid and the new option set
		 * doesn't include it then use the custom option. 
		 */
		mTargetDurationKey = Math.min(mTargetDurationKey, mKeyUnlimitedDuration);
		
		setDurationsPickerData();
	}
	
	/**
	 * Keys are contiguous from 0, so the value's position in the array equals its key. A value
	 * that is not a preset maps to the last option.
	 */
	private int getDurationKey(int durationValue) {
		int index = mDurationMapings.indexOfValue(durationValue);
		
		return index < 0 ? mKeyUnlimitedDuration : index;
	}
	
	/**
	 * Whole minutes, then leftover seconds, then the "max" suffix. 65000 ms gives "1 min 5 sec
	 * max", and a zero duration gives only the suffix.
	 */
	private String getDurationString(long duration) {
		
		long inMinutes = duration / MILLIS_IN_MINUTES;
		long inSeconds = (duration / MILLIS_IN_SECONDS) % 60;
		
		StringBuilder output = new StringBuilder();
		
		if (inMinutes != 0) {
			output.append(inMinutes).append(" ")
						.append(getString(R.string.unit_min)).append(" ");
		}
		
		if (inSeconds != 0) {
			output.append(inSeconds).append(" ")
						.append(getString(R.string.unit_sec)).append(" ");
		}
		
		output.append(getString(R.string.remix_max));
		
		return output.toString();
	}
	
	/**
	 * Returns the value of the duration specified by an index from the duration list.
	 * 
	 * @param durationKey The picker index corresponding to duration option. 
	 * @return The value (in milliseconds) of the specified option, or -1 for the "Unlimited" option.
	 */
	private int getDurationValue(int durationKey) {
		// Returns -1 for a key mapped to UNLIMITED and 0 for a deleted key.
		return mDurationMapings.get(durationKey);
	}
	
	/**
	 * Free accounts are locked above the free index and premium accounts above the premium index.
	 * No marker is added when locking is off.
	 */
	private String getPickerLabelEntry(int position, boolean shouldSetupLockedDurations) {
		
		if (shouldSetupLockedDurations && 
				UIUtils.getAccountType() == User.AccountType.FREE && position > mDurationLimitFreeIndex) {
			return mPickerLabelsArray[position] + DURATION_PREMIUM_MARKER;
		}
		else if (shouldSetupLockedDurations && 
				UIUtils.getAccountType() == User.AccountType.PREMIUM && position > mDurationLimitPremiumIndex) {
			return mPickerLabelsArray[position] + DURATION_PREMIUM_MARKER;
		}
		
		return mPickerLabelsArray[position];
	}
	
	private String getUnlimitedLabelEntry(long duration, int position, boolean shouldSetupLockedDurations) {
		
		if (shouldSetupLockedDurations && 
				UIUtils.getAccountType() == User.AccountType.FREE && position > mDurationLimitFreeIndex) {
			return getDurationString(duration) + DURATION_PREMIUM_MARKER;
		}
		else if (shouldSetupLockedDurations && 
				UIUtils.getAccountType() == User.AccountType.PREMIUM && position > mDurationLimitPremiumIndex) {
			return getDurationString(duration) + DURATION_PREMIUM_MARKER;
		}
		
		return getDurationString(duration);
	}
	
	/**
	 * Returns a value indicating if, when selecting a duration corresponding
	 * to the specified key and returning to the previous view controller, 
	 * we need to upsell the user. 
	 *  
	 * @param durationKey The key of the selected duration.
	 * @return One of the SHOW_* values.
	 */
	private int getUpsellFlagForDurationKey(int durationKey) {

		final User.AccountType accountType = UIUtils.getAccountType();
		
		// The custom option's key says nothing about its length, so its real duration is compared
		// with the limit. Presets are compared by position.
		boolean exceedsMobilePremiumDuration = 
				durationKey == mKeyUnlimitedDuration ? 
						mUnlimitedDuration > Theme.getMaxDuration() + ONE_SECOND : durationKey > mDurationLimitPremiumIndex;
		
		boolean exceedsMobileFreeDuration = 
				durationKey == mKeyUnlimitedDuration ? 
						mUnlimitedDuration > Theme.getStoryLengthLimit() + ONE_SECOND : durationKey > mDurationLimitFreeIndex;
		
		// Ignore when user is allowed to create unlimited stories.
		if (accountType == User.AccountType.UNLIMITED || accountType == User.AccountType.UNLIMITED_STORIES) { 
			return SHOW_NONE;
		}
		
		// Check if the selected duration exceeds the premium limit and present the upsell screen.
		if (accountType == User.AccountType.PREMIUM && UIUtils.isPaidAccount() && exceedsMobilePremiumDuration) {
			return SHOW_UNLIMITED_UPSELL_NO_UPGRADE;
		}
		
		// Check if the selected duration exceeds the limit of the free account.
		if ((accountType == User.AccountType.FREE   && exceedsMobileFreeDuration) ||
		    (accountType == User.AccountType.PREMIUM && UIUtils.isFreeAccount() && exceedsMobilePremiumDuration)) {
			
			// A premium story on a free plan is only upsold when it goes past the premium limit.
			if (mGroup.isPremium()) {
				return exceedsMobilePremiumDuration ? SHOW_UNLIMITED_UPSELL : SHOW_NONE;
			}
			else {
				return exceedsMobilePremiumDuration ? SHOW_UNLIMITED_UPSELL : SHOW_PREMIUM_UPSELL;
			}
		}
		
		// Don't upsell the user in any other case.
		return SHOW_NONE;
	}
	
	/**
	 * The labels array needs one entry for each key from 0 to mKeyUnlimitedDuration.
	 */
	private void setDurationsPickerData() {
		mDurationPicker.setMinValue(0);
		mDurationPicker.setMaxValue(mKeyUnlimitedDuration);
		mDurationPicker.setDisplayedValues(mPickerLabelsArray);
		mDurationPicker.setValue(mTargetDurationKey);
		mDurationPicker.setWrapSelectorWheel(false);
	}
	
	/**
	 * The suggested total is offered when it exceeds the last preset by at least 1 s while under
	 * the default duration, or by at least 5 s otherwise. For example, 65000 against 40000 gives a
	 * 25000 difference, so the total is offered.
	 */
	private boolean shouldDisplaySuggestedDuration(final long videoTotalTime, final int secondToLastOptionTime) {
		final boolean isTotalLessThanDefault = videoTotalTime < Theme.getDefaultTargetDuration();
		return (isTotalLessThanDefault && videoTotalTime - secondToLastOptionTime >= ONE_SECOND) ||
				(!isTotalLessThanDefault && videoTotalTime - secondToLastOptionTime >= FIVE_SECONDS);
	}

	/**
	 * Returns a value indicating whether the scenes should be shuffled.
	 * 
	 * @return Whether the scene order is shuffled on remix.
	 */
	public boolean getConfigIsSceneOrderShuffledOnRemix() {
		return mIsSceneOrderShuffledOnRemix;
	}

	public boolean getConfigIsTrackChangedOnRemix() {
		return mIsTrackChangedOnRemix;
	}

	/**
	 * With the custom option selected this returns UNLIMITED (-1), not mUnlimitedDuration.
	 */
	public long getConfigTargetDuration() {
		return getDurationValue(mTargetDurationKey);
	}

	/**
	 * @return The result from the purchase subscription view.
	 */
	public Integer getPurchaseResult() {
		return mPurchaseResult;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.shuffle_scene_order_switch:
			mIsSceneOrderShuffledOnRemix = isChecked;
			break;
		case R.id.randomize_music_switch:
			mIsTrackChangedOnRemix = isChecked;
			break;
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back_button:
			// Cancelled.
			dismiss(0);
			break;
		case R.id.right_button:
			// Done.
			dismiss(1);
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Re-inflates the content for the new configuration. Selections survive because they live
		// in fields.
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		ViewGroup parentView = (ViewGroup) getView();

		parentView.removeAllViewsInLayout();
		parentView.addView(initUI(inflater, parentView, null));
	}

	@Override
	protected View onCreateContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.remix_dialog, parent, false);
		
		// Labels come in preset order, one per key of the initial map.
		if (!mDidInitializedDurationOptions) {
			mPickerLabelsArray = getResources().getStringArray(R.array.remix_duration_options);
		}
		
		view.findViewById(R.id.back_button).setOnClickListener(this);
		
		Button btnDone = (Button) view.findViewById(R.id.right_button);
		btnDone.setVisibility(Button.VISIBLE);
		btnDone.setOnClickListener(this);
		
		TextView titleView = (TextView) view.findViewById(com.facebook.core.R.id.title);
		titleView.setText(R.string.remix_realtime);
		
		mDurationPicker = (NumberPicker) view.findViewById(R.id.duration_picker);
		mDurationPicker.setOnValueChangedListener(this);
		
		mShuffleSwitch = (SwitchCompat) view.findViewById(R.id.shuffle_scene_order_switch);
		mShuffleSwitch.setOnCheckedChangeListener(this);
		
		mRandomizeSwitch = (SwitchCompat) view.findViewById(R.id.randomize_music_switch);
		mRandomizeSwitch.setOnCheckedChangeListener(this);
		
		// Set up the picker.
		setDurationsPickerData();
		
		mDurationPicker.setValue(mTargetDurationKey);
		mRandomizeSwitch.setChecked(mIsTrackChangedOnRemix);
		mShuffleSwitch.setChecked(mIsSceneOrderShuffledOnRemix);
		
		// Initialize the picker entries based on the suggested duration (only once).
		if (!mDidInitializedDurationOptions) {
			mDidInitializedDurationOptions = true;
			
			long trackLength = mGroup.getLastSectionTime();
			
			// A negative time means the suggested duration has not been computed yet.
			if (trackLength < 0L) {
				trackLength = mGroup.getOrCreateTheme().getTargetDuration();
				Logger.log("RP-RealTimes", "Suggested duration not yet calculated. Using target duration=" + trackLength);
			}
			
			adjustDurationOptions(trackLength);
		}
		
		return view;
	}
	
	@Override
	public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
		if (mTargetDurationKey != newVal) {
			mTargetDurationKey = newVal;
		}
	}

	/**
	 * Configures the source data to be used by the view.
	 * 
	 * @param group A video story.
	 */
	public void setVideoStory(RealTimesGroup group) {
		mGroup = group;
		
		Theme theme = group.getOrCreateTheme();
		
		// Only an exact preset value selects that preset. Anything else selects the last option.
		int duration = (int) theme.getTargetDuration();
		mTargetDurationKey = getDurationKey(duration);
		
		mIsTrackChangedOnRemix = theme.isTrackChangedOnRemix();
		mIsSceneOrderShuffledOnRemix = theme.isSceneOrderShuffledOnRemix();
		mUnlimitedDuration = 0;
	}
}
