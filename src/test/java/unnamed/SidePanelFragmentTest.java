package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.ui.application.Home;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The side menu follows the older layer's cloud device: when it can no longer reach the cloud,
 * the menu says so, and says no more once it is back.
 */
@RunWith(RobolectricTestRunner.class)
public class SidePanelFragmentTest {

    @Test
    public void cloudStateChangesShowAndHideTheNoConnectionText() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_first_run_done", true).commit();
        Home home = Robolectric.buildActivity(Home.class, new Intent()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SidePanelFragment menu = Home.getMenuFragment(home);
        CloudDevice cloud = (CloudDevice) DeviceManager.getInstance().getDeviceByType(8);

        cloud.setState(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, menu.noConnectionText.getVisibility());

        cloud.setState(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, menu.noConnectionText.getVisibility());
    }
}
