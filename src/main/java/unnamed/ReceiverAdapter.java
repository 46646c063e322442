package unnamed;

import android.content.Context;

/**
 * Suggestion source for the recipient field; filled from shareItems after loading.
 */
class ReceiverAdapter extends SearchHost
{
	/**
	 * Instantiates a new receiver adapter.
	 *
	 * @param context the context
	 */
	public ReceiverAdapter(Context context)
	{
		super(context);
	}
}
