/*
 * Holds the display state of one menu row: text, subtitle, colors, icons, background, height, and
 * flags for visibility, highlight and selection. The per-state arrays (text colors, secondary
 * colors, icon bitmaps, icon refs, right icons) have four slots, indexed 0 to 3, and are created
 * on the first write. Most setters compare the new value with the stored one and call
 * notifyChanged only on a change, which forwards the item to its Menu listener when one is set.
 * The shared colors, heights and check icon are static fields loaded from app resources and used
 * by the createItem and createHeader factories.
 */
package unnamed;

import com.altarel.util.URL;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.altarel.IMP.ui.application.App;
import com.altarel.RealPlayerCloud.R;

public class MenuItem {
    private Object tag;
    private Drawable background;
    private TextUtils.TruncateAt ellipsize;
    private int id;
    private int minHeight;
    private String subtitle;
    private String text;
    private Bitmap centerIcon;
    /**
     * Each per-state array stays null until the first setter call for it. Until then its getters
     * return null, 0 or false.
     */
    private Bitmap rightIcons[];
    private int textColors[];
    private boolean textColorSet[];
    private int secondaryColors[];
    private boolean secondaryColorSet[];
    private boolean visible;
    /**
     * These are shared by all items and read only by the factories, which copy them into each
     * item. A later change here affects items created afterwards, not existing ones.
     */
    private static int colorNormal;
    private static int colorSelected;
    private static int colorDisabled;
    private static int colorHighlight;
    private static int colorWhite;
    private static int colorGrey;
    private static int itemHeight;
    private static int headerHeight;
    private static boolean initialized;
    private static Bitmap checkIcon;

    private Bitmap iconBitmaps[];
    private URL iconRefs[];
    private boolean selectable;
    private boolean checked;


    /**
     * Does nothing until setListener gives the item a Menu, so changes made while an item is being
     * built are not reported.
     */
    void notifyChanged() {

        if (listener != null)
            listener.notifyItemChanged(this);
    }


    private boolean highlighted;
    private boolean enabled;
    private Menu listener;

    public MenuItem(String str) {
        // The factories read the static colors right after this constructor, so initResources must
        // have run before them.
        if (!MenuItem.initialized) {

            MenuItem.initResources();
        }

        // Null text becomes empty. This class has no setter for text, so it is fixed at
        // construction.
        if (str == null)
            str = "";
        this.text = str;
        this.ellipsize = TextUtils.TruncateAt.END;
        this.subtitle = "";
        this.visible = true;
    }

    public static MenuItem createItemFromResource(int pId) {
        App app = App.getInstance();
        return MenuItem.createItem(app.getResources().getString(pId));
    }

    /**
     * Fills slots 0 to 3 of both color arrays with the normal, disabled, selected and highlight
     * colors, and puts the check icon in right-icon slot 3. Each of these color slots then counts
     * as set unless its color equals 0.
     */
    public static MenuItem createItem(String pTitle) {
        MenuItem result = new MenuItem(pTitle);
        result.setTextColor(MenuItem.colorNormal, 0);
        result.setTextColor(MenuItem.colorDisabled, 1);
        result.setTextColor(MenuItem.colorSelected, 2);
        result.setTextColor(MenuItem.colorHighlight, 3);
        result.setSecondaryColor(MenuItem.colorNormal, 0);
        result.setSecondaryColor(MenuItem.colorDisabled, 1);
        result.setSecondaryColor(MenuItem.colorSelected, 2);
        result.setSecondaryColor(MenuItem.colorHighlight, 3);
        result.setRightIcon(MenuItem.checkIcon, 3);
        result.setMinHeight(MenuItem.itemHeight);
        return result;
    }

    /**
     * Headers fill only slot 0 of the color arrays and get a grey ColorDrawable background and the
     * header height. They start hidden until setVisible(true) is called.
     */
    public static MenuItem createHeader(String pTitle) {
        MenuItem result = new MenuItem(pTitle);
        result.setTextColor(MenuItem.colorWhite, 0);
        result.setSecondaryColor(MenuItem.colorWhite, 0);
        result.setBackgroundColor(MenuItem.colorGrey);
        result.setMinHeight(MenuItem.headerHeight);
        result.setVisible(false);
        return result;
    }

