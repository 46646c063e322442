package unnamed;

public interface SendToListener {
    void onCancel();

    /**
     * selection holds only the items not already on collection.
     */
    void onSend(Device collection, SelectionSet selection);
}
