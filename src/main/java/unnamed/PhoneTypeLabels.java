/*
 * Gives phone contact entries a label formatter by deferring to Android's phone type labels, which
 * turn a type code into its display text or use the custom label.
 */
package unnamed;

import android.content.res.Resources;
import android.net.Uri;
import android.provider.ContactsContract;

final class PhoneTypeLabels extends ContentType
{
	PhoneTypeLabels(String[] mimeTypes, Uri dataItemUri, Uri itemsUri)
	{
		super(mimeTypes, dataItemUri, itemsUri);
	}

	@Override
	public CharSequence formatLabel(final Resources res, final int type, final CharSequence label)
	{
		return ContactsContract.CommonDataKinds.Phone.getTypeLabel(res, type, label);
	}
}
