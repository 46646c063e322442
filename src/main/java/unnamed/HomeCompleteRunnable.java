/*
 * Runnable whose only effect when run is dismissing the GetMoreSpaceDialog passed to its
 * constructor.
 */
package unnamed;

import com.altarel.IMP.ui.application.Home;

public class HomeCompleteRunnable implements Runnable {
    final Home home;
    final GetMoreSpaceDialog completion;

    public HomeCompleteRunnable(final Home home, final GetMoreSpaceDialog completion) {
        this.home = home;
        this.completion = completion;
    }

    @Override
    public void run() {
        this.completion.dismiss();
    }
}
