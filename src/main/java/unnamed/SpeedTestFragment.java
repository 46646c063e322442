package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.RealPlayerCloud.R;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The Chromecast speed test page: its button starts the test on the cast receiver (through
 * SpeedTestController), and the done button hands the page's result URL (null when the test was
 * not run) to the callback, which closes the page.
 */
public class SpeedTestFragment extends BaseDialog {
    private final Function1<String, Unit> onDone;
    private String resultUrl;

    public SpeedTestFragment(Function1<String, Unit> onDone) {
        this.onDone = onDone;
    }

    @Override
    public View createContentView(LayoutInflater inflater, Context context, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(context);
        title.setText(R.string.speedtest_test_initiated);
        root.addView(title);
        Button start = new Button(context);
        start.setText(R.string.ok);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpeedTestController controller = new SpeedTestController();
                resultUrl = controller.speedTestUrl.toString();
                controller.start();
            }
        });
        root.addView(start);
        Button done = new Button(context);
        done.setText(R.string.done);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDone.invoke(resultUrl);
            }
        });
        root.addView(done);
        return root;
    }
}
