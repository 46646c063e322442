package unnamed;

/**
 * Implementations in this package treat a non-null ex as a failed operation.
 */
public interface DeviceOperationCallback 
{
	/** Called when an operation completes. */
	abstract void onComplete(MediaDevice device, Exception ex);
}
