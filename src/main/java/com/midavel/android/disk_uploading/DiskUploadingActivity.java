/*
 * Takes files or links shared into the app and uploads them into a folder on the signed-in
 * account's server disk. After the storage permission is granted, prepareFragment loads the stored
 * account and asks the server for the default save folder. On that callback's background thread,
 * requestServerSettings then reads the size limits and processIntent turns the intent into URIs,
 * which showFilesList renders as one row each. Pressing send routes each accepted file by its
 * source: web links go through downloadFile first, content URIs are copied into a local file, and
 * plain paths are uploaded directly. Two maps tie each UploadFile to its running Call and are
 * shared by the send, cancel, remove and size-check paths; rows that upload successfully are
 * removed, and the activity finishes once none remain.
 */
package com.midavel.android.disk_uploading;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.PermissionChecker;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.midavel.android.R;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.net.NetUtils;
import com.midavel.tools.Utils;
import com.midavel.tools.buttons.ButtonUtils;
import com.midavel.tools.fabric.FabricUtils;
import com.midavel.tools.io.IoUtils;
import com.midavel.tools.okhttp.AdvancedOkHttpClientBuilder;
import com.midavel.tools.okhttp.OkUtils;
import com.midavel.tools.okhttp.ProgressRequestBuilder;
import com.midavel.tools.okhttp.SimpleTarget;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.squareup.picasso.Picasso;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Collections;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.BufferedSink;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

