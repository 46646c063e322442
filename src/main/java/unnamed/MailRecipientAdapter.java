/*
 * Array adapter over exactly one CloudItem. Each row shows the item's display name in the title
 * view and, in text1, the address parsed from its email string, with the icon made visible.
 */
package unnamed;

import android.content.Context;
import android.text.util.Rfc822Tokenizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

class MailRecipientAdapter extends ArrayAdapter<CloudItem> {
    private final LayoutInflater inflater;
    private int layoutId;

    public MailRecipientAdapter(final Context context, final int layoutId, final CloudItem cloudItem) {
        super(context, layoutId, new CloudItem[] { cloudItem });
        this.inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
    }

    private View newView() {
        // Inflating with a null parent returns the layout root unattached, so layout parameters
        // declared on that root are not applied.
        return this.inflater.inflate(this.layoutId, null);
    }

    private void bindView(final View view, final Context context, final CloudItem cloudItem) {
        final TextView textView = (TextView)view.findViewById(android.R.id.title);
        final ImageView imageView = (ImageView)view.findViewById(android.R.id.icon);
        textView.setText(cloudItem.getDisplayName());
        textView.setVisibility(View.VISIBLE);
        // The next statement tokenizes the email string and keeps the first token's address,
        // dropping any display-name part; the string must yield at least one token.
        imageView.setVisibility(View.VISIBLE);
        ((TextView)view.findViewById(android.R.id.text1)).setText(Rfc822Tokenizer.tokenize(cloudItem.getEmailAddress())[0].getAddress());
    }

    @Override
    public View getView(final int n, View view, final ViewGroup viewGroup) {
        // A recycled row is reused when the list supplies one; a new row is inflated only when
        // none is given.
        if (view == null) {
            view = this.newView();
        }
        // Binding runs for both reused and new rows, so every field is overwritten and no stale
        // text from an earlier row remains.
        this.bindView(view, view.getContext(), this.getItem(n));
        return view;
    }
}
