package br.com.ralvinix.activity;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.provider.MediaStore.Video;
import android.widget.Toast;

import br.com.ralvinix.helper.CameraConfigDataBaseHelper;
import br.com.ralvinix.util.Util;

import java.util.Date;
import java.util.HashMap;

/**
 * No visible UI. Each start reads IS_RECORDING and either starts a recording or stops the one kept
 * in the static fields, then finishes.
 */
public class VideoPreviewActivity extends Activity {
	private static final String IS_RECORDING = "IS_RECORDING";
	private static final String VIDEO_PATH = "VIDEO_PATH";
	// Static: the next start stops the same recording.
	private static Camera camera;
	private static MediaRecorder recorder;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CameraConfigDataBaseHelper cameraDataBaseHelper = new CameraConfigDataBaseHelper(this);
		SQLiteDatabase cameraDB = cameraDataBaseHelper.getWritableDatabase();
		HashMap<String, String> configCamera = cameraDataBaseHelper.buscaConfig(cameraDB);
		try {
			// A missing IS_RECORDING key throws a NullPointerException here, which the catch below
			// turns into a toast.
			if (configCamera.get(IS_RECORDING).equals("false")) {
				String filename = Util.getPathNewVideo();
				camera = Camera.open();
				// An offscreen texture gives the preview a target without any view.
				camera.setPreviewTexture(new SurfaceTexture(10));
				camera.startPreview();
				// The camera must be unlocked before MediaRecorder can take it over in setCamera.
				camera.unlock();
				recorder = new MediaRecorder();
				recorder.setCamera(camera);
				// MediaRecorder needs this order: sources, output format, encoders, output file,
				// prepare, start. Reordering throws IllegalStateException.
				recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
				recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
				recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
				recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
				recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				recorder.setOutputFile(filename);
				recorder.prepare();
				recorder.start();
				// Both values are stored only after start succeeds. An earlier failure leaves
				// "false", so the next start tries again.
				cameraDataBaseHelper.updateConfig(cameraDB, IS_RECORDING, "true");
				cameraDataBaseHelper.updateConfig(cameraDB, VIDEO_PATH, filename);
			} else {
				// Cleared before stop, so a failing stop still lets the next start begin a new
				// recording.
				cameraDataBaseHelper.updateConfig(cameraDB, IS_RECORDING, "false");
				recorder.stop();
				recorder.release();
				camera.lock();
				camera.release();

				ContentValues cv = new ContentValues();
				// This path comes from the map read at the top, so it was stored when recording
				// started.
				cv.put(Video.Media.DATA, configCamera.get(VIDEO_PATH));
				cv.put(Video.Media.MIME_TYPE, "video/mp4");
				cv.put(Video.Media.DATE_TAKEN, new Date().getTime());
				getContentResolver().insert(Video.Media.EXTERNAL_CONTENT_URI, cv);
			}
		} catch (Exception e) {
			if (camera != null) camera.release();
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		cameraDataBaseHelper.close();
		finish();
	}
}