public class DiskUploadingActivity extends AppCompatActivity implements View.OnClickListener
{
	/**
	 * These path and action pieces are appended to account.serverUrl; each action name follows the
	 * trailing "action=".
	 */
	public static final  String    DISK_UPLOADING_SERVER_SETTINGS_PATH   = "/bitrix/tools/disk/uf.php?action=";
	public static final  String    DISK_UPLOADING_SERVER_SETTINGS_ACTION = "getUploadIniSettings";
	public static final  String    DISK_UPLOADING_DEFAULT_PATH           = "/mobile/ajax.php?mobile_action=disk_uf_view&action=";
	private static final String    DISK_UPLOADING_DEFAULT_FOLDER_ACTION  = "getFolderForSavedFiles";
	public static final  String    DISK_UPLOADING_UPLOAD_ACTION          = "uploadFileMobileImport";
	/**
	 * 100 * 1024 * 1024 = 104857600 bytes, a hard cap applied whatever the server reports.
	 */
	public static final  long      FILE_SIZE_LIMIT                       = 100 * 1024 * 1024;
	/**
	 * Intent extra read in processIntent; it holds one or more links separated by newlines.
	 */
	private static final String    INTENT_EXTRAS_YANDEX                  = "ru.yandex.disk.intent.extra.LINK";
	/**
	 * Set by updateSelectedFolderData from the server default or the picker result; while empty,
	 * pressing send starts nothing.
	 */
	private              String    storageId;
	/**
	 * An empty folderId makes uploadFile leave the folderId parameter out of the URL.
	 */
	private              String    folderId;
	/**
	 * 0 means unknown; the size checks apply this limit only when it is positive, and
	 * requestServerSettings fills it in.
	 */
	private              long      uploadMaxFilesize                     = 0; // in bytes
	private              long      postMaxSize                           = 0; // in bytes
	private              UserAccount                     account          = null;
	/**
	 * A key mapped to null marks a file accepted for sending but not yet started; uploadFile
	 * replaces the null with its Call. The key set is exactly what send iterates.
	 */
	private              HashMap<UploadFile, Call> uploadRequests   = new HashMap<>();
	/**
	 * Holds the calls for files that arrive as web links and must be fetched before upload, keyed
	 * like uploadRequests.
	 */
	private              HashMap<UploadFile, Call> downloadRequests = new HashMap<>();
	private              TextView       btnSend          = null;
	private              FrameLayout    progressBar      = null;
	private              LinearLayout   filesContainer   = null;
	private              TextView       selectedFolderView = null;
	private              TextView       accountPortalView  = null;
	private              TextView       accountNameView    = null;
	private              ImageView      accountPhotoView   = null;
	/**
	 * Counts rows whose metadata callback has run; showFilesList compares it with the non-null URI
	 * count to hide the spinner.
	 */
	private              int            fileCounter        = 0;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// 101 is the request code onClick uses to start FolderSelectionActivity. A result needs a
		// non-empty name and storage id, but an empty folder id is still accepted.
		if ((requestCode == 101) &&	(resultCode == Activity.RESULT_OK) && (data != null) && (data.getExtras() != null))
		{
			String name = data.getExtras().getString("fragment.arguments.FOLDER_NAME", "");
			String sid  = data.getExtras().getString("fragment.arguments.STORAGE_ID", "");
			String id   = data.getExtras().getString("fragment.arguments.FOLDER_ID", "");
			if (!name.isEmpty() && !sid.isEmpty())
				updateSelectedFolderData(name, sid, id);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
	{
		switch (requestCode)
		{
			// 201 matches the permission request in onCreate; a denial shows a toast and closes
			// the activity.
			case 201:
				if ((grantResults.length > 0) && (grantResults[0] == PermissionChecker.PERMISSION_GRANTED))
					prepareFragment(this.getIntent());
				else
				{
					Toast.makeText(this, getString(R.string.permission_error_text, getString(R.string.permission_target_storage)), Toast.LENGTH_SHORT).show();
					finish();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Crash reporting, account storage and networking are initialised before prepareFragment
		// reads from them.
		init();
		setContentView(R.layout.sharing_activity);

		TextView cancelButton = findViewById(R.id.sharing_button_cancel);
		btnSend = findViewById(R.id.sharing_button_send);
		progressBar = findViewById(R.id.sharing_progressbar);
		filesContainer = findViewById(R.id.files_list);
		selectedFolderView = findViewById(R.id.selected_folder_name);
		accountPortalView = findViewById(R.id.account_portal);
		accountNameView = findViewById(R.id.account_login);
		accountPhotoView = findViewById(R.id.account_icon);

		// Ripple backgrounds are only set from API 21, the level where RippleDrawable exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			int colorAccent = ResourcesCompat.getColor(getResources(), R.color.colorAccent, null);
			cancelButton.setBackground(ButtonUtils.createRippleDrawable(colorAccent));
			btnSend.setBackground(ButtonUtils.createRippleDrawable(colorAccent));
		}

		// prepareFragment runs either right away or later from onRequestPermissionsResult once the
		// user grants access.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)	!= PermissionChecker.PERMISSION_GRANTED)
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 201);
		else
			prepareFragment(getIntent());
	}

	@Override
	protected void onDestroy()
	{
		// Clears both request maps and nulls the account and view references; the avatar target
		// checks accountPhotoView for null before using it.
		uploadRequests.clear();
		downloadRequests.clear();
		account = null;
		btnSend = null;
		progressBar = null;
		filesContainer = null;
		selectedFolderView = null;
		accountPortalView = null;
		accountNameView = null;
		accountPhotoView = null;

		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// Resets every per-share field to its starting value and empties the list so fileCounter
		// and the spinner check count only the new intent's rows, then reruns the whole load
		// sequence.
		uploadRequests.clear();
		downloadRequests.clear();
		fileCounter = 0;
		account = null;
		storageId = "";
		folderId = "";
		uploadMaxFilesize = 0;
		postMaxSize = 0;
		runOnUiThread(() -> filesContainer.removeAllViews());
		prepareFragment(intent);
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.sharing_button_cancel:
				cancelAllUploads();
				break;

			case R.id.sharing_button_send:
				sendStatistics();
				// The button is disabled first, so it stays off even when storageId is still empty
				// and nothing is sent.
				btnSend.setEnabled(false);
				if (!storageId.isEmpty())
				{
					// Each queued file picks its source in a fixed order: web link, then local
					// path, then content URI. A file with none of them closes the activity.
					for (UploadFile uploadFile : uploadRequests.keySet())
					{
						InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(uploadFile.getItemView().getWindowToken(), 0);
						// The status icon is reset and the progress bar zeroed and shown before
						// any request for this row starts.
						uploadFile.getUplStatusImageView().setImageResource(R.drawable.upload_error_icon);
						uploadFile.getUploadProgressView().setProgress(0);
						uploadFile.getUploadProgressContainerView().setVisibility(View.VISIBLE);

						if (!uploadFile.getWebLink().isEmpty())
							downloadFile(uploadFile);
						else if (!uploadFile.getPath().isEmpty())
							uploadFile(uploadFile, new File(uploadFile.getPath()), false, false);
						else if (uploadFile.getContentProviderLink() != null)
						{
							try
							{
								// A content URI is copied into a private file because uploadFile
								// needs a File; autoDelete is true so that copy is removed
								// afterwards.
								File file = createLocalFile(uploadFile.getName());
								IoUtils.createFileFromInputStream(getContentResolver().openInputStream(uploadFile.getContentProviderLink()), file);
								uploadFile(uploadFile, file, true, false);
							}
							catch (IOException e)
							{
								e.printStackTrace();
								// A failed copy finishes the activity, which drops the remaining
								// files as well.
								finish();
							}
						}
						else
							finish();
					}
				}
				break;

			case R.id.selected_container:
				// The folder picker only opens when the account has a non-empty server, login and
				// password; its answer returns through onActivityResult with code 101.
				if (account != null)
				{
					String server = account.serverUrl.toString();
					String login = account.login;
					String password = account.password;
					if (!server.isEmpty() && !login.isEmpty() && !password.isEmpty())
					{
						Intent intent = new Intent(DiskUploadingActivity.this, FolderSelectionActivity.class);
						intent.putExtra("fragment.arguments.ACCOUNT_SERVER", server);
						intent.putExtra("fragment.arguments.ACCOUNT_LOGIN", login);
						intent.putExtra("fragment.arguments.ACCOUNT_PASSWORD", password);
						startActivityForResult(intent, 101);
					}
				}
				break;
		}
	}

