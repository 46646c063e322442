/*
 * Builds the story duration choices for a RealTimes group and checks whether the current account
 * may use the chosen one. The constructor maps picker positions 0 to 12 to millisecond durations
 * and finds the last positions that fit under the story length limit and the theme maximum. It
 * then trims the list against the group's suggested duration and appends a final choice whose
 * label shows that duration. Callers read labels through getDurationChoices, store a position with
 * setTargetDurationKey and turn it back into milliseconds with getConfigTargetDuration.
 * validateCurrentDurationForAccountType may start a purchase flow whose result later shows up in
 * getPurchaseResult.
 */
package com.altarel.IMP.activity.gallery;

import android.content.res.Resources;
import android.util.SparseIntArray;

import com.altarel.IMP.device.User.AccountType;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.purchase.PurchaseFlow;
import com.altarel.IMP.realtimes.Theme;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseViewController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class RealTimesRemixController
{

	public static final int RESULT_REMIXED = -1;
	private static final int SHOW_UNLIMITED_UPSELL = 0;
	private static final int SHOW_UNLIMITED_UPSELL_NO_UPGRADE = 1;
	private static final int SHOW_PREMIUM_UPSELL = 2;
	private static final int SHOW_NONE = -1;
	private static final long FIVE_SECONDS = 5000L;
	private static final long ONE_SECOND = 1000L;
	private static final int MILLIS_IN_SECONDS = 1000;
	private static final int MILLIS_IN_MINUTES = 60 * MILLIS_IN_SECONDS;
	private static final String DURATION_PREMIUM_MARKER = " \u2605";
	/**
	 * Stored as a map value to mark the open-ended last choice rather than a real length.
	 */
	private static final int UNLIMITED = -1;

	private final Resources mResources;
	private RealTimesGroup mGroup;
	/**
	 * Last picker position within the theme maximum duration; stays 0 if no entry qualifies.
	 */
	private int mDurationLimitPremiumIndex;
	/**
	 * Last picker position within the story length limit; stays 0 if no entry qualifies.
	 */
	private int mDurationLimitFreeIndex;
	/**
	 * Milliseconds represented by the final choice once adjustDurationOptions has run.
	 */
	private long mUnlimitedDuration;
	private String[] mPickerLabelsArray;
	/**
	 * Key is the picker position and value is milliseconds. Trimming removes only from the top, so
	 * keys stay contiguous from 0 and match label indices.
	 */
	private SparseIntArray mDurationMapings = new SparseIntArray();
	private final Theme mTheme;
	private int mTargetDurationKey;
	private int mKeyUnlimitedDuration;
	private boolean mDidInitializedDurationOptions;
	/**
	 * Null until a purchase flow finishes with a result other than 2.
	 */
	protected Integer mPurchaseResult;

	public RealTimesRemixController(RealTimesGroup group, Resources resources)
	{
		mDurationMapings.put(0, 15 * MILLIS_IN_SECONDS);
		mDurationMapings.put(1, 20 * MILLIS_IN_SECONDS);
		mDurationMapings.put(2, 30 * MILLIS_IN_SECONDS);
		mDurationMapings.put(3, 40 * MILLIS_IN_SECONDS);
		mDurationMapings.put(4, 60 * MILLIS_IN_SECONDS);
		mDurationMapings.put(5, 2 * 60 * MILLIS_IN_SECONDS);
		mDurationMapings.put(6, 3 * 60 * MILLIS_IN_SECONDS);
		mDurationMapings.put(7, 5 * 60 * MILLIS_IN_SECONDS);
		mDurationMapings.put(8, 10 * 60 * MILLIS_IN_SECONDS);
		mDurationMapings.put(9, 20 * 60 * MILLIS_IN_SECONDS);
		mDurationMapings.put(10, 30 * 60 * MILLIS_IN_SECONDS);
		mDurationMapings.put(11, 40 * 60 * MILLIS_IN_SECONDS);
		mDurationMapings.put(12, UNLIMITED);
		// Key 12 before trimming; adjustDurationOptions later moves it to the final remaining
		// position.
		mKeyUnlimitedDuration = mDurationMapings.size() - 1;

		for (int i = 0; i < mDurationMapings.size(); i++)
		{
			final int duration = mDurationMapings.get(i);
			// unlimited item isn't accounted in limit calculations
			if (duration != UNLIMITED)
			{
				// An entry qualifies when it is shorter than the limit plus one second. Example:
				// if the limit were 60000, keys 0 to 4 qualify (60000 < 61000) and key 5 (120000)
				// does not, giving index 4.
				if (duration == Theme.getStoryLengthLimit() || Theme.getStoryLengthLimit() + ONE_SECOND > duration)
				{
					mDurationLimitFreeIndex = i;
				}
				if (duration == Theme.getMaxDuration() || Theme.getMaxDuration() + ONE_SECOND > duration)
				{
					mDurationLimitPremiumIndex = i;
				}
			}
		}

		mGroup = group;
		mTheme = mGroup.getOrCreateTheme();
		mResources = resources;
		// Computed against the full map; adjustDurationOptions clamps it once the list has been
		// trimmed.
		mTargetDurationKey = getDurationKey((int)mTheme.getTargetDuration());
		mUnlimitedDuration = 0L;
		// Must be loaded before adjustDurationOptions, because getPickerLabelEntry indexes this
		// resource array.
		mPickerLabelsArray = mResources.getStringArray(R.array.remix_duration_options);

		// initialize choices only once.
		if (!mDidInitializedDurationOptions)
		{
			mDidInitializedDurationOptions = true;
			long suggestedDuration = mGroup.getLastSectionTime();

			// A negative last section time falls back to the theme's target duration.
			if (suggestedDuration < 0)
			{
				suggestedDuration = mTheme.getTargetDuration();

				Logger.info("RP-RealTimes", "Suggested duration not yet calculated. Using target duration=" + suggestedDuration);
			}
			adjustDurationOptions(suggestedDuration);
		}
	}

	private void adjustDurationOptions(long suggestedDuration)
	{
		// Handle the unlimited values
		mDurationMapings.delete(mKeyUnlimitedDuration);

		// Remove extra collage times.
		final long fiveSecondsDiff = suggestedDuration - FIVE_SECONDS;
		// Example: suggested 50000 gives a limit of 45000; keys 11 down to 4 (60000) are deleted,
		// and the loop stops at key 3 (40000), leaving keys 0 to 3 with i = 3.
		int i = mKeyUnlimitedDuration - 1;
		while (mDurationMapings.get(i) >= fiveSecondsDiff)
		{
			mDurationMapings.delete(i--);
			if (mDurationMapings.size() == 0)
			{
				break;
			}
		}

		// Init labels list
		String[] currentLabels;
		int labelIx = 0;

		// A premium label appears if account isn't "unlimited" and group is non-premium
		final boolean showPremiumLabels = (UIUtils.getAccountType() != AccountType.UNLIMITED
				&& UIUtils.getAccountType() != AccountType.UNLIMITED_STORIES && !mGroup.isPremium());

		// compile currentLabels
		if (shouldDisplaySuggestedDuration(suggestedDuration, mDurationMapings.get(i)))
		{
			// replace the unlimited value in the duration array
			mDurationMapings.put(i + 1, UNLIMITED);

			// generate labels for currentLabels list
			currentLabels = new String[mDurationMapings.size()];

			// Standard entries reuse the resource label at the same index; the final entry gets a
			// label built from the suggested duration. In the example above, key 4 becomes
			// UNLIMITED and is labelled from 50000.
			for (labelIx = 0; labelIx < mDurationMapings.size() - 1; ++labelIx)
			{
				currentLabels[labelIx] = getPickerLabelEntry(labelIx, showPremiumLabels);
			}
			currentLabels[mDurationMapings.size() - 1] = getUnlimitedLabelEntry(suggestedDuration, labelIx,
					showPremiumLabels);

			// replace the unlimited value in the preselect array
			mUnlimitedDuration = suggestedDuration;

			// set new indices
			i = mDurationMapings.size() - 1;
			// Points at the appended final choice, which the upsell checks and getDurationKey
			// treat specially.
			mKeyUnlimitedDuration = i;
		}
		else
		{
			currentLabels = new String[mDurationMapings.size()];
			for (labelIx = 0; labelIx < mDurationMapings.size(); ++labelIx)
			{
				currentLabels[labelIx] = getPickerLabelEntry(labelIx, showPremiumLabels);
				Logger.debug("RP-Application", currentLabels[labelIx]);
			}

			// Here the last remaining standard entry acts as the final choice, and its own
			// duration is reused.
			mUnlimitedDuration = mDurationMapings.get(i);
			mKeyUnlimitedDuration = i;
		}

		// Replacing the main array, with the one containing the Unlimited value
		mPickerLabelsArray = currentLabels;
		// A target beyond the trimmed list falls to the final choice, for example min(8, 4) = 4.
		mTargetDurationKey = Math.min(mTargetDurationKey, mKeyUnlimitedDuration);
	}

	// Build remix duration label
	private String getDurationString(long duration)
	{
		// Example: 125000 gives 2 minutes and 5 seconds, so the label reads "2 min 5 sec "
		// followed by the max string. Zero gives only the max string.
		long durationMinutes = duration / MILLIS_IN_MINUTES;
		long durationSeconds = duration / MILLIS_IN_SECONDS % 60;

		StringBuilder durationText = new StringBuilder();

		if (durationMinutes != 0)
		{
			durationText.append(durationMinutes);
			durationText.append(" ");
			durationText.append(mResources.getString(R.string.unit_min));
			durationText.append(" ");
		}
		if (durationSeconds != 0)
		{
			durationText.append(durationSeconds);
			durationText.append(" ");
			durationText.append(mResources.getString(R.string.unit_sec));
			durationText.append(" ");
		}

		durationText.append(mResources.getString(R.string.remix_max));

		return durationText.toString();
	}

	// Build remix static label
	private String getPickerLabelEntry(int index, boolean applyPremiumLabel)
	{
		// The star is added only when labels are enabled and the position is past the free limit
		// for FREE accounts or past the premium limit for PREMIUM accounts; other account types
		// get the plain label.
		if (applyPremiumLabel && UIUtils.getAccountType() == AccountType.FREE && index > mDurationLimitFreeIndex)
		{
			return mPickerLabelsArray[index] + DURATION_PREMIUM_MARKER;
		}
		if (applyPremiumLabel && UIUtils.getAccountType() == AccountType.PREMIUM && index > mDurationLimitPremiumIndex)
		{
			return mPickerLabelsArray[index] + DURATION_PREMIUM_MARKER;
		}

		return mPickerLabelsArray[index];
	}

	// Build remix Unlimited label
	private String getUnlimitedLabelEntry(long duration, int index, boolean applyPremiumLabel)
	{
		if (applyPremiumLabel && UIUtils.getAccountType() == AccountType.FREE && index > mDurationLimitFreeIndex)
		{
			return getDurationString(duration) + DURATION_PREMIUM_MARKER;
		}
		if (applyPremiumLabel && UIUtils.getAccountType() == AccountType.PREMIUM && index > mDurationLimitPremiumIndex)
		{
			return getDurationString(duration) + DURATION_PREMIUM_MARKER;
		}

		return getDurationString(duration);
	}

	// Upsell dialog to surface for the given duration key, if any
	private int getUpsellFlagForDurationKey(int keyIndex)
	{
		final AccountType accountType = UIUtils.getAccountType();
		// For the final choice the real duration in mUnlimitedDuration is compared with the limit
		// plus one second; other choices compare positions with the precomputed limit indices.
		final boolean showPremiumUpsell = (keyIndex == mKeyUnlimitedDuration ? mUnlimitedDuration > Theme.getMaxDuration()
				+ ONE_SECOND : keyIndex > mDurationLimitPremiumIndex);
		final boolean showUnlimitedUpsell = (keyIndex == mKeyUnlimitedDuration ? mUnlimitedDuration > Theme.getStoryLengthLimit()
				+ ONE_SECOND
				: keyIndex > mDurationLimitFreeIndex);

		if (accountType == AccountType.UNLIMITED || accountType == AccountType.UNLIMITED_STORIES)
		{
			return SHOW_NONE;
		}
		// A paid premium account past the premium limit gets the no-upgrade dialog. Free or
		// free-premium accounts past their limit get a premium upsell if still within the premium
		// limit, otherwise an unlimited upsell; premium groups only ever get the unlimited one.
		if (accountType == AccountType.PREMIUM && UIUtils.isPaidAccount()
				&& showPremiumUpsell) { return SHOW_UNLIMITED_UPSELL_NO_UPGRADE; }
		else if (((accountType == AccountType.FREE && showUnlimitedUpsell) || (accountType == AccountType.PREMIUM
				&& UIUtils.isFreeAccount() && showPremiumUpsell)))
		{
			if (mGroup.isPremium())
			{
				return showPremiumUpsell ? SHOW_UNLIMITED_UPSELL : SHOW_NONE;
			}
			else if (!showPremiumUpsell)
			{
				return SHOW_PREMIUM_UPSELL;
			}

			return SHOW_UNLIMITED_UPSELL;
		}

		return SHOW_NONE;
	}

	private boolean shouldDisplaySuggestedDuration(long suggestedDuration, int longestCollageDuration)
	{
		// Requires a gap of at least 5 seconds over the longest remaining entry when the suggested
		// length is at or above the default, and at least 1 second when it is below. Example:
		// 42000 against 40000 qualifies only if 42000 is below the default.
		final boolean shorterThanDefault = (suggestedDuration < Theme.getDefaultTargetDuration());
		final boolean shortByFiveSeconds = (suggestedDuration - longestCollageDuration >= FIVE_SECONDS);
		final boolean shortByOneSecond = (suggestedDuration - longestCollageDuration >= ONE_SECOND);

		return !(!shorterThanDefault && !shortByFiveSeconds || shorterThanDefault && !shortByOneSecond);
	}

	/**
	 * @return the full list of choices available to the user for choosing the Story duration. The currently selected
	 *         choice is flagged for highlighting by the caller.
	 */
	public List<AlertPresenter.DurationChoice> getDurationChoices()
	{
		List<AlertPresenter.DurationChoice> duraitonChoices = new ArrayList<AlertPresenter.DurationChoice>();

		// populate duration choices
		int i = 0;
		for (String label : mPickerLabelsArray)
		{
			AlertPresenter.DurationChoice duration = new AlertPresenter.DurationChoice(label, null,
					getDurationKey((int)mTheme.getTargetDuration()) == i);
			duration.setIndex(i);
			duraitonChoices.add(duration);
			i++;
		}

		return duraitonChoices;
	}

	public int getDurationKey(int durationValue)
	{
		// Because keys are contiguous from 0, the value's index equals its key: 30000 maps to 2,
		// while a value not in the map, such as 50000, maps to the final choice.
		final int index = mDurationMapings.indexOfValue(durationValue);

		if (index < 0)
		{
			return mKeyUnlimitedDuration;
		}
		else
		{
			return index;
		}
	}

	public int getDurationValue(int durationKey)
	{
		// Gives UNLIMITED (-1) for an appended final choice and 0 for a key not in the map, since
		// SparseIntArray returns 0 for a missing key.
		return mDurationMapings.get(durationKey);
	}

	public Integer getPurchaseResult()
	{
		return mPurchaseResult;
	}

	public long getConfigTargetDuration()
	{
		return getDurationValue(mTargetDurationKey);
	}

	public void setTargetDurationKey(long targetDuration)
	{
		// The argument is a picker position, not milliseconds, and is narrowed to int.
		mTargetDurationKey = (int)targetDuration;
	}

	/**
	 * Validates that the current user may select the current target duration. If the duration setting is not valid, a
	 * purchase flow is started for the user to upgrade.
	 * 
	 * @return true if the user already has permission to choose the currently selected duration.
	 */
	public boolean validateCurrentDurationForAccountType()
	{
		// The no-upgrade flag falls through and returns true without starting a purchase.
		final int upsellFlag = getUpsellFlagForDurationKey(mTargetDurationKey);
		if (upsellFlag == SHOW_PREMIUM_UPSELL || upsellFlag == SHOW_UNLIMITED_UPSELL)
		{
			int dialogType;
			if (upsellFlag == SHOW_PREMIUM_UPSELL)
			{
				dialogType = 2;
			}
			else
			{
				dialogType = 3;
			}

			// The flow completes asynchronously, so this method returns false before any result
			// arrives and callers read it later through getPurchaseResult.
			PurchaseFlow pf = new PurchaseFlow(dialogType, new PurchaseViewController.PurchaseFinishListener()
			{
				@Override
				public void purchaseViewDidFinish(int result)
				{
					// A result of 2 is not recorded; a result of 0 also marks the group premium.
					if (result != 2)
					{
						mPurchaseResult = result;

						if (mPurchaseResult == 0)
						{
							mGroup.setPremiumFlag(true);
						}
					}
				}
			});
			pf.start();

			return false;
		}

		return true;
	}
}
