package unnamed;

import java.util.Comparator;

/**
 * Orders storage root paths longest first, so that a path is matched against the most specific
 * root that contains it (a root nested in another comes before it); equal lengths go by name.
 */
class RootPathComparator implements Comparator<String>
{
    final MediaScanner scanner;

    RootPathComparator(MediaScanner scanner)
    {
        this.scanner = scanner;
    }

    @Override
    public int compare(String path1, String path2)
    {
        int byLength = path2.length() - path1.length();
        return byLength != 0 ? byLength : path1.compareTo(path2);
    }
}
