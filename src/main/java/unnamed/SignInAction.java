package unnamed;

import com.altarel.IMP.ui.application.Home;

/**
 * The content overlay's sign-in action: opens the side menu, where sign-in is offered.
 */
final class SignInAction implements Runnable {
    private final MediaContentFragment fragment;

    SignInAction(MediaContentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.getActivity() instanceof Home) {
            ((Home) fragment.getActivity()).openMenu();
        }
    }
}
