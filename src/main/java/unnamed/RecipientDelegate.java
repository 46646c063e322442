package unnamed;

/** Hears of recipients added to or removed from a recipient field. */
public interface RecipientDelegate {
    void onRecipientAdded(CloudItem item);

    void onRecipientRemoved(CloudItem item);
}
