/*
 * Holds the outcome of one authentication check: whether it passed, an optional refusal message
 * (null when none is given), and the RequestAuthenticator that produced it.
 */
package unnamed;

public class AuthResult
{
    private boolean authenticated;
    private String errorMessage;
    final RequestAuthenticator owner;

    public AuthResult(RequestAuthenticator authenticator, boolean authenticated, String errorMessage) {
        this.authenticated = false;
        this.errorMessage = null;
        owner = authenticator;
        
        this.authenticated = authenticated;
        this.errorMessage = errorMessage;
    }

    public boolean getAuthenticated() {
        return authenticated;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
