/*
 * Runs the game as a full-screen Android activity whose GLSurfaceView is drawn by GameCore, and
 * feeds input into GameCore fields. The lifecycle callbacks pause and resume GameCore, the GL view
 * and the sensor listener together. Touches, key presses and sensor readings are written directly
 * into GameCore fields and flags. Accelerometer and magnetic readings are combined into a rotation
 * matrix, averaged over a ring buffer and turned into orientation angles stored in GameCore. The
 * back key opens a quit dialog that sets and clears a GameCore flag.
 */
package com.lorsavan.technotrancer;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

public class GameMain extends Activity {
	GLSurfaceView mGLView;
	private GameCore gameCore;
	private SensorManager sensorManager;
	
	private float[] magneticValues = new float[3];
	private float[] accelerometerValues = new float[3];
    /**
     * Index of the next orientValue row to overwrite; it wraps back to 0 at the buffer length.
     */
    private int orientCount = 0;
    /**
     * Ring buffer of recent remapped rotation matrices, one row per sample; with its single row
     * the average is just the latest matrix.
     */
    private float[][] orientValue = new float[1][16];
    private float[] orientTemp = new float[16];

	@Override protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Context con = getApplicationContext();
		mGLView = new GLSurfaceView(con);
		setContentView(mGLView);
		
		gameCore = new GameCore(this);
		mGLView.setRenderer(gameCore);
		sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		
		//InternetPermissionチェック
		boolean pc = false;
		PackageManager pm = getApplicationContext().getPackageManager();
		// Without the INTERNET permission the activity finishes, after the view and renderer have
		// already been set up.
		pc = ((pm.checkPermission(Manifest.permission.INTERNET, getPackageName()) 
				!= PackageManager.PERMISSION_GRANTED) ? true : false);
		if (pc)
			finish();	//終了する
	}

	@Override protected void onPause() {
		super.onPause();

		try{
		sensorManager.unregisterListener(listen);
		}catch(Exception ex){}

		if(gameCore != null)gameCore.onPause();
		if (mGLView != null) {
			mGLView.onPause();
		}
	}

	@Override protected void onResume() {
		super.onResume();
		
		if(gameCore != null)gameCore.onResume();
		
		// センサ値を取得します。
		Sensor magneticSensor = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		Sensor accelerometerSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		// Both sensors must register; if either fails, the listener is removed from both, so
		// orientation is never updated from only one source.
		if(!sensorManager.registerListener(listen, magneticSensor, SensorManager.SENSOR_DELAY_GAME) ||
				!sensorManager.registerListener(listen, accelerometerSensor, SensorManager.SENSOR_DELAY_GAME)){
			sensorManager.unregisterListener(listen);
		}
		
		if (mGLView != null) {
			mGLView.onResume();
		}
	}
	
	@Override protected void onDestroy() {
		super.onDestroy();
	}

	public boolean onTouchEvent(MotionEvent event) {

		try {
			// An event with more than one pointer only sets the multitouch flag; single-pointer
			// down, up and move go to GameCore as pointer 0 with coordinates truncated to int.
			if(event.getPointerCount() > 1){
			gameCore._multitouch = true;
			}else{
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					gameCore.TouchDown(0, (int)event.getX(), (int)event.getY());
					break;
				case MotionEvent.ACTION_UP:
					gameCore.TouchUp(0, (int)event.getX(), (int)event.getY());
					break;
				case MotionEvent.ACTION_MOVE:
					gameCore.TouchMove(0, (int)event.getX(), (int)event.getY());
					break;
				}
			}
		} catch(Exception ex){
		}
		// The touch is reported as consumed even when an exception was caught.
		return true;
	}

	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only volume keys reach the default dispatch, so system volume still works; back and menu
		// act on key-down only, and every other key is swallowed by returning true.
		boolean rs = true;
		
		if(gameCore != null){
			if(event.getKeyCode() == KeyEvent.KEYCODE_BACK){
				if(event.getAction() == KeyEvent.ACTION_DOWN){
					gameCore.pausestate = true;
					QuitAlert();
				}
			}else
			if(event.getKeyCode() == KeyEvent.KEYCODE_MENU){
				if(event.getAction() == KeyEvent.ACTION_DOWN){
					gameCore.pushMenuKey = true;
				}
			}else
				if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP ||
						event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN){
					rs = super.dispatchKeyEvent(event);
				}
			}else
		if(event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP ||
				event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN){
			rs = super.dispatchKeyEvent(event);
		}
		return rs;
	}
	
	// 終了アラート
	void QuitAlert() {
		if(gameCore != null)gameCore.quitdialog = true;
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(R.string.app_name);
		alertDialogBuilder.setMessage("ゲームを終了しますか？");
		alertDialogBuilder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(gameCore != null)gameCore.onPause();
				GameMain.this.finish();
			}
		});
		alertDialogBuilder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(gameCore != null)gameCore.quitdialog = false;
			}
		});

		// Back or a tap outside cannot dismiss the dialog, so quitdialog stays set until one of
		// the two buttons is pressed.
		alertDialogBuilder.setCancelable(false);
		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}

		private final SensorEventListener listen = new SensorEventListener() {
		public void onSensorChanged(SensorEvent event){
			if(gameCore == null)return;
			// センサが変動した時

			// 取得したタイプ別に処理を分けます。
			switch( event.sensor.getType() ){
			case Sensor.TYPE_ACCELEROMETER:
				// The values are cloned because the framework may reuse the event's array;
				// GameCore gets a reference to the clone.
				accelerometerValues = event.values.clone();
				gameCore.acceleValues = accelerometerValues;
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				magneticValues = event.values.clone();
				gameCore.magnetValues = magneticValues;
				break;
			}
			if (magneticValues != null && accelerometerValues != null) {
				float[] inR = new float[16];
				float[] outR = new float[16];
				float[] I = new float[16];
				// getRotationMatrix returns false when no valid matrix can be computed, for
				// example in free fall, and the sample is then dropped.
				if (!SensorManager.getRotationMatrix(inR, I, accelerometerValues,
						magneticValues)) return;
				// Mapping device X to world X and device Y to world Z gives the rotation for a
				// device held upright.
				SensorManager.remapCoordinateSystem(inR, SensorManager.AXIS_X,
						SensorManager.AXIS_Z, outR);
				
				// 平均値を算出
				int cnt = orientValue.length;

				// 向きの配列に値を格納
				for (int i = 0; i < 16; i++) {
					orientValue[orientCount][i] = outR[i];
				}

				// カウントの繰り上げ
				orientCount++;
				if (orientCount >= cnt) {
					orientCount = 0;
				}
				
				// 向きの平均値算出処理
				for (int i = 0; i < 16; i++) {
					orientTemp[i] = 0f;
				}
				// Element-wise mean of all stored matrices; with cnt 1, dividing by 1 leaves outR
				// unchanged.
				for (int i = 0; i < cnt; i++) {
					for (int j = 0; j < 16; j++) {
						orientTemp[j] += orientValue[i][j];
					}
				}
				for (int i = 0; i < 16; i++) {
					orientTemp[i] = orientTemp[i] / cnt;
				}
				
				// Writes azimuth, pitch and roll in radians into GameCore's array, which needs at
				// least three elements.
				SensorManager.getOrientation(orientTemp, gameCore.orientationValues);
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy){
			// センサの精度が変更された時

		}
	};
}
