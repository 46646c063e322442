package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.altarel.RealPlayerCloud.R;

/**
 * First step of the first run. Continue leads to account creation, skip to sign-in with an
 * existing account. Both listeners must be set before the view is created.
 */
public class WelcomeStep extends BaseDialog {

    private View.OnClickListener onSkip;
    private View.OnClickListener onContinue;

    @Override
    public View createContentView(LayoutInflater inflater, Context context, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.first_run_welcome, null);
        view.findViewById(R.id.welcome_continue).setOnClickListener(onContinue);
        view.findViewById(R.id.welcome_skip).setOnClickListener(onSkip);
        return view;
    }

    public void setOnSkip(View.OnClickListener listener) {
        onSkip = listener;
    }

    public void setOnContinue(View.OnClickListener listener) {
        onContinue = listener;
    }
}
