/*
 * Shows a modal chooser for adding the current selection to an album: the first row takes the name
 * of a new album, and the rows below it list existing albums, which are loaded in the background.
 * showModal builds the album query from the selection, so setSelection must be called first. If
 * the query matches nothing, a separate name dialog is shown instead. Otherwise the content view
 * adds the new-album row, starts loadAlbums, and routes clicks, focus, typing and the keyboard's
 * Done action through selectRow and confirmSelection. Confirming dismisses with code 1, after
 * which getNewAlbumRequested, getAlbumName and getSelectedAlbum hold the outcome for the caller.
 */
package com.altarel.IMP.ui.viewcontroller;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.altarel.IMP.device.DeviceManager;
import com.altarel.IMP.medialibrary.Album;
import com.altarel.IMP.medialibrary.MediaEntity;
import com.altarel.IMP.medialibrary.MediaItem;
import com.altarel.IMP.medialibrary.MediaLibrary;
import com.altarel.IMP.medialibrary.MediaQuery;
import com.altarel.IMP.medialibrary.MediaQueryResult;
import com.altarel.IMP.medialibrary.MediaSortOrder;
import com.altarel.IMP.ui.action.Selection;
import com.altarel.RealPlayerCloud.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Defines a controller that allows the user to add the current selection to an album.
 */
