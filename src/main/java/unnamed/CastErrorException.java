/*
 * Checked exception carrying an integer error code, read back through getCode().
 */
package unnamed;

public class CastErrorException extends Exception {
    private int code;

    public CastErrorException(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
