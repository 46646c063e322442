/*
 * Sends a click on the header name button to FacebookUserMenu.selectUser, filtering by the
 * signed-in account.
 */
package unnamed;

import android.view.View;

class UserTextClickListener implements View.OnClickListener {
    final FacebookUserMenu owner;

    UserTextClickListener(FacebookUserMenu owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.selectUser();
    }
}
