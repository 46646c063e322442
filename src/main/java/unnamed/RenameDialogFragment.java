/*
 * Dialog that renames a set of library items to one entered name. show() stores the items, picks
 * the starting name and opens the dialog; createContentView fills the editor with that name and
 * enables the rename button only while the text is non-empty and differs from it. Confirming, by
 * the button or the IME Done action, expands the selection into concrete entries, starts one
 * rename per entry with a RenameResultListener, and dismisses with code 1; cancel and Back dismiss
 * with code 0. onRenameComplete counts finished renames and calls the RenameCallback once all the
 * started ones are done.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.IMP.medialibrary.VirtualMediaItem;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.Set;

/**
 * Dialog with rename user interface for selection.
 */
public class RenameDialogFragment extends Dialog2 implements TextWatcher, View.OnClickListener, View.OnFocusChangeListener,
        TextView.OnEditorActionListener
{
    private EditText nameEditText;
    private TextView titleView;
    private TextView negativeButton;
    TextView positiveButton;

    private RenameCallback renameCallback;
    private Set<MediaLibraryItem> itemsToRename;
    /**
     * Number of renames started by confirmRename; onRenameComplete fires the callback when
     * completedCount reaches it.
     */
    private int pendingCount;
    private int completedCount;
    /**
     * Set by show(); when false, groups in the selection are skipped and the title uses the video
     * string.
     */
    private boolean renamingCollection;
    /**
     * Starting text of the editor, chosen in show() before the dialog is created; afterTextChanged
     * compares the text against it.
     */
    private String originalName;

    public RenameDialogFragment() {
        if (isLargeScreen()) {
            setWidthRatio(0.85f, 1);
            setWidthRatio(0.55f, 2);
        }
    }

    /**
     * Called when the rename is confirmed.
     */
    private void confirmRename()
    {
        // get the name from the editor, and start the rename operation
        String newName = getEnteredName();
        // A name that is empty after trimming starts no rename, but the dialog is still dismissed
        // with code 1.
        if (newName.length() > 0)
        {
            ArrayList<MediaLibraryItem> entries = new ArrayList<MediaLibraryItem>();
            
            // resolve a list of entries to rename
            for (MediaLibraryItem entry: itemsToRename)
            {
                // Groups are left out unless a collection is being renamed.
                if (entry instanceof MediaItemGroup && !renamingCollection)
                    continue;
                
                // A downloadable item is cast to VirtualMediaItem and replaced by the items
                // resolveOrientationFromFile returns, keeping only those whose device exists and
                // canDelete them.
                if (entry instanceof MediaItem && ((MediaItem)entry).isDownloadable())
                {
                    VirtualMediaItem virtualItem = (VirtualMediaItem)entry;
                    for (MediaItem item: virtualItem.resolveOrientationFromFile())
                    {
                        MediaDevice device = item.getMediaDevice();
                        if (device != null && device.canDelete(item))
                            entries.add(item);
                    }
                } else
                    entries.add(entry);
            }
            
            // rename them all
            pendingCount = entries.size();
            // pendingCount is assigned before any rename starts, so a listener that completes at
            // once still compares against the full count.
            for (MediaLibraryItem entry: entries)
                MediaItemManager.getInstance().renameItem(entry, newName, new RenameResultListener(this));
        }
        
        // dismiss dialog
        dismissDialog(1);
    }

    /**
     * Called when an item in the selection has finished renaming.
     */
    final void onRenameComplete()
    {
        // The callback is nulled after it fires, so later completions do nothing; completedCount
        // is never reset, so the count holds for a single confirm.
        if (renameCallback != null && pendingCount == ++completedCount)
        {
            renameCallback.onComplete();
            renameCallback = null;
        }
    }

    /**
     * Gets the name the user has entered.
     * 
     * @return The name user has entered.
     */
    private String getEnteredName()
    {
        // Trims the ends and removes inner newlines, e.g. "  My\nClip " gives "MyClip".
        return nameEditText.getText().toString().trim().replace("\n", "");
    }

    // -----------------------------------------------------------------------------
    // method: Dialog lifecycle
    // -----------------------------------------------------------------------------

    @Override
    public android.app.Dialog createDialog(Bundle savedInstanceState)
    {
        android.app.Dialog dialog = super.createDialog(savedInstanceState);
        
        // set a show listener
        dialog.setOnShowListener(new DialogShowListener(this));
        
        return dialog;
    }

    // -----------------------------------------------------------------------------
    // method: IDialog implementation
    // -----------------------------------------------------------------------------

    @Override
    public View createContentView(LayoutInflater inflater, Context context, Bundle savedInstanceState)
    {
        // inflate the dialog with layout
        View view = inflater.inflate(R.layout.rename_dialog, null);
        
        // save dialog controls
        titleView = (TextView)view.findViewById(R.id.title);
        negativeButton = (TextView)view.findViewById(R.id.negative);
        positiveButton = (TextView)view.findViewById(R.id.positive);

        // renamingCollection must already be set, which show() does before calling showDialog.
        titleView.setText(renamingCollection ?
                R.string.rvc_title_collection :
                R.string.rvc_title_video
        );

        negativeButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
        // The button starts disabled. The text watcher is added before setText, so setting
        // originalName fires afterTextChanged, which keeps the button disabled because the text
        // equals the original.
        positiveButton.setEnabled(false);
        nameEditText = (EditText)view.findViewById(R.id.rd_edittext);
        nameEditText.addTextChangedListener(this);
        nameEditText.setOnFocusChangeListener(this);
        nameEditText.setOnEditorActionListener(this);
        nameEditText.setText(originalName);
        
        return view;
    }

    /**
     * Shows the rename dialog.
     * 
     * @param itemsToRename the group for selection.
     * @param renameCallback a callback to notify when rename operation is complete
     * @param finishCallback a callback to notify when dialog is finished
     */
    public void show(Set<MediaLibraryItem> itemsToRename, DialogCallback finishCallback, RenameCallback renameCallback, boolean renamingCollection)
    {
        // The items and the flag are stored before validation; a null or empty set throws
        // IllegalArgumentException before the dialog opens.
        this.itemsToRename = itemsToRename;
        this.renamingCollection = renamingCollection;

        // require the group to operate on
        if (itemsToRename == null || itemsToRename.size() == 0)
            throw new IllegalArgumentException("RenameSelectionController: itemsToRename - null or empty");
        
        // Without a collection rename, the first non-group entry in iteration order supplies the
        // name; with one, the set's first element supplies it, whatever its type.
        if (! renamingCollection) {
            // use the title of the first item that is not a collection
            for (MediaLibraryItem entry: itemsToRename) {
                if (!(entry instanceof MediaItemGroup)) {
                    originalName = entry.getTitle();
                    break;
                }
            }
        } else {
            originalName = itemsToRename.iterator().next().getTitle();
        }

        // save parameters
        this.renameCallback = renameCallback;
        // Opened last, since createContentView reads originalName and the flags set above.
        this.showDialog(finishCallback);
    }

    @Override
    public void afterTextChanged(Editable s)
    {
        // Compares the untrimmed text, so only an exact match with the original keeps the button
        // disabled.
        String text = s.toString();
        
        // update RenameButton state
        positiveButton.setEnabled(s.length() > 0 && !originalName.equals(text));
    }
    

    @Override
    public int getThemeId()
    {
        return android.R.style.Theme_Holo_Light_Dialog;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }

    @Override
    public void onClick(View v)
    {
        // Cancel dismisses with code 0; the positive button goes through confirmRename, which
        // dismisses with code 1.
        if (negativeButton == v)
            dismissDialog(0);
        else if (positiveButton == v)
            confirmRename();
    }
    
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
        boolean handled = false;
        // Done confirms directly without checking whether the positive button is enabled;
        // confirmRename still skips an empty name.
        if (actionId == EditorInfo.IME_ACTION_DONE)
        {
            confirmRename();
            handled = true;
        }
        return handled;
    }
    
    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        // The keyboard is shown only when the name editor itself gains focus.
        if (hasFocus && v == nameEditText)
            showKeyboard(nameEditText, 0);
    }
    
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
    {
        boolean handled = false;
        // Back is consumed and dismisses with code 0, like cancel; other keys go to the
        // superclass.
        switch (keyCode)
        {
            // let back cancel
            case KeyEvent.KEYCODE_BACK:
                dismissDialog(0);
                handled = true;
                break;

            default:
                handled = super.onKey(dialog, keyCode, event);
                break;
        }

        return handled;
    }
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
}
