package com.altarel.IMP.activity.gallery;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;
import android.os.PowerManager;
import android.view.Choreographer;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.altarel.IMP.configuration.AppConfiguration;
import com.altarel.IMP.configuration.AppSettings;
import com.altarel.IMP.configuration.CarrierConfiguration;
import com.altarel.IMP.configuration.PartnerConfiguration;
import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.device.User;
import com.altarel.IMP.medialibrary.RealTimesGroup;
import com.altarel.IMP.purchase.BillingChannel;
import com.altarel.IMP.purchase.GooglePlayPurchase;
import com.altarel.IMP.realtimes.Composition;
import com.altarel.IMP.realtimes.engine.CompositionChangeListener;
import com.altarel.IMP.realtimes.engine.CompositionEngine;
import com.altarel.IMP.realtimes.engine.ControlsActionListener;
import com.altarel.IMP.realtimes.engine.EngineProgressListener;
import com.altarel.IMP.realtimes.engine.ErrorListener;
import com.altarel.IMP.realtimes.engine.PreparedListener;
import com.altarel.IMP.ui.action.ActionManager;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.viewcontroller.AlertPresenter;
import com.altarel.IMP.ui.viewcontroller.Prompt;
import com.altarel.IMP.ui.viewcontroller.UIUtils;
import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.IMP.ui.viewcontroller.popover.CoachMarkPopover;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseDialogPresenter;
import com.altarel.IMP.ui.viewcontroller.purchase.PurchaseViewController;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.Logger;
import com.altarel.util.NetworkManager;
import com.altarel.util.NotificationListener;
import com.altarel.widget.FadingProgressBar;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class RealTimesPresenterPage extends MediaPresenterPage implements SurfaceHolder.Callback,
        Choreographer.FrameCallback, PreparedListener,    CompositionChangeListener, View.OnClickListener, RealTimesPlayerControlsView.PlayerControlsHandler, ControlsActionListener,
        RealTimesPlayerControlsView.ControlsVisibilityController, ErrorListener, RealTimesConfigurationController.OnConfigChangeListener, RealTimesGroup.ProgressListener, EngineProgressListener, RealTimesSurfaceView.SurfaceViewOnDoubleTapListener, NotificationListener, CoachMarkPopover.CompletionHandler, BillingChannel.PurchaseFinishedHandler{


    private ViewGroup mProgressBarOverlay;
    private FadingProgressBar mFadingProgressBar;
    private TextView mProgressText;
    private ViewGroup mPlaybackPausedOverlay;
    private ViewGroup mRecordingPausedOverlay;
    private TextView mCommitRecordingActionButton;
    private ViewGroup mRecordingCompletionOverlay;
    private ViewGroup mPlaybackCompletionOverlay;
    private ImageView mWatermarkOverlay;
    private CountdownTimer mCountDownTimer;
    private TextView mCountdownTextView;


    /**
     * Decides off the UI thread whether the bound story can be composed. A connection is enough on
     * its own. Offline, it depends on the group's selection being valid. The result is handled on
     * the UI thread: either resolve the composition or show the not-connected alert.
     */
    private final class CompositionAvailablityValidatorAsyncTask extends AsyncTask<RealTimesGroup, Void, Boolean> {

        public CompositionAvailablityValidatorAsyncTask() {
        }

        @Override
        protected Boolean doInBackground(RealTimesGroup... params) {
            RealTimesGroup realTimesGroup = params[0];

            if (NetworkManager.getInstance().isConnected()) {
                return true;
            }

            return realTimesGroup.isSelectionValid();
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (result) {
                requestResolvePlayableComposition();
            } else {
                showNotConnectedAlertForCompositionPrepare();
            }
        }
    }

    /**
     * Tells the upgrade popover whether playback was running and should be resumed on dismissal.
     */
    private boolean mIsPlaybackRequested;
    private CompositionAvailablityValidatorAsyncTask mCompositioinValidator;
    /**
     * When true, the next composition resolve also updates the last-saved data. It is set by the
     * preview reset.
     */
    private boolean mUpdateLastSavedDataOnCompositionResolve = false;


    private RealTimesPlayerControlsView mPlayerControlsView;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Set once a purchase runs, and consumed by showPurchasedStorySavedDialogIfNeeded.
     */
    private boolean mIsPurchaseExecuted;
    private Runnable mPostPurchaseRunnable;

    private void showPurchaseDialog() {
        if (!(AppConfiguration.getCurrent() instanceof PartnerConfiguration)) {
            boolean isCarrierConfiguration = AppConfiguration.getCurrent() instanceof CarrierConfiguration;
        }

        PurchaseViewController<GooglePlayPurchase> purchaseViewController = new PurchaseDialogPresenter();

        purchaseViewController.setPurchaseFinishListener(new PurchaseViewController.PurchaseFinishListener() {
            @Override
            public void purchaseViewDidFinish(int buttonIndex) {
                // Only button index 0 continues, and it passes null as the second argument.
                if (buttonIndex == 0) {
                    handleStorySettingChangedWithPurchase(buttonIndex, null);
                }
            }
        });
        purchaseViewController.showModal(null);
    }

    protected boolean mIsRecordingIntroDone;

    private void startRecordingCountdown() {

        // A 3000 ms countdown with 1000 ms steps. Ticks are pushed to the UI thread because the
        // text view may only be touched there.
        mCountDownTimer = new CountdownTimer(3000, 1000, new CountdownTimer.TickHandler() {
            @Override
            public void onTick(final long remainingTicks) {
                final long countDown = remainingTicks;
                App.getInstance().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCountdownTextView.setText(String.valueOf(countDown));
                    }
                });
            }

            @Override
            public void onCountdown() {

                // UI cleanup is posted, while the lines below run at once on the calling thread.
                // The null check makes the posted block run its cleanup only once even if it is
                // queued twice.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mCountDownTimer != null) {
                            mCommitRecordingActionButton.setEnabled(true);
                            mCountdownTextView.setText("");
                            mCountDownTimer.doCleanup();
                            mCountDownTimer = null;
                        }
                    }
                });
                // Marked before requestPlayback so playback starts past the recording intro.
                mIsRecordingIntroDone = true;
                hideRecordingPausedOverlay();
                hideRecordingCompletionOverlay();
                hideCountdownOverlay();

                requestPlayback();
            }
        });

        // And start the timer ...
        mCountDownTimer.start();
    }

    private Composition mComposition;

    private StoryPreviewUpgradePopover mStoryPreviewUpgradePopover;

    /**
     * The exit prompt passes the chosen value (36, 37 or 0) to onExitOptionSelected.
     */
    private void showOnExitDialog() {
        final Prompt prompt = new Prompt();

        prompt.setPromptTitleResId(R.string.realtimes_exitdialog_title);

        RealTimesGroup timesGroup = (RealTimesGroup) getBoundMediaEntity();

        if (timesGroup.isSaved()) {
            prompt.addChoice(timesGroup.isSaved() ? R.string.action_save_story : R.string.action_save_story_to_album, 36);
        }

        // Persisted or imported stories are offered plain save, and others "save as".
        prompt.addChoice(timesGroup.isPersisted() || timesGroup.isImported() ? R.string.action_save_story : R.string.action_save_story_as, 37);

        prompt.addChoice(R.string.realtimes_exitdialog_exit_without_saving, 0);

        prompt.showModal(new ViewController.PresentationCompletionHandler() {
            @Override
            public void viewControllerDidFinishPresentation(ViewController vc, int cause) {
                Prompt.Choice choice = prompt.getSelectedChoice();
                // A null choice means the prompt closed without a selection, and nothing happens.
                if (choice != null)
                    onExitOptionSelected((Integer) choice.getValue());
            }
        });
    }

    /**
     * One-shot: the flag is cleared before the alert so a second call shows nothing and returns
     * false. Playback is paused while the alert is up.
     */
    private boolean showPurchasedStorySavedDialogIfNeeded() {
        boolean alertShown = false;
        if (mIsPurchaseExecuted) {
            mIsPurchaseExecuted = false;

            requestPause(false);

            AlertPresenter.showAlert(R.string.purchased_story_saved_title, R.string.purchased_story_saved_message, new ViewController.PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                    // The post-purchase runnable runs once and is then cleared. If pressing play
                    // does not start playback, the engine is reset so the changed story is
                    // rebuilt.
                    if (mPostPurchaseRunnable != null) {
                        mPostPurchaseRunnable.run();
                        mPostPurchaseRunnable = null;
                        if (!onPlayButtonClick()) {
                            resetEngineForCompositionChange();
                        }
                    }
                }
            });

            alertShown = true;
        }
        return alertShown;
    }

    private void startCompositionInitialization() {
        // Cancel any earlier validator so only the latest run decides between resolving and
        // alerting. A cancelled AsyncTask gets onCancelled instead of onPostExecute.
        if (mCompositioinValidator != null) {
            mCompositioinValidator.cancel(true);
        }

        // A new wake lock is acquired only when none is held, so repeated initialization does not
        // stack locks.
        if (mWakeLock == null || !mWakeLock.isHeld()) {
            mWakeLock = CompositionEngine.acquireWakeLock();
        }

        mCompositioinValidator = new CompositionAvailablityValidatorAsyncTask();
        mCompositioinValidator.execute((RealTimesGroup) getBoundMediaEntity());

        // The coach mark is shown 200 ms later through the controls view.
        if (mPlayerControlsView != null && shouldShowCoachmarkPopover()) {
            mPlayerControlsView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    mPlayerControlsView.showCoachMarkPopup(RealTimesPresenterPage.this);
                }
            }, 200);
        }
    }

    /**
     * Posted to the view's queue and null-checked again inside, because the field may be cleared
     * before the runnable runs. Recording has finished, so keep-screen-on is released.
     */
    private void showRecordingCompletionOverlay() {
        if (mRecordingCompletionOverlay != null) {
            mRecordingCompletionOverlay.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("RP-Gallery", "RealTimesPresenterPage showRecordingCompletionOverlay");

                    if (mRecordingCompletionOverlay != null) {
                        setKeepScreenOn(false);

                        mRecordingCompletionOverlay.setVisibility(View.VISIBLE);

                        // Fades in to full opacity over 350 ms. The empty listener replaces any
                        // listener an earlier animation left on this view's animator.
                        mRecordingCompletionOverlay.animate()
                                .alpha(1.0f)
                                .setDuration(350)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                    }
                                });
                    }
                }
            });
        }
    }

    private void showStoryPreviewUpgradePopover(final boolean shouldRestart) {
        final boolean doRestartPlayback;
        // When not forced, playback restarts on dismissal only if it was requested, was not
        // already paused, and this call actually paused it. The popover therefore resumes only
        // what it paused.
        if (!shouldRestart) {
            boolean wasPaused = mPlayerControlsView.getPlaybackState() == RealTimesPlayerControlsView.PlaybackState.PAUSED;
            doRestartPlayback = mIsPlaybackRequested && !wasPaused && requestPause(false);
        } else {
            doRestartPlayback = shouldRestart;
        }
        mStoryPreviewUpgradePopover = new StoryPreviewUpgradePopover();

        mStoryPreviewUpgradePopover.presentFromView(getRootView(), new StoryPreviewUpgradePopover.CompletionHandler() {

            @Override
            public void onUpgrade(StoryPreviewUpgradePopover popover) {
                offerUpgradePreviewStory();
            }

            @Override
            public void onDismissed(StoryPreviewUpgradePopover popover) {
                mStoryPreviewUpgradePopover = null;
                if (doRestartPlayback) {
                    requestPlayback();
                }
            }

            // Order matters. The preview state is cleared and saved, and the theme is committed,
            // before the engine reset. That way the rebuilt composition sees the stored state.
            @Override
            public void onReset(StoryPreviewUpgradePopover popover) {
                popover.dismiss();
                RealTimesGroup realTimesGroup = (RealTimesGroup) getBoundMediaEntity();

                updatePreviewState(realTimesGroup, false);

                saveStableState(realTimesGroup);

                getTheme().commitChanges();
                saveThemeSettings();

                // Set before the delayed reset so the resolve that follows it also refreshes the
                // last-saved data.
                mUpdateLastSavedDataOnCompositionResolve = true;

                // The reset waits 400 ms for the popover to dismiss. It is skipped if no
                // composition exists by then.
                getRootView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (mComposition != null) {
                            resetEngineForCompositionChange();
                        }
                    }
                }, 400);
            }
        });
    }

    /**
     * Artwork and paused overlays are hidden first so they do not sit over the progress bar.
     */
    private void showProgress(final boolean shouldAnimate) {
        hideArtworkOverlay();
        hidePlaybackPausedOverlay();

        if (mProgressBarOverlay != null) {
            mProgressBarOverlay.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("RP-Gallery", "RealTimesPresenterPage showProgress");

                    if (mProgressBarOverlay != null) {
                        // If the overlay is already visible, this is a no-op, so repeated calls do
                        // not restart the fade-in. The progress text shows only when shouldAnimate
                        // is true.
                        if (mProgressBarOverlay.getVisibility() != View.VISIBLE) {
                            mProgressBarOverlay.setVisibility(View.VISIBLE);

                            mProgressText.setVisibility((shouldAnimate) ? View.VISIBLE : View.INVISIBLE);

                            mFadingProgressBar.setText(null);
                            mFadingProgressBar.fadeIn();
                        }
                    }
                }
            });
        }
    }

    /**
     * Synchronized on this page. The story is finalized whether or not casting is enabled.
     */
    private synchronized void switchToChromeCastPresentation() {
        if (AppConfiguration.getCurrent().isCastingEnabled()) {
            RealTimesGroup group = (RealTimesGroup) getBoundMediaEntity();
            DeviceManager.getInstance().startCastPresentation(group);
        }
        ActionManager.getInstance().finalizeStory((RealTimesGroup) getBoundMediaEntity());
    }

    /**
     * Keeps the screen on while recording is paused, unlike the completion overlays.
     */
    private void showRecordingPausedOverlay() {
        hideArtworkOverlay();
        hidePlaybackCompletionOverlay();

        if (mRecordingPausedOverlay != null) {
            mRecordingPausedOverlay.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("RP-Gallery", "RealTimesPresenterPage showRecordingPausedOverlay");

                    if (mRecordingPausedOverlay != null) {
                        setKeepScreenOn(true);
                        mRecordingPausedOverlay.setVisibility(View.VISIBLE);
                        mRecordingPausedOverlay.animate()
                                .alpha(1.0f)
                                .setDuration(350)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                    }
                                });
                    }
                }
            });
        }
    }

    /**
     * Posted and null-checked again inside for the same reason as the other overlays.
     * Keep-screen-on is left unchanged.
     */
    private void showPlaybackPausedOverlay() {
        if (mPlaybackPausedOverlay != null) {
            mPlaybackPausedOverlay.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("RP-Gallery", "RealTimesPresenterPage showPlaybackPausedOverlay");

                    if (mPlaybackPausedOverlay != null) {
                        mPlaybackPausedOverlay.setVisibility(View.VISIBLE);

                        mPlaybackPausedOverlay.animate()
                                .alpha(1.0f)
                                .setDuration(350)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                    }
                                });
                    }
                }
            });
        }
    }

    /**
     * Posted so the visibility change happens on the view's UI thread.
     */
    private void showWatermarkOverlay() {
        if (mWatermarkOverlay != null) {
            mWatermarkOverlay.post(new Runnable() {
                @Override
                public void run() {
                    mWatermarkOverlay.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    private void showSelectedAudioFromVideoHasNoMinLengthError() {

        AlertPresenter.showAlert(R.string.realtimes_picked_track_no_min_length_title,
                R.string.realtimes_picked_track_no_min_length_message,
                R.string.realtimes_no_picked_track_in_medialibrary_reselect,
                R.string.dialog_button_cancel,
                new ViewController.PresentationCompletionHandler() {

                    @Override
                    public void viewControllerDidFinishPresentation(ViewController viewController, int result) {

                        // Result 1 is the reselect button. postDelayed with 0 defers the track
                        // request until after this completion handler returns.
                        if (1 == result) {
                            mPlayerControlsView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        configRequestAudioFromVideoAudioTrack();
                                    } catch (Exception e) {

                                    }

                                }
                            }, 0);
                        }
                    }
                });
    }

    /**
     * Progress is dismissed first so it does not cover the completion overlay.
     */
    private void showPlaybackCompletionOverlay() {
        dismissProgress(false);

        if (mPlaybackCompletionOverlay != null) {
            mPlaybackCompletionOverlay.post(new Runnable() {
                @Override
                public void run() {
                    Logger.debug("RP-Gallery", "RealTimesPresenterPage showCompletionOverlay");

                    if (mPlaybackCompletionOverlay != null) {
                        setKeepScreenOn(false);

                        mPlaybackCompletionOverlay.setVisibility(View.VISIBLE);

                        mPlaybackCompletionOverlay.animate()
                                .alpha(1.0f)
                                .setDuration(350)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {
                                    }
                                });

                        // At the end of playback, seeking is disabled and the editing controls and
                        // header options are enabled again.
                        mPlayerControlsView.setSeekBarEnabled(false);
                        mPlayerControlsView.setTitleButtonEnabled(true);
                        mPlayerControlsView.setRemixButtonEnabled(true);
                        mPlayerControlsView.setConfigButtonEnabled(true);
                        mPlayerControlsView.setFilterMusicButtonEnabled(true);
                        mPlayerControlsView.setFilterContentButtonEnabled(true);
                        setHeaderOptionsEnabled(true);
                    }
                }
            });
        }

        // Checked outside the posted block, so the upgrade popover may be presented before the
        // overlay appears.
        if (shouldShowStoryPreviewUpgradePopover()) {
            showStoryPreviewUpgradePopover(false);
        }
    }

    /**
     * Free users get a remove-or-cancel confirmation. Everyone else also gets a choice between
     * this time only and every time.
     */
    private void showRemoveWatermarkAlert(int overlayTimeOut, boolean isFreeUser) {
        if (isFreeUser) {
            showRemoveWatermarkAlertForFreeUser(overlayTimeOut);
        } else {
            showRemoveWatermarkAlertForPremiumUser(overlayTimeOut);
        }
    }

    private void showRemoveWatermarkAlertForFreeUser(final int overlayTimeOut) {
        AlertPresenter.showConfirmation(R.string.remove_watermark,
                R.string.remove_wm_msg_free_user,
                R.string.dialog_button_remove,
                R.string.dialog_button_cancel,
                new ViewController.PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                        // Result 1 is the remove button, and it only turns off this group's
                        // watermark. Playback resumes whatever was chosen.
                        if (result == 1) {
                            ((RealTimesGroup) getBoundMediaEntity()).getWatermark().setEnabled(false);
                            disableWatermarkOverlay();
                        }
                        resumePlaybackAfterWatermarkCompletion(overlayTimeOut);
                    }
                });
    }

    private void showRemoveWatermarkAlertForPremiumUser(final int overlayTimeOut) {
        AlertPresenter.showAlert(R.string.remove_watermark,
                R.string.remove_wm_msg_premium_user,
                R.string.this_time_only,
                R.string.every_time,
                R.string.cancel,
                new ViewController.PresentationCompletionHandler() {
                    @Override
                    public void viewControllerDidFinishPresentation(ViewController viewController, int result) {
                        // Result 1 is "this time only": the watermark is removed for the theme
                        // only. Result 2 is "every time": it also turns off the group's watermark.
                        // Cancel changes nothing, and every outcome resumes playback.
                        if (result == 1) {
                            getTheme().setWatermarkRemoved(true);
                            disableWatermarkOverlay();
                        } else if (result == 2) {
                            RealTimesGroup realTimesGroup = (RealTimesGroup) getBoundMediaEntity();
                            realTimesGroup.getWatermark().setEnabled(false);
                            // && binds tighter than ||, so this reads as (not FREE and not a
                            // preview story) or premium edition. Only in that case is the "every
                            // time" choice stored in app settings. Otherwise it applies to this
                            // group and theme only.
                            if (UIUtils.getAccountType() != User.AccountType.FREE && !realTimesGroup.isPreviewStory()
                                    || AppConfiguration.getCurrent().isPremiumEdition()) {
                                AppSettings.putBoolean("useWatermark", false);
                            }
                            getTheme().setWatermarkRemoved(true);
                            disableWatermarkOverlay();
                        }
                        resumePlaybackAfterWatermarkCompletion(overlayTimeOut);
                    }
                });
    }
}
