/*
 * Sets up and tears down an EGL display, OpenGL ES 2 context and window surface that render into a
 * SurfaceTexture, through static helpers that each take an EglCore holding those handles.
 * createContext builds the set in order (display, initialize, config, context, surface) and throws
 * RuntimeException at the first step that fails. makeCurrent binds a set and returns a snapshot of
 * what was current before, so the caller can restore it later. swapBuffers presents the drawn
 * frame, and release destroys the surface, then the context, then terminates the display.
 */
package sdk.miraeye.video;

import android.graphics.SurfaceTexture;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

class EglCore {
	private EGLDisplay display;
	private EGLContext context;
	private EGLSurface surface;
	/**
	 * Surface used for reads in eglMakeCurrent; createContext sets it to the same object as
	 * surface, so one window surface serves both drawing and reading.
	 */
	private EGLSurface readSurface;
	
	static EglCore createContext(SurfaceTexture output) {
		EglCore egl = new EglCore();
		EGL10 localEgl = (EGL10)EGLContext.getEGL();

		egl.display = localEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		if (egl.display == EGL10.EGL_NO_DISPLAY) {
			throw new RuntimeException("eglGetDisplay failed");
		}

		int[] version = new int[2];
		if (!localEgl.eglInitialize(egl.display, version)) {
			throw new RuntimeException("eglInitialize failed");
		}

		// Asks for RGBA 8888 with no depth or stencil buffer; a value of 4 is the OpenGL ES 2 bit
		// for EGL_RENDERABLE_TYPE and the window bit for EGL_SURFACE_TYPE.
		int[] configAttributes = {
				EGL10.EGL_RED_SIZE, 8,
				EGL10.EGL_GREEN_SIZE, 8,
				EGL10.EGL_BLUE_SIZE, 8,
				EGL10.EGL_ALPHA_SIZE, 8,
				EGL10.EGL_DEPTH_SIZE, 0,
				EGL10.EGL_STENCIL_SIZE, 0,
				EGL10.EGL_RENDERABLE_TYPE, 4,
				EGL10.EGL_SURFACE_TYPE, 4,
				EGL10.EGL_NONE
		};

		EGLConfig[] configs = new EGLConfig[1];
		int[] numConfigs = new int[1];
		// Only the first matching config is kept; eglChooseConfig can return true with zero
		// matches, which is why numConfigs is also checked.
		if (!localEgl.eglChooseConfig(egl.display, configAttributes, configs, configs.length, numConfigs) || numConfigs[0] == 0) {
			throw new RuntimeException("eglChooseConfig failed");
		}

		// 0x3098 is EGL_CONTEXT_CLIENT_VERSION, requesting an ES 2 context to match the renderable
		// type chosen above.
		int[] contextAttributes = {
				0x3098, 2,
				EGL10.EGL_NONE
		};

		egl.context = localEgl.eglCreateContext(egl.display, configs[0], EGL10.EGL_NO_CONTEXT, contextAttributes);
		// 12288 is EGL_SUCCESS, so any pending error after the call counts as a failure even when
		// a context handle came back.
		if (egl.context == EGL10.EGL_NO_CONTEXT || localEgl.eglGetError() != 12288) {
			throw new RuntimeException("eglCreateContext failed");
		}

		int[] surfaceAttributes = null;
		egl.surface = localEgl.eglCreateWindowSurface(egl.display, configs[0], output, surfaceAttributes);
		if (egl.surface == EGL10.EGL_NO_SURFACE || localEgl.eglGetError() != 12288) {
			throw new RuntimeException("eglCreateWindowSurface failed");
		}

		egl.readSurface = egl.surface;
		return egl;
	}
	
	static void swapBuffers(EglCore egl) {
		EGL10 localEgl = (EGL10)EGLContext.getEGL();

		localEgl.eglSwapBuffers(egl.display, egl.surface);
	}
	
	/**
	 * Records the thread's current display, context and surfaces before switching. When no display
	 * is current, it falls back to the default display so that the returned set still names a real
	 * display.
	 */
	static EglCore makeCurrent(EglCore next) {
		EGL10 localEgl = (EGL10)EGLContext.getEGL();
		EglCore previous = new EglCore();

		previous.display = localEgl.eglGetCurrentDisplay();
		previous.context = localEgl.eglGetCurrentContext();
		previous.surface = localEgl.eglGetCurrentSurface(EGL10.EGL_READ);
		previous.readSurface = localEgl.eglGetCurrentSurface(EGL10.EGL_DRAW);

		if (previous.display == EGL10.EGL_NO_DISPLAY) {
			previous.display = localEgl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
		}

		localEgl.eglMakeCurrent(next.display, next.surface, next.readSurface, next.context);
		return previous;
	}
	
	/**
	 * Each handle is destroyed only if it is non-null and is then cleared, so a second call does
	 * nothing. In a set built by createContext, readSurface is the same object as surface, so it
	 * is only cleared and not destroyed.
	 */
	static void release(EglCore egl) {
		EGL10 localEgl = (EGL10)EGLContext.getEGL();

		if (egl.surface != null) {
			localEgl.eglDestroySurface(egl.display, egl.surface);
			egl.surface = null;
		}

		egl.readSurface = null;
		if (egl.context != null) {
			localEgl.eglDestroyContext(egl.display, egl.context);
			egl.context = null;
		}

		if (egl.display != null) {
			localEgl.eglTerminate(egl.display);
			egl.display = null;
		}
	}
}
