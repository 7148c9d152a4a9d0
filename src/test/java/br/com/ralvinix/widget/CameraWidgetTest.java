package br.com.ralvinix.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import br.com.ralvinix.R;
import br.com.ralvinix.activity.CameraPreviewActivity;
import br.com.ralvinix.activity.VideoPreviewActivity;
import br.com.ralvinix.helper.CameraConfigDataBaseHelper;

import java.io.File;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Drives the widget through its broadcasts, then checks the config table, notifications and media
 * store.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraWidgetTest {
	private final Application context = RuntimeEnvironment.getApplication();
	private final CameraConfigDataBaseHelper helper = new CameraConfigDataBaseHelper(context);
	private final ShadowNotificationManager notifications = shadowOf((NotificationManager) context.getSystemService(Application.NOTIFICATION_SERVICE));

	@Before
	public void place() {
		shadowOf(AppWidgetManager.getInstance(context)).createWidget(CameraWidget.class, R.layout.camera_widget_layout);
	}

	private HashMap<String, String> config() {
		return helper.buscaConfig(helper.getReadableDatabase());
	}

	private void press(String action) throws Exception {
		Intent intent = new Intent(context, CameraWidget.class).setAction(action);
		// FLAG_NO_CREATE returns only an intent the widget already registered. An action it never
		// wired gives null, and send fails.
		PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE).send();
		// Runs the queued broadcast and its work before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String inserted(int index) {
		// "_data" is the path column. The index follows insert order.
		return shadowOf(context.getContentResolver()).getInsertStatements().get(index).getContentValues().getAsString("_data");
	}

	@Test
	public void placingSeedsTheConfigAndKeepsTheRecordingState() throws Exception {
		assertEquals("", config().get("VIDEO_PATH"));
		assertEquals("false", config().get("IS_RECORDING"));
		press("BUTTON_CLICKED_FLASH_WIDGET");
		helper.updateConfig(helper.getWritableDatabase(), "IS_RECORDING", "true");
		// Placing again resets FLASH to "false" (the press made it "true") but keeps IS_RECORDING.
		place();
		assertEquals("false", config().get("FLASH"));
		assertEquals("true", config().get("IS_RECORDING"));
	}

	@Test
	public void eachPictureIsSavedNotifiedAndRegistered() throws Exception {
		press("BUTTON_CLICKED_WIDGET");
		press("BUTTON_CLICKED_WIDGET");
		assertEquals("Picture captured!", ShadowToast.getTextOfLatestToast());
		assertEquals(2, notifications.size());
		// The second capture is registered under a new path that exists on disk.
		assertTrue(new File(inserted(1)).exists() && !inserted(1).equals(inserted(0)));
	}

	@Test
	public void miniScreenTakesThePictureOnTapAndCloses() throws Exception {
		// MINI_SCREEN routes the capture through CameraPreviewActivity.
		helper.insertConfig(helper.getWritableDatabase(), "MINI_SCREEN", "true");
		press("BUTTON_CLICKED_WIDGET");
		CameraPreviewActivity activity = Robolectric.buildActivity(CameraPreviewActivity.class, shadowOf(context).getNextStartedActivity()).setup().get();
		SurfaceView preview = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// The fake holder creates no surface, so the callbacks are fired by hand to open the
		// camera.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		preview.performClick();
		// The notification's intent carries the saved file and its MIME type.
		Intent open = shadowOf(notifications.getAllNotifications().get(0).contentIntent).getSavedIntent();
		File picture = new File(open.getData().getPath());
		assertTrue(picture.exists() && picture.getParent().endsWith("/Pictures"));
		assertEquals("image/jpeg", open.getType());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void videoButtonStartsThenStopsARecording() throws Exception {
		press("BUTTON_VIDEO_CLICKED_WIDGET");
		Robolectric.buildActivity(VideoPreviewActivity.class, shadowOf(context).getNextStartedActivity()).setup();
		// The field is static, so the same recorder can be checked after the second activity stops
		// it.
		MediaRecorder recorder = ReflectionHelpers.getStaticField(VideoPreviewActivity.class, "recorder");
		String video = config().get("VIDEO_PATH");
		assertEquals("true", config().get("IS_RECORDING"));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
		assertTrue(video.endsWith(".mp4") && video.equals(shadowOf(recorder).getOutputPath()));

		press("BUTTON_VIDEO_CLICKED_WIDGET");
		Robolectric.buildActivity(VideoPreviewActivity.class, shadowOf(context).getNextStartedActivity()).setup();
		assertEquals("false", config().get("IS_RECORDING"));
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
		// The stopped video is registered under the path stored when recording started.
		assertEquals(video, inserted(0));
	}

	@Test
	public void flashButtonTogglesTheSetting() throws Exception {
		press("BUTTON_CLICKED_FLASH_WIDGET");
		assertEquals("true", config().get("FLASH"));
		press("BUTTON_CLICKED_FLASH_WIDGET");
		assertEquals("false", config().get("FLASH"));
	}
}
