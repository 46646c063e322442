/*
 * Builds the screen shown once the account is connected. Its proceed button runs onProceed. When
 * the user is signed in to the cloud, it also fills in the display name and the allocated storage.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

public class ConnectedStep extends BaseDialog {

    Runnable onProceed;

    @Override
    public View createContentView(LayoutInflater inflater, Context context, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.first_run_connected, null);

        TextView proceedButton = (TextView) view.findViewById(R.id.button_proceed);
        proceedButton.setOnClickListener(new ConnectedProceedListener(this));

        // Small screens relabel the proceed button with the get-started text.
        if (isSmallScreen()) {
            proceedButton.setText(R.string.fr_tour_get_started);
        }

        if (LibraryUtils.isCloudSignedIn()) {
            CloudDevice device = (CloudDevice) DeviceManager.getInstance().getDeviceByType(8);

            // Without a cloud device, the layout's own user and storage texts stay as they are.
            if (device != null) {
                TextView userText = (TextView) view.findViewById(R.id.user);
                TextView cloudInfo = (TextView) view.findViewById(R.id.cloud_info);
                // The user label's layout text serves as the format pattern, with the display name
                // as its argument.
                userText.setText(String.format(userText.getText().toString(), new Object[]{device.getManager().getDisplayName()}));
                // Allocated storage is converted to gigabytes and boxed as a Float for the format
                // string.
                cloudInfo.setText(String.format(App.getInstance().getResources().getString(R.string.fr_connected_cloud_storage), new Object[]{Float.valueOf(LibraryUtils.bytesToGigabytes(device.getStorageAllocated()))}));
            }
        }

        return view;
    }

    public void setOnProceed(Runnable r) {
        onProceed = r;
    }
}
