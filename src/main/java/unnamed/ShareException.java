/*
 * Exception carrying a message plus a separate detail string, which stays null until setDetail is
 * called.
 */
package unnamed;

public class ShareException extends Exception {
    private String detail;

    public ShareException(String message) {
        super(message);
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }
}
