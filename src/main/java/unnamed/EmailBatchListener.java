/*
 * Callback for a batch send, giving the addresses that were sent and the exceptions from those
 * that failed.
 */
package unnamed;

import java.util.List;

public interface EmailBatchListener {
    void onSendFinished(List<String> succ, List<Exception> failed);
}
