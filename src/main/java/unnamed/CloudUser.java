package unnamed;

/**
 * The signed-in (or signing-in) cloud account as the device layer holds it (MediaDevice's
 * manager): the account record with its credentials.
 */
public class CloudUser extends AccountInfo {

    public CloudUser() {
        super();
    }

    public CloudUser(String handle, String password, String firstName, String lastName, String email, boolean verified) {
        super(handle, password, firstName, lastName, email, verified);
    }

    public CloudUser(AccountInfo info) {
        super(info);
    }

    /** The e-mail address the account was made with: AccountInfo keeps it as the fallback name. */
    public String getEmail() {
        return getFallbackName();
    }

    public java.util.Date getTokenIssued() {
        return getTokenIssuedDate();
    }

    public java.util.Date getTokenExpiry() {
        return getTokenExpiryDate();
    }
}
