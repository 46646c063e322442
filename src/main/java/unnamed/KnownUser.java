/*
 * Pairs one username with the store that read or created it.
 */
package unnamed;

public class KnownUser {

    final KnownUsersStore store;
    public String username;

    KnownUser(KnownUsersStore store, String username)
    {
        this.store = store;
        this.username = username;
    }
}
