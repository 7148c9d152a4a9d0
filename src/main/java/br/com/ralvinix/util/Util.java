package br.com.ralvinix.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import br.com.ralvinix.R;

import java.io.File;
import java.io.IOException;

public class Util {

	public static String getPathNewImage() throws IOException {
		return getPathNew(Environment.DIRECTORY_PICTURES, "IMG_", ".jpg");
	}

	public static String getPathNewVideo() throws IOException {
		return getPathNew(Environment.DIRECTORY_MOVIES, "VID_", ".mp4");
	}

	/**
	 * createTempFile makes an empty file with a unique name, e.g. IMG_<digits>.jpg. Two captures
	 * never share a path, and the file exists before the camera writes to it.
	 */
	private static String getPathNew(String type, String prefix, String suffix) throws IOException {
		File dir = Environment.getExternalStoragePublicDirectory(type);
		dir.mkdirs();
		return File.createTempFile(prefix, suffix, dir).getPath();
	}

	@SuppressWarnings("deprecation")
	public static void createNotification(Context context, String filename) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The MIME type is fixed to image/jpeg, so this is only for pictures.
		intent.setDataAndType(Uri.fromFile(new File(filename)), "image/jpeg");
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(R.drawable.icon_camera)
				.setContentTitle("Picture saved")
				.setContentText(filename)
				.setContentIntent(PendingIntent.getActivity(context, 0, intent, 0))
				.build();
		NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The id comes from the filename, so a new picture adds a notification instead of
		// replacing the last one.
		manager.notify(filename.hashCode(), notification);
	}
}
