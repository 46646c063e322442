/*
 * Sends a click on the header avatar to FacebookUserMenu.selectUser, filtering by the signed-in
 * account.
 */
package unnamed;

import android.view.View;

class UserImageClickListener implements View.OnClickListener {
    final FacebookUserMenu owner;

    UserImageClickListener(FacebookUserMenu owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.selectUser();
    }
}
