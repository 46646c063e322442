package unnamed;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.os.Build;
import android.view.Surface;

import lombok.SneakyThrows;

/**
 * Holds state associated with the Surface used for MediaCodec encoder input.
 * <p>
 * We need to configure EGL for the encoder input surface, so that the decoded
 * frames can be drawn onto it with OpenGL.
 */
class EglInputSurface implements SurfaceTexture.OnFrameAvailableListener {

    // EGL state, kept so that it can be used after the encoder started.
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private GlTexture glTexture;
    /**
     * Guards frameAvailable, because onFrameAvailable may run on a different thread than the one
     * blocked in awaitFrame.
     */
    private Object frameLock = new Object();
    private boolean frameAvailable = false;
    /**
     * The encoder's input surface, released in release().
     */
    private Surface inputSurface;

    /**
     * Creates a EGLSurface associated with the Surface.
     */
    public EglInputSurface(Surface surface) throws Exception {
        if (surface == null) {
            throw new NullPointerException("surface == null");
        }
        this.inputSurface = surface;
        initEgl();
    }

    /**
     * Creates a GL texture, so the context must be current (after makeCurrent). getDecoderSurface
     * returns null until this has run.
     */
    final void setupTexture(int width, int height)throws Exception {
        glTexture = new GlTexture();
        glTexture.create();
        AppLog.debug("RP-Transcode", "textureID="+glTexture.getId());
        surfaceTexture=new SurfaceTexture(glTexture.getId());
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);
    }
    
    
    /**
     * Throws an exception if the eglError is not EGL14.EGL_SUCCESS
     */
    private void checkEglError(String msg) throws Exception {
        int error;
        if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS) {
            throw new Exception(msg + ": EGL error: 0x" + Integer.toHexString(error));
        }
    }

    /**
     * Prepares EGL.  We want a EGL based on the default display, and an input surface.
     * <p>
     * Throws an exception, if the steps fail.
     */
    private void initEgl() throws Exception {
        // Get a handle to the default display
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            throw new Exception("unable to get EGL14 display");
        }
        // Initialise the EGL display
        int[] version = new int[2];
        // Writes the major and minor version into version[0] and version[1].
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw new Exception("unable to initialize EGL14");
        }

        // Specify the Basic Feaures we want.
        int[] attribList = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };

        // We get the first config from "eglChooseConfig"
        EGLConfig[] configs = new EGLConfig[1];

        // eglChooseConfig needs an output array for the number of configs
        int[] numConfigs = new int[1];
        // EGL_RECORDABLE_ANDROID asks for a config whose surfaces a video encoder can consume.
        // Only the first matching config is taken.
        EGL14.eglChooseConfig(eglDisplay, attribList, 0, configs, 0, configs.length, numConfigs, 0);
        checkEglError("eglCreateContext RGB888+recordable ES2");

        // Client version 2 matches the ES2 renderable bit requested above.
        eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[]{
                        EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                        EGL14.EGL_NONE
                }, 0);
        checkEglError("eglCreateContext");

        // Create a Window Surface, for the egl to do the imaging (by openGL).
        int[] surfaceAttribs = {
                EGL14.EGL_NONE
        };
        // Wraps the encoder's input Surface, so each swap hands a frame to the encoder.
        eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], inputSurface,
                surfaceAttribs, 0);
        checkEglError("eglCreateWindowSurface");
    }

    private boolean isKitKatOrLater() {
		// SDK_INT above 18 means API 19 or later.
		return Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2;
	}

	/**
     * Discards all resources held by this class, notably the EGL context.  Also releases the
     * Surface that was passed to our constructor.
     */
    public void release() {
    	try{
    		// Unbinds the context before destroying it and the surface. Skipped once the display
    		// has been reset.
    		if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
    			EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        	    EGL14.eglDestroySurface(eglDisplay, eglSurface);
        	    EGL14.eglDestroyContext(eglDisplay, eglContext);
        	    EGL14.eglMakeCurrent(EGL14.EGL_NO_DISPLAY, EGL14.EGL_NO_SURFACE,  EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        	    if(isKitKatOrLater()){
        	    	EGL14.eglReleaseThread();
        	    }
        	    EGL14.eglTerminate(eglDisplay);
            } 
    		// An exception here is only logged; finally clears every field regardless.
    		inputSurface.release();
        	surface.release();
        	surfaceTexture.release();
    	}catch(Exception e){
			AppLog.warning("RP-Transcode", "Having problem releasing texture", e);
		}finally{
    		eglDisplay = EGL14.EGL_NO_DISPLAY;
   	        eglContext = EGL14.EGL_NO_CONTEXT;
   	        eglSurface = EGL14.EGL_NO_SURFACE;
   	        inputSurface = null;
   	        glTexture = null;
   	        surface=null;
   	        surfaceTexture=null;
   	
   	    }
    }

    /**
     * Sets the presentation time stamp; the argument is in microseconds and is
     * passed to EGL in nanoseconds.
     */
    public void setPresentationTime(long nsecs) throws Exception {
    	// Example: 33,366 µs becomes 33,366,000 ns.
    	EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, 1000 * nsecs);
        checkEglError("eglPresentationTimeANDROID");
    }

    public void renderTexture(boolean invert) throws Exception {
        glTexture.draw(surfaceTexture, invert);
    }

    /**
     * Makes our EGL context and surface current.
     */
    public void makeCurrent() throws Exception {
        // Unbinds whatever is current, then binds this context to the encoder surface for both
        // draw and read.
        if (!EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,  EGL14.EGL_NO_CONTEXT)) {
            throw new Exception("eglMakeCurrent failed");
        }
    	EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        checkEglError("eglMakeCurrent");
    }

    /**
     * Calls eglSwapBuffers.  Use this to "publish" the current frame.
     */
    public boolean swapBuffers() throws Exception {
        // Submits the drawn frame to the encoder, with the time from setPresentationTime.
        boolean result = EGL14.eglSwapBuffers(eglDisplay, eglSurface);
        checkEglError("eglSwapBuffers");
        return result;
    }

    public Surface getDecoderSurface() {
        return surface;
    }

    /**
     * Waits for the next decoded frame and latches it into the texture.
     */
    @SneakyThrows
    public void awaitFrame() {
    	// A single wait of at most 2.5 s. If no frame has arrived after it, even after an early
    	// wake-up, this throws.
    	long timeout=2500;
        synchronized(frameLock) {
            while(!frameAvailable) {
                try {
                    frameLock.wait(timeout);
                    if(!frameAvailable) {
                        throw new Exception("frame wait timed out");
                    }
                } catch(InterruptedException ie) {
                    // shouldn't happen
                    throw ie;
                }
            }
            // Consumes the notification so the next call waits for a new frame.
            frameAvailable = false;
        }

        // updateTexImage needs the thread that holds the GL context.
        glTexture.checkError("before updateTexImage");

        // latch the data
        surfaceTexture.updateTexImage();
    }

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        AppLog.debug("RP-Transcode", "new frame available");
        synchronized (frameLock) {
            // A second frame arriving before awaitFrame consumed the first means one is lost.
            if (frameAvailable) {
                AppLog.error("RP-Transcode", "mFrameAvailable already set, frame could be dropped");
            }
            frameAvailable = true;
            frameLock.notifyAll();
        }
	}
	
}
