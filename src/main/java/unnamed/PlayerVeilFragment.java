/*
 * Full-screen dialog that shows the player_veil layout. newInstance shows it at once, and
 * scheduleDismiss removes it 100 ms later through a Handler and VeilDismissTask.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;

import com.altarel.RealPlayerCloud.R;

public class PlayerVeilFragment extends BaseDialog {

    public static PlayerVeilFragment newInstance() {
        PlayerVeilFragment fragment = new PlayerVeilFragment();
        fragment.showDialog((DialogHideListener) null);
        return fragment;
    }

    @Override
    public View createContentView(LayoutInflater inflater, Context context, Bundle bundle) {
        View veilView = inflater.inflate(R.layout.player_veil, null);
        return veilView;
    }

    public void scheduleDismiss() {
        final Handler handler = new Handler();
        // new Handler() binds to the calling thread's Looper, so this must be called on a thread
        // that has one, such as the main thread.
        handler.postDelayed(new VeilDismissTask(this), 100L);
    }

    @Override
    public int getThemeId() {
        return android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen;
    }
}
