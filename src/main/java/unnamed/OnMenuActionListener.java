/*
 * Receives the entry chosen in an ActionMenuPresenter popup; ActionMenuPresenter passes only
 * non-null items.
 */
package unnamed;

public interface OnMenuActionListener
{
	public void onSelected(ActionMenuPresenter presenter, MenuItem item);
}
