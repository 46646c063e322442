package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.ui.application.Home;
import com.altarel.IMP.ui.application.OpenHome;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The side menu follows the older layer's cloud device: when it can no longer reach the cloud,
 * the menu says so, and says no more once it is back.
 */
@RunWith(RobolectricTestRunner.class)
public class SidePanelFragmentTest {

    @Test
    public void cloudStateChangesShowAndHideTheNoConnectionText() {
        Home home = OpenHome.start();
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
