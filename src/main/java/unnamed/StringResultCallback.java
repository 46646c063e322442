/*
 * Callback receiving a String result together with an Exception describing any failure.
 */
package unnamed;

public interface StringResultCallback {
	void onResult(String result, Exception error);
}
