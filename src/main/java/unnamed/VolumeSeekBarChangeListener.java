/*
 * Forwards seek bar events to the listener held by a volume control, and for changes made by the
 * user it first sets the volume from the progress. The control's state is reached through its
 * static accessors.
 */
package unnamed;

import android.widget.SeekBar;

import com.altarel.IMP.activity.video.VolumeSeekBarControl;

/**
 * Applies user changes of the volume seek bar and forwards the events to the control's listener.
 *
 */
public class VolumeSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

	final VolumeSeekBarControl volumeBarControl;
	
	public VolumeSeekBarChangeListener(final VolumeSeekBarControl volumeBarControl) {
	    this.volumeBarControl = volumeBarControl;
	}
    
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Check for audio manager
        if (fromUser && VolumeSeekBarControl.getVolumeSeekBar(volumeBarControl) != null && 
        		(volumeBarControl.audioManagerOverride != null || 
        		VolumeSeekBarControl.getAudioManager(volumeBarControl) != null))
            {
                // Acts only on changes made by the user, and only when the control has a seek bar
                // and either an audio manager override or an audio manager. The progress passes
                // through percentToVolumeOf before being set, then the control's own listener, if
                // registered, sees the event.
                VolumeSeekBarControl.setVolumeOf(volumeBarControl, VolumeSeekBarControl.percentToVolumeOf(volumeBarControl, progress));
                if(VolumeSeekBarControl.getSeekBarListener(volumeBarControl)!=null)
                {
                    VolumeSeekBarControl.getSeekBarListener(volumeBarControl).onProgressChanged(seekBar, progress, fromUser);
                }
            }
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	    // Tracking start and stop are forwarded whenever a listener is registered, whoever caused
	    // them.
	    AppLog.debug("RP-VideoPlayer", "volume bar start tracking touch.");
	    if(VolumeSeekBarControl.getSeekBarListener(volumeBarControl)!=null)
	    {
	        VolumeSeekBarControl.getSeekBarListener(volumeBarControl).onStartTrackingTouch(seekBar);
	    }

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	    AppLog.debug("RP-VideoPlayer", "volume bar stop tracking touch.");
	    if(VolumeSeekBarControl.getSeekBarListener(volumeBarControl)!=null)
	    {
	        VolumeSeekBarControl.getSeekBarListener(volumeBarControl).onStopTrackingTouch(seekBar);
	    }

	}
}
