/*
 * Sends a click on the header's button to FacebookUserMenu.signIn.
 */
package unnamed;

import android.view.View;

class SignInClickListener implements View.OnClickListener {
    final FacebookUserMenu owner;

    SignInClickListener(FacebookUserMenu owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.signIn();
    }
}
