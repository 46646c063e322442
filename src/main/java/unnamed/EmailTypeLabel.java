/*
 * Supplies email-specific label text for a ContentType: the constructor passes its column names
 * and URIs straight to the superclass, and formatLabel hands the type code and custom label to the
 * platform's Email.getTypeLabel.
 */
package unnamed;

import android.content.res.Resources;
import android.net.Uri;
import android.provider.ContactsContract;

/**
 * The type used by {@link android.provider.ContactsContract.CommonDataKinds.Email}s.
 */
final class EmailTypeLabel extends ContentType {
  EmailTypeLabel(final String[] typeColumnNames,
      final Uri baseVcardUri, final Uri baseNonVcardUri) {
    super(typeColumnNames, baseVcardUri, baseNonVcardUri);
  }

  @Override
  public CharSequence formatLabel(final Resources res, final int type, final CharSequence customLabel) {
    return ContactsContract.CommonDataKinds.Email.getTypeLabel(res, type, customLabel);
  }
}
