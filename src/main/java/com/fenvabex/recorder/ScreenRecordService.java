/*
 * Bound service that holds a MediaProjection and a MediaCodecRecorder and reports recording
 * progress to native code through SendMessageUtil. A client binds, gets this instance from
 * ScreenRecordBinder, then calls setMediaProjection and setConfig before startRecord, because
 * startRecord passes the stored projection, width, height and dpi straight to the recorder.
 * createNotification moves the service to the foreground with a notification channel. Recorder
 * callbacks become native messages: a start and an error both use action 301 with different status
 * values, and a finished recording sends action 302 with the output path.
 */
package com.fenvabex.recorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.projection.MediaProjection;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.fenvabex.recorder.utils.MediaCodecRecorder;
import com.fenvabex.recorder.utils.RecorderCallback;

public class ScreenRecordService extends Service {
	private static final String NOTIFICATION_TICKER = "RecorderApp";
	private static final String TAG = "WJUT##ScreenRecordService";
	/**
	 * Stays null until setMediaProjection is called, and startRecord refuses to run without it.
	 */
	private MediaProjection mediaProjection;
	private MediaCodecRecorder mediaCodecRecorder;
	/**
	 * Zero until setConfig is called; the recorder receives these unchanged and rounds odd sizes
	 * up to even.
	 */
	private int width;
	private int height;
	private int dpi;

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder, but every binder hands back this same service instance.
		return new ScreenRecordBinder();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public class ScreenRecordBinder extends Binder {
		public ScreenRecordService getScreenRecordService() {
			return ScreenRecordService.this;
		}
	}

	public void setMediaProjection(MediaProjection mp) {
		this.mediaProjection = mp;
	}

	public void setConfig(int width, int height, int dpi) {
		this.width = width;
		this.height = height;
		this.dpi = dpi;
	}

	/**
	 * False before the first startRecord, because the recorder is only created there.
	 */
	public boolean isRunning() {
		return mediaCodecRecorder != null && mediaCodecRecorder.isRunning();
	}

	public boolean startRecord() {
		// A start while already recording counts as a failure: the user sees a toast and native
		// code gets the ERROR status, the same report used for later encoder errors.
		if (mediaProjection == null || isRunning()) {
			Log.e(TAG, "startRecord failed: projection=" + mediaProjection + ", running=" + isRunning());
			Toast.makeText(this, R.string.toast_recorder_init_fail_text, Toast.LENGTH_SHORT).show();
			SendMessageUtil.sendMessageToCpp(RecorderUtilModule._ACTION_VOID_START_RECORDER, RecorderStartEnum.ERROR.value, "");
			return false;
		}

		// A fresh recorder is built for every recording, and it replaces any earlier one, which
		// the isRunning check above has shown is no longer running.
		mediaCodecRecorder = new MediaCodecRecorder(this, new RecorderCallback() {
			@Override
			public void onRecordStarted() {
				SendMessageUtil.sendMessageToCpp(RecorderUtilModule._ACTION_VOID_START_RECORDER, RecorderStartEnum.StartRecord.value, "");
			}

			@Override
			public void onRecordStopped(String outputPath) {
				// Native code never receives null here: a missing path becomes an empty string,
				// and SendMessageUtil then leaves it out of the message.
				SendMessageUtil.sendMessageToCpp(RecorderUtilModule._ACTION_VOID_STOP_RECORDER, RecorderEndEnum.StopRecord.value, outputPath != null ? outputPath : "");
			}

			@Override
			public void onRecordError(String errorMsg) {
				Log.e(TAG, "Record error: " + errorMsg);
				Toast.makeText(ScreenRecordService.this, R.string.toast_recorder_fail_text, Toast.LENGTH_SHORT).show();
				SendMessageUtil.sendMessageToCpp(RecorderUtilModule._ACTION_VOID_START_RECORDER, RecorderStartEnum.ERROR.value, "");
			}
		});

		// A failed start is reported both by this return value and by onRecordError, which the
		// recorder posts to the main thread.
		return mediaCodecRecorder.start(mediaProjection, width, height, dpi);
	}

	public boolean stopRecord() {
		if (!isRunning()) {
			return false;
		}
		// Returns once end of stream has been signalled; onRecordStopped arrives later, after the
		// encoder threads finish and the file is closed.
		return mediaCodecRecorder.stop();
	}

	public void createNotification() {
		// Below API 26 the method returns at once, so no notification is shown and no foreground
		// start happens.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			return;
		}

		// A tap opens the game.
		Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
		PendingIntent pendingIntent;
		// From API 31 a PendingIntent must state its mutability, and FLAG_IMMUTABLE is used
		// because nothing fills in this intent later.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		} else {
			pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		}

		Notification notification = new NotificationCompat.Builder(this, "ScreenRecordService_notification")
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle("Starting Service")
				.setContentText("Starting monitoring service")
				.setTicker(NOTIFICATION_TICKER)
				.setContentIntent(pendingIntent)
				.build();

		// The channel id must match the one given to the builder above, or the notification has no
		// channel to post to.
		NotificationChannel channel = new NotificationChannel(
				"ScreenRecordService_notification",
				"ScreenRecordService",
				NotificationManager.IMPORTANCE_DEFAULT);
		channel.setDescription("ScreenRecordService");
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		notificationManager.createNotificationChannel(channel);

		// On API 33 and later the foreground service type is given as media projection. Earlier
		// versions use the two-argument form.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
			startForeground(1000, notification);
		} else {
			startForeground(1000, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION);
		}
	}

	/**
	 * Odd values go up to the next even number, e.g. 7 becomes (7+1)/2*2 = 8, and even values come
	 * back unchanged.
	 */
	public int roundToNearestEven(int x) {
		return x % 2 == 0 ? x : (x + 1) / 2 * 2;
	}
}
