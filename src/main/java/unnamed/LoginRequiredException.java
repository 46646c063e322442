package unnamed;

/** Thrown when a call needs a signed-in (Facebook) session and there is none. */
public class LoginRequiredException extends Exception {
    public LoginRequiredException(String message) {
        super(message);
    }
}
