/*
 * Filter menu listing accounts. When Facebook is not connected the menu holds a single sign-in
 * entry; otherwise the base class builds the account list and, off TV, a header is added with the
 * signed-in account's avatar, name and a button. Picking an account sets a predicate matching the
 * artist property to its display name, while the me choice matches the owner property against the
 * profile device's id. Header clicks come back through the listener classes to selectUser or
 * signIn.
 */
package unnamed;

import com.altarel.IMP.device.DeviceManager;

import com.altarel.util.URL;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.ui.application.App;
import com.altarel.IMP.ui.view.ImageView;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FacebookUserMenu extends FilterMenuPresenter {

    private SignInListener listener;
    private AccountInfo user;
    private boolean signedOut;
    private FacebookDevice profile = (FacebookDevice) DeviceManager.getInstance().getDeviceByType(512);
    /**
     * Initializers run in order, so profile is set before its id is read; that id is the owner
     * value the me choice matches.
     */
    private String profileName = profile.getId();
    private List<AccountInfo> users = new ArrayList<AccountInfo>();
    private boolean facebookEnabled;
    private Button nameButton;

    public FacebookUserMenu(List<AccountInfo> users) {
        user = profile.getManager();
        this.users.addAll(users);
        // True only on TV, where a sign-out item is appended; off TV setHideMe(true) is called and
        // the header view is used instead.
        facebookEnabled = DeviceType.getInstance().isTv();
        if (!facebookEnabled) {
            setHideMe(true);
        }
    }

    /**
     * Matches items whose artist property equals the account's display name.
     */
    private PropertyPredicate createUserKey(AccountInfo user) {
        return new PropertyPredicate(user.getDisplayName(), MediaItem.artistKey, 0);
    }

    /**
     * Filters by the signed-in account, tells the filter listener with false, then closes.
     */
    final void selectUser() {
        getFilter().setPredicate(createUserKey(user));
        FilterSelectionListener l = getListener();
        if (l != null) {
            l.onFilterSelected(this, false, 0);
        }
        dismiss();
    }

    /**
     * Reached from the header button, the TV extra item and the signed-out menu's only entry; the
     * sign-in listener is told before the filter listener, which gets true.
     */
    final void signIn() {
        FilterSelectionListener l = getListener();
        if (listener != null) {
            listener.onSignIn(this);
        }
        if (l != null) {
            l.onFilterSelected(this, true, 0);
        }
        dismiss();
    }

    private View createHeader() {
        LayoutInflater inflater = (LayoutInflater) App.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rootView = inflater.inflate(R.layout.menu_fb_user_header, null);
        ImageButton signOut = (ImageButton) rootView.findViewById(R.id.button);
        ImageView image = (ImageView) rootView.findViewById(R.id.image);
        Button title = (Button) rootView.findViewById(R.id.text);
        nameButton = title;
        image.setContentMode(2);
        image.setPlaceholderContentMode(2);
        image.setPlaceholderImage(ParticipantUtils.getDefaultAvatar());
        if (user != null) {
            // Without an account the placeholder avatar remains.
            image.setImageURL(user.getPictureUrl());
            title.setText(user.getDisplayName());
        }
        image.setOnClickListener(new UserImageClickListener(this));
        title.setOnClickListener(new UserTextClickListener(this));
        signOut.setOnClickListener(new SignInClickListener(this));
        return rootView;
    }

    @Override
    protected String getItemTitle(Object object) {
        return ((AccountInfo) object).getDisplayName();
    }

    @Override
    protected List<AccountInfo> getItems() {
        return users;
    }

    @Override
    protected void addExtraItems(Menu menu, int position) {
        if (facebookEnabled) {
            menu.addItem(R.string.sign_out, position).setBackground(App.getInstance().getResources().getDrawable(R.drawable.bkg_menu_fb_user_header));
        }
    }

    @Override
    public void onItemSelected(MenuPresenter controller, MenuItem item, int position) {
        // Signed out, the menu holds only the sign-in entry, so any picked item means sign in; a
        // null item still goes to the base class.
        if (signedOut && item != null) {
            signIn();
        }
        else {
            super.onItemSelected(controller, item, position);
        }
    }

    @Override
    protected void onSpecialItemClick(MenuItem value) {
        if (facebookEnabled) {
            signIn();
        }
    }

    public void setListener(SignInListener l) {
        listener = l;
    }

    @Override
    protected boolean isMeItem(FilterCriteria filter) {
        PropertyPredicate key = filter.getPredicate();
        // && binds before ||: true with no predicate, or with an owner predicate whose value
        // equals profileName.
        return key == null || key != null && key.getProperty().equals(MediaItem.ownerKey)
            && key.getValue().equals(profileName);
    }

    @Override
    protected boolean isItemSelected(Object object, FilterCriteria filter) {
        PropertyPredicate key = filter.getPredicate();
        // Only the value is compared, not the property, so any predicate whose value equals the
        // display name selects that account.
        return key != null ? key.getValue().equals(((AccountInfo) object).getDisplayName()) : false;
    }

    @Override
    protected URL getItemIcon(Object t) {
        return ((AccountInfo) t).getPictureUrl();
    }

    @Override
    protected String getMeTitle() {
        return facebookEnabled && user != null ? user.getDisplayName() : super.getMeTitle();
    }

    @Override
    protected void bindItem(Object selection, FilterCriteria filter) {
        filter.setPredicate(createUserKey((AccountInfo) selection));
    }

    @Override
    protected String getEveryoneTitle() {
        return App.getInstance().getResources().getString(R.string.everyone_filter_name);
    }

    @Override
	protected Set<PropertyPredicate> getMeContacts() {
        Set<PropertyPredicate> keys = new HashSet<PropertyPredicate>(1);
        // The same owner predicate that isMeItem recognises.
        keys.add(new PropertyPredicate(profileName, MediaItem.ownerKey, 0));
        return keys;
    }

    @Override
    protected Menu buildMenu() {
        // Recomputed on every build; onItemSelected reads it afterwards.
        signedOut = !LibraryUtils.isFacebookConnected();
        Menu result;
        if (signedOut) {
            result = Menu.createDefaultMenu();
            result.setMinWidth(0);
            result.addItem(R.string.fuvc_fb_sign_in);
        }
        else {
            result = super.buildMenu();
            if (!DeviceType.getInstance().isTv()) {
                result.setHeaderView(createHeader());
                // nameButton is assigned inside createHeader, so the highlight can only follow the
                // header; it marks the name when the base class reports no selected entry.
                if (getSelectedEntry() == null) {
                    nameButton.setSelected(true);
                }
            }
        }
        return result;
    }

    @Override
    protected URL getDefaultIcon() {
        return LibraryUtils.getFacebookLocator();
    }
}
