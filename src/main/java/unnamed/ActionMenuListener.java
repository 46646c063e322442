package unnamed;

import java.util.List;

/**
 * Listens to a media page's data source (BaseMediaFilter) and to the page's action menu: told when
 * the source has loaded, when its items changed and when items were removed.
 */
public interface ActionMenuListener extends MenuChangeListener {
    void onDataSourceAttached(BaseMediaFilter source);

    void onDataChanged(BaseMediaFilter source, List<MediaLibraryItem> items);

    void onDataRemoved(BaseMediaFilter source, List<MediaLibraryItem> items);
}
