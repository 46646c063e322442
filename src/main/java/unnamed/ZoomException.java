package unnamed;

/**
 * A Throwable (through the newer zoom controller's exception), so catch (Exception) does not catch it.
 */
public class ZoomException extends com.altarel.IMP.activity.video.VideoViewZoomController.VideoViewZoomControllerException {
	
	public ZoomException(String string) {
		super(string);
}
}
