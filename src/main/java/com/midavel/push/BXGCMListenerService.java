package com.midavel.push;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.midavel.android.PushNotifications;
import com.midavel.android.R;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.jscore.j2v8.proxies.V8PushNotificationHistory;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Receives pushes, and keeps each in the push history of its group. While the app's subclass
 * allows, a push becomes a notification that opens
 * getActivityClass() with the extras startedFromPush, messageParams (the push's data as JSON)
 * and app_was_running; otherwise it goes straight to the running app's pages.
 */
public abstract class BXGCMListenerService extends FirebaseMessagingService {
	private static final String CHANNEL = "pushes";

	protected abstract boolean isNotificationAllowed();

	protected abstract boolean isAppRunning();

	protected abstract Class<? extends Activity> getActivityClass();

	@Override
	public void onMessageReceived(RemoteMessage message) {
		// Copied into an Object map so that values can become JSON objects or arrays.
		Map<String, Object> values = new HashMap<>(message.getData());
		values.replaceAll((key, value) -> jsonOrText((String) value));
		JSONObject data = new JSONObject(values);
		// Stored before the notification check, so every push reaches the history.
		V8PushNotificationHistory.set(this, AccountStorage.fromPreferences(this), data);
		if (!isNotificationAllowed()) {
			PushNotifications.put(data, false);
			return;
		}
		// SINGLE_TOP hands the intent to an instance already on top, through onNewIntent, instead
		// of starting a new one.
		Intent intent = new Intent(this, getActivityClass())
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
				.putExtra("startedFromPush", true)
				.putExtra("messageParams", data.toString())
				.putExtra("app_was_running", isAppRunning());
		// Used both as the request code and as the notification id. A distinct code keeps each
		// pending intent's extras apart, so FLAG_UPDATE_CURRENT does not overwrite an older
		// notification's data.
		int id = (int) System.currentTimeMillis();
		PendingIntent pendingIntent = PendingIntent.getActivity(this, id, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Channels exist only from Android O. Creating one with an id that already exists keeps
		// the existing channel.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
		}
		// The title falls back to the app name, and the text falls back to an empty string.
		manager.notify(id, new NotificationCompat.Builder(this, CHANNEL)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(data.optString("title", getString(R.string.app_name)))
				.setContentText(data.optString("message", ""))
				.setContentIntent(pendingIntent)
				.setAutoCancel(true)
				.build());
	}

	/** Firebase hands every value as text: a JSON object or array in it becomes JSON. */
	private static Object jsonOrText(String value) {
		try {
			Object json = new JSONTokener(value).nextValue();
			return json instanceof JSONObject || json instanceof JSONArray ? json : value;
		} catch (JSONException e) {
			return value;
		}
	}
}
