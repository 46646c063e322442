/*
 * Receives the library, the result list and any exception from a query.
 */
package unnamed;

import java.util.List;

public interface QueryCallback<T extends PropertyBag>
{

    public abstract void onQueryComplete(MediaLibrary library, List<T> list, Exception exception);
}