    /**
     * Reads colors, and dimensions in pixels. The highlight color uses the same resource as the
     * selected color.
     */
    private static void initResources() {

        App app = App.getInstance();
        Resources resources = app.getResources();
        MenuItem.colorNormal = resources.getColor(R.color.options_menu_text_color_normal);
        MenuItem.colorDisabled = resources.getColor(R.color.options_menu_text_color_disabled);
        MenuItem.colorSelected = resources.getColor(R.color.options_menu_text_color_selected);
        MenuItem.colorHighlight = resources.getColor(R.color.options_menu_text_color_selected);
        MenuItem.itemHeight = resources.getDimensionPixelSize(R.dimen.menu_item_height);
        // decodeResource can return null. In that case createItem stores no right icon, and
        // hasRightIcons stays false for those items.
        MenuItem.checkIcon = BitmapFactory.decodeResource(resources, R.drawable.icon_check_checked);
        MenuItem.colorWhite = resources.getColor(R.color.white);
        MenuItem.colorGrey = resources.getColor(R.color.grey_999);
        MenuItem.headerHeight = resources.getDimensionPixelSize(R.dimen.header_item_height);
    }

    public void setPrimaryTextColor(int pColor) {
        setTextColor(pColor, 0);
    }

    /**
     * pState must be 0 to 3. The set flag is raised only when the color differs from the stored
     * one. On a fresh array the stored value is 0, so setting color 0 leaves the flag false and
     * getTextColor still returns 0.
     */
    public void setTextColor(int pColor, int pState) {
        if (this.textColors == null) {
            this.textColors = new int[4];
            this.textColorSet = new boolean[4];
        }
        if (this.textColors[pState] != pColor) {
            this.textColors[pState] = pColor;
            this.textColorSet[pState] = true;
            notifyChanged();
        }
        return;
    }

    /**
     * Follows the same rules as setTextColor, for the secondary color arrays.
     */
    public void setSecondaryColor(int pColor, int pState) {
        if (this.secondaryColors == null) {
            this.secondaryColors = new int[4];
            this.secondaryColorSet = new boolean[4];
        }
        if (this.secondaryColors[pState] != pColor) {
            this.secondaryColors[pState] = pColor;
            this.secondaryColorSet[pState] = true;
            notifyChanged();
        }
        return;
    }

    public void setIconBitmap(Bitmap pIcon) {
        setIconBitmap(pIcon, 0);
    }

    /**
     * For one state, a bitmap and a URL ref replace each other. Setting the bitmap clears the ref
     * in that slot, and setIconRef does the reverse.
     */
    public void setIconBitmap(Bitmap pIcon, int pState) {
        if (this.iconBitmaps == null)
            this.iconBitmaps = new Bitmap[4];
        // The comparison is by identity: passing the same Bitmap object again does nothing and
        // keeps any ref in that slot.
        if (this.iconBitmaps[pState] != pIcon) {
            this.iconBitmaps[pState] = pIcon;
            if (this.iconRefs != null)
                this.iconRefs[pState] = null;
            notifyChanged();
        }
        return;

    }

    public void setCenterIcon(Bitmap pIcon) {
        if (this.centerIcon != pIcon) {
            this.centerIcon = pIcon;
            notifyChanged();
        }
        return;
    }

    /**
     * Right icons have no URL counterpart, unlike the left icon.
     */
    public void setRightIcon(Bitmap pIcon, int pState) {
        if (this.rightIcons == null)
            this.rightIcons = new Bitmap[4];
        if (this.rightIcons[pState] != pIcon) {
            this.rightIcons[pState] = pIcon;
            notifyChanged();
        }
        return;
    }

    public void setBackground(Drawable pDrawable) {
        if (this.background != pDrawable) {
            this.background = pDrawable;
            notifyChanged();
        }
        return;
    }

    /**
     * Each call builds a new ColorDrawable, so the identity check in setBackground always sees a
     * change and notifies, even for the same color.
     */
    public void setBackgroundColor(int pColor) {
        ColorDrawable drawable = new ColorDrawable(pColor);
        setBackground(drawable);
        return;
    }

    /**
     * Negative heights throw. Like the id, ellipsize and tag, the minimum height changes without
     * notifying the listener.
     */
    public void setMinHeight(int pMinHeight) {
        if (pMinHeight < 0)
            throw new IllegalArgumentException();
        else
            this.minHeight = pMinHeight;
        return;
    }

    public void setId(int pId) {
        this.id = pId;
        return;
    }

    public void setEllipsize(TextUtils.TruncateAt pWhere) {
        this.ellipsize = pWhere;
        return;
    }

    public TextUtils.TruncateAt getEllipsize() {
        return this.ellipsize;
    }

    public void setTag(Object pTag) {
        this.tag = pTag;
        return;
    }

    public Object getTag() {
        return this.tag;
    }

    public Bitmap getIconBitmap(int pState) {
        if (this.iconBitmaps != null) {
            return this.iconBitmaps[pState];
        }
        return null;
    }

