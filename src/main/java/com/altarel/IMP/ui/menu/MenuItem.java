package com.altarel.IMP.ui.menu;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.altarel.IMP.ui.view.ImageView;
import com.altarel.RealPlayerCloud.R;
import com.altarel.util.URL;

/**
 * The MenuItem class encapsulates a user interface element in the menu.
 */
public class MenuItem
{
    /**
     * Layout used when the data source does not use host checks; checkedLayoutResId is used when
     * it does.
     */
    private int layoutResId;
    
    private int checkedLayoutResId;
    
    /**
     * Holds "" rather than null once setTitle or setTitleResId has run, because bindView reads its
     * length; both factories call one of them.
     */
    private CharSequence title;
    
    private int titleResId;
    
    private TextUtils.TruncateAt ellipsize;    
    
    private Bitmap placeholderImage;
    
    /**
     * The three image arrays are indexed by state 0 to 2 and created lazily. Each state keeps one
     * source: setting one kind clears the other kinds for that state.
     */
    private Bitmap[] images;    
    
    private int[] imageResIds;
    
    private URL[] imageUrls;
    
    private boolean masked;
    
    private ImageView imageView;    
    
    private boolean enabled;
    
    private boolean checkable;
    
    private boolean checked;

    private int level;
    
    private Object tag;
    
    private View itemView;
    
    /**
     * Null until the item is added to a builder; until then notifyChanged does nothing and the
     * host-checked layout is never chosen.
     */
    private MenuBuilder dataSource;
    
    /**
     * Package-private; callers outside the package go through withTitle or withTitleResId.
     */
    MenuItem(int layoutResId, int checkedLayoutResId)
    {
        this.layoutResId = layoutResId;
        this.checkedLayoutResId = checkedLayoutResId;
        this.ellipsize = TextUtils.TruncateAt.END;
        this.enabled = true;
    }
    
    /**
     * Creates a menu item with the specified title.
     * @param title The title of the newly created menu item.
     */    
    public static MenuItem withTitle(CharSequence title)
    {   
        MenuItem item = new MenuItem(R.layout.menu_item_titled_on_light, 
                R.layout.menu_item_titled_on_dark);
        
        item.setTitle(title);
        
        return item;
    }    
    
    /**
     * Creates a separator: an item without a title that cannot be chosen.
     */
    public static MenuItem createSeparator()
    {
        MenuItem item = new MenuItem(R.layout.menu_item_titled_on_light,
                R.layout.menu_item_titled_on_dark);

        item.setEnabled(false);

        return item;
    }

    /**
     * Creates a menu item with a title from the specified string resource
     * identifier.
     * @param titleResId A string resource to use as the menu item title.
     */
    public static MenuItem withTitleResId(int titleResId)
    {
        MenuItem item = new MenuItem(R.layout.menu_item_titled_on_light, 
                R.layout.menu_item_titled_on_dark);
        
        item.setTitleResId(titleResId);
        
        return item;
    }    
    
    private boolean isHostChecked()
    {
        return dataSource != null ? dataSource.usesHostChecks() : false;
    }
    
    /**
     * Sets whether the receiver can be checked.
     * <p>
     * <p>Default value is {@code false}.
     * @param checkable Whether the receiver can be checked.
     */
    public void setCheckable(boolean checkable)
    {
        // Changes are reported only when a value actually differs, so repeated calls trigger no
        // refresh.
        if (this.checkable != checkable) {
            this.checkable = checkable;
            
            // An item that stops being checkable also stops being checked, so bindView never shows
            // stale bold text.
            if (!checkable) {
                this.checked = false;
            }
            
            notifyChanged();                
        }
    }

