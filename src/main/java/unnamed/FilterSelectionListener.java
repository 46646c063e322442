/*
 * Callback for FilterMenuPresenter choices, with unchanged telling whether the filter changed.
 */
package unnamed;

public interface FilterSelectionListener
{
	public void onFilterSelected(FilterMenuPresenter filterMenuPresenter, boolean unchanged, int actionModeItemId);
}
