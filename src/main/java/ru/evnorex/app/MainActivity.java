/*
 * Starts the app and manages its push setup and offline setup. In onCreate, before the superclass
 * runs, it registers the default Firebase app when notifications are enabled and no default app
 * exists, and it clears the instance ID and the stored token if the app or sender ID fails
 * validation. On resume, work passed to onFirstResume runs 500 ms later: it starts the push
 * service, builds the error dialog, stores the server URL, prepares the offline files, sets the
 * launch mode and then starts AppMapJson. AppMapJson gets the appmap from the network, or from
 * storage when offline. Its result either goes to mAppStarter, triggers a certificate check and a
 * retry, or ends in handleError.
 */
package ru.evnorex.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.midavel.android.OldMenuActivity;
import com.midavel.android.PushNotifications;
import com.midavel.android.Utils;
import com.midavel.android.app.SiteMap;
import com.midavel.android.auth.Authorization;
import com.midavel.android.net.NetUtils;
import com.midavel.android.offline.OfflineManager;
import com.midavel.android.web.WebkitCookieManagerProxy;
import com.midavel.push.BXGCMIntentService;
import com.midavel.push.BXGoogleServiceUtils;
import com.midavel.push.FirebaseUtils;
import com.midavel.tools.cache.stream.JsonStreamIO;
import com.midavel.tools.misc.SingleShot;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.net.URL;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends OldMenuActivity
{
	/**
	 * Created in the delayed resume work before AppMapJson starts, so handleError can show it.
	 */
	private AlertDialog mErrorDialog;
	private final SingleShot onFirstResume = new SingleShot();

	@Override
	public String getMobileAppFolder()
	{
		return Uri.parse(getString(R.string.url)).getPathSegments().get(0);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		if (getResources().getBoolean(R.bool.useNotifications))
		{
			// теоретически, мы можем попасть сюда, когда FirebaseApp уже
			// запущен ранее,
			// и тогда должны промолчать.

			boolean fbAppIsActive = false;
			// Calling initializeApp a second time for the default name throws, so the registered
			// apps are searched first.
			for (final FirebaseApp app : FirebaseApp.getApps(this))
			{
				if (app.getName().equals(FirebaseApp.DEFAULT_APP_NAME))
				{
					fbAppIsActive = true;
					break;
				}
			}

			if (!fbAppIsActive)
			{
				final String appId = getString(R.string.app_id);
				final String senderId = getString(R.string.sender_id);

				// The app is initialized even when the IDs are invalid; the check below only adds
				// the cleanup.
				FirebaseApp.initializeApp(this,
						FirebaseUtils.getFirebaseOptions(appId, senderId));

				// при неверных данных Firebase удаляем идентификатор и
				// сохранённый токен
				if (!FirebaseUtils.isFirebaseDataValid(appId)
						|| !FirebaseUtils.isFirebaseDataValid(senderId))
				{
					// deleteInstanceId blocks on network I/O, so the cleanup runs off the main
					// thread.
					new Thread(() ->
					{
						try
						{
							FirebaseInstanceId.getInstance().deleteInstanceId();
							PreferenceManager.getDefaultSharedPreferences(this)
									.edit().remove("token")
									.apply();
						} catch (final IOException e)
						{
							e.printStackTrace();
						}
					}).start();
				}
			}
		}
		// The Firebase setup comes first, so the default app already exists when the superclass's
		// onCreate runs.
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		/*
		 * На случай отсутствия сети во время старта проверяем возможность
		 * автономной работы и принимаем соответствующие меры.
		 * 
		 * Также, устанавливаем режим запуска приложения.
		 */

		onFirstResume.fire(() -> topmost().postDelayed(() ->
		{

			if (getResources().getBoolean(R.bool.useNotifications))
			{
				if (BXGoogleServiceUtils.checkPlayServices(this))
					startService(new Intent(this, BXGCMIntentService.class));
			}

			// The dialog cannot be cancelled, so its OK button is the only way out, and that
			// button ends the process.
			if (mErrorDialog == null)
				mErrorDialog = new AlertDialog.Builder(this)
						.setTitle(R.string.serverConnectionError)
						.setMessage(R.string.close_app)
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok,
								(dialog, which) ->
								{
									finish();
									System.exit(0);
								})
						.create();

			final URL url = Utils.makeValidUrl(getString(R.string.url));
			// The server URL is stored before any offline-manager call below uses it.
			mPref.setServer(url);

			// создаём папки для данного сервера
			getOfflineManager().createFolders(url);

			// Обновится приложение или нет
			// Проверяем совпадала ли версия приложения сохранённая в
			// настройках,
			// с версией установленной сейчас. Если не совпадала - обновился. И
			// есть необходимость дополнительных действий
			resetOfflineFilesAfterUpdate();

			// нет сети и нет appmap - берём appmap из ресурсов приложения
			if (!NetUtils.isNetworkAvailable(this)
					&& getOfflineManager().getAppmap(this, url).isEmpty())
			{
				try
				{
					getOfflineManager().saveAppmap(this,
							url,
							JsonStreamIO.INSTANCE.read(getResources()
									.openRawResource(R.raw.appmap)).toString());
				} catch (final IOException e)
				{
					e.printStackTrace();
				}
			}

			// выставляем значение launchMode в оффлайн-менеджер для дальнейшего
			// использования
			getOfflineManager()
					.setLaunchMode(getAppConfig().offline != null
							? getAppConfig().offline.launchMode
							: "");

			// Копируем сайт из assets если необходимо
			getOfflineManager().handleAssets(this);
			// Удаляем файлы из tempProduction
			getOfflineManager().handleCleanTemp(this);
			// Удаляем папки недоступные по новым маскам
			getOfflineManager().handleNewFiles();

			// Started last, so doInBackground reads the launch mode that was just set.
			new AppMapJson().execute(url);
		}, 500));
	}

	@Override
	public void setupInterface()
	{
		initializeFresco(getApplicationContext(), NetUtils.getOkHttpClientBuilder().build());
		super.setupInterface();
	}
		
	/**
	 * If the package lookup fails, versionCode stays 0, so any non-zero stored code counts as an
	 * update. For example, stored 12 and installed 13: the first-time flag is re-enabled, the
	 * production files are deleted and 13 is saved.
	 */
	public void resetOfflineFilesAfterUpdate()
	{
		int oldVersionCode = getOfflineManager().getOldVersionCode(this);
		int versionCode = 0;
		try
		{
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		
		if (oldVersionCode != versionCode)
		{
			// обновилось приложение, следует очистить tempProduction и пометить
			// что прошлый этап копирования файлов не выполнялся
			getOfflineManager().reEnableFirstTimeFlag(this);
			getOfflineManager().deleteProductionFiles();
			// обновляем версию в настройках
			getOfflineManager().setCurrentVersionCode(this, versionCode);
		}
	}

	@Override
	protected void clearDataAfterUpgradeApp(WebkitCookieManagerProxy cookieManager)
	{
	}

	@Override
	protected void initAccountStorage()
	{
		NetUtils.initWithoutAccountStorage(this);
	}

	/**
	 * A null result means failure. A JSON object {"error":"SSLHandshakeException"} marks a
	 * certificate problem.
	 */
	private class AppMapJson extends AsyncTask<URL, Void, JSONObject>
	{
		private URL serverUrl;
		
		/**
		 * Captured when the task object is created, on the thread that constructs it.
		 */
		private OfflineManager offlineManager = getOfflineManager();

		@Override
		protected JSONObject doInBackground(URL... urls)
		{
			// Only the first URL passed to execute is used.
			serverUrl = urls[0];

			final OfflineManager.LaunchMode launchMode = offlineManager.getLaunchMode();

			// проверка именно сети
			if (NetUtils.isNetworkAvailable(MainActivity.this))
			{
				try
				{
					return NetUtils.getAppMapJson(MainActivity.this, serverUrl);
				} catch (final SSLHandshakeException e)
				{
					e.printStackTrace();
					try
					{
						return new JSONObject().put("error",
								"SSLHandshakeException");
					} catch (JSONException e1)
					{
						e1.printStackTrace();
					}
				} catch (final IOException e)
				{
					e.printStackTrace();
				}
			} else
			{
				// Without a network, the stored appmap is used only in OFFLINE or MIXED mode; any
				// other mode returns null and ends in handleError.
				if (launchMode == OfflineManager.LaunchMode.OFFLINE
						|| launchMode == OfflineManager.LaunchMode.MIXED)
					try
					{
						// An empty or malformed stored appmap throws JSONException here, and the
						// method returns null.
						return new JSONObject(
								offlineManager.getAppmap(MainActivity.this, serverUrl));
					} catch (final JSONException e)
					{
						e.printStackTrace();
					}
			}

			return null;
		}

		@Override
		protected void onPostExecute(JSONObject result)
		{
			super.onPostExecute(result);
			
			if (result != null)
			{
				// optString returns "" when the key is absent, so a normal appmap takes the else
				// branch.
				final String error = result.optString("error");

				if (error.equalsIgnoreCase("SSLHandshakeException"))
				{
					// A fresh AppMapJson is built for the retry because an AsyncTask instance can
					// execute only once. A null or false certificate result closes the activity.
					new Thread(() ->
					{
						Authorization.checkCertificates(MainActivity.this,
								serverUrl,
								certIsValid ->
								{
									if (certIsValid != null && certIsValid)
										new AppMapJson().execute(serverUrl);
									else
										finish();
								},
								NetUtils::addCertificatesTemporarily);
					}).start();
				} else
				{
					// Saved before mAppStarter runs, so a later offline start can reuse it.
					offlineManager.saveAppmap(MainActivity.this,
							serverUrl,
							result.toString());
					mAppStarter.execute(serverUrl, result, status ->
					{
						if (status != SiteMap.Status.SUCCESS)
							handleError();
					});
				}
			} else
			{
				handleError();
			}
		}
	}

	/**
	 * The splash is unlocked before it is shown again, and then the blocking error dialog is
	 * shown.
	 */
	private void handleError()
	{
		mSplashController.unlock();
		mSplashController.show();
		mErrorDialog.show();
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		// A missing "app_was_running" extra reads as false, so the message is passed to
		// PushNotifications.put with true.
		String messageParams = null;
		final Bundle extras = intent.getExtras();
		if (extras != null)
			messageParams = extras.getString("messageParams");

		if (messageParams != null)
		{
			try
			{
				final JSONObject message = new JSONObject(messageParams);
				final boolean wasRunning = extras.getBoolean("app_was_running");
				PushNotifications.put(message, !wasRunning);
			} catch (final JSONException e)
			{
				e.printStackTrace();
			}
		}
	}
}
