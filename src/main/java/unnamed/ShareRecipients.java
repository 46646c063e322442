package unnamed;

import java.util.ArrayList;
import java.util.List;

/** The recipients every share starts with: the public link, at the share's quality. */
final class ShareRecipients {
    private ShareRecipients() {
    }

    /** A new list (callers add to it) holding the public-link recipient for this quality. */
    static List<AccountIdentity> create(int quality) {
        List<AccountIdentity> list = new ArrayList<AccountIdentity>();
        list.add(new AccountIdentity(null, Integer.valueOf(6), "public", String.valueOf(quality)));
        return list;
    }
}
