/*
 * A home-screen widget with three buttons: take a photo, open video capture, and toggle the flash.
 * onUpdate stores default settings in the SQLite config table and binds each button to a broadcast
 * back to this provider, each with its own action. onReceive reopens that database on every
 * broadcast, reads the settings map and branches on the action. The photo branch either opens a
 * preview activity or captures directly through takePicture, which uses offscreen surfaces and
 * records the file in MediaStore. The flash branch flips the stored flag, which takePicture reads
 * while onReceive still holds the database open.
 */
package br.com.ralvinix.widget;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.MediaRecorder;
import android.provider.MediaStore.Images;
import android.view.SurfaceView;
import android.widget.RemoteViews;
import android.widget.Toast;

import br.com.ralvinix.R;
import br.com.ralvinix.activity.CameraPreviewActivity;
import br.com.ralvinix.activity.VideoPreviewActivity;
import br.com.ralvinix.callback.CameraCallback;
import br.com.ralvinix.helper.CameraConfigDataBaseHelper;
import br.com.ralvinix.util.Util;

import java.util.Date;
import java.util.HashMap;

public class CameraWidget extends AppWidgetProvider {
	/**
	 * Rebuilt from the layout on each callback, so a push carries only the views set during that
	 * call.
	 */
	private RemoteViews remoteViews;
	private ComponentName watchWidget;
	/**
	 * Opened lazily by takePicture; released on a capture error or before the video activity
	 * starts.
	 */
	private Camera camera;
	private MediaRecorder recorder; 
	private String videoFileName;
	private SQLiteDatabase cameraDB;
	private CameraConfigDataBaseHelper cameraDataBaseHelper;
	
	/**
	 * All three PendingIntents use request code 0, so these differing actions are what keep them
	 * from replacing one another.
	 */
	private static final String ACTION_BUTTON_CLICKED = "BUTTON_CLICKED_WIDGET";
	private static final String ACTION_BUTTON_FLASH_CLICKED = "BUTTON_CLICKED_FLASH_WIDGET";
	private static final String ACTION_BUTTON_VIDEO_CLICKED = "BUTTON_VIDEO_CLICKED_WIDGET";
	
	/**
	 * Keys into the config table, looked up in the map returned by buscaConfig.
	 */
	private static final String IS_RECORDING = "IS_RECORDING";
	private static final String CONFIG_FLASH = "FLASH";
	private static final String VIDEO_PATH = "VIDEO_PATH";
	private static final String MINI_SCREEN = "MINI_SCREEN";
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		
		// onCreate is called directly on the open database so the table exists before the inserts
		// below.
		cameraDataBaseHelper = new CameraConfigDataBaseHelper(context);
		cameraDB = cameraDataBaseHelper.getReadableDatabase();
		cameraDataBaseHelper.onCreate(cameraDB);
		// Seeds defaults on every update: flash starts off and the video path empty. MINI_SCREEN
		// is not seeded, so its click branch must cope with it being absent; onCreate seeds
		// IS_RECORDING.
		cameraDataBaseHelper.insertConfig(cameraDB, CONFIG_FLASH, "false");
		cameraDataBaseHelper.insertConfig(cameraDB, VIDEO_PATH, "");
		
		remoteViews = new RemoteViews(context.getPackageName(), R.layout.camera_widget_layout);
		watchWidget = new ComponentName(context, CameraWidget.class);
		
		Intent intentImage = new Intent(context, getClass());
		intentImage.setAction( ACTION_BUTTON_CLICKED );
		// With flags 0, an existing matching PendingIntent is reused rather than replaced.
		PendingIntent pIntentImage = PendingIntent.getBroadcast( context, 0, intentImage, 0 );
		remoteViews.setOnClickPendingIntent( R.id.image_camera, pIntentImage );
		
		Intent intentVideoImage = new Intent(context, getClass());
		intentVideoImage.setAction( ACTION_BUTTON_VIDEO_CLICKED );
		PendingIntent pIntentVideoImage = PendingIntent.getBroadcast( context, 0, intentVideoImage, 0 );
		remoteViews.setOnClickPendingIntent( R.id.video_camera, pIntentVideoImage );
		
		Intent intentFlash = new Intent(context, getClass());
		intentFlash.setAction( ACTION_BUTTON_FLASH_CLICKED );
		PendingIntent pFlash = PendingIntent.getBroadcast( context, 0, intentFlash, 0 );
		remoteViews.setOnClickPendingIntent( R.id.button1, pFlash );
		
		// Updating by ComponentName applies the views to every placed instance of this widget.
		appWidgetManager.updateAppWidget(watchWidget, remoteViews);
		cameraDataBaseHelper.close();
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		
		cameraDataBaseHelper = new CameraConfigDataBaseHelper(context);
		cameraDB = cameraDataBaseHelper.getReadableDatabase();
		// A snapshot of all settings as strings; only the flash branch decides from it, while the
		// other branches query again.
		HashMap<String,String> configCamera = cameraDataBaseHelper.buscaConfig(cameraDB);
		
        remoteViews = new RemoteViews( context.getPackageName(), R.layout.camera_widget_layout );  
        watchWidget = new ComponentName( context, CameraWidget.class );
        
