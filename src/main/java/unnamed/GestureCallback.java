/*
 * Callbacks the controller sends out for menu gestures, actions, and requests to hide or show.
 */
package unnamed;

public interface GestureCallback {

    void onGesture(MenuPresenter presenter, MenuItem item);

    void onAction(Menu menu);

    void onHideRequested();

    void onShowRequested();

}
