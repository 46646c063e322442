package unnamed;

/**
 * Carries the HTTP status code of a failed request.
 */
public class HttpStatusException extends Exception {
    private int statusCode;

    /**
     * Thrown by fetchFileUrl when a CLOUD_MP4 request is answered with 400 or 406.
     */
    public HttpStatusException(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
