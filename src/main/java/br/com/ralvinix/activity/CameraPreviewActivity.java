package br.com.ralvinix.activity;

import android.app.Activity;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import br.com.ralvinix.callback.CameraCallback;
import br.com.ralvinix.helper.CameraConfigDataBaseHelper;
import br.com.ralvinix.util.Util;

/**
 * Full-screen preview. A tap takes one picture, then the activity finishes whether or not the
 * capture worked.
 */
public class CameraPreviewActivity extends Activity implements SurfaceHolder.Callback, View.OnClickListener {
	private static final String CONFIG_FLASH = "FLASH";
	private Camera camera;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SurfaceView cameraPreview = new SurfaceView(this);
		cameraPreview.getHolder().addCallback(this);
		cameraPreview.setOnClickListener(this);
		setContentView(cameraPreview);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			// The camera opens only once the surface exists, because the preview needs the holder.
			camera = Camera.open();
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void onClick(View view) {
		try {
			CameraConfigDataBaseHelper helper = new CameraConfigDataBaseHelper(this);
			String flash = helper.buscaConfig(helper.getReadableDatabase()).get(CONFIG_FLASH);
			helper.close();
			Camera.Parameters p = camera.getParameters();
			// Only the exact string "true" turns the flash on. A missing FLASH key (null) or any
			// other value turns it off.
			p.setFlashMode("true".equals(flash) ? Parameters.FLASH_MODE_ON : Parameters.FLASH_MODE_OFF);
			camera.setParameters(p);
			String filename = Util.getPathNewImage();
			camera.takePicture(null, null, new CameraCallback(filename));
			// Ownership passes to CameraCallback, which releases the camera after writing.
			// Clearing the field stops onPause, triggered by finish, from releasing it
			// mid-capture.
			camera = null;
			Util.createNotification(this, filename);
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Null when the picture was handed over or the camera never opened.
		if (camera != null) {
			camera.release();
			camera = null;
		}
	}
}
