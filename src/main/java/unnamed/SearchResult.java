/*
 * Holds one row of the contact search query as plain fields, read by column position in the
 * constructor, and turns it into the CloudItem that recipient lists use.
 */
package unnamed;

import android.database.Cursor;

/**
 * One address-book match, read from a row of the search query (display_name, data1, data2, data3,
 * contact_id, _id, photo_thumb_uri, display_name_source).
 */
final class SearchResult {
    final String displayName;
    final String destination;
    final int destinationType;
    final String destinationLabel;
    final long contactId;
    final long dataId;
    final String thumbnailUri;
    final int displayNameSource;

    /**
     * The cursor must already sit on a row, and its projection must keep the order shown above,
     * since columns are read by index 0 to 7.
     */
    SearchResult(Cursor cursor) {
        displayName = cursor.getString(0);
        destination = cursor.getString(1);
        destinationType = cursor.getInt(2);
        destinationLabel = cursor.getString(3);
        contactId = cursor.getLong(4);
        dataId = cursor.getLong(5);
        thumbnailUri = cursor.getString(6);
        displayNameSource = cursor.getInt(7);
    }

    CloudItem toCloudItem() {
        return CloudItem.fromContact(displayName, displayNameSource, destination, destinationType, destinationLabel, contactId, dataId,
                thumbnailUri);
    }
}
