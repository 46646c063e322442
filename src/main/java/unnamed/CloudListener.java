package unnamed;

/** Hears of recipients added to or removed from a recipient field (invite dialog form). */
public interface CloudListener {
    void addRecipient(CloudItem recipient);

    void removeRecipient(CloudItem recipient);
}