public class AlbumChooserViewController extends ViewController implements View.OnClickListener,
        View.OnFocusChangeListener, TextView.OnEditorActionListener, TextWatcher {

    /**
     * Per-row state, set as the tag of the row root and its widgets so that selectRow can recover
     * it from whichever view was clicked. The new-album row has newNameField and no nameView or
     * album; existing-album rows have the reverse. position is the row's index in rows.
     */
    private static final class ChooserRow {
        RadioButton radioButton;
        TextView nameView;
        EditText newNameField;

        Album album;
        int position;
    }

    // MEMBERS

    private View titleView;
    private LinearLayout contentLayout;
    private EditText newAlbumNameField;
    private Button positiveButton;

    private Selection selection;
    private ArrayList<ChooserRow> rows;
    /**
     * -1 means no row is chosen, 0 is the new-album row, and a larger value is an existing album
     * at that index in rows.
     */
    private int selectedIndex;

    private AsyncTask<Void, Void, MediaQueryResult<Album>> queryTask;
    /**
     * Built in showModal and read later by loadAlbums in the background, so the content view
     * depends on showModal having run first.
     */
    private MediaQuery query;

    private Album selectedAlbum;

    // Name of the new album, if the user chose to create one.
    private String albumName;

    // Indicates whether the user chose the new album row.
    private boolean newAlbumRequested;

    // METHODS

    public AlbumChooserViewController() {
        super();

        rows = new ArrayList<>();
    }

    public String getAlbumName() {
        return albumName;
    }

    public Selection getSelection() {
        return selection;
    }

    public Album getSelectedAlbum() {
        return selectedAlbum;
    }

    /**
     * Gets a value that indicates whether the user chose to create a new album during this
     * presentation.
     */
    public boolean getNewAlbumRequested() {
        return newAlbumRequested;
    }

    /**
     * Copies the items into a fresh Selection, and null becomes an empty one, so buildQuery always
     * has a non-null selection to iterate once this has been called.
     */
    public void setSelection(Selection value) {
        if (value != null) {
            selection = new Selection(value.getItems());
        } else {
            selection = new Selection();
        }
    }

    @Override
    public void showModal(final PresentationCompletionHandler completionHandler) {
        // If the query yields no albums, only ask for the name of a new album.
        query = buildQuery();

        // With no albums to list, the chooser layout is never shown.
        if (MediaLibrary.getInstance().countEntities(query) == 0) {
            // Ask what would be the title of the new album.
            final AlbumNameViewController albumNameController = new AlbumNameViewController();
            albumNameController.showModal(new PresentationCompletionHandler() {
                @Override
                public void viewControllerDidFinishPresentation(
                        ViewController controller, int dismissCode) {
                    // Code 1 is the confirm code, as in confirmSelection; other codes leave the
                    // result fields untouched, but the caller's handler is still invoked with this
                    // controller so it can read the getters.
                    if (dismissCode == 1) {
                        newAlbumRequested = true;
                        albumName = albumNameController.getAlbumName();
                    }

                    completionHandler.viewControllerDidFinishPresentation(
                            AlbumChooserViewController.this, dismissCode);
                }
            });
        } else {
            super.showModal(completionHandler);
        }
    }

    @Override
    protected View onCreateContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.album_chooser_layout, container, false);

        // Kept so selectRow can move focus here, off the name field, when an existing album is
        // chosen.
        titleView = result.findViewById(com.facebook.core.R.id.title);

        contentLayout = (LinearLayout)result.findViewById(R.id.scrollable_content);

        // 'New Album' row is always first.
        LinearLayout row0 = (LinearLayout)inflater.inflate(R.layout.album_chooser_new_album_item, contentLayout, false);
        newAlbumNameField = (EditText)row0.findViewById(R.id.new_album_name);
        newAlbumNameField.addTextChangedListener(this);
        newAlbumNameField.setOnEditorActionListener(this);
        newAlbumNameField.setOnFocusChangeListener(this);

        ChooserRow chooserRow = new ChooserRow();
        chooserRow.radioButton = (RadioButton)row0.findViewById(R.id.radio_button);
        chooserRow.radioButton.setOnClickListener(this);
        chooserRow.radioButton.setTag(chooserRow);
        chooserRow.newNameField = newAlbumNameField;
        chooserRow.newNameField.setTag(chooserRow);
        // Index 0 is reserved for the new-album row; confirmSelection treats selectedIndex 0 as
        // "create".
        chooserRow.position = 0;
        row0.setTag(chooserRow);

        rows.add(chooserRow);
        contentLayout.addView(row0);

        // Reset on every view creation; confirmSelection throws AssertionError if it runs while no
        // row has been chosen.
        selectedIndex = -1;

        result.findViewById(R.id.negative).setOnClickListener(this);
        positiveButton = (Button)result.findViewById(R.id.positive);
        positiveButton.setOnClickListener(this);

        loadAlbums();

        return result;
    }

    @Override
    public void onClick(View v) {
        // Any view other than the two buttons is a row root or radio button whose ChooserRow tag
        // selectRow reads.
        if (v.getId() == R.id.negative) {
            dismiss(0);
        } else if (positiveButton == v) {
            confirmSelection();
        } else
        {
            selectRow(v);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog result = super.onCreateDialog(savedInstanceState);

        // Heights are only known once the dialog is laid out, hence the check on show.
        result.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                View root = getView();

                View topSeparator = root.findViewById(R.id.top_separator);
                View bottomSeparator = root.findViewById(R.id.bottom_separator);
                ScrollView scrollView = (ScrollView) root.findViewById(R.id.scrollview);
                View content = root.findViewById(R.id.scrollable_content);

                // For example, a 400 px scroll view with 16 px padding top and bottom leaves 368
                // px; content 500 px tall shows the separators, and 300 px hides them. Math.max
                // keeps a negative padded height from counting as a limit.
                int scrollViewHeight = scrollView.getHeight() - scrollView.getPaddingTop() - scrollView.getPaddingBottom();

                // Show the separators only when the content does not fit into the scroll view.
                boolean showSeparators = content.getHeight() > Math.max(scrollViewHeight, 0);

                topSeparator.setVisibility(showSeparators ? View.VISIBLE : View.INVISIBLE);
                bottomSeparator.setVisibility(showSeparators ? View.VISIBLE : View.INVISIBLE);
            }
        });

        return result;
    }

    @Override
    public int getModalTheme() {
        return R.style.Theme_RPC_Light_Dialog_Alert;
    }

    @Override
    public void onDestroyView() {
        newAlbumNameField = null;

        positiveButton = null;
        contentLayout = null;

        // Cleared with the views; cancelling the task stops onPostExecute from later adding rows
        // to a layout that is gone.
        rows.clear();

        cancelQuery();

        super.onDestroyView();
    }

    // Loads existing album rows asynchronously.
    // When loading is completed, the rows are added on the main thread.
    private void loadAlbums() {
        // doInBackground runs off the main thread; onPostExecute runs on the main thread and
        // appends rows after the new-album row.
        queryTask = new AsyncTask<Void, Void, MediaQueryResult<Album>>() {
            @Override
            protected MediaQueryResult<Album> doInBackground(Void... params) {
                return MediaLibrary.getInstance().queryAll(query);
            }

            @Override
            protected void onPostExecute(MediaQueryResult<Album> result) {
                LayoutInflater inflater = LayoutInflater.from(getActivity());

                for (Album album : result) {
                    View chooserRowRoot = inflater.inflate(R.layout.album_chooser_existing_album_item,
                            contentLayout, false);

                    ChooserRow chooserRow = new ChooserRow();
                    chooserRow.radioButton = (RadioButton)chooserRowRoot.findViewById(R.id.radio_button);
                    chooserRow.radioButton.setTag(chooserRow);
                    chooserRow.nameView = (TextView)chooserRowRoot.findViewById(R.id.existing_album_name);
                    chooserRow.nameView.setTag(chooserRow);
                    chooserRow.album = album;
                    // Read before the add, so the first album gets position 1, matching its index
                    // in rows.
                    chooserRow.position = rows.size();

                    chooserRowRoot.setTag(chooserRow);
                    chooserRow.nameView.setText(album.getTitle());

                    // Only the row root gets the listener; onClick passes it to selectRow, which
                    // finds the row through the tag.
                    chooserRowRoot.setOnClickListener(AlbumChooserViewController.this);

                    rows.add(chooserRow);
                    contentLayout.addView(chooserRowRoot);
                }
            }

            @Override
            protected void onCancelled(MediaQueryResult<Album> result) {

            }
        };

        queryTask.execute();
    }

    // Cancels current query.
    private void cancelQuery() {
        if (queryTask != null) {
            queryTask.cancel(true);
            queryTask = null;
        }
    }

    // Builds the album query for the current selection.
    private MediaQuery buildQuery() {
        MediaQuery result;

        List<String> albums = new ArrayList<>(),
                tempAlbums = new ArrayList<>();
        MediaLibrary mediaLibrary = MediaLibrary.getInstance();

        // Intersects the album ids of every media item: if item A is in albums {x, y} and item B
        // in {y, z}, the result is {y}. Entities that are not MediaItems are skipped.
        for (MediaEntity mediaEntity : selection.getItems()) {
            if (!(mediaEntity instanceof MediaItem)) {
                continue;
            }

            MediaItem mediaItem = (MediaItem)mediaEntity;

            // An item with a base item is looked up through that base item.
            if (mediaItem.hasBaseItem()) {
                mediaItem = mediaItem.getBaseItem();

                if (mediaItem != null) {
                    tempAlbums = mediaLibrary.getAlbumIdsForItem(mediaItem);
                }
            } else {
                tempAlbums = mediaLibrary.getAlbumIdsForItem(mediaItem);
            }

            // Once the intersection is empty it can only stay empty, so the loop stops early.
            if (tempAlbums.size() >= 1) {
                if (albums.size() == 0) {
                    albums = tempAlbums;
                } else {
                    albums.retainAll(tempAlbums);
                    if (albums.size() == 0) {
                        // Not further work is required.
                        break;
                    }
                }
            } else {
                // An item that belongs to no album empties the result.
                albums.clear();
                // Not further work is required.
                break;
            }
        }

        List<String> ids = new ArrayList<>();
        // The query is limited to the single device that DeviceManager returns for this argument.
        ids.add(DeviceManager.getInstance().getDevice(8).getId());

        result = MediaQuery.queryAlbumsOnDevices(albums, ids, false, new MediaSortOrder(MediaEntity.sortProperty, true));
        return result;
    }

    // METHODS (TextWatcher (interface))

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Enables the button only when the trimmed name has text: "  " disables it, " Trip "
        // enables it.
        boolean allowSelection = !getTypedName().isEmpty();
        positiveButton.setEnabled(allowSelection);
    }

    // METHODS (View.OnFocusChangeListener (interface))

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            return;
        }

        // Focusing the name field selects the new-album row, so typing a name always implies
        // "create".
        if (v == newAlbumNameField) {
            showVirtualKeyboard(newAlbumNameField, 0);

            // Select the 'New Album' row.
            selectRow(contentLayout.getChildAt(0));
        }
    }

    // METHODS (TextView.OnEditorActionListener (interface))

    @Override
    public boolean onEditorAction(TextView v, int actionId, android.view.KeyEvent event) {
        // Counts as a submit when the keyboard reports Done or an Enter key goes down.
        boolean handled = ((actionId == EditorInfo.IME_ACTION_DONE)
                || ((event != null)
                && (event.getAction() == KeyEvent.ACTION_DOWN)
                && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)));

        // Confirms only when the positive button is enabled; otherwise returns false so the event
        // gets default handling.
        if (handled && positiveButton.isEnabled()) {
            confirmSelection();

            handled = true;
        }
        else {
            handled = false;
        }

        return handled;
    }

    private void selectRow(View row) {
        // Views without a ChooserRow tag are ignored.
        if (!(row.getTag() instanceof ChooserRow)) {
            return;
        }

        ChooserRow chooserRow = (ChooserRow)row.getTag();

        // Select only that row.
        for (ChooserRow tempChooserRow : rows) {
            tempChooserRow.radioButton.setChecked(false);
        }

        chooserRow.radioButton.setChecked(true);

        // An existing album can always be added; the new-album row needs a non-empty typed name,
        // and the button label changes to match.
        if (chooserRow.nameView != null) {
            positiveButton.setEnabled(true);

            positiveButton.setText(R.string.csvc_title_add_confirm);

        } else {
            // Enable the button if the text field is not empty.
            positiveButton.setEnabled(!getTypedName().isEmpty());

            positiveButton.setText(R.string.action_create);
        }

        // Moving focus to the title takes it away from the name field when an existing album is
        // chosen.
        if (chooserRow.newNameField == null) {
            // Existing album
            titleView.requestFocus();
        } else {
            // 'New Album' row.
            newAlbumNameField.requestFocus();
        }

        selectedIndex = chooserRow.position;
    }

    private void confirmSelection() {
        // Index 0 records a new album using the typed name; a positive index records the album
        // stored in that row. Each branch clears the other outcome's fields, so the getters stay
        // consistent.
        if (selectedIndex <= 0) {
            if (selectedIndex == 0) {
                // 'New Album' row
                newAlbumRequested = true;
                albumName = getTypedName();

                selectedAlbum = null;
            } else {
                throw new AssertionError();
            }
        } else {
            newAlbumRequested = false;
            albumName = null;

            // Valid because each row's position equals its index in rows.
            selectedAlbum = rows.get(selectedIndex).album;
        }

        dismiss(1);
    }

    private String getTypedName() {
        // Trims first and then strips line breaks, so " Trip\n2 " becomes "Trip2", while "Trip
        // \n2" keeps its inner space and becomes "Trip 2".
        String result = newAlbumNameField.getText().toString().trim();

        // Remove line breaks.
        result = result.replace("\n", "");

        return result;
    }
}
