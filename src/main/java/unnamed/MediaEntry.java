/*
 * Map of one listed media item's fields, keyed by field name.
 */
package unnamed;

import java.util.HashMap;

public class MediaEntry extends HashMap<String,Object>
{
}
