package br.com.ralvinix.callback;

import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the captured bytes to the path chosen before capture, then releases the camera it was
 * given.
 */
public class CameraCallback implements PictureCallback {
	private String filename;

	public CameraCallback(String filename) {
		this.filename = filename;
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		try {
			FileOutputStream out = new FileOutputStream(filename);
			out.write(data);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Runs even when writing fails, since this callback is the camera's last owner.
		camera.release();
	}
}