	private void sendStatistics()
	{
		// Runs only when Fabric is initialised. It logs a "shareToDisk" event whose insideApp
		// value is always "false" and whose multiUpload value is "true" when more than one file is
		// queued, for example three accepted files.
		if (Fabric.isInitialized())
		{
			HashMap<String, String> events = new HashMap<String, String>()
			{
				{
					put("insideApp", String.valueOf(false));
					put("multiUpload", String.valueOf(uploadRequests.size() > 1));
				}
			};
			Answers answers = Answers.getInstance();
			CustomEvent customEvent = new CustomEvent("shareToDisk");
			for (String key : events.keySet())
				customEvent.putCustomAttribute(key, events.get(key));
			answers.logCustom(customEvent);
		}
	}

	private void prepareFragment(@NonNull Intent intent)
	{
		// The account is reloaded on every call. With no network or no stored account, a blocking
		// dialog is shown, and its button closes the activity.
		account = AccountStorage.fromPreferences(this);
		if (!NetUtils.isNetworkAvailable(this))
			showErrorDialog(getString(R.string.sharing_error_connection));
		else if (account == null)
			showErrorDialog(getString(R.string.sharing_error_auth));
		else
		{
			progressBar.setVisibility(View.VISIBLE);
			if (accountPortalView != null)
				accountPortalView.setText(account.getServerWithPort());
			if (accountNameView != null)
				accountNameView.setText(account.login);
			if (accountPhotoView != null && account.avatarUrl != null)
			{
				Picasso picasso = OkUtils.createPicasso(this, NetUtils.getOkHttpClientBuilder());
				SimpleTarget target = new SimpleTarget()
				{
					@Override
					public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
					{
						if (accountPhotoView != null)
							accountPhotoView.setImageBitmap(bitmap);
					}
				};
				// Picasso holds targets only weakly, so the target is stored as the view's tag to
				// keep it alive until the bitmap arrives.
				accountPhotoView.setTag(target);
				picasso.load(account.avatarUrl.toString()).into(target);
			}

			// Basic authorization with the account's login and password; the request fetches the
			// default folder for saved files.
			Call call = new AdvancedOkHttpClientBuilder(NetUtils.getOkHttpClientBuilder()).basicAuthorization(account.login, account.password)
				.build().newCall(new Request.Builder().url(account.serverUrl.toString() + DISK_UPLOADING_DEFAULT_PATH + DISK_UPLOADING_DEFAULT_FOLDER_ACTION).build());
			call.enqueue(new okhttp3.Callback()
			{
				@Override
				public void onFailure(Call call, IOException e)
				{
					handleError();
				}

				@Override
				public void onResponse(Call call, Response response) throws IOException
				{
					ResponseBody body = response.body();
					if (response.isSuccessful() && (body != null))
					{
						try
						{
							JSONObject jsonObject = new JSONObject(body.source().readUtf8());
							// Missing keys give "" from optString, so a reply without storageId
							// leaves send inert. The settings request then runs on this same
							// background thread.
							updateSelectedFolderData(jsonObject.optString("name"), jsonObject.optString("storageId"), jsonObject.optString("id"));
							requestServerSettings(intent);
						}
						catch (JSONException e)
						{
							// Malformed JSON is logged with the status code and body description
							// before the activity closes.
							hideProgressAndClose("jsonObject == null\n" + createErrorFromResponse(response));
						}
					}
					else
						handleError();
				}

				// Network failures and unsuccessful responses both end here with a toast, and the
				// activity closes.
				private void handleError()
				{
					runOnUiThread(() ->
					{
						progressBar.setVisibility(View.GONE);
						Toast.makeText(DiskUploadingActivity.this, getString(R.string.somethingWentWrong), Toast.LENGTH_SHORT).show();
						finish();
					});
				}
			});
		}
	}