        // Other actions, such as system update broadcasts handled by super.onReceive, match no
        // branch and only reach the final push.
        if ( intent.getAction().equals( ACTION_BUTTON_CLICKED ) ) {
        	// new Boolean returns true only for "true", ignoring case, so a missing MINI_SCREEN
        	// value (null) gives false and the picture is taken directly.
        	boolean miniTela = new Boolean(cameraDataBaseHelper.buscaConfig(cameraDB).get(MINI_SCREEN));
        	if (miniTela) {
        		Intent i = new Intent(context, CameraPreviewActivity.class);
        		i.setAction(Intent.ACTION_VIEW);
        		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		context.startActivity(i);
        	}else {
        		Toast.makeText(context, "Picture captured!", Toast.LENGTH_SHORT).show();
        		takePicture(context);
        	}
        	// The click icon is pushed at once; the normal icon set below goes out in the push at
        	// the end of onReceive, so the click icon shows only briefly.
        	remoteViews.setImageViewResource( R.id.image_camera, R.drawable.icon_camera_click );
        	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);  
        	appWidgetManager.updateAppWidget(watchWidget, remoteViews);  
        	
        	
        	camera = null;
        	remoteViews.setImageViewResource( R.id.image_camera, R.drawable.icon_camera );
        	
        }
        else if (intent.getAction().equals( ACTION_BUTTON_VIDEO_CLICKED ) ) {
        	// Any stored value other than exactly "false" counts as recording; the icon then shows
        	// the state the click switches to.
        	boolean isRecord = !cameraDataBaseHelper.buscaConfig(cameraDB).get(IS_RECORDING).equals("false");
        	if (!isRecord) {
        		remoteViews.setImageViewResource( R.id.video_camera, R.drawable.video_camera_recording );
        	}else {
        		remoteViews.setImageViewResource( R.id.video_camera, R.drawable.video_camera );
        	}
        	
        	// The camera is released so that the activity started below can open the device; the
        	// 200 ms sleep gives the release time before the launch.
        	if (camera != null) {
    			camera.stopPreview();
                camera.lock();
                camera.release();
                camera = null;
    		}
        	try {
    			Thread.sleep(200);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
        	Intent i = new Intent(context, VideoPreviewActivity.class);
    		i.setAction(Intent.ACTION_VIEW);
    		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		context.startActivity(i);
        }
        else if (intent.getAction().equals( ACTION_BUTTON_FLASH_CLICKED ) ) {
            // A stored "true" turns the flash off with white text; any other value turns it on
            // with red text. The new value is written back for takePicture to read.
            if (configCamera.get(CONFIG_FLASH).equals("true")) {
            	remoteViews.setCharSequence( R.id.button1, "setText", "FLASH OFF" );
            	remoteViews.setInt(R.id.button1,"setTextColor", context.getResources().getColor(android.R.color.white));
            	cameraDataBaseHelper.updateConfig(cameraDB, CONFIG_FLASH, "false");
			}
            else {
            	remoteViews.setCharSequence( R.id.button1, "setText", "FLASH ON" );
            	remoteViews.setInt(R.id.button1,"setTextColor", context.getResources().getColor(android.R.color.holo_red_light));
            	cameraDataBaseHelper.updateConfig(cameraDB, CONFIG_FLASH, "true");
			}
        }
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);  
		appWidgetManager.updateAppWidget(watchWidget, remoteViews);
		// Closing here ends database access, so takePicture must run earlier in this method.
		cameraDataBaseHelper.close();
	}
	
	@SuppressLint("NewApi")
	private void takePicture(Context context) {
		if (camera == null) {
			camera = Camera.open();
		}
		Camera.Parameters p;
		try {
			String filename = Util.getPathNewImage();
			// Offscreen preview targets so the camera can capture without a visible view
			SurfaceTexture texture = new SurfaceTexture(10);
			SurfaceView cameraPreview = new SurfaceView(context);
			p = camera.getParameters();
			camera.setPreviewDisplay(cameraPreview.getHolder());
			camera.setPreviewTexture(texture);
			p.setFocusMode(Parameters.FOCUS_MODE_AUTO);
			p.setJpegQuality(100);
			// Sets the rotation that the camera records for the JPEG, here 90 degrees for portrait
			// output.
			p.setRotation(90);
			// Reads through cameraDB, which must still be open from onReceive.
			if (cameraDataBaseHelper.buscaConfig(cameraDB).get(CONFIG_FLASH).equals("true")) {
				p.setFlashMode(Parameters.FLASH_MODE_ON);
			}else {
				p.setFlashMode(Parameters.FLASH_MODE_OFF);
			}
			camera.setParameters(p);
			camera.startPreview();
			// takePicture returns before the image arrives; CameraCallback writes the bytes to
			// filename later, while the notification and MediaStore row below are created at once
			// from the path alone.
			camera.takePicture(null, null, new CameraCallback(filename));
			Util.createNotification(context, filename);
			
			ContentValues cv = new ContentValues();
	        cv.put(Images.Media.DATA, filename);
	        cv.put(Images.Media.MIME_TYPE, "image/jpeg");
	        cv.put(Images.Media.DATE_TAKEN, new Date().getTime());
	        	
			context.getContentResolver().insert(Images.Media.EXTERNAL_CONTENT_URI, cv);
			
		} catch (Exception e) {
			// Any failure in setup or capture releases the device and shows the exception message
			// as a toast.
			if (camera != null) camera.release();
			Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		
	}
}
