/*
 * Wraps an OutputStream with a Watchdog started at construction. Each write resets it, and when it
 * fires, onTimeout calls the Abortable's cancel(), which for the upload tasks disconnects their
 * connection. close() stops the watchdog before closing the wrapped stream, and flush does not
 * reset it.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public class TimeoutOutputStream extends OutputStream implements TimeoutListener {
  private OutputStream out;
  private Watchdog watchdog;
  private Abortable listener;

  public TimeoutOutputStream(OutputStream out, int timeoutMs, Abortable listener) {
    this.out = out;
    this.listener = listener;
    watchdog = Watchdog.start(timeoutMs, this);
  }

  @Override
  public void onTimeout() {
    if (listener != null) listener.cancel();
  }

  @Override
  public void close() throws IOException {
    watchdog.cancel();
    out.close();
  }

  @Override
  public void write(int oneByte) throws IOException {
    out.write(oneByte);
    watchdog.reset();
  }

  @Override
  public void write(byte[] buffer, int offset, int count) throws IOException {
    out.write(buffer, offset, count);
    watchdog.reset();
  }

  @Override
  public void flush() throws IOException {
    out.flush();
  }

}
