package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.RealPlayerCloud.R;

/**
 * A page that asks for a piece of text (such as a feedback message). Send hands the text to the
 * callback as a successful Result, but only when it is not blank: blank text is refused and the
 * page stays. Cancel hands over a failed Result.
 */
public class TextInputCallbackPage extends BaseDialog {
    private int titleResId;
    private DequeItem<Result<String>> callback;
    private EditText textField;

    public void setTitle(int titleResId) {
        this.titleResId = titleResId;
    }

    public void setCallback(DequeItem<Result<String>> callback) {
        this.callback = callback;
    }

    @Override
    public View createContentView(LayoutInflater inflater, Context context, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        if (titleResId != 0) {
            TextView title = new TextView(context);
            title.setId(R.id.title);
            title.setText(titleResId);
            root.addView(title);
        }
        textField = new EditText(context);
        textField.setId(R.id.text);
        textField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        root.addView(textField);
        Button send = new Button(context);
        send.setId(R.id.positive);
        send.setText(R.string.ok);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit(textField.getText().toString());
            }
        });
        root.addView(send);
        Button cancel = new Button(context);
        cancel.setId(R.id.negative);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish(Result.<String>failure());
            }
        });
        root.addView(cancel);
        return root;
    }

    /**
     * Hands non-blank text to the callback and closes the page; returns false (and keeps the page)
     * for blank text.
     */
    public boolean submit(String text) {
        if (text == null || text.trim().isEmpty()) {
            if (textField != null) {
                textField.setError(getString(R.string.feedback_not_sent));
            }
            return false;
        }
        finish(Result.success(text.trim()));
        return true;
    }

    private void finish(Result<String> result) {
        if (callback != null) {
            callback.onResult(result);
        }
        dismissDialog(result.success() ? 1 : 0);
    }
}
