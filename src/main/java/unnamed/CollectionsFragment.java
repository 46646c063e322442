/*
 * Shows the collections part of the media library: a grid whose state key is a filter type, cells
 * that open groups, an overflow menu, and overlays for the empty, signed-out and disconnected
 * cases. At construction it registers for the cloud sign-out notification, and when that fires it
 * posts SignedOutRunnable to reapply the view state. Most methods override hooks of
 * SubMenuFragment and adjust what the base class builds rather than replace it.
 */
package unnamed;

import com.altarel.util.NotificationCenter;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.altarel.IMP.medialibrary.MediaItemGroup;
import com.altarel.RealPlayerCloud.R;

import java.util.HashMap;
import java.util.Map;

public class CollectionsFragment extends SubMenuFragment implements Observer {
	public CollectionsFragment() {
		NotificationCenter notificationCenter = NotificationCenter.getInstance();
		notificationCenter.addObserver(this, "cloud.user.did.sign.out");
	}

	@Override
	protected FilterCriteria createStateForKey(Object key) {
		// View mode 1 and the current group go into every state, so the key only changes the
		// filter type.
		FilterCriteria vms = new FilterCriteria();
		vms.setFilterType((Integer) key);
		vms.setViewMode(1);
		vms.setGroup(getCurrentGroup());

		return vms;
	}

	@Override
	protected BaseDialog createContent(MediaLibraryItem mediaEntity) {
		// Each opened group gets its own fragment instance with that group set.
		CollectionsFragment content = new CollectionsFragment();
		content.setGroup((MediaItemGroup) mediaEntity);
		return content;
	}

	@Override
	protected void onCellClicked(MediaItemView view, int index) {
		MediaLibraryItem entity = view.getMediaEntity();
		boolean isGroup = entity instanceof MediaItemGroup, isTV = isSmallScreen();
		// isTV is simply isSmallScreen(). Outside multi-select a group opens on index 0, and on
		// small screens on any index except 1, so index 2 opens only there; all other clicks go to
		// the base class.
		if (isGroup && !isMultiSelectMode() && (index == 0 || ((isTV) && (index != 1)))) {
			openGroup(entity);
		} else {
			super.onCellClicked(view, index);
		}
	}

	@Override
	public void onMenuChanged(ActionMenu menu, boolean canceled, int id) {
		MediaItemGroup group = getMediaGroup();
		// add the current group to a collection
		if (!canceled && (menu.getCount() == 2097152) && (null != group)) {
			MediaActionManager mam = new MediaActionManager();
			mam.addToGroup(group);
			canceled = true;
		}

		super.onMenuChanged(menu, canceled, id);
	}


	@Override
	protected void onViewInflated(View root, LayoutInflater inflater, Context context, Bundle savedInstanceState) {
		TextView title = closeActionMenu();
		title.setText(R.string.cvc_title);
	}

	@Override
	public void onNotification(String eventName, Object data, Object sender) {
		if (eventName == "cloud.user.did.sign.out") {
			// The sign-out work is posted through postToApp rather than run inside the callback.
			postToApp(new SignedOutRunnable(this));
		} else {
			super.onNotification(eventName, data, sender);
		}
	}

	@Override
	protected void onSortChanged(int sort) {
		// Sort value 2 opens the home menu; other values do nothing here.
		if (sort == 2) {
			openHomeMenu();
		}
	}

	@Override
	protected Map<String, Object> buildOverlayContent(int context) {
		Resources r = getActivity().getResources();
		Map<String, Object> data = new HashMap<String, Object>(8);
		String actionText = null, message = null, title = null;
		Bitmap indicator = null;
		Runnable action = null;

		// emptyGroup first means only that a group is open; origination becomes 14 when that group
		// has no items, and 0 otherwise.
		boolean emptyGroup = (getCurrentState().getGroup() != null);
		if (emptyGroup && getCurrentState().getGroup().getItemCount() == 0) {
			MediaAnalytics.getInstance().setOrigination(14);
		} else {
			MediaAnalytics.getInstance().setOrigination(0);
		}

		// Contexts 2 and 1 start from the base class map and add the signed-out or disconnected
		// title; context 0 builds the no-content overlay with an action on a fresh map.
		if (context == 2) {
			data = super.buildOverlayContent(context);

			indicator = BitmapFactory.decodeResource(r, R.drawable.icon_status_collection);
			title = r.getString(R.string.cv_co_signedout_title_collections);
		} else if (context == 0) {
			emptyGroup = getCurrentState().getGroup() != null;

			indicator = BitmapFactory.decodeResource(r, R.drawable.icon_status_collection);

			if (emptyGroup) {
				title = r.getString(R.string.cv_co_nocontent_title_insidecollection);
			} else {
				title = r.getString(R.string.cv_co_nocontent_title_collections);
			}

			// On small screens the action text is the back_tv string whether or not a group is
			// open.
			if (!isSmallScreen()) {
				if (emptyGroup) {
					actionText = r.getString(R.string.cv_co_nocontent_action1_insidecollection);
				} else {
					actionText = r.getString(R.string.cv_co_nocontent_action1_collections);
				}
			} else {
				actionText = r.getString(R.string.cv_co_nocontent_action1_back_tv);
			}

			// The flag tells the runnable whether a group is open: inside a group it adds to it,
			// otherwise it opens the how-to page.
			action = new EmptyStateActionRunnable(this, emptyGroup);

		} else if (context == 1) {
			data = super.buildOverlayContent(context);

			title = r.getString(R.string.cv_co_disconnected_title_collections);
		}

		// Only non-null values are written, so base class entries stay unless overridden; any
		// other context returns an empty map.
		if (indicator != null || title != null || message != null || actionText != null) {
			if (indicator != null) {
				data.put("IndicatorImage", indicator);
			}

			if (title != null) {
				data.put("Title", title);
			}

			if (message != null) {
				data.put("Message", message);
			}

			if (actionText != null) {
				data.put("ActionText", actionText);
			}

			if (action != null) {
				data.put("ActionRunnable", action);
			}
		}

		return data;
	}

	@Override
	protected BaseMediaFilter createDataSource() {
		BaseMediaFilter dataSource = super.createDataSource();
		dataSource.setCacheable(true);
		return dataSource;
	}

	@Override
	protected Object getDefaultKey() {
		// Initial filter type passed as the key to createStateForKey.
		return 8;
	}

	@Override
	protected ActionMenu createOverflowMenu() {
		ActionMenu menu = super.createOverflowMenu();

		// Bit 0x40 is only ever added, when signed in to the cloud; bit 0x200 follows
		// updateMultiSelectMode() both ways.
		int flags = menu.getFlags();
		if (LibraryUtils.isCloudSignedIn()) {
			flags |= 0x40;
		}
		if (updateMultiSelectMode()) {
			flags |= 0x200;
		} else {
			flags &= ~0x200;

		}

		menu.setFlags(flags);

		return menu;
	}



	@Override
	protected long getRefreshDelay() {
		return 10000;
	}

	@Override
	protected int getAllowedActionMask() {
		// Outside multi-select only the single bit 1048576 is allowed.
		return updateMultiSelectMode() ? 19005513 : 1048576;
	}
}