	/**
	 * Called from an OkHttp callback thread, so the synchronous execute does not block the UI
	 * thread.
	 */
	private void requestServerSettings(@NonNull Intent intent)
	{
		try
		{
			Call call = new AdvancedOkHttpClientBuilder(NetUtils.getOkHttpClientBuilder()).basicAuthorization(account.login, account.password)
				.build().newCall(new Request.Builder().url(account.serverUrl.toString() + DISK_UPLOADING_SERVER_SETTINGS_PATH + DISK_UPLOADING_SERVER_SETTINGS_ACTION).build());
			Response response = call.execute();
			ResponseBody body = response.body();
			if (response.isSuccessful() && (body != null))
			{
				JSONObject jsonObject = new JSONObject(body.source().readUtf8());
				// Limits are taken only when status is "success"; any failure leaves them at 0,
				// and processIntent still runs.
				if ("success".equalsIgnoreCase(jsonObject.optString("status")))
				{
					// optLong yields 0 for a missing key, which the size checks read as "no
					// limit".
					uploadMaxFilesize = jsonObject.optLong("upload_max_filesize");
					postMaxSize = jsonObject.optLong("post_max_size");
				}
			}
		}
		catch (IOException | JSONException e)
		{
			e.printStackTrace();
		}
		processIntent(intent);
	}

