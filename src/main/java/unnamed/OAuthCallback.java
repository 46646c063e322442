/*
 * Receives the OAuth verifier, possibly null, and a result code when sign-in ends.
 */
package unnamed;

public interface OAuthCallback 
{
		void onResult(String verifier, int result);
}