    public Bitmap getCenterIcon() {
        return this.centerIcon;
    }

    public Bitmap getRightIcon(int pState) {
        if (this.rightIcons != null) {
            return this.rightIcons[pState];
        }
        return null;
    }

    public String getText() {
        return this.text;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    /**
     * The comparison uses equals, so an equal new string does not notify.
     */
    public void setSubtitle(String pString) {

        if (pString == null)
            pString = "";
        if(!pString.equals(this.subtitle)) {

            this.subtitle = pString;
            notifyChanged();
        }
        return;
    }


    public boolean isVisible() {
        return this.visible;
    }

    public void setVisible(boolean pVal) {
        if(this.visible != pVal) {

            this.visible = pVal;
            notifyChanged();
        }
        return;
    }

    public int getPrimaryTextColor() {
        return getTextColor(0);
    }

    /**
     * Returns 0 both for a state that is unset and before any color was set. isTextColorSet tells
     * these apart.
     */
    public int getTextColor(int pState) {
        if (this.textColors != null) {
            return this.textColors[pState];
        }
        return 0;
    }

    public int getSecondaryTextColor() {
        return getSecondaryColor(0);
    }

    public int getSecondaryColor(int pState) {
        if (this.secondaryColors != null) {
            return this.secondaryColors[pState];
        }
        return 0;
    }

    boolean isTextColorSet(int pState) {
        if (this.textColorSet != null) {
            return this.textColorSet[pState];
        }
        return false;
    }

    boolean isSecondaryColorSet(int pState) {
        if (this.secondaryColorSet != null) {
            return this.secondaryColorSet[pState];
        }
        return false;
    }

    /**
     * True if any of the 4 states has a bitmap or a URL ref, or if a center icon is set.
     */
    boolean hasIcons() {
        boolean result = false;
        for (int state = 0; state < 4; state++) {
            if (((this.iconBitmaps == null) || (this.iconBitmaps[state] == null))
                    && ((this.iconRefs == null) || (this.iconRefs[state] == null))) {
                continue;
            }
            result = true;
            break;
        }
        if (!result) {
            result = this.centerIcon != null;
        }

        return result;
    }

    /**
     * Items from createItem report true whenever the check icon decoded, because it sits in slot
     * 3.
     */
    boolean hasRightIcons() {

        boolean result = false;
        for (int state = 0; state < 4; state++) {
            if ((this.rightIcons != null) && (this.rightIcons[state] != null)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public Drawable getBackground() {
        return this.background;
    }

    public int getMinHeight() {
        return this.minHeight;
    }

    public int getId() {
        return this.id;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isHighlighted() {
        return this.highlighted;
    }

    public URL getIconRef(int pState) {
        if (this.iconRefs != null) {
            return this.iconRefs[pState];
        }
        return null;
    }

    public void setIconRef(URL pUrl) {
        setIconRef(pUrl, 0);
    }

    public void setIconRef(URL pUrl, int pState) {
        if (this.iconRefs == null) {
            this.iconRefs = new URL[4];
        }
        if (this.iconRefs[pState] != pUrl) {
            this.iconRefs[pState] = pUrl;
            if (this.iconBitmaps != null)
                this.iconBitmaps[pState] = null;
            notifyChanged();
        }
        return;
    }

    public void setHighlighted(boolean pFlag) {
        if(this.highlighted != pFlag) {
            this.highlighted = pFlag;
            notifyChanged();
        }
    }

    public void setListener(Menu pMenu) {
        this.listener = pMenu;
    }

    /**
     * A failed decode leaves the current slot 0 icon and ref untouched.
     */
    public void setIconResource(int pResourceId) {
        Bitmap bitmap = null;

        App app = App.getInstance();
        bitmap = BitmapFactory.decodeResource(app.getResources(), pResourceId);
        if(bitmap != null) {
            this.setIconBitmap(bitmap, 0);
        }
    }

    public Menu getListener() {
        return this.listener;
    }

    /**
     * Turning selection off also clears checked, and the same notify reports both changes.
     */
    public void setSelectable(boolean pFlag) {
        if(this.selectable != pFlag) {
            this.selectable = pFlag;
            if(!this.selectable) {
                this.checked = false;
            }

            notifyChanged();
        }
    }

    public boolean isSelectable() {
        return this.selectable;
    }

    public boolean isChecked() {
        return this.checked;
    }

    /**
     * Ignored while the item is not selectable, so setSelectable(true) must come first.
     */
    public void setChecked(boolean pVal) {
        if(this.selectable) {
            if(this.checked != pVal) {
                this.checked = pVal;
                notifyChanged();
            }
        }
    }
}
