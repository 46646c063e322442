package unnamed;

import com.altarel.IMP.device.Device;

public interface SendToListener {
    void onCancel();

    /**
     * selection holds only the items not already on collection.
     */
    void onSend(Device collection, SelectionSet selection);
}
