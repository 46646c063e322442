/*
 * Told by FacebookUserMenu.signIn, before the filter listener and before the menu closes.
 */
package unnamed;

public interface SignInListener {
    void onSignIn(FilterMenuPresenter menu);
}
