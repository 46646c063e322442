package com.altarel.IMP.ui.viewcontroller.purchase;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.altarel.IMP.ui.viewcontroller.ViewController;
import com.altarel.RealPlayerCloud.R;

/**
 * Asks for the billing ZIP code a carrier purchase needs (five digits) and hands it to the
 * listener; "not now" cancels.
 */
public class ZipPromptController extends ViewController {

    public interface Listener {
        void onZipSubmitted(String zipCode);

        void onZipCancelled();
    }

    private Listener listener;
    private String message;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.zip_prompt, container, false);
        ((android.widget.TextView) view.findViewById(R.id.zip_message)).setText(message);
        final EditText zip = (EditText) view.findViewById(R.id.zip_code);
        view.findViewById(R.id.zip_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String code = zip.getText().toString().trim();
                if (code.matches("\\d{5}")) {
                    if (listener != null) {
                        listener.onZipSubmitted(code);
                    }
                } else {
                    zip.setError(getString(R.string.zip_code_invalid));
                }
            }
        });
        view.findViewById(R.id.purchase_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onZipCancelled();
                }
            }
        });
        return view;
    }

    /** The purchase the ZIP code is asked for (what is bought, at what price). */
    public void setMessage(String message) {
        this.message = message;
        View view = getContentView();
        if (view != null) {
            ((android.widget.TextView) view.findViewById(R.id.zip_message)).setText(message);
        }
    }

    /** Takes the prompt off the screen while the purchase runs (it is dismissed later). */
    public void hide() {
        View view = getContentView();
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }
}
