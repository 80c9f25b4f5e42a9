/*
 * Runs an OpenGL ES 1.1 renderer for a 320x480 logical screen and gives GameCore its drawing,
 * texture, text, sound, save-data, touch and vibration calls. onSurfaceChanged letterboxes the
 * viewport, sets a projection whose logical origin is the top-left corner and calls init, which
 * builds the shared vertex, colour and float buffers and a 640x960 offscreen framebuffer. Each
 * onDrawFrame paces to about 30 frames per second, lets game.runexec draw into that framebuffer,
 * overlays the fade and blits the result to the screen. Blend mode, colour, rotation and draw mode
 * are persistent state that every later draw call reads. On pause the GL thread frees every
 * texture registered in texlist, and five frames after resume it reloads them from their assets.
 */
package com.lorsavan.technotrancer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.SystemClock;
import android.os.Vibrator;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

class GameCanvas implements GLSurfaceView.Renderer{
	GameCore game;
	GL11 gl;
	GL11ExtensionPack gl11ep;
	Context main;
	
	/**
	 * Frame budget in whole milliseconds: 1000/30 truncates to 33. onDrawFrame sleeps out the rest
	 * of each frame against it.
	 */
	final int FPS_TIME=1000/30;

	static final String PREFS_NAME="pref";
	
	/**
	 * Logical screen size that all game coordinates use. The offscreen target is twice this,
	 * 640x960, which is why DrawImage doubles source rectangles.
	 */
	final int SCREEN_SIZE_X=320;
	final int SCREEN_SIZE_Y=480;

	/**
	 * Pixel origin and size of the letterboxed viewport, set in onSurfaceChanged. They restore the
	 * viewport after offscreen drawing and map touches into logical coordinates.
	 */
	int screen_offset_x,screen_offset_y;
	int screen_offset_sx,screen_offset_sy;

	/**
	 * Logical units per screen pixel, the same on both axes; a pixel offset times this gives a
	 * logical coordinate.
	 */
	float screenRatio=1f;
	
    // framebuffer
    private int mFramebuffer;
    private int mDepthbuffer;
    private boolean mContextSupportsFrameBufferObject=false;
	boolean pauseapp=false;
	boolean pausestate=false;
	boolean quitdialog=false;
	/**
	 * Frames still to wait after a resume before ReloadRes runs. onPause sets it to 5, and
	 * onDrawFrame counts it down only while the app is not paused.
	 */
	int lostresource=0;
	
	boolean pushMenuKey=false;//メニューボタンが押された
	static Vibrator vib;
	//センサー用変数
	float[] acceleValues = new float[3];
	float[] magnetValues = new float[3];
	float[] orientationValues = new float[3];

	int fadeStyle=0;
	/**
	 * Opacity, 0..255, of the black overlay drawn over each frame. Starting at 255 means a start
	 * or a reload fades in from black.
	 */
	int fadeCount=255;
	
	private long curtime=0;
	
	/**
	 * onPause sets this from another thread and the GL thread clears it after freeing resources.
	 * volatile lets onPause's wait loop see the clear.
	 */
	private volatile boolean resetRes=false;
	/**
	 * Colour target of the offscreen framebuffer. It is kept out of texlist, so ResetRes and
	 * ReloadRes never touch it.
	 */
	private Texture tex_framebuf=new Texture();

	//ブレンドモード設定
	final int BLENDMODE_NORMAL=0;
	final int BLENDMODE_ALPHA=1;
	final int BLENDMODE_ADD=2;
	final int BLENDMODE_SUB=3;
	final int BLENDMODE_MUL=4;
	final int BLENDMODE_REVERSE=5;
	final int BLENDMODE_SCREEN=6;
	final int BLENDMODE_XOR=7;
	/**
	 * Last mode given to SetBlendMode, used to tell when the reverse-subtract equation must be
	 * undone.
	 */
	int _blendmode=-1;
	
	//リソースリスト
	private Texture[] texlist=new Texture[256];
	/**
	 * Count of live GL textures: successful LoadRes and TexString calls raise it, and DisposeRes
	 * and DisposeTexString lower it.
	 */
	private int total_tex=0;
	
	/**
	 * One GL texture. width and height are the image size in texture pixels; twidth and theight
	 * are the uploaded power-of-two size that UVs divide by. tex is -1 until loaded and 0 after
	 * ResetRes.
	 */
	class Texture{
		String filename;
		int tex=-1;
		int width;
		int height;
		int twidth;
		int theight;
	}
	
	public GameCanvas(){
	}
	