    /**
     * Sets whether the receiver is enabled.
     * <p>
     * <p>Default value is {@code true}.
     * @param enabled Whether the receiver is enabled.
     */
    public void setEnabled(boolean enabled)
    {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            
            notifyChanged();                
        }
    }

    public void setMasked(boolean masked)
    {
        if (this.masked != masked) {
            this.masked = masked;
            
            notifyChanged();                
        }
    }
    
    /**
     * Returns the level associated with the receiver.
     * @return The level associated with the receiver.
     */
    public int getLevel()
    {
        return level;
    }

    /**
     * Sets the string resource identifier for a user-visible title.  
     * <p>
     * <p>This resource identifier takes precedence over the {@code title} 
     * property.
     * @param titleResId The string resource to use as the title.
     */
    public void setTitleResId(int titleResId)
    {
        this.titleResId = titleResId;        
        // Cleared to "" so the title-resource path wins in bindView and the visibility check still
        // reads a non-null title.
        this.title = "";
        
        notifyChanged();
    }
    
    /**
     * Returns a Boolean value indicating whether the receiver is checked.
     * @return Returns {@code true} if the receiver is checked; otherwise,
     * returns {@code false}.     */
    public boolean isChecked()
    {
        return checked;
    }
    
    /**
     * Returns a Boolean value indicating whether the receiver is enabled.
     * @return Returns {@code true} if the receiver is enabled; otherwise,
     * returns {@code false}.
     */
    public boolean isEnabled()
    {
        return enabled;
    }

    /**
     * @internal
     */
    final void notifyChanged()
    {
        if (dataSource != null) {
            dataSource.notifyItemChanged(this);
        }
    }

    /**
     * @internal
     */
    void clearViews()
    {
        itemView = null;
        imageView = null;
    }
    
    /**
     * Sets the level associated with the receiver.
     * @param level The level associated with the receiver.
     */
    public void setLevel(int level)
    {
        this.level = level;
    }
    
    /**
     * Sets whether the receiver is checked. Has no effect unless the 
     * receiver is checkable.
     * <p>
     * <p>Default value is {@code false}.
     * @param checked Whether the receiver is checked.
     */
    public void setChecked(boolean checked)
    {
        // Checkable must be enabled first; calls on a non-checkable item are dropped without
        // notifying.
        if (!checkable) {
            return;
        }
        
        if (this.checked != checked) {
            this.checked = checked;
            
            notifyChanged();
        }
    }
    
    /**
     * Returns a Boolean value indicating whether the receiver is checkable.
     * @return Returns {@code true} if the receiver is checkable; otherwise,
     * returns {@code false}.
     */
    public boolean isCheckable()
    {
        return checkable;
    }
    
    /**
     * Gets the URL for the image displayed for the receiver's specified state.
     * @param index The state for which to get the URL.
     * @return Returns the URL for the image displayed for the receiver's
     * specified state.
     */
    public URL getImageUrl(int index)
    {
        // index must be 0 to 2 once the array exists; with no array any index returns null.
        return imageUrls != null ? imageUrls[index] : null;
    }
    
    final int getLayoutResId()
    {
        return isHostChecked() ? checkedLayoutResId : layoutResId;
    }    
    
    final boolean hasImages()
    {
        // True if any of the three states has a bitmap, URL or resource, or a placeholder is set.
        for (int index = 0; index < 3; ++index) {
            if (images != null && images[index] != null) {
                return true;
            }
            
            if (imageUrls != null && imageUrls[index] != null) {
                return true;
            }
            
            if (imageResIds != null && imageResIds[index] != 0) {
                return true;
            }
        }
        
        if (placeholderImage != null) {
            return true;
        }
        
        return false;
    }

    /**
     * Sets the title that represents the receiver.
     * @param title The title that represents the receiver.
     */
    public void setTitle(CharSequence title) {
        // A null title is stored as "" and hides the title view in bindView; setting a title also
        // drops any title resource.
        this.title = title != null ? title : "";
        this.titleResId = 0;

        notifyChanged();
    }
    
    /**
     * Gets the object associated with the receiver.
     * @return The object associated with the receiver.
     */
    public Object getTag() {
        return tag;
    }
    
    void bindImage(int index) {
    	// Does nothing until bindView has run, and again after clearViews.
    	if (itemView == null) {
    		return;
    	}
    	
    	if (imageView != null) {
	        if (hasImages()) {
	        	Bitmap image = getImage(index);
	            int imageResId = getImageResId(index);
	            URL imageUrl = getImageUrl(index);
	            
	            // Falling back to the state 0 images where this state defines none
	            if (index != 0) {
	            	// Each kind of source falls back separately, so a state with only a URL, over
	            	// a state 0 with a bitmap, shows the state 0 bitmap because bitmaps are tried
	            	// first.
	            	if (image == null) {
	            		image = getImage(0);
	            	}
	            	
	            	if (imageResId == 0) {
	            		imageResId = getImageResId(0);
	            	}
	            	
	            	if (imageUrl == null) {
	            		imageUrl = getImageUrl(0);
	            	}
	            }
	            
	            // Priority is bitmap, then resource, then URL; with none, the image is cleared
	            // while the placeholder still applies.
	            if (image != null) {
	                imageView.setImage(image);
	            } else if (imageResId != 0) {
	                imageView.setImageResource(imageResId);
	            } else if (imageUrl != null) {
	                imageView.setImageURL(imageUrl);
	            } else {
	                imageView.setImage(null);
	            }
	            
	            imageView.setPlaceholderImage(getPlaceholderImage());
	            imageView.setVisibility(View.VISIBLE);
	        } else {
	            imageView.setVisibility(View.GONE);
	        }    		
    	}
    }
    
    /**
     * Gets the drawable resource identifier for the image displayed for the receiver's specified state.
     * @param index The state for which to get the image resource identifier.
     * @return Returns the drawable resource identifier for the image displayed for the receiver's specified state.
     */
    public int getImageResId(int index)
    {
        return imageResIds != null ? imageResIds[index] : 0;
    }

    /**
     * Gets the image displayed for the receiver's specified state.
     * @param index The state for which to get the image.
     * @return Returns the image displayed for the receiver's specified state.
     */
    public Bitmap getImage(int index)
    {
        return images != null ? images[index] : null;
    }
    
    /**
     * Gets the placeholder image displayed for the receiver.
     * @return Returns the placeholder image.
     */
    public Bitmap getPlaceholderImage()
    {
        return placeholderImage;
    }
    
    /**
     * Sets the image displayed for the receiver's state 0.
     * @param image The image displayed for the receiver's state 0.
     */
    public void setImage(Bitmap image)
    {
        setImage(image, 0);
    }
    
    /**
     * Sets the placeholder image displayed for the receiver.
     * @param placeholderImage The placeholder image.
     */
    public void setPlaceholderImage(Bitmap placeholderImage)
    {
        if (this.placeholderImage != placeholderImage) {
            this.placeholderImage = placeholderImage;
            
            notifyChanged();
        }
    }
    
    /**
     * Sets the image displayed when the receiver is in the specified state.
     * @param image The image displayed when the receiver is in the specified state.
     * @param index The state in which this image is displayed.
     */
    public void setImage(Bitmap image, int index)
    {
        // index must be 0 to 2; any other value throws ArrayIndexOutOfBoundsException.
        if (this.images == null) {
            this.images = new Bitmap[3];
        }
        
        // Overriding the current value
        if (this.images[index] != image) {
            this.images[index] = image;            
            
            // Clearing the other image sources for this state
            if (this.imageUrls != null) {
                this.imageUrls[index] = null;
            }
            
            if (this.imageResIds != null) {
                this.imageResIds[index] = 0;
            }
            
            // Notifying the receiver that the data has changed
            notifyChanged();
        }
    }
    
    public void setImageUrl(URL imageUrl)
    {
        setImageUrl(imageUrl, 0);
    }
    
    /**
     * Sets the URL of the image displayed when the receiver is in the 
     * specified state.
     * @param imageUrl The image URL displayed when the receiver is in the 
     * specified state.
     * @param index The state in which this image is displayed.
     */
    public void setImageUrl(URL imageUrl, int index)
    {
        if (this.imageUrls == null) {
            this.imageUrls = new URL[3];
        }
        
        // Overriding the current value
        if (this.imageUrls[index] != imageUrl) {
            this.imageUrls[index] = imageUrl;
            
            // Clearing the other image sources for this state
            if (this.images != null) {
                this.images[index] = null;
            }
            
            if (this.imageResIds != null) {
                this.imageResIds[index] = 0;
            }
            
            // Notifying the receiver that the data has changed
            notifyChanged();
        }
    }    
    
    /**
     * Stores an object in the receiver.
     * @param tag The object to store as a tag.
     */
    public void setTag(Object tag) {
        this.tag = tag;
    }

    /**
     * @internal
     */
	public MenuBuilder getDataSource() {
		return dataSource;
	}
	
    /**
     * @internal
     */
	public void setDataSource(MenuBuilder dataSource) {
		this.dataSource = dataSource;
	}    
	
    void bindView(View view)
    {
        // Looking up the item's image and title views
        
        itemView = view;
        
        imageView = (ImageView) view.findViewById(R.id.image);
        
        int itemTypeface = Typeface.NORMAL;
        TextView titleView = (TextView) view.findViewById(R.id.title);        

        // Bold text and the selected state both mark a checked checkable item.
        if (checkable && checked) {
            itemTypeface = Typeface.BOLD;
        }        
        
        if (titleView != null) {
            if (titleResId != 0) {
                titleView.setText(titleResId);
            } else {
                titleView.setText(title);
            }
            
            // The title view is hidden when there is neither text nor a resource id.
            titleView.setVisibility((title != null && title.length() > 0) || 
                    titleResId != 0 ? View.VISIBLE : View.GONE);
            
            titleView.setEllipsize(ellipsize);
            titleView.setTypeface(null, itemTypeface);
        }
        
        if (imageView != null) {
			// Configuring the image view; content mode 1 for both image and placeholder,
			// mask type 1 when masked, 0 otherwise

			imageView.setContentMode(1);
			imageView.setPlaceholderContentMode(1);

			imageView.setMaskType(masked ? 1 : 0);
        }

        // Updating the image view and the placeholder with the state 0 images
		
		bindImage(0);
        
        // Applied after the image so the bound view reflects the enabled state even without a
        // title or image view.
        itemView.setEnabled(enabled);
        itemView.setSelected(itemTypeface == Typeface.BOLD);
    }    
}
