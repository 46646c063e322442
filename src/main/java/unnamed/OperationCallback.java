/*
 * Re-declares DeviceCallback.onComplete as abstract, so every implementer must supply it.
 */
package unnamed;

public interface OperationCallback extends DeviceCallback {
    void onComplete(MediaDevice mediaDevice, Exception exception);
}
