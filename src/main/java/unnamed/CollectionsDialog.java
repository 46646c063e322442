/*
 * Builds a dialog that either adds the selected items to an existing collection or creates a new
 * collection from them. init wraps the selection and shows the dialog. createContentView then
 * picks create mode when that selection is empty and add mode otherwise; add mode starts
 * GroupsLoadTask, which fills contentFrame with one clickable row per group. Picking a row or
 * typing a name enables confirm, and onConfirm passes the work with listener to MediaItemManager
 * and dismisses with reason 1, while cancel and Back dismiss with reason 0. creating, collection,
 * checkImage and createNameField are package-visible so CreateNameFocusListener and GroupsLoadTask
 * can read them.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.RealPlayerCloud.R;

import java.util.List;

// Dialog for adding items to an existing collection or creating a new one
public class CollectionsDialog extends BaseDialog
		implements TextWatcher, View.OnClickListener {
	/**
	 * Check mark beside the name field; it changes visibility only in add mode, following whether
	 * the field has text.
	 */
	ImageView checkImage;
	EditText createNameField;
	SelectionSet collection;
	/**
	 * Set once in createContentView from whether the wrapped selection is empty, and read by
	 * CreateNameFocusListener.
	 */
	boolean creating;

	/**
	 * Highlighted group row, whose tag is the MediaItemGroup that onConfirm adds to; null makes
	 * onConfirm create a collection from the typed name instead.
	 */
	private View selectedView;
	private TextView titleView;
	private ViewGroup contentFrame;
	private TextView cancelButton, confirmButton;
	/**
	 * Name given to init, passed to createCollection as a second name beside the typed one.
	 */
	private String collectionName;

	private LayoutInflater inflater;

	private OperationListener listener;

	/**
	 * Dialog width as a fraction of the screen: 65% in portrait, 50% in landscape.
	 */
	public CollectionsDialog() {
		setWidthRatio(0.65f, Configuration.ORIENTATION_PORTRAIT);
		setWidthRatio(0.5f, Configuration.ORIENTATION_LANDSCAPE);
	}

	@Override
	public View createContentView(LayoutInflater inflater, Context context,
								  Bundle savedInstanceState) {
		// Kept so populateGroups can inflate rows later, after GroupsLoadTask finishes.
		this.inflater = inflater;
		View result = this.inflater.inflate(
				R.layout.collections_dialog, null);

		titleView = (TextView)result.findViewById(R.id.cd_title);
		contentFrame = (ViewGroup)result.findViewById(R.id.cd_content_frame);

		createNameField = (EditText)result.findViewById(R.id.cd_create_new);
		createNameField.addTextChangedListener(this);
		createNameField.setOnFocusChangeListener(new CreateNameFocusListener(this));

		checkImage = (ImageView) result.findViewById(R.id.check_image);
		checkImage.setVisibility(View.INVISIBLE);

		// cancel/confirm buttons and related logic
		cancelButton = (TextView)result.findViewById(R.id.cd_cancel);
		confirmButton = (TextView)result.findViewById(R.id.cd_confirm);

		// init must run first, since collection stays null until then.
		creating = collection.isEmpty();
		if (creating) {
			titleView.setText(R.string.csvc_title_create);
			confirmButton.setText(R.string.csvc_title_create_confirm);
		} else {
			titleView.setText(R.string.csvc_title_add);
			confirmButton.setText(R.string.csvc_title_add_confirm);

			// Only add mode loads groups, so in create mode contentFrame stays empty and only the
			// name field can enable confirm.
			onResume2();
		}
		// Confirm starts disabled until a row is picked or a name is typed.
		confirmButton.setEnabled(false);

		cancelButton.setOnClickListener(this);
		confirmButton.setOnClickListener(this);

		setConfirmEnabled(false);

		// setup focuses
		titleView.setFocusableInTouchMode(true);

		return result;
	}

	/**
	 * Restores the old row's title color and hides its check, then marks the new row and enables
	 * confirm. Passing null only clears the highlight and leaves confirm as it was, which is how
	 * CreateNameFocusListener hands control to the name field.
	 */
	void selectView(View newSelect) {
		if (selectedView != null) {
			TextView tempText = (TextView)selectedView.findViewById(R.id.title);
			tempText.setTextColor(getResources().getColor(R.color.grey_444444));
			ImageView tempImage = (ImageView)selectedView.findViewById(R.id.check_image);
			tempImage.setVisibility(View.INVISIBLE);
		}
		if (newSelect != null) {
			TextView tempText = (TextView)newSelect.findViewById(R.id.title);
			tempText.setTextColor(getResources().getColor(R.color.holo_blue));
			ImageView tempImage = (ImageView)newSelect.findViewById(R.id.check_image);
			tempImage.setVisibility(View.VISIBLE);
			setConfirmEnabled(true);
		}

		selectedView = newSelect;
	}

	private void addToGroup(MediaItemGroup mig) {
		MediaItemManager.getInstance().addItemsToCollection(
				collection, mig.getPersistentId(), mig.getTitle(), listener);
		// Reason 1 marks a confirmed action; cancel and Back use 0.
		dismissDialog(1);
	}

	private void createCollection(String collectionName) {
		MediaItemManager.getInstance().createCollection(
				collection, collectionName, this.collectionName, listener);
		dismissDialog(1);
	}

	/**
	 * Runs from GroupsLoadTask.onPostExecute. Each row carries its group as tag so onConfirm can
	 * recover it, and onClick treats any view other than the two buttons as a row.
	 */
	void populateGroups(List<MediaItemGroup> result) {
		for (MediaItemGroup entry : result) {
			View vi = inflater.inflate(R.layout.collections_check_item, null);
			vi.setTag(entry);
			vi.setFocusableInTouchMode(true);

			TextView titleText = (TextView)vi.findViewById(R.id.title);
			titleText.setText(entry.getTitle());
			vi.setOnClickListener(this);
			// Focus moves on touch, before the click: CreateNameFocusListener first hides the
			// keyboard and turns confirm off, then selectView in onClick turns it back on.
			vi.setOnTouchListener(new FocusOnTouchListener(this));

			contentFrame.addView(vi);
		}
	}

	public void init(SelectionSet collection, String name, OperationListener listener, DialogHideListener dialogListener) {
		this.listener = listener;
		// A null selection becomes an empty set, which puts the dialog in create mode.
		if (collection == null) {
			this.collection = new SelectionSet();
		} else {
			this.collection = new SelectionSet(collection.getItems());
		}
		this.collectionName = name;

		showDialog(dialogListener);
	}

	void setConfirmEnabled(boolean enabled) {
		confirmButton.setEnabled(enabled);
	}

	private void onResume2() {
		new GroupsLoadTask(this).execute(new Void[0]);
	}

	/**
	 * A highlighted row wins over any typed name; in create mode no row exists, so the name is
	 * always used.
	 */
	private void onConfirm() {
		if (selectedView != null) {
			MediaItemGroup mig = (MediaItemGroup) selectedView.getTag();
			addToGroup(mig);
		} else {
			String collectionName = createNameField.getEditableText().toString();
			createCollection(collectionName);
		}
	}

	@Override
	public void afterTextChanged(Editable text) {
		// Any text, even only spaces, enables confirm; clearing the field disables it again.
		boolean enable = text.length() != 0;

		setConfirmEnabled(enable);
		if (!creating) {
			checkImage.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
	                              int arg3) {
	}

	@Override
	public void onClick(View v) {
		if (cancelButton == v) {
			dismissDialog(0);
		} else if (confirmButton == v) {
			onConfirm();
		} else {
			selectView(v);
		}
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// Back on key-down dismisses with reason 0 and is consumed; key-up and all other keys are
		// left to the system.
		boolean result = false;
		if (event != null) {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					dismissDialog(0);
					result = true;
				}
			}
		}
		return result;
	}

	@Override
	public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
	}
}
