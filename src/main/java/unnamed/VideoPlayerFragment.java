/*
 * Full-screen dialog that turns a URI into a media item and hands it to the video player, showing
 * a progress veil meanwhile. setSource stores the URI and shows the dialog, and onVisible then
 * calls startPlayback. That path sends content and file URIs through a local device lookup, and
 * every other scheme through DeviceManager.refreshDeviceForItem. finishWithResult is the common
 * exit. The back key, a hide request, the error dialog and a successful lookup all reach it, and
 * lock with finished makes sure only the first call acts.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.util.URL;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.altarel.IMP.activity.video.RichMediaController;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;
import com.altarel.widget.FadingProgressBar;

public class VideoPlayerFragment extends BaseDialog implements GestureCallback {
    private RichMediaController mediaController;

    /**
     * Read and written only under lock, so the first finishWithResult call wins and resolve tasks
     * arriving later do nothing.
     */
    boolean finished = false;
    Object lock = new Object();

    boolean autoStart;
    /**
     * Notified once with what 0 when this fragment finishes. MediaResolvedTask hands it to the new
     * player and nulls it, so it is not called from here as well.
     */
    DialogHideListener resultListener;

    /**
     * Per instance: set by setSource and dismissed in onDestroy. onDestroy skips it when setSource
     * has not run.
     */
    private PlayerVeilFragment veilFragment;

    private Uri uri;

    private FadingProgressBar progressBar;
    private View progressVeil;

    /**
     * The requested orientation taken in createContentView. finishWithResult puts it back.
     */
    private int savedOrientation;

    @Override
    public View createContentView(LayoutInflater inflater, Context context, Bundle bundle) {
        View contentView = inflater.inflate(R.layout.player_layout, null);

        contentView.setFocusable(true);
        contentView.setFocusableInTouchMode(true);
        // Focusable in touch mode so key events, and the back key above all, reach
        // BackKeyListener.
        contentView.setOnKeyListener(keyListener);

        View systemVideoView = contentView.findViewById(R.id.systemVideoView);
        View helixVideoView = contentView.findViewById(R.id.helixVideoView);
        View chromeCastVideoView = contentView.findViewById(R.id.chromeCastVideoView);
        View chromeCastThumbnail = contentView.findViewById(R.id.chromeCastThumbnail);
        mediaController = (RichMediaController) contentView.findViewById(R.id.mediaOverlay);

        mediaController.setMediaContollerListener(this);

        // Every video surface starts hidden. This fragment only resolves the item, and playback
        // itself opens in another player.
        systemVideoView.setVisibility(View.INVISIBLE);
        helixVideoView.setVisibility(View.INVISIBLE);
        chromeCastVideoView.setVisibility(View.INVISIBLE);
        chromeCastThumbnail.setVisibility(View.INVISIBLE);

        progressBar = (FadingProgressBar) contentView.findViewById(R.id.progressBar);
        progressVeil = contentView.findViewById(R.id.progressBarVeil);

        showProgress();
        Activity activity = getActivity();
        savedOrientation = activity.getRequestedOrientation();
        // Allows every orientation while resolving. The earlier value was saved on the line above
        // so finishWithResult can restore it.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
        mediaController.setUseBufferingProgress(true);
        // Controls stay disabled because there is nothing to play yet.
        mediaController.setEnabled(false);

        return contentView;
    }

    @Override
    public int getThemeId() {
        return android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen;
    }

    @Override
    public void onShowRequested() {
    }

    @Override
    protected void onVisible() {
        mediaController.show(0);
        // Resolution starts only once the dialog is visible. setSource must have set uri before
        // this point.
        startPlayback();
    }

    @Override
    public void onHideRequested() {
        finishWithResult();
    }

    @Override
    public void onAction(Menu action) {
    }

    @Override
    public void onGesture(MenuPresenter menuPresenter, MenuItem item) {
    }

    @Override
    public void onDestroy() {
        // Guarded because onDestroy can run without createContentView having built the controller.
        if (mediaController != null) {
            mediaController.release();
        }
        hideProgress();
        if (veilFragment != null) {
            veilFragment.scheduleDismiss();
        }
        super.onDestroy();
    }

    public void setSource(Uri uri, boolean autoStart, DialogHideListener listener) {
        if (uri == null) {
            // The dialog cannot start without a URI, so a null one is rejected before any state
            // changes.
            throw new IllegalArgumentException("VideoPlayerShareURLResolverViewController: uri can't be null!");
        } else {
            if (AppLog.isLoggable("RP-VideoPlayer", 2)) {
                AppLog.verbose("RP-VideoPlayer", uri.toString());
            }

            this.uri = uri;

            // The veil is shown before this dialog so it covers the screen in between. onDestroy
            // schedules its dismissal.
            veilFragment = PlayerVeilFragment.newInstance();

            this.autoStart = autoStart;
            this.resultListener = listener;

            showDialog((DialogHideListener) null);
        }
    }

    private void showProgress() {
        if (progressVeil != null) {
            progressVeil.setVisibility(View.VISIBLE);
        }

        if (progressBar != null) {
            progressBar.show();
        }
    }

    private void hideProgress() {
        if (progressVeil != null) {
            progressVeil.setVisibility(View.INVISIBLE);
        }

        if (progressBar != null) {
            progressBar.hide();
        }
    }

    private void startPlayback() {
        String scheme = uri.getScheme();
        // Only content and file schemes count as local. Every other scheme, such as http, takes
        // the remote path.
        if (!scheme.equals("content") && !scheme.equals("file")) {
            // we have remote url
            URL url = new URL(uri.toString());
            playRemote(url);
        } else {
            String filePathFromUri = AppUtils.getFilePathFromUri(App.getInstance().getActivity(), uri);
            playMediaId(filePathFromUri);
        }
    }

    final void finishWithResult() {
        synchronized (lock) {
            // Later calls, from the back key, a hide request, the error dialog or a resolve task,
            // return here and do nothing.
            if (finished) return;
            finished = true;
        }
        // Runs outside the lock. Restoring the orientation before dismiss undoes the full-sensor
        // setting made in createContentView.
        getActivity().setRequestedOrientation(savedOrientation);
        dismiss();
        if (resultListener != null) {
            resultListener.onDialogHidden(this, 0);
        }
    }

    /**
     * Set by the field initialiser at construction, so it already exists when createContentView
     * attaches it.
     */
    private View.OnKeyListener keyListener = new BackKeyListener(this);

    private void playMediaId(String mediaId) {
        try {
            LocalDevice fscanDevice = DeviceManager.getInstance().getDeviceForPath(mediaId);
            // A path that belongs to no known device is shown as a playback error instead of a
            // lookup.
            if (fscanDevice == null) {
                showPlaybackError();
                return;
            }
            fscanDevice.findItem(mediaId, new MediaResolveListener(this));
        } catch (Exception e) {
            e.printStackTrace();
            showPlaybackError();
        }
    }

    private void playRemote(URL url) {
        DeviceManager.getInstance().refreshDeviceForItem(url, new MediaResolveErrorListener(this));
    }

    final void showPlaybackError() {
        showErrorDialog(getString(R.string.videoplayer_title_playbackerror),
                getString(R.string.videoplayer_error_general),
                getString(R.string.dialog_button_ok));
    }

    private void showErrorDialog(String title, String message, String okText) {
        hideProgress();
        // The error dialog's hide callback runs finishWithResult, so closing the error also closes
        // this fragment.
        AlertDialogFragment.show(title, message, okText, new PlayerResultListener(this));
    }
}
