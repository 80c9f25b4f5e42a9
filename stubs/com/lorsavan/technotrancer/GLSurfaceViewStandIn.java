/*
 * Runs the Renderer on a daemon thread and hands it a GL11 proxy that keeps only texture and
 * framebuffer ids.
 */
package com.lorsavan.technotrancer;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the device's GL renderer (Robolectric has none). Like GLSurfaceView's own GL
 * thread, it calls the Renderer from a thread of its own: onSurfaceCreated and
 * onSurfaceChanged(width, height of the display), then onDrawFrame over and over while resumed,
 * and the first two again after a pause. Its GL draws nothing, but answers as a GPU would where
 * the game asks: texture ids that glIsTexture knows until they are deleted, a complete
 * framebuffer and the GL_OES_framebuffer_object extension. The thread ends when the view is
 * detached from its window.
 */
@Implements(GLSurfaceView.class)
public class GLSurfaceViewStandIn extends ShadowGLSurfaceView {
	@RealObject GLSurfaceView view;
	/** the GL handed to the Renderer */
	public final GL11 gl = newGL();
	/** frames drawn so far */
	public volatile long frames = 0;

	private GLSurfaceView.Renderer renderer;
	private boolean resumed = false, created = false, drawing = false, gone = false;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		this.renderer = renderer;
		Thread thread = new Thread(this::run, "GLThread stand-in");
		thread.setDaemon(true);
		thread.start();
	}

	private void run() {
		try {
			for (;;) {
				synchronized (this) {
					drawing = false;
					notifyAll();
					while (!gone && !resumed) wait();
					if (gone) return;
					drawing = true;
				}
				if (!created) {
					DisplayMetrics dm = view.getResources().getDisplayMetrics();
					renderer.onSurfaceCreated(gl, null);
					// Unlike a device, onSurfaceChanged gets the display's pixel size rather than
					// the surface's, and onSurfaceCreated gets no EGLConfig.
					renderer.onSurfaceChanged(gl, dm.widthPixels, dm.heightPixels);
					created = true;
				}
				renderer.onDrawFrame(gl);
				frames++;
			}
		} catch (InterruptedException e) {
		} finally {
			synchronized (this) {
				drawing = false;
				gone = true;
				notifyAll();
			}
		}
	}

	/** As on a device, returns once the current frame is drawn; the surface is made again on resume. */
	@Implementation
	protected synchronized void onPause() {
		resumed = false;
		while (drawing) {
			try {
				wait();
			} catch (InterruptedException e) {
				return;
			}
		}
		created = false;
	}

	@Implementation
	protected synchronized void onResume() {
		resumed = true;
		notifyAll();
	}

	@Implementation
	protected void onDetachedFromWindow() {
		synchronized (this) {
			gone = true;
			notifyAll();
		}
		reflector(GLSurfaceViewReflector.class, view).onDetachedFromWindow();
	}

	@ForType(GLSurfaceView.class)
	interface GLSurfaceViewReflector {
		@Direct
		void onDetachedFromWindow();
	}

	private static GL11 newGL() {
		Set<Integer> textures = Collections.synchronizedSet(new HashSet<Integer>());
		int[] names = {0};
		return (GL11)Proxy.newProxyInstance(GL11.class.getClassLoader(),
				new Class<?>[] {GL10.class, GL11.class, GL11ExtensionPack.class}, (proxy, method, args) -> {
			switch (method.getName()) {
			case "glGenTextures":
			case "glGenFramebuffersOES":
			case "glGenRenderbuffersOES":
				int[] ids = (int[])args[1];
				for (int i = 0; i < (Integer)args[0]; i++) {
					ids[(Integer)args[2] + i] = ++names[0];
					if (method.getName().equals("glGenTextures")) textures.add(names[0]);
				}
				return null;
			case "glDeleteTextures":
				for (int i = 0; i < (Integer)args[0]; i++) textures.remove(((int[])args[1])[(Integer)args[2] + i]);
				return null;
			case "glIsTexture":
				return textures.contains(args[0]);
			case "glCheckFramebufferStatusOES":
				return GL11ExtensionPack.GL_FRAMEBUFFER_COMPLETE_OES;
			case "glGetString":
				return (Integer)args[0] == GL10.GL_EXTENSIONS ? "GL_OES_framebuffer_object" : "";
			}
			Class<?> type = method.getReturnType();
			// Every other GL call draws nothing and answers false, 0, 0f or null, not the values a
			// device GL gives.
			return type == boolean.class ? (Object)false : type == int.class ? (Object)0 : type == float.class ? (Object)0f : null;
		});
	}
}
