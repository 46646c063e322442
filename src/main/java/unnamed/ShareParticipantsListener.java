/*
 * Callback that receives the share participants loaded for a device, together with an Exception.
 */
package unnamed;

import com.altarel.IMP.medialibrary.MediaShareParticipant;

import java.util.List;

public interface ShareParticipantsListener {
	void onSharesLoaded(MediaDevice device, List<MediaShareParticipant> participants, Exception error);
}
