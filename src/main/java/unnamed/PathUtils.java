package unnamed;

public final class PathUtils {

    /**
     * Says what filename is part of fully qualified path.
     * 
     * @return filename without path or empty String
     */
    public final static String getFileName(final String path) {
        // No slash gives "", not the whole input: "b.txt" yields "", "/a/b.txt" yields "b.txt".
        int lastSlashIndex = path.lastIndexOf('/');
        return lastSlashIndex >= 0 ? path.substring(lastSlashIndex + 1) : "";
    }

    /**
     * Adds one slash only when both parts are non-empty and neither has one at the joint. Existing
     * slashes are kept, so "a/" and "/b" give "a//b".
     */
    public final static String joinPath(final String p, final String c) {
        int p_len = p.length();
        int c_len = c.length();
        StringBuilder sb = new StringBuilder(p_len + 1 + c_len);
        sb.append(p);
        if (p_len > 0 && p.charAt(p_len - 1) != '/' && c_len > 0 && c.charAt(0) != '/') {
            sb.append('/');
        }
        sb.append(c);
        return sb.toString();
    }

    /**
     * Tells what is parent of supplied path.
     * 
     * @return parent path without last slash or the path itself if it has no
     *         slash
     */
    public final static String getParentPath(final String s) {
        int lai = s.lastIndexOf('/');
        return lai >= 0 ? s.substring(0, lai) : s;
    }

    /**
     * Replaces filename extension in path or appends it if there is none; an
     * empty extension strips the existing one.
     */
    public final static String withExtension(final String path, final String ext) {
        String result;
        // strip extension
        int last_dot_index = path.lastIndexOf('.');
        // The dot must follow the last slash and not be at index 0, so ".profile" and "/d.x/file"
        // count as having no extension.
        if (last_dot_index > 0 && last_dot_index > path.lastIndexOf('/')) {
            result = path.substring(0, last_dot_index);
            // replace
            if (ext != null && ext.length() > 0) {
                result += '.';
                // Only a replaced extension is lower-cased; an appended one keeps its case.
                result += ext.toLowerCase();
            }
        }
        else {
            // append
            if (ext != null && ext.length() > 0) {
                result = path + '.' + ext;
            }
            else {
                result = path;
            }
        }
        return result;
    }

    /**
     * @return filename without extension
     */
    public final static String getBaseName(final String path) {
        String bn;
        int ls = path.lastIndexOf('/');
        // "/a/b.tar.gz" yields "b.tar". A dot only in a directory name, as in "/a.d/b", yields "".
        int le = path.lastIndexOf('.');
        if (le == -1) {
            le = path.length();
        }
        if (le > ls) {
            bn = path.substring(ls + 1, le);
        }
        else {
            bn = "";
        }
        return bn;
    }

    /**
     * @return filename extension or empty string
     */
    public final static String getExtension(final String path) {
        String ext;
        int ld = path.lastIndexOf('.');
        if (ld > 0 && ld > path.lastIndexOf('/')) {
            // Lower-cased: "/a/B.TXT" yields "txt".
            ext = path.substring(ld + 1).toLowerCase();
        }
        else {
            ext = "";
        }
        return ext;
    }

}