	/**
	 * Picks a blend function that assumes premultiplied colour: SetColor multiplies RGB by alpha,
	 * so ALPHA mode uses ONE, not SRC_ALPHA. The blend equation is GL state that outlives this
	 * call, so leaving SUB first restores GL_FUNC_ADD; without that, every later mode would
	 * subtract. An unknown mode sets no blend function but is still recorded.
	 */
	void SetBlendMode(int mode){
		if(_blendmode==BLENDMODE_SUB&&mode!=BLENDMODE_SUB)
			((GL11ExtensionPack)gl).glBlendEquation(GL11ExtensionPack.GL_FUNC_ADD);
		
		switch(mode){
		case BLENDMODE_NORMAL:
			gl.glBlendFunc (GL11.GL_ONE, GL11.GL_ZERO);
			break;
		case BLENDMODE_ALPHA:
			gl.glBlendFunc (GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
			break;
		case BLENDMODE_ADD:
			gl.glBlendFunc (GL11.GL_ONE, GL11.GL_ONE);
			break;
		// Reverse subtract gives destination minus source, so drawing darkens by the current
		// colour.
		case BLENDMODE_SUB:
			gl.glBlendFunc (GL11.GL_ONE, GL11.GL_ONE);
			((GL11ExtensionPack)gl).glBlendEquation(GL11ExtensionPack.GL_FUNC_REVERSE_SUBTRACT);
			break;
		case BLENDMODE_MUL:
			gl.glBlendFunc (GL11.GL_ZERO, GL11.GL_SRC_COLOR);
			break;
		case BLENDMODE_REVERSE:
			gl.glBlendFunc (GL11.GL_ONE_MINUS_DST_COLOR, GL11.GL_ZERO);
			break;
		case BLENDMODE_SCREEN:
			gl.glBlendFunc (GL11.GL_ONE_MINUS_DST_COLOR, GL11.GL_ONE);
			break;
		case BLENDMODE_XOR:
			gl.glBlendFunc (GL11.GL_ONE_MINUS_DST_COLOR, GL11.GL_ONE_MINUS_SRC_COLOR);
			break;
		default:
			break;
		}
		_blendmode=mode;
	}

	/**
	 * Only probes for the framebuffer extension here. Buffers and textures are built in
	 * onSurfaceChanged through init, which runs again on every size change.
	 */
	public void onSurfaceCreated(GL10 context,EGLConfig config){
        // check if the context supports frame buffer operations
    	mContextSupportsFrameBufferObject = checkIfContextSupportsFrameBufferObject(context);
	}

	public void onSurfaceChanged(GL10 context,int width,int height){
		// Letterbox to the 2:3 logical screen. For 720x1280: reqHeight=720/320*480=1080, y offset
		// (1280-1080)/2=100, screenRatio=320/720≈0.444. One ratio scales both axes.
		int reqHeight = (int) ((width/(float)SCREEN_SIZE_X)*(float)SCREEN_SIZE_Y);
		if(reqHeight<=height){		
			context.glViewport(0, (height-reqHeight)/2, width, reqHeight);
			screen_offset_x=0;
			screen_offset_y=(height-reqHeight)/2;
			screen_offset_sx=width;
			screen_offset_sy=reqHeight;
			
			screenRatio=SCREEN_SIZE_X/(float)width;
		}else{
			int reqWidth = (int) ((height/(float)SCREEN_SIZE_Y)*(float)SCREEN_SIZE_X);
			context.glViewport((width-reqWidth)/2, 0, reqWidth, height);
			screen_offset_x=(width-reqWidth)/2;
			screen_offset_y=0;
			screen_offset_sx=reqWidth;
			screen_offset_sy=height;
			
			screenRatio=SCREEN_SIZE_Y/(float)height;
		}
	    // The ortho box is centred, and the translate moves logical (0,0) to its top-left corner
	    // (-160,240) with y growing upward. Drawing code therefore negates every y.
	    context.glMatrixMode(GL11.GL_PROJECTION);
	    context.glLoadIdentity();
	    context.glOrthof(-160, 160, -240, 240, -100, 100);
	    context.glTranslatef(-160,240, 0);
	    context.glMatrixMode(GL11.GL_MODELVIEW);

		// init allocates a new offscreen texture and framebuffer each time the surface changes.
		init((GL11)context);
		VibInit();
	}
	
	/**
	 * Runs on the GL thread each frame and takes one of three paths: free resources when onPause
	 * asks for it, count down and reload after a resume, or draw a normal frame.
	 */
	public void onDrawFrame(GL10 gl0) {
		// The field gl is refreshed here, and loadTexture, deleteTexture and every draw call use
		// it, so those only work once a frame has begun.
		gl = (GL11)gl0;
		gl.glClearColor(0f, 0f, 0f, 1f);
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		
		if(resetRes){
			// PauseBGM keeps musicnum and musicloop, unlike StopBGM, so the reload path can
			// restart the same track.
			PauseBGM();
			StopSeAll();
			ResetRes();
			DisposeTexString();
			// The offscreen texture is not in texlist. init recreates it, its framebuffer and
			// depth buffer in onSurfaceChanged.
			deleteTexture(tex_framebuf);
			((GL11ExtensionPack)gl).glDeleteFramebuffersOES(1, new int[]{mFramebuffer}, 0);
			((GL11ExtensionPack)gl).glDeleteRenderbuffersOES(1, new int[]{mDepthbuffer}, 0);
			// Clearing the flag releases onPause, which is spinning on it.
			resetRes=false;
			System.gc();
		}else if(pauseapp==false){
	        // Skips drawing for five frames after a resume, then reloads textures; normal frames
	        // start only once the count reaches zero.
	        if(lostresource>0){
	        	lostresource--;
	        	if(lostresource<=0){
	        		//サーフェイスは無事サーフェイスが再生成されたのでデータの復旧をはかる
	        		ReloadRes();
					// Text textures are discarded, not reloaded. TexString renders each string
					// again on its next DrawString.
					DisposeTexString();
					// musicloop is true only for a track started with looping, and it is restarted
					// here with looping on.
					if(musicloop)
						PlayBGM(musicnum,true);
	        		lostresource=0;
	        		fadeCount=255;
	        		System.gc();
	        	}
			}else{
				// 前回の経過時間の計算
				long tm = SystemClock.uptimeMillis()-curtime;
				// tm is the time since the previous frame began. If that frame began 10 ms ago,
				// this sleeps 23 ms so frames start about 33 ms apart. A longer frame, or a
				// negative difference, skips the sleep.
				if(tm<FPS_TIME&&tm>=0){
					try{
						//1フレームの残り時間だけ待つ
						Thread.sleep(FPS_TIME - tm);
					}
					catch(Exception e) {
					}
				}
		        curtime = SystemClock.uptimeMillis();
				// framebuffer
				if(mContextSupportsFrameBufferObject){
					gl11ep = (GL11ExtensionPack)gl;
		            // switch current framebuffer to the one we setup for offscreen rendering
		            gl11ep.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, mFramebuffer);
					// The viewport covers the 640x960 offscreen area while the projection stays
					// 320x480, so each logical unit spans two texels.
					gl.glMatrixMode(GL11.GL_PROJECTION);
				    //glVieportの設定
		            gl.glViewport(0, 0, 640, 960);
				    gl.glMatrixMode(GL11.GL_MODELVIEW);
					
				}else{
					gl.glClearColor(0f, 0f, 0f, 1f);
					gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
				}
				
		        // The game draws its whole frame here: into the offscreen texture when
		        // framebuffers are supported, otherwise straight to the screen.
		        game.runexec();
				
				// fadeStyle 0 fades in by lowering the overlay 24 per frame; any other value fades
				// out to black. From 255 it takes 11 frames to reach 0: 255-24*10 is 15, and the
				// next step is clamped from -9.
				if(fadeStyle==0){
					fadeCount-=24;
					if(fadeCount<0)
						fadeCount=0;
				}else{
					fadeCount+=24;
					if(fadeCount>255)
						fadeCount=255;
				}
				if(fadeCount>0){
					// The overlay is drawn after the game so that it darkens everything.
					// FillRect's 480x800 size covers more than the 320x480 logical area.
					SetBlendMode(BLENDMODE_ALPHA);
					SetColor(0,0,0,fadeCount);
					FillRect(0,0,480,800);
					// Resets the tint to opaque white so the blit below and the next game frame
					// are not darkened.
					SetColor(255,255,255,255);
				}
				
				// framebuffer
				if(mContextSupportsFrameBufferObject){
		            // Binding 0 returns drawing to the window framebuffer, and the letterbox
		            // viewport from onSurfaceChanged is restored.
		            gl11ep.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);
					gl.glMatrixMode(GL11.GL_PROJECTION);
					gl.glViewport(screen_offset_x, screen_offset_y, screen_offset_sx, screen_offset_sy);
				    gl.glMatrixMode(GL11.GL_MODELVIEW);
					
					SetDrawMode(DRAW_CENTER);
					gl.glClearColor(0f, 0f, 0f, 1f);
					gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
					// Draws the offscreen image centred on the logical screen. The 320x480 source
					// doubles to 640x960 texels, so in the 1024x1024 texture the UVs run to 0.625
					// and 0.9375. The negative height flips the quad vertically.
					DrawImage(tex_framebuf,160,240,320,-480,0,0,320,480);
				}
		        
		        if(pauseapp){
					gl.glClearColor(0f, 0f, 0f, 1f);
					gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
				}
			}
		}
	}

	/**
	 * Sets resetRes and spins until onDrawFrame clears it, so it must run on a thread other than
	 * the GL thread or it never returns. It is skipped while a reload is still pending, so
	 * textures already freed are not freed twice; otherwise it arms the five-frame reload
	 * countdown.
	 */
	public void onPause(){
		pauseapp=true;
		if(lostresource<=0){
			resetRes=true;
			while(resetRes);
			lostresource=5;
		}
		pausestate=true;
		// Drops any held touch, tap or menu press so none acts after the pause.
		TouchStateClear();
	}
	
	public void onResume(){
		pauseapp=false;
		TouchStateClear();
	}
	
	/**
	 * Builds the state that every draw call shares: two unit quads, the colour array, the reusable
	 * float buffers, premultiplied-alpha blending and the offscreen render target. The target
	 * texture is rounded up to powers of two, so 640x960 becomes 1024x1024, and only its top-left
	 * 640x960 is drawn into.
	 */
	protected void init(GL11 gl) {

		gl.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_FASTEST);
		
		// Triangle-strip corners (0,0), (0,-1), (1,0), (1,-1): a unit square hanging down and
		// right from the origin, later scaled by the draw size. panelBufferCenter is the same
		// square centred on the origin.
		panelBuffer = makeFloatBuffer(new float[]{0f, 0f, 0f, -1f,
				1f  , 0f, 1f, -1f});
		
		panelBufferCenter = makeFloatBuffer(new float[]{-0.5f, 0.5f, -0.5f, -0.5f,
				0.5f , 0.5f, 0.5f, -0.5f});
		// The 16 floats are four vertices of RGBA, set to opaque white to match the _col fields
		// set next.
		for(int i=0;i<16;i++)
			colorData[i]=1f;
		colorBuffer = makeFloatBuffer(colorData);
		_colR=_colG=_colB=_colA=255;
		
	    gl.glMatrixMode(GL11.GL_MODELVIEW);
	    
	    gl.glEnable (GL11.GL_BLEND);
	    gl.glBlendFunc (GL11.GL_ONE, GL11.GL_ONE_MINUS_SRC_ALPHA);
	    gl.glDisable (GL11.GL_POINT_SMOOTH);
	    gl.glDisable (GL11.GL_LIGHTING);
	    gl.glDisable (GL11.GL_DEPTH_TEST);
	    
	    initFloatBuffer();

	    // make an offscreen render-to-texture target of 640x960
	    
	    // first setup the texture
	    int[] tmp_tex = new int[1];
	    gl.glGenTextures(1, tmp_tex, 0);
	    tex_framebuf.tex=tmp_tex[0];
	    gl.glBindTexture(GL11.GL_TEXTURE_2D, tex_framebuf.tex);
	    int w=1,h=1;
	    while(w<640)w*=2;
	    while(h<960)h*=2;
	    gl.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA, w, h, 0, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, null);
	    tex_framebuf.width=w;
	    tex_framebuf.height=h;
	    tex_framebuf.twidth=w;
	    tex_framebuf.theight=h;
	    gl.glTexParameterf(GL11.GL_TEXTURE_2D,GL11.GL_TEXTURE_MIN_FILTER,(float)GL11.GL_LINEAR);
	    gl.glTexParameterf(GL11.GL_TEXTURE_2D,GL11.GL_TEXTURE_MAG_FILTER,(float)GL11.GL_LINEAR);
	    gl.glTexParameterf(GL11.GL_TEXTURE_2D,GL11.GL_TEXTURE_WRAP_S,(float)GL11.GL_CLAMP_TO_EDGE);
	    gl.glTexParameterf(GL11.GL_TEXTURE_2D,GL11.GL_TEXTURE_WRAP_T,(float)GL11.GL_CLAMP_TO_EDGE);

	    // then create a framebuffer together with its depth and wire it to the texture
	    mFramebuffer = createFrameBuffer(gl,w,h,tex_framebuf.tex);
	    
	    
	}
	
	/**
	 * Creates a framebuffer with the texture as its colour attachment and a 16-bit depth
	 * renderbuffer of the same size, stored in mDepthbuffer as a side effect. Throws
	 * RuntimeException when the framebuffer is incomplete. Leaves the window framebuffer bound, so
	 * drawing reaches the texture only after onDrawFrame binds it.
	 */
	private int createFrameBuffer(GL10 gl, int width, int height, int targetTextureId) {
        GL11ExtensionPack gl11ep = (GL11ExtensionPack) gl;

        // create a new framebuffer
        int[] framebuffers = new int[1];
        gl11ep.glGenFramebuffersOES(1, framebuffers, 0);
        int framebuffer = framebuffers[0];
        gl11ep.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, framebuffer);

        // create a new depthbuffer
        int[] renderbuffers = new int[1];
        gl11ep.glGenRenderbuffersOES(1, renderbuffers, 0);
        mDepthbuffer = renderbuffers[0];
        gl11ep.glBindRenderbufferOES(GL11ExtensionPack.GL_RENDERBUFFER_OES, mDepthbuffer);
        gl11ep.glRenderbufferStorageOES(GL11ExtensionPack.GL_RENDERBUFFER_OES, GL11ExtensionPack.GL_DEPTH_COMPONENT16, width, height);


        // attach both depth and the texture to the framebuffer object
        gl11ep.glFramebufferRenderbufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, GL11ExtensionPack.GL_DEPTH_ATTACHMENT_OES, GL11ExtensionPack.GL_RENDERBUFFER_OES, mDepthbuffer);
        gl11ep.glFramebufferTexture2DOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, GL11ExtensionPack.GL_COLOR_ATTACHMENT0_OES, GL11.GL_TEXTURE_2D, targetTextureId, 0);

        // check status
        int status = gl11ep.glCheckFramebufferStatusOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES);
        if (status != GL11ExtensionPack.GL_FRAMEBUFFER_COMPLETE_OES) {
                throw new RuntimeException("Framebuffer is not complete: " + Integer.toHexString(status));
        }

        //switch back to window-system-provided framebuffer
        gl11ep.glBindFramebufferOES(GL11ExtensionPack.GL_FRAMEBUFFER_OES, 0);

        return framebuffer;
	}

	private boolean checkIfContextSupportsFrameBufferObject(GL10 gl) {
	        return checkIfContextSupportsExtension(gl, "GL_OES_framebuffer_object");
	}

	/**
	 * Pads both the extension list and the name with spaces so that only a whole token matches; a
	 * longer name that merely begins with extension does not count.
	 */
	private boolean checkIfContextSupportsExtension(GL10 gl, String extension){
	        String extensions = " " + gl.glGetString(GL10.GL_EXTENSIONS) + " ";
	        return extensions.indexOf(" "+extension+" ") >= 0;
	}
	
	static FloatBuffer panelBuffer;
	static FloatBuffer panelBufferCenter;
	static FloatBuffer colorBuffer;
	static float[] colorData=new float[16];
	static float _rotate=0.0f;
	private static float[] panelUVs = new float[8]; 
	static int _colR=0;
	static int _colG=0;
	static int _colB=0;
	static int _colA=0;
	static boolean sound_mode=true;
	static FloatBuffer fb6,fb8,fb12,fb16;

	/**
	 * Allocates direct native-order buffers once, each sized for its one use: 6 floats for a line,
	 * 8 for UVs, 12 for a rectangle, 16 for colours, and line batches of up to 5580 vertices
	 * (1860*3*3 floats of xyz and 1860*4*3 of RGBA).
	 */
	void initFloatBuffer(){
		ByteBuffer bb=null;
		bb = ByteBuffer.allocateDirect(6 * 4);
		bb.order(ByteOrder.nativeOrder());
		fb6 = bb.asFloatBuffer();
		bb = ByteBuffer.allocateDirect(8 * 4);
		bb.order(ByteOrder.nativeOrder());
		fb8 = bb.asFloatBuffer();
		bb = ByteBuffer.allocateDirect(12 * 4);
		bb.order(ByteOrder.nativeOrder());
		fb12 = bb.asFloatBuffer();
		bb = ByteBuffer.allocateDirect(16 * 4);
		bb.order(ByteOrder.nativeOrder());
		fb16 = bb.asFloatBuffer();
		bb = ByteBuffer.allocateDirect(1860*3*3 * 4);
		bb.order(ByteOrder.nativeOrder());
		lineBuffer = bb.asFloatBuffer();
		bb = ByteBuffer.allocateDirect(1860*4*3 * 4);
		bb.order(ByteOrder.nativeOrder());
		lineColorBuffer = bb.asFloatBuffer();
	}

	/**
	 * Reuses a preallocated buffer. put writes from position 0, where the previous call's
	 * position(0) left it, so arr must fit the capacity or a BufferOverflowException is thrown.
	 */
	FloatBuffer makeFloatBuffer(FloatBuffer fb,float[] arr) {
		fb.put(arr);
	    fb.position(0);
		return fb;
	}

	/**
	 * Allocates a new direct buffer, because GL ES pointer calls read direct memory in native byte
	 * order.
	 */
	FloatBuffer makeFloatBuffer(float[] arr) {
	    ByteBuffer bb = ByteBuffer.allocateDirect(arr.length*4);
	    bb.order(ByteOrder.nativeOrder());
	    FloatBuffer fb = bb.asFloatBuffer();
	    fb.put(arr);
	    fb.position(0);
	    return fb;
	}

	/**
	 * Uploads bmp into a new GL texture with linear filtering and edge clamping. It uses the field
	 * gl, so it must run on the GL thread after onDrawFrame has set that field. The caller keeps
	 * bmp and recycles it.
	 */
	private int loadTexture(Bitmap bmp) {
	    int[] tmp_tex = new int[1];
	    gl.glGenTextures(1, tmp_tex, 0);
	    int tex=tmp_tex[0];
	    gl.glBindTexture(GL11.GL_TEXTURE_2D, tex);
	    
	    GLUtils.texImage2D(GL11.GL_TEXTURE_2D, 0, bmp, 0);
	    gl.glTexParameterf(GL11.GL_TEXTURE_2D,GL11.GL_TEXTURE_MIN_FILTER,(float)GL11.GL_LINEAR);
	    gl.glTexParameterf(GL11.GL_TEXTURE_2D,GL11.GL_TEXTURE_MAG_FILTER,(float)GL11.GL_LINEAR);
	    gl.glTexParameterf(GL11.GL_TEXTURE_2D,GL11.GL_TEXTURE_WRAP_S,(float)GL11.GL_CLAMP_TO_EDGE);
	    gl.glTexParameterf(GL11.GL_TEXTURE_2D,GL11.GL_TEXTURE_WRAP_T,(float)GL11.GL_CLAMP_TO_EDGE);
	    
	    return tex;
	}

	/**
	 * Deletes only names above zero, so textures never loaded (-1) or already cleared (0) are
	 * ignored. It does not reset tex itself.
	 */
	private void deleteTexture(Texture tex) {
	    if(tex!=null){
	    	if(tex.tex>0){
		    	int[] tmp_tex=new int[1];
		    	tmp_tex[0]=tex.tex;
		    	gl.glDeleteTextures(1,tmp_tex,0);
	    	}
	    }
	}
	
	/**
	 * Returns the lowercase hex MD5 of src's bytes in the platform default charset. Each byte
	 * becomes two zero-padded digits (10 becomes "0a"), giving 32 characters; returns null if any
	 * step throws.
	 */
	public static String createDigest(String src) {
        String s = null;
		MessageDigest md = null;

		try {
            md = MessageDigest.getInstance("MD5");
            byte[] data = src.getBytes();
            md.update(data);
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            int x;
            for(int i = 0; i < digest.length; i++){
                x = digest[i] & 0xff;
                if(x < 16){
                    sb.append("0");
                }
                sb.append(Integer.toHexString(x));
            }
            s = sb.toString();
        } catch(Exception e){
        }
        return s;
    }

	/**
	 * Opens the asset named by the MD5 of resname+".png" and XORs byte j with the low byte of 13*j
	 * and then 85 before decoding. The image is copied to the top-left of a power-of-two bitmap: a
	 * 100x50 image goes into a 128x64 texture with width 100 and twidth 128. On failure it still
	 * returns a Texture, with tex -1, and still registers it.
	 */
	Texture LoadRes(String resname){
		String name=resname+".png";
    	
        name=createDigest(name);
		
	    Texture tex=new Texture();
	    Bitmap bmp=null;
	    try{
	    	InputStream is=main.getAssets().open(name);
		    byte[] buffer=new byte[is.available()];
		    is.read(buffer);
		    for(int j=0;j<buffer.length;j++){
		    	buffer[j]^=(13*j);
		    	buffer[j]^=85;
		    }
		    is.close();
		    bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
	    	tex.filename=name;
	    }catch(Exception e){
		}
	    if(bmp!=null){
	    	//2のべき乗テクスチャの枠を作成
		    int w=1,h=1;
		    while(w<bmp.getWidth())w*=2;
		    while(h<bmp.getHeight())h*=2;
			Bitmap dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		    Canvas cv = new Canvas(dst);
		    Paint p = new Paint();
		    dst.eraseColor(0);
		    cv.drawBitmap(bmp, 0f, 0f, p);
		    //テクスチャ設定
		    tex.tex=loadTexture(dst);
		    tex.width=bmp.getWidth();
		    tex.height=bmp.getHeight();
		    tex.twidth=dst.getWidth();
		    tex.theight=dst.getHeight();
		    //リソース解放
		    bmp.recycle();
		    dst.recycle();
		    total_tex++;
	    }
	    //リソースリストに追加
	    for(int i=0;i<texlist.length;i++){
	    	// Takes the first free slot so ReloadRes can rebuild this texture after the surface is
	    	// lost. With all 256 slots taken, the texture is returned but not registered.
	    	if(texlist[i]==null){
	    		texlist[i]=tex;
	    		break;
	    	}
	    }
	    return tex;
	}
	
	/**
	 * Deletes the GL texture and clears every texlist slot holding this object, so it is no longer
	 * reloaded.
	 */
	void DisposeRes(Texture tex){
		if(tex!=null){
			deleteTexture(tex);
		    //リソースリストから削除
		    for(int i=0;i<texlist.length;i++){
		    	if(texlist[i]==tex){
		    		texlist[i]=null;
		    	}
		    }
		    total_tex--;
		}
	}
	
	/**
	 * Frees every registered texture and sets its name to 0, which ReloadRes detects through
	 * glIsTexture. The Texture objects stay in texlist with their filename and sizes.
	 */
	private void ResetRes(){
	    for(int i=0;i<texlist.length;i++){
	    	if(texlist[i]!=null){
	    		deleteTexture(texlist[i]);
	    		//確保したメモリアドレスを破棄
	    		texlist[i].tex=0;
	    	}
	    }
	}
	
	/**
	 * Rebuilds, from the stored asset name, each registered texture whose name is no longer valid,
	 * using the same XOR and padding as LoadRes. Sizes are kept from the first load, and the GL
	 * name is replaced in place, so code holding the Texture keeps working.
	 */
	private void ReloadRes(){
	    for(int i=0;i<texlist.length;i++){
	    	if(texlist[i]!=null){
	    		if(gl.glIsTexture(texlist[i].tex)==false){
		    		Bitmap bmp=null;
		    		try{
				    	InputStream is=main.getAssets().open(texlist[i].filename);
					    byte[] buffer=new byte[is.available()];
					    is.read(buffer);
					    for(int j=0;j<buffer.length;j++){
					    	buffer[j]^=(13*j);
					    	buffer[j]^=85;
					    }
					    is.close();
					    bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
				    }catch(Exception e){
					}
				    if(bmp!=null){
				    	//2のべき乗テクスチャの枠を作成
					    int w=1,h=1;
					    while(w<bmp.getWidth())w*=2;
					    while(h<bmp.getHeight())h*=2;
						Bitmap dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
					    Canvas cv = new Canvas(dst);
					    Paint p = new Paint();
					    dst.eraseColor(0);
					    cv.drawBitmap(bmp, 0f, 0f, p);
					    //テクスチャ設定
					    texlist[i].tex=loadTexture(dst);
					    //リソース解放
					    bmp.recycle();
					    dst.recycle();
				    }
	    		}
	    	}
	    }
	}
	
	
	/**
	 * Stored negated, in static state that every later DrawImage rotates by around its anchor
	 * until the next call.
	 */
	void SetRotate(float deg){
		_rotate=-deg;
	}
	
	final int DRAW_NORMAL=0;
	final int DRAW_CENTER=1;
	/**
	 * DRAW_NORMAL anchors images at their top-left corner and DRAW_CENTER at their centre.
	 * onDrawFrame sets DRAW_CENTER for its blit and leaves it set.
	 */
	int drawMode=DRAW_NORMAL;
	void SetDrawMode(int mode){
		drawMode=mode;
	}
	
	/**
	 * Draws part of tex as a quad. (x,y) is the logical anchor, _sw and _sh the drawn size (a
	 * negative value flips), and the last four arguments the source rectangle in logical units.
	 * Textures hold twice logical resolution, so the source is doubled: _sx=10 and _sux=32 on a
	 * 256-wide texture give u from 20/256 to 84/256. Quads well off screen are skipped.
	 */
	void DrawImage(Texture tex,float x,float y,float _sw,float _sh,int _sx,int _sy,int _sux,int _suy){
		//切り出し座標はテクスチャ上では2倍の解像度
		int sx=_sx*2;
		int sy=_sy*2;
		int sux=_sux*2;
		int suy=_suy*2;
		if(tex==null)
			return;
		if(x<-Math.abs(_sw)*2f||x>SCREEN_SIZE_X+Math.abs(_sw)||y<-Math.abs(_sh)*2f||y>SCREEN_SIZE_Y+Math.abs(_sh))
			return;
		
		// UV order follows panelBuffer's strip: top-left, bottom-left, top-right, bottom-right.
		panelUVs[0]=(float)sx/tex.twidth;
		panelUVs[1]=(float)sy/tex.theight;
		panelUVs[6]=(float)(sx+sux)/tex.twidth;
		panelUVs[7]=(float)(sy+suy)/tex.theight;
		
		panelUVs[2]=panelUVs[0];
		panelUVs[3]=panelUVs[7];
		panelUVs[4]=panelUVs[6];
		panelUVs[5]=panelUVs[1];
		
        gl.glEnable(GL11.GL_TEXTURE_2D);
        gl.glEnableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		
		gl.glTexCoordPointer(2, GL11.GL_FLOAT, 0, makeFloatBuffer(fb8,panelUVs));
		
		gl.glEnableClientState(GL11.GL_VERTEX_ARRAY);
		if(drawMode==DRAW_NORMAL)
			gl.glVertexPointer(2, GL11.GL_FLOAT, 0, panelBuffer);
		else
			gl.glVertexPointer(2, GL11.GL_FLOAT, 0, panelBufferCenter);
        gl.glEnableClientState(GL11.GL_COLOR_ARRAY);
        gl.glColorPointer(4, GL11.GL_FLOAT, 0, colorBuffer);
        gl.glBindTexture(GL11.GL_TEXTURE_2D, tex.tex);
        
        gl.glPushMatrix();
        // y is negated for the y-up projection. Translate, then rotate, then scale makes the
        // rotation pivot on the anchor point.
        gl.glTranslatef(x,-y,0f);
        gl.glRotatef(_rotate,0,0,1f);
        gl.glScalef(_sw,_sh,1f);
        gl.glDrawArrays(GL11.GL_TRIANGLE_STRIP, 0, 4);
        gl.glPopMatrix();
	}
	
	/**
	 * Draws the whole image at half its texture-pixel size, its logical size: a 64x64 bitmap
	 * covers 32x32 logical units.
	 */
	void DrawImage(Texture tex,float x,float y){
		if(tex==null)
			return;
		DrawImage(tex,x,y,tex.width/2,tex.height/2,0,0,tex.width/2,tex.height/2);
	}
	
	void DrawImage(Texture tex,float x,float y,float sw,float sh){
		if(tex==null)
			return;
		DrawImage(tex,x,y,sw,sh,0,0,tex.width/2,tex.height/2);
	}
	
	/**
	 * Draws the sw by sh sub-rectangle at (sx,sy) without scaling.
	 */
	void DrawImage(Texture tex,float x,float y,int sx,int sy,int sw,int sh){
		if(tex==null)
			return;
		DrawImage(tex,x,y,sw,sh,sx,sy,sw,sh);
	}
	
	void SetColor(int r,int g,int b){
		SetColor(r,g,b,255);
	}
	
	/**
	 * Stores the colour and rebuilds the shared per-vertex colour array with RGB premultiplied by
	 * alpha, as ALPHA blending needs. (255,0,0,128) gives about (0.50,0,0,0.50). Unchanged values
	 * skip the rebuild, and values are not clamped, unlike SetAlpha.
	 */
	void SetColor(int r,int g,int b,int a){
		if(_colR!=r||_colG!=g||_colB!=b||_colA!=a){
			_colR=r;
			_colG=g;
			_colB=b;
			_colA=a;
			float alpha=_colA/255f;
			float red=_colR/255f*alpha;
			float green=_colG/255f*alpha;
			float blue=_colB/255f*alpha;
			//それぞれの色の設定
			for(int i=0;i<4;i++){
				colorData[i*4+0]=red;
				colorData[i*4+1]=green;
				colorData[i*4+2]=blue;
				colorData[i*4+3]=alpha;
			}
			colorBuffer = makeFloatBuffer(fb16,colorData);
		}
	}

	/**
	 * Changes only alpha, clamped to 0..255, and premultiplies the stored RGB again.
	 */
	void SetAlpha(int a){
		if(_colA!=a){
			//アルファ値の設定
			if(a<0)a=0;
			_colA=a>255?255:a;
			float alpha=_colA/255f;
			float red=_colR/255f*alpha;
			float green=_colG/255f*alpha;
			float blue=_colB/255f*alpha;
			//それぞれの色の設定
			for(int i=0;i<4;i++){
				colorData[i*4+0]=red;
				colorData[i*4+1]=green;
				colorData[i*4+2]=blue;
				colorData[i*4+3]=alpha;
			}
			colorBuffer = makeFloatBuffer(fb16,colorData);
		}
	}
	
	private float[] _rect_vertexs=new float[12];
	/**
	 * Fills a rectangle in logical units, top-left at (x,y), with the current colour. Texturing is
	 * switched off, so the colour array alone decides the fill. The corners follow panelBuffer's
	 * strip order.
	 */
	void FillRect(int x,int y,int w,int h){
		_rect_vertexs[0]=x;
		_rect_vertexs[1]=-y;
		_rect_vertexs[2]=0;
		_rect_vertexs[3]=x;
		_rect_vertexs[4]=-y-h;
		_rect_vertexs[5]=0;
		_rect_vertexs[6]=x+w;
		_rect_vertexs[7]=-y;
		_rect_vertexs[8]=0;
		_rect_vertexs[9]=x+w;
		_rect_vertexs[10]=-y-h;
		_rect_vertexs[11]=0;

        gl.glDisable(GL11.GL_TEXTURE_2D);
        gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, makeFloatBuffer(fb12,_rect_vertexs));
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
        
        gl.glPushMatrix();
        gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
        gl.glPopMatrix();
	}
	
	private float[] _line_vertexs=new float[6];
	/**
	 * Draws a segment between two logical points in the current colour, with y negated as
	 * everywhere.
	 */
	void DrawLine(int x1,int y1,int x2,int y2){
		_line_vertexs[0]=x1;
		_line_vertexs[1]=-y1;
		_line_vertexs[2]=0;
		_line_vertexs[3]=x2;
		_line_vertexs[4]=-y2;
		_line_vertexs[5]=0;

        gl.glDisable(GL11.GL_TEXTURE_2D);
        gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);
		
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, makeFloatBuffer(fb6,_line_vertexs));
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, colorBuffer);
        
        gl.glPushMatrix();
        gl.glDrawArrays(GL10.GL_LINES, 0, 2);
        gl.glPopMatrix();
	}
	
	static FloatBuffer lineBuffer,lineColorBuffer;
	
	/**
	 * Draws a batch of separate segments. buf holds xyz and col_buf RGBA for each vertex, two
	 * vertices per segment, and buf.length/3 vertices are drawn. Both arrays must fit the buffers
	 * from initFloatBuffer, at most 5580 vertices.
	 */
	void DrawLineBuffer(float[] buf,float[] col_buf){
        gl.glDisable(GL11.GL_TEXTURE_2D);
        gl.glDisableClientState(GL11.GL_TEXTURE_COORD_ARRAY);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		gl.glVertexPointer(3, GL10.GL_FLOAT, 0, makeFloatBuffer(lineBuffer,buf));
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
        gl.glColorPointer(4, GL10.GL_FLOAT, 0, makeFloatBuffer(lineColorBuffer,col_buf));
        
        gl.glPushMatrix();
        gl.glDrawArrays(GL10.GL_LINES, 0, buf.length/3);
        gl.glPopMatrix();
	}
	
	
	//セーブ、ロード系の関数
	
	void SaveData(String key,int value){
		// Stores one int in the private preferences "pref", and commit writes it at once. LoadData
		// returns 0 for a missing key.
		SharedPreferences pref = main.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor e=pref.edit();
		e.putInt(key,value);
		e.commit();
	}
	
	int LoadData(String key){
		SharedPreferences pref = main.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		return pref.getInt(key,0);
	}
	
	/**
	 * Writes to a private file named key. Byte 0 is a random s in 32..96 and byte 1 a checksum;
	 * bytes 2-5 hold the length and each int follows, all little-endian. Every byte from index 2
	 * is XORed with 0x55, the low byte of 13*i and s. The checksum is the sum of the unmasked
	 * bytes: {7} gives 1,0,0,0,7,0,0,0 and a sum of 8.
	 */
	void SaveArray(String key,int[] data){
		int p=0;
		byte[] b=new byte[data.length*4+4+1+1];
        //暗号化のためのランダムなキー
		int s=GetRandom(32,96);
		//キーのバイトを入れる
        b[0]=(byte)(0xff&(s>>0));
        p+=2;//キーとチェックサムの分スキップ
     	int d=data.length;
        b[p+0]=(byte)(0xff&(d>>0));
        b[p+1]=(byte)(0xff&(d>>8));
        b[p+2]=(byte)(0xff&(d>>16));
        b[p+3]=(byte)(0xff&(d>>24));
        p+=4;
        for(int i=0;i<data.length;i++){
     		d=data[i];
            b[p+0]=(byte)(0xff&(d>>0));
            b[p+1]=(byte)(0xff&(d>>8));
            b[p+2]=(byte)(0xff&(d>>16));
            b[p+3]=(byte)(0xff&(d>>24));
            p+=4;
        }
        //暗号化
        byte sum=0;
		for(int i=2;i<b.length;i++){
			sum+=b[i];
			b[i]^=0x55;
			b[i]^=13*i;
			b[i]^=s;
		}
		b[1]=sum;
     	try{
			FileOutputStream file=main.openFileOutput(key, Context.MODE_PRIVATE);
			file.write(b);
			file.close();
		}catch(IOException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads SaveArray's format: undoes the three XORs, sums the plain bytes and returns null when
	 * the sum differs from byte 1. Also returns null for a missing or empty file. s read as a
	 * signed byte still has the right low 8 bits.
	 */
	int[] LoadArray(String key){
		int[] data=null;
		try{
			FileInputStream in=main.openFileInput(key);
		    byte[] b=new byte[in.available()];
		    in.read(b);
		    in.close();
	        if(b.length>0){
	        	int s=b[0];
		        //チェックサムの確認
	        	byte sum=0;
				for(int i=2;i<b.length;i++){
					b[i]^=s;
					b[i]^=13*i;
					b[i]^=0x55;
					sum+=b[i];
				}
				//平文とチェックサムが違うので読み込み失敗
				if(sum!=b[1])
					return null;
	        	
	        	int p=2;//ヘッダサムの後からはじめる
	     		int l= (b[p+3]&0xff)<<24|
		        (b[p+2]&0xff)<<16|
		        (b[p+1]&0xff)<<8|
		        (b[p+0]&0xff)<<0;
	     		p+=4;
	     		data=new int[l];
	     		for(int i=0;i<data.length;i++){
	     			data[i]=(b[p+3]&0xff)<<24|
			        (b[p+2]&0xff)<<16|
			        (b[p+1]&0xff)<<8|
			        (b[p+0]&0xff)<<0;
	     			p+=4;
	     		}
        	}
		}catch(IOException e){
			e.printStackTrace();
		}
		return data;
	}

	
	//サウンド再生系のコード
	private static final int PLAYER_NUM=1;
	private static final int SE_MAX=20;

	/**
	 * A single MediaPlayer slot; every BGM method uses slot 0.
	 */
	private MediaPlayer[] player=new MediaPlayer[PLAYER_NUM];
	private float BGMVolume=0.8f;
	boolean musicloop=false;
	int musicnum=-1;
	private long bgmpostime=0;
	private long oldbgmpos=0;
	private float SEVolume=1f;

	/**
	 * Releases any player in the slot before creating a new one from the raw resource fileid.
	 * Failures are swallowed, which can leave the slot null.
	 */
	public void LoadBGM(int track,int fileid){
		try{
			if(player[track]!=null){
				player[track].release();
				player[track]=null;
				System.gc();
			}
			player[track] = MediaPlayer.create(main, fileid);
		}catch(Exception e){
		}
		System.gc();
	}
	
	/**
	 * Records num and loop even while paused, without starting playback, so the reload path in
	 * onDrawFrame can restart a looping track. bgmpostime marks the start that GetPositionBGM
	 * measures from.
	 */
	public void PlayBGM(int num,boolean loop){
		StopBGM();
		int track=0;
		if(musicnum!=num){
			LoadBGM(0,num);
		}
		try{
			if(pauseapp==false){
				player[track].setLooping(loop);
				player[track].setVolume(BGMVolume, BGMVolume);
				player[track].start();
			}
			musicloop=loop;
			musicnum=num;
			bgmpostime=System.currentTimeMillis();
			oldbgmpos=0;
		}catch(Exception e){
		}
	}
	
	public void StopBGM(){
		try{
			int track=0;
			if(player[track]!=null){
				PauseBGM();
				musicloop=false;
				musicnum=-1;
			}
		}catch(Exception e){
		}
	}
	
	/**
	 * Pauses and rewinds to 0, so the next start plays from the beginning; the player is kept.
	 */
	public void PauseBGM(){
		try{
			int track=0;
			if(player[track]!=null){
					if(player[track].isPlaying()){
						player[track].pause();
						player[track].seekTo(0);
					}
			}
		}catch(Exception e){
		}
	}

	/**
	 * vol is a percentage, so 80 gives 0.8. It applies to the loaded player now and to later
	 * PlayBGM calls.
	 */
	public void SetBGMVol(int vol){
		try{
			BGMVolume=vol/100f;
			for(int i=0;i<PLAYER_NUM;i++){
				if(player[i]!=null){
					player[i].setVolume(BGMVolume, BGMVolume);
				}
			}
		}catch(Exception e){
		}
	}
	
	/**
	 * Estimates the position from wall-clock time since the track started, scaled by 44.1 so that
	 * 1000 ms gives 44100. If the player's position fell back by more than 500 ms since the last
	 * call, the loop has wrapped and the clock restarts. It needs a player in slot 0.
	 */
	int GetPositionBGM(){
		if(player[0].getCurrentPosition()<oldbgmpos){
			if(Math.abs(player[0].getCurrentPosition()-oldbgmpos)>500){
				bgmpostime=System.currentTimeMillis();//ループ開始
			}
		}
		oldbgmpos=player[0].getCurrentPosition();
		return (int) ((System.currentTimeMillis()-bgmpostime)*44.1);
	}
	
	private static SoundPool soundPool=null;
	private static HashMap<Integer, Integer> soundPoolMap;
	private static boolean soundinit=false;
	
	/**
	 * Creates the shared SoundPool, with 20 streams, on first use, and maps the game's SE index
	 * num to the pool's sample id.
	 */
	public void LoadSe(int num,int fileid){
		if(soundinit==false){
			try{
				soundPool = new SoundPool(SE_MAX, AudioManager.STREAM_MUSIC, 0);  
				soundPoolMap = new HashMap<Integer, Integer>();
				soundinit=true;
			}catch(Exception e){
			}
		}
		try{
			soundPoolMap.put(num, soundPool.load( main, fileid, 1));
		}catch(Exception e){
		}
	}
	
	private int[] playseid=null;
	/**
	 * Releases the old pool and clears soundinit so LoadSe creates a new one. Then it loads a
	 * sample for each game.sename entry whose resource id is not negative. playseid resets to -1,
	 * meaning no stream.
	 */
	public void LoadSeData(){
		if(soundPool!=null){
			soundPool.release();
			soundPool=null;
			System.gc();
			soundinit=false;
		}
		playseid=new int[game.sename.length];
		for(int i=0;i<game.sename.length;i++){
			playseid[i]=-1;
			if(game.sename[i]>=0){
				LoadSe(i,game.sename[i]);
			}
			System.gc();
		}
		
	}
	
	public void PlaySe(int num){
		PlaySe(num,SEVolume);
	}

	
	/**
	 * Plays SE num at sevol capped at 1; zero or negative volume returns without stopping an
	 * earlier instance. The SE's previous stream is stopped first, so each SE tracks at most one
	 * stream. seloop chooses endless repeat (-1) or a single play. While paused it only records
	 * lastse. Errors are swallowed.
	 */
	public void PlaySe(int num,float sevol){
		if(sevol<=0)
			return;
		try{
			StopSe(num);
			if(sevol>1f)
				sevol=1f;
			if(pauseapp==false){
				if(game.seloop[num]){
					playseid[num]=soundPool.play(soundPoolMap.get(num), sevol, sevol, 1, -1, 1.0f);
				}else{
					playseid[num]=soundPool.play(soundPoolMap.get(num), sevol, sevol, 1, 0, 1.0f);
				}
			}
			lastse_num=num;
			lastse_time=System.currentTimeMillis();
		}catch(Exception e){
		}
	}
	int lastse_num=-1;
	long lastse_time=0;
	
	/**
	 * Silences the stream by ending its looping and setting its volume to 0, then forgets its id.
	 * Returns at once if LoadSeData has not run.
	 */
	public void StopSe(int num){
		if(playseid==null)return;
		if(playseid[num]!=-1){
			try{
				soundPool.setLoop(playseid[num], 0);
				soundPool.setVolume(playseid[num], 0, 0);
				playseid[num]=-1;
			}catch(Exception e){
			}
		}
	}

	public void StopSeAll(){
		for(int i=0;i<game.sename.length;i++){
			StopSe(i);
		}
	}
	
	public void SetSeVol(int vol){
		SEVolume=vol/100f;
	}
	
	public boolean IsPlaySe(int num){
		return true;
	}
	
	
	//タッチ入力用パラメータ群
	boolean _touch=false;
	boolean _touchup=false;
	int _touchX=0;
	int _touchY=0;

	int _touchupX=0;
	int _touchupY=0;
	
	int _touchdownX=0;
	int _touchdownY=0;

	boolean _tapsingle=false;
	boolean _multitouch=false;
	long _taptime=0;
	
	public void TouchStateClear(){
		_touch=false;
		_touchup=false;
		_tapsingle=false;
		_multitouch=false;
		pushMenuKey=false;
	}

	/**
	 * Touches arrive in screen pixels. Subtracting the letterbox offset and scaling gives logical
	 * units: on 720x1280, a touch at (360,640) maps to (160,240), the logical centre. The down
	 * point and time are kept for tap detection.
	 */
	public void TouchDown(int id,int x,int y){
		_touch=true;
		_touchup=false;
		_touchX=(int) ((x-screen_offset_x)*screenRatio);
		_touchY=(int) ((y-screen_offset_y)*screenRatio);
		_touchdownX=_touchX;
		_touchdownY=_touchY;
		_taptime=System.currentTimeMillis();
	}
	
	/**
	 * Marks a single tap when the finger lifts within 750 ms and has moved under 16 logical units
	 * on each axis since TouchDown.
	 */
	public void TouchUp(int id,int x,int y){
		_touch=false;
		_touchup=true;
		_touchupX=(int) ((x-screen_offset_x)*screenRatio);
		_touchupY=(int) ((y-screen_offset_y)*screenRatio);
		if(System.currentTimeMillis()-_taptime<750){
			if(Absolute(_touchdownX-_touchupX)<16&&Absolute(_touchdownY-_touchupY)<16){
				_tapsingle=true;
			}
		}
	}
	
	public void TouchMove(int id,int x,int y){
		_touchX=(int) ((x-screen_offset_x)*screenRatio);
		_touchY=(int) ((y-screen_offset_y)*screenRatio);
	}
	
	/**
	 * True only when a tap is pending and both its down and up points lie inside the rectangle.
	 * That consumes the tap, so one tap answers one call; a tap outside stays pending for other
	 * rectangles.
	 */
	public boolean SingleTap(int x,int y,int width,int height){
		boolean result=false;
		if(_tapsingle){
			if(_touchdownX>=x&&_touchdownX<x+width&&_touchdownY>=y&&_touchdownY<y+height){
				if(_touchupX>=x&&_touchupX<x+width&&_touchupY>=y&&_touchupY<y+height){
					_tapsingle=false;
					result=true;
				}
			}
		}
		return result;
	}
	
	//バイブレーション設定
	void VibInit(){
		try{
			vib=(Vibrator)main.getSystemService(Context.VIBRATOR_SERVICE);
		}catch(Exception e){
		}
	}
	
	/**
	 * time counts frames of 33 ms, so 3 vibrates for 99 ms. Does nothing before VibInit has found
	 * the service.
	 */
	void VibOn(int time){
		try{
			if(vib!=null)
				vib.vibrate(time*33);
		}catch(Exception e){
		}
	}
	
	
	
	
	
	
	//汎用関数
	static Random random=new Random();

    /**
     * Returns a value from min to max inclusive. For (32,96), the remainder falls in -64..64 and
     * its absolute value in 0..64, giving 32..96. When max is not above min, it returns min.
     */
    public int GetRandom(int min,int max) {
        if (max-min>0){
        	return min + (Math.abs((random.nextInt())%(max-min+1)));
        }else{
        	return min;
        }
    }
	
    public int Absolute(int abs){
    	if(abs<0) return -abs;
    	return abs;
    }
    
    
    
    
    
    
    
	//フォントレンダリング関係
    private final int fc_tex_max=100;
    /**
     * A ring cache of up to 100 rendered strings. Slot i holds the texture, its text, whether it
     * is pinned and its unpadded width. fc_tex_ct is the next slot to fill and fc_tex_num the
     * number of slots in use.
     */
    private Texture[] fc_tex=new Texture[fc_tex_max];
    private String[] fc_str=new String[fc_tex_max];
    private boolean[] fc_fixed=new boolean[fc_tex_max];
    private int[] fc_size=new int[fc_tex_max];
    private int fc_tex_ct=0;
    private int fc_tex_num=0;

    float fontsize=32f;
    /**
     * Returns the cache slot for drawableText, rendering it if no slot matches. New text goes to
     * the next unpinned slot and evicts what was there. fixed pins the slot until DisposeTexString
     * empties the cache. Text is drawn at fontsize texture pixels with a black outline and a white
     * fill.
     */
    public int TexString(String drawableText,boolean bold,boolean fixed){
		//既にテクスチャが作成されているか判別する
		for(int i=0;i<fc_tex_num;i++){
			if(fc_str[i]!=null&&fc_str[i].equals(drawableText)==true)
				return i;
		}

		//テクスチャが作成されていない場合は作成する
		while(fc_fixed[fc_tex_ct]==true){
			fc_tex_ct++;
			if(fc_tex_ct>=fc_tex_max)
				fc_tex_ct=0;
		}
	    if(fc_tex[fc_tex_ct]!=null){
	    	DisposeTexString(fc_tex[fc_tex_ct]);
	    	fc_tex[fc_tex_ct]=null;
	    }
		
		//ペイントに文字列を設定
	    Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setTypeface(Typeface.DEFAULT);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(fontsize);
        
    
        // Height is ascent plus descent. Both sizes get 2 pixels of margin for the outline and are
        // rounded up to powers of two from 32, so w=100 and h=38 give a 128x64 bitmap.
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
        int h = (int)(Math.abs(fontMetrics.ascent) + fontMetrics.descent);
        int w = (int) textPaint.measureText(drawableText);
        
        //2のべき乗の幅に設定
        int w2=32;int h2=32;
        while(w2<w+2)w2*=2;
        while(h2<h+2)h2*=2;
        
        fc_size[fc_tex_ct]=w;
        w+=2;
		h+=2;
		
        Bitmap textBmp = Bitmap.createBitmap(w2,h2,Bitmap.Config.ARGB_4444);
        Canvas textCvs = new Canvas(textBmp);
        textBmp.eraseColor(0);

        // Baseline for drawText. Copies offset by one to three pixels around it form the black
        // outline, and white at x 1 and 2 thickens the fill.
        int offsety=(int) (textPaint.descent() - textPaint.ascent())-8;
        //影描写
        textPaint.setColor(Color.BLACK);
        textCvs.drawText(drawableText,  0, offsety, textPaint);
        textCvs.drawText(drawableText,  3, offsety, textPaint);
        textCvs.drawText(drawableText,  1, offsety-1, textPaint);
        textCvs.drawText(drawableText,  1, offsety+1, textPaint);
        textCvs.drawText(drawableText,  2, offsety-1, textPaint);
        textCvs.drawText(drawableText,  2, offsety+1, textPaint);
        //前景描写
        textPaint.setColor(Color.WHITE);
        textCvs.drawText(drawableText,  1, offsety, textPaint);
        textCvs.drawText(drawableText,  2, offsety, textPaint);

        fc_tex[fc_tex_ct]=new Texture();
        if(textBmp!=null){
			fc_tex[fc_tex_ct].tex=loadTexture(textBmp);
		    fc_tex[fc_tex_ct].width=w;
		    fc_tex[fc_tex_ct].height=h;
		    fc_tex[fc_tex_ct].twidth=textBmp.getWidth();
		    fc_tex[fc_tex_ct].theight=textBmp.getHeight();
			total_tex++;
        }
		textBmp.recycle();
	    //リソースリストに追加
		fc_str[fc_tex_ct]=drawableText;
		if(fixed==true)fc_fixed[fc_tex_ct]=true;
		int num=fc_tex_ct;
	    fc_tex_ct++;
	    if(fc_tex_ct>=fc_tex_max)
	    	fc_tex_ct=0;
	    // fc_tex_num stops growing at 100, and lookup scans only that many slots.
	    fc_tex_num++;
	    if(fc_tex_num>fc_tex_max)
	    	fc_tex_num=fc_tex_max;
	    return num;
    }

	/**
	 * Deletes the GL texture only; the cache arrays keep their entries.
	 */
	public void DisposeTexString(Texture tex){
		if(tex!=null){
			deleteTexture(tex);
			total_tex--;
		}
	}
    
    /**
     * Empties the whole cache, pinned slots included, and restarts the ring at slot 0. onDrawFrame
     * calls it on release and after reload, so strings are rendered again on demand.
     */
    public void DisposeTexString(){
    	for(int i=0;i<fc_tex_max;i++){
    		if(fc_tex[i]!=null){
    			DisposeTexString(fc_tex[i]);
    			fc_tex[i]=null;
    			fc_str[i]=null;
    			fc_fixed[i]=false;
    		}
    	}
    	fc_tex_ct=0;
		fc_tex_num=0;
    }
    
	//文字描画定数
	final int STR_CENTER=0;
	final int STR_LEFT=1;
	final int STR_RIGHT=2;

    void SetFontSize(float fsize){
    	fontsize=fsize;
    }
    
    /**
     * Draws str at (x,y) at half its texture size. fc_size is in texture pixels, so half of it is
     * the logical width: for a 100-pixel string, STR_CENTER shifts left 25 and STR_RIGHT 50. An
     * unknown anchor draws nothing.
     */
    public void DrawString(String str,int x,int y,int anchor){
		if(str==null||str.length()==0)return;
		int num= TexString(str,false,false);
		if(num>=0){
			int w=fc_tex[num].width;
			int h=fc_tex[num].height;
			switch(anchor){
			case STR_LEFT:
				DrawImage(fc_tex[num],x,y,w/2,h/2,0,0,w/2,h/2);
				break;
			case STR_CENTER:
				DrawImage(fc_tex[num],x-fc_size[num]/4,y,w/2,h/2,0,0,w/2,h/2);
				break;
			case STR_RIGHT:
				DrawImage(fc_tex[num],x-fc_size[num]/2,y,w/2,h/2,0,0,w/2,h/2);
				break;
			}
		}
	}
    
    /**
     * Toasts must be shown on the UI thread while this code runs on the GL thread, so the message
     * is posted with runOnUiThread. main must be a GameMain.
     */
    void DispToast(String _str){
    	final String str=_str;
    	((GameMain)main).runOnUiThread( new Runnable(){
    		public void run(){
    			Toast.makeText(main.getApplicationContext(), str, Toast.LENGTH_LONG).show();
    		}
    	});
    	  
    }
}