	private void processIntent(@NonNull Intent intent)
	{
		ArrayList<Uri> uriArrayList = new ArrayList<>();
		String action = intent.getAction();
		// SEND_MULTIPLE hands its stream list over directly. SEND with text/plain treats the text
		// as a path or link, and other SEND types use the single EXTRA_STREAM. Any other action
		// closes the activity.
		if (Intent.ACTION_SEND_MULTIPLE.equals(action))
			showFilesList(intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
		else if (Intent.ACTION_SEND.equals(action))
		{
			if ("text/plain".equals(intent.getType()))
			{
				if (intent.hasExtra(INTENT_EXTRAS_YANDEX))
				{
					String urls = (String) intent.getExtras().get(INTENT_EXTRAS_YANDEX);
					if (urls != null)
					{
						// For example, "a\nb" becomes two URIs; a missing single stream is added
						// as null and skipped later.
						for (String path : urls.split("\n"))
							uriArrayList.add(Utils.createFromFile(this, path, null));
					}
				}
				else
					uriArrayList.add(Utils.createFromFile(this, intent.getStringExtra(Intent.EXTRA_TEXT), null));
			}
			else
				uriArrayList.add(intent.getParcelableExtra(Intent.EXTRA_STREAM));
			showFilesList(uriArrayList);
		}
		else
			finish();
	}

	private void showFilesList(@NonNull ArrayList<Uri> fileUriArrayList)
	{
		// More than 10 URIs are refused outright, and null entries count toward the 10.
		if (fileUriArrayList.size() > 10)
		{
			runOnUiThread(() ->
			{
				showErrorDialog(getString(R.string.sharing_error_count_files));
				progressBar.setVisibility(View.GONE);
			});
		}
		else
		{
			for (Uri fileUri : fileUriArrayList)
			{
				if (fileUri == null)
					continue;

				// The row is inflated on the calling thread but attached to the list on the UI
				// thread.
				View itemView = LayoutInflater.from(this).inflate(R.layout.sharing_file_item, filesContainer, false);
				runOnUiThread(() -> filesContainer.addView(itemView));

				// Each file's metadata arrives in a callback, which is wrapped in runOnUiThread so
				// the row updates and counter run on the main thread.
				UploadFile.create(this, fileUri, itemView).execute(this, uploadFile -> runOnUiThread(() ->
				{
					++fileCounter;

					uploadFile.getFileIconView().setImageResource(SharingUtils.getFileIconResIdFromExtension(getResources(), uploadFile.getExtension()));
					uploadFile.getFileNameView().setText(uploadFile.getName());
					uploadFile.getFileNameView().setHint(uploadFile.getName());
					uploadFile.getFileSizeView().setText(uploadFile.getSizeString());
					// The status area also removes the row: it cancels any download or upload for
					// the file and drops it from both maps. Send is then disabled if nothing is
					// queued, and the activity closes when no rows remain.
					uploadFile.getUplStatusContainer().setOnClickListener(v ->
					{
						Call call;
						if ((call = downloadRequests.get(uploadFile)) != null)
							call.cancel();
						if ((call = uploadRequests.get(uploadFile)) != null)
							call.cancel();
						downloadRequests.remove(uploadFile);
						uploadRequests.remove(uploadFile);
						runOnUiThread(() -> filesContainer.removeView(uploadFile.getItemView()));
						if (uploadRequests.size() == 0)
							btnSend.setEnabled(false);
						if (filesContainer.getChildCount() == 0)
							finish();
					});

					// Only files passing every check are queued. With a server upload_max_filesize
					// of 2097152, a 3 MiB file gets the limit warning even though it is under
					// FILE_SIZE_LIMIT.
					if (uploadFile.isUnknownFilePath())
						showUploadWarning(uploadFile, getString(R.string.sharing_unsupported_link));
					else if ((uploadFile.getRawSize() > FILE_SIZE_LIMIT) ||
						((uploadMaxFilesize > 0) && (uploadFile.getRawSize() > uploadMaxFilesize)) ||
						((postMaxSize > 0) && (uploadFile.getRawSize() > postMaxSize)))
						showUploadWarning(uploadFile, getString(R.string.sharing_error_limit_file));
					else
					{
						// null marks the file as queued but not started; send will fill it with a
						// Call.
						uploadRequests.put(uploadFile, null);
						btnSend.setEnabled(true);
					}
					// Example: 4 URIs with one null hide the spinner after the third callback.
					if (fileCounter == fileUriArrayList.size() - Collections.frequency(fileUriArrayList, null))
						progressBar.setVisibility(View.GONE);
				}));
			}
		}
	}

	private File createLocalFile(String name)
	{
		// getName strips any directory part, so "a/b/c.txt" becomes c.txt inside the app's files
		// directory.
		return new File(getFilesDir(), new File(name).getName());
	}

	private void downloadFile(UploadFile uploadFile)
	{
		File file = createLocalFile(uploadFile.getName());
		ProgressBar uploadProgress = uploadFile.getUploadProgressView();

		Call call = new AdvancedOkHttpClientBuilder(NetUtils.getOkHttpClientBuilder()).downloadProgress((bytesWritten, totalSize, done) ->
		{
			// The download fills the first half of the bar. With 600 of 1000 bytes received it
			// shows 300 of 1000, and uploadFile continues the second half with (sent + total) / 2.
			long current = bytesWritten / 2;
			uploadProgress.setMax((int) totalSize);
			runOnUiThread(() ->
			{
				uploadProgress.setProgress((int) current);
				uploadFile.getFileSizeView().setText(createProgressValue(current, totalSize));
			});
		}).defaultBuilder().eventListener(new EventListener()
		{
			@Override
			public void responseHeadersEnd(Call call, Response response)
			{
				// The header is checked before the body is read. An oversize length cancels the
				// call, removes the file from both maps, hides its progress and shows the limit
				// warning.
				String contentLength = response.headers().get("Content-Length");
				if ((contentLength != null) && ((Long.valueOf(contentLength) > FILE_SIZE_LIMIT) ||
					((uploadMaxFilesize > 0) && (Long.valueOf(contentLength) > uploadMaxFilesize)) ||
					((postMaxSize > 0) && (Long.valueOf(contentLength) > postMaxSize))))
				{
					downloadRequests.get(uploadFile).cancel();
					downloadRequests.remove(uploadFile);
					uploadRequests.remove(uploadFile);
					runOnUiThread(() -> uploadFile.getUploadProgressContainerView().setVisibility(View.GONE));
					showUploadWarning(uploadFile, getString(R.string.sharing_error_limit_file));
				}
			}
		}).build().newCall(new Request.Builder().url(uploadFile.getWebLink()).build());
		// Registered before enqueue so that the header check and row removal can find the call.
		downloadRequests.put(uploadFile, call);

		call.enqueue(new okhttp3.Callback()
		{
			@Override
			public void onFailure(Call call, IOException e)
			{
				handleError();
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException
			{
				ResponseBody body = response.body();
				if (response.isSuccessful() && (body != null))
				{
					// The body is streamed straight into the local file; a write error goes
					// through handleError instead of uploading.
					try (BufferedSink bufferedSink = Okio.buffer(Okio.sink(file)))
					{
						bufferedSink.writeAll(body.source());
					}
					catch (IOException e)
					{
						handleError();
						return;
					}
					Uri uri = Utils.createFromFile(DiskUploadingActivity.this, file.getPath(), null);
					// A fresh UploadFile is built from the downloaded file and reuses the same row
					// view. Its map entries are moved over from the link-based object before the
					// upload starts with autoDelete and isOnDownloading set.
					UploadFile.create(DiskUploadingActivity.this, uri, uploadFile.getItemView()).execute(DiskUploadingActivity.this, downloadedFile ->
					{
						downloadRequests.put(downloadedFile, downloadRequests.get(uploadFile));
						uploadRequests.put(downloadedFile, uploadRequests.get(uploadFile));
						downloadRequests.remove(uploadFile);
						uploadRequests.remove(uploadFile);
						uploadFile(downloadedFile, file, true, true);
					});
				}
				else
					handleError();
			}

			private void handleError()
			{
				// The partial local file is deleted on every failure path.
				file.delete();
				// A download cancelled here is no longer listed, and its row is already dealt with.
				if (downloadRequests.containsKey(uploadFile))
				{
					runOnUiThread(() -> uploadFile.getUploadProgressContainerView().setVisibility(View.GONE));
					showUploadWarning(uploadFile, getString(R.string.upload_to_disk_fail));
				}
			}
		});
	}

	private void uploadFile(UploadFile uploadFile, File file, boolean autoDelete, boolean isOnDownloading)
	{
		// The upload uses the text currently in the row's name view, falling back to the local
		// file's own name when it is empty.
		String fileName = uploadFile.getFileNameView().getText().toString();
		ProgressBar uploadProgressView = uploadFile.getUploadProgressView();

		Call call = new AdvancedOkHttpClientBuilder(NetUtils.getOkHttpClientBuilder()).basicAuthorization(account.login, account.password).build()
			.newCall(new ProgressRequestBuilder().uploadProgress((bytesWritten, totalSize, done) -> {
						long current = isOnDownloading ? (bytesWritten + totalSize) / 2 : bytesWritten;
						// Only direct uploads set the bar's maximum; after a download the bar
						// keeps the maximum set there.
						if (!isOnDownloading)
							uploadProgressView.setMax((int) totalSize);

						runOnUiThread(() ->
						{
							uploadProgressView.setProgress((int) current);
							uploadFile.getFileSizeView().setText(createProgressValue(current, totalSize));
						});
					})
					.post(new MultipartBody.Builder().addFormDataPart("file", fileName.isEmpty() ? file.getName() : fileName, RequestBody.create(null, file))
							.setType(MultipartBody.FORM)
							.build())
					.url(account.serverUrl.toString() + DISK_UPLOADING_DEFAULT_PATH + DISK_UPLOADING_UPLOAD_ACTION + "&storageId=" + storageId +
							(!folderId.isEmpty() ? "&folderId=" + folderId : ""))
					.build()
			);
		// Replaces the null placeholder so cancel and row removal can reach the running call.
		uploadRequests.put(uploadFile, call);

		call.enqueue(new okhttp3.Callback()
		{
			// Transport failures, unsuccessful responses, bad JSON and any status other than
			// "success" all leave the row in place with a failure warning.
			@Override
			public void onFailure(Call call, IOException e)
			{
				proceed();
				showUploadWarning(uploadFile, getString(R.string.upload_to_disk_fail));
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException
			{
				// proceed runs before the body is examined, so the temporary file is deleted and
				// the progress hidden whatever the outcome.
				proceed();

				ResponseBody body = response.body();
				if (response.isSuccessful() && (body != null))
				{
					try
					{
						JSONObject jsonObject = new JSONObject(body.source().readUtf8());
						if (jsonObject.optString("status", "").equalsIgnoreCase("success"))
						{
							runOnUiThread(() ->
							{
								// A successful upload removes its row, and the activity closes
								// when it was the last one.
								filesContainer.removeView(uploadFile.getItemView());
								if (filesContainer.getChildCount() == 0)
									finish();
							});
						}
						else
							showUploadWarning(uploadFile, getString(R.string.upload_to_disk_fail));
					}
					catch (JSONException e)
					{
						e.printStackTrace();
						showUploadWarning(uploadFile, getString(R.string.upload_to_disk_fail));
					}
				}
				else
					showUploadWarning(uploadFile, getString(R.string.upload_to_disk_fail));
			}

			private void proceed()
			{
				if (autoDelete)
					file.delete();
				runOnUiThread(() -> uploadFile.getUploadProgressContainerView().setVisibility(View.GONE));
			}
		});
	}

	private void updateSelectedFolderData(String name, String sid, String id)
	{
		// The fields are set on the calling thread, which may be a network callback or
		// onActivityResult, while the label is updated on the UI thread.
		storageId = sid;
		folderId = id;
		runOnUiThread(() -> selectedFolderView.setText(name));
	}

	private void cancelAllUploads()
	{
		// null values belong to files that were queued but never started, so they are skipped
		// before the activity closes.
		for (Call downloadCall : downloadRequests.values())
		{
			if (downloadCall != null)
				downloadCall.cancel();
		}
		for (Call uploadCall : uploadRequests.values())
		{
			if (uploadCall != null)
				uploadCall.cancel();
		}
		finish();
	}

	private String createProgressValue(long current, long total)
	{
		// -1 stands for an unknown total and is shown as 0 bytes.
		return Formatter.formatFileSize(this, current) + " / " + Formatter.formatFileSize(this, (total == -1 ? 0 : total));
	}

	private void showUploadWarning(UploadFile uploadFile, @Nullable String warningMsg)
	{
		// This may be called from any thread. With a message, the size text is hidden and the
		// status text shown; a null or empty message just restores the size text.
		runOnUiThread(() ->
		{
			TextView fileSizeView = uploadFile.getFileSizeView();
			uploadFile.getUplStatusImageView().setImageResource(R.drawable.upload_warning_icon);
			if (!TextUtils.isEmpty(warningMsg))
			{
				TextView fileStatusView = uploadFile.getFileStatusView();
				fileStatusView.setText(warningMsg);
				fileSizeView.setVisibility(View.GONE);
				fileStatusView.setVisibility(View.VISIBLE);
			}
			else
				fileSizeView.setText(uploadFile.getSizeString());
		});
	}

	private void showErrorDialog(String text)
	{
		View dialogLayout = LayoutInflater.from(this).inflate(R.layout.upload_dialog, null);
		ImageView icon = dialogLayout.findViewById(R.id.upload_dialog_icon);
		TextView dialogText = dialogLayout.findViewById(R.id.uplod_dialog_text);
		TextView button = dialogLayout.findViewById(R.id.upload_dialog_green_button);
		icon.setImageResource(R.drawable.upload_error_icon);
		dialogText.setText(text);
		button.setText(getString(R.string.sharing_upload_close));
		// Not cancelable, so only the button dismisses the dialog, and that also finishes the
		// activity.
		AlertDialog dialog = new AlertDialog.Builder(this).setView(dialogLayout).setCancelable(false).create();
		button.setOnClickListener(clicked -> {
			dialog.dismiss();
			finish();
		});
		dialog.show();
	}

	private void hideProgressAndClose(String text)
	{
		// The message is reported through FabricUtils before the spinner is hidden and the
		// activity closed.
		FabricUtils.logException(new Exception(text));
		runOnUiThread(() ->
		{
			progressBar.setVisibility(View.GONE);
			finish();
		});
	}

	private String createErrorFromResponse(Response response)
	{
		return response != null ? "status_code = " + response.code() + "\nbody = " + response.body() : "response == null";
	}

	private void init()
	{
		// Crash reporting, including native crashes, is set up before any other work in onCreate.
		Fabric.with(this, new Crashlytics(), new CrashlyticsNdk());
		AccountStorage.init(this);
		NetUtils.init(this);
	}
}
