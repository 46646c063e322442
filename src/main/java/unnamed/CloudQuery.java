package unnamed;

/**
 * One media_info listing request: items changed since a time, optionally only those with a status,
 * a page of them (start, count).
 */
public class CloudQuery {
    final CloudState state;
    public long since;
    public String status;
    public int start = -1;
    public int count = -1;

    public CloudQuery(CloudState state) {
        this.state = state;
    }
}
