/*
 * Turns each media status update from the receiver into listener events. It shows position and
 * duration as a message, syncs the volume, and compares the new player state with
 * CastPlayer.playerState to report play, pause or end. It then stores the state and refreshes
 * content info. Any exception, including a lost connection, skips the rest of the update.
 */
package unnamed;

import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.RemoteMediaPlayer;
import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

class StatusUpdateListener implements RemoteMediaPlayer.OnStatusUpdatedListener
{
	final CastPlayer owner;
	
    StatusUpdateListener(CastPlayer owner)
    {
        this.owner = owner;
    }

	@Override
	public void onStatusUpdated()
	{
		AppLog.verbose("RP-ChromeCast", "MediaControlChannel.onStatusUpdated");

		try
		{
			owner.ensureConnected();
			
			// Math.ceil rounds up, so a duration of 61.2 seconds is shown as 62.
			long duration = (long) Math.ceil(owner.getDuration());

			String durationString = AppUtils.formatDuration(duration);

			long position = (long) Math.ceil(owner.getPosition());
			String positionString = AppUtils.formatDuration(position);

			String times = String.format(App.getInstance().getResources().getString(R.string.cdvc_times), positionString, durationString);

            ChromeController.getInstance().showMessage(times);

            owner.syncVolume();
            if ((owner.mediaPlayer!= null) && (owner.mediaPlayer.getMediaStatus() != null))
            {
                int newState = owner.mediaPlayer.getMediaStatus().getPlayerState();
                AppLog.verbose("RP-ChromeCast", "Current state: " + owner.playerState + " newState: " + newState);
				// A change from playing or paused to IDLE counts as an end only while no load is
				// pending; playing and paused are reported only on entry, so repeated updates in
				// the same state stay quiet.
				if (((owner.playerState == MediaStatus.PLAYER_STATE_PAUSED) || (owner.playerState == MediaStatus.PLAYER_STATE_PLAYING)) && (newState == MediaStatus.PLAYER_STATE_IDLE))
				{
					if (owner.pendingLoad == null)
						owner.callback.onEnded();
				}
				else if ((newState == MediaStatus.PLAYER_STATE_PLAYING) && (owner.playerState != MediaStatus.PLAYER_STATE_PLAYING))
					owner.callback.onStateChanged(newState);
				else if ((newState == MediaStatus.PLAYER_STATE_PAUSED) && (owner.playerState != MediaStatus.PLAYER_STATE_PAUSED))
					owner.callback.onStateChanged(newState);
                owner.playerState = newState;
                owner.refreshContentInfo();
            }
            else
            {
                // With no media status, the first update after attachMediaPlayer only clears
                // awaitingFirstStatus, and later ones report the end of playback.
                if (!owner.awaitingFirstStatus)
                    owner.callback.onEnded();
                else
                	owner.awaitingFirstStatus = false;
            }
        }
        catch (Exception e)
        {
        }
    }
}
