/*
 * Checked exception whose getLocalizedMessage returns the message given to its constructor.
 */
package unnamed;

public class SubtitleException extends Exception {
    private String message;
    public SubtitleException(String message){
        super(message);
        this.message = message;
    }
    @Override
    public String getLocalizedMessage() {
        return message;
    }
}
