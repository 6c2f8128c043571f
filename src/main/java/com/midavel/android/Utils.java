/*
 * Static helpers for an Android app, grouped around URLs, files, bitmaps, colors, intents and a
 * few format conversions. URL input usually enters through makeValidUrl, which adds a missing
 * scheme and passes the string to encodeURL; encodeURL normalizes and percent-encodes each part
 * and remembers the result in encodedURLCache for the life of the process. Image loading is a
 * chain: getResizedBitmap calls getSampleSize, getBitmap, getExifOrientation, getScaledBitmap and
 * rotateImage in that order, and the scaling and rotating steps recycle the bitmap they are given.
 * Camera and gallery entry points first check the runtime permission, request it if needed, and
 * continue from the first grant result. Several helpers read resources through the static
 * AppActivity.instance, so that activity must exist before they are called.
 */
package com.midavel.android;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.media.ExifInterface;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.amulyakhare.textdrawable.TextDrawable;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.accounts.UserAccount;
import com.midavel.android.auth.Authorization;
import com.midavel.android.auth.OperationProgressFragment;
import com.midavel.android.controllers.DisplayInfo;
import com.midavel.android.fragments.TopmostFragments;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.jscore.component.stack_js_component.list.ListItemImageModel;
import com.midavel.android.jscore.component.stack_js_component.list.ResolveImageFromParams;
import com.midavel.android.navigation.Page;
import com.midavel.android.posting_form.GalleryFragment;
import com.midavel.tools.fabric.FabricUtils;
import com.midavel.tools.functional.Fn;
import com.midavel.tools.permissions.RuntimePermissionHelper;
import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.googlecode.totallylazy.Option;

import flexjson.JSONSerializer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.IDN;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

public class Utils {

	/**
	 * Receives the outcome of timedCall on the background thread that waited for it; success is
	 * false and result is null after a timeout, an interruption or an exception thrown by the
	 * task.
	 */
	public interface TimedCallCallback<T> {
	    void onResult(boolean success, T result);
    }

	/**
	 * Handler bound to the main looper, so anything posted through it runs on the UI thread
	 * whichever thread posts it.
	 */
	public static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

	/**
	 * Preference key shared by allowDebugJsContext, which writes it, and isAllowDebugJsContext,
	 * which reads it with a default of false.
	 */
	public static final String FLAG_ALLOW_DEBUG = "allow_debug_js_context";

	protected static final Pattern VALID_EMAIL_ADDRESS_REGEX =
		Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
	
    /**
     * A null username throws NullPointerException from Pattern.matcher.
     */
    public static boolean validateEmail(String username) {
        Matcher matcher = VALID_EMAIL_ADDRESS_REGEX.matcher(username);
        return matcher.find();
    }
    
    /**
     * Вычисляет оптимальный размер шрифта для вписывания текста в данную ширину.
     * 
     * @param disp
     * @param text
     * @param maxWidth
     * @return оптимальный размер шрифта в пикселях
     */
    public static float getSizeFitText(DisplayInfo disp, 
    		String text, int maxWidth) {
	
        // A fresh default Paint is used, so widths are measured with the default typeface and no
        // other text style.
        Paint textPaint = new Paint(); 
        
        if (maxWidth <= 0)
        	return 0;

        // Binary search over text size in pixels: every value the loop assigns to lowerLimit
        // measured narrower than maxWidth, and every value assigned to higherLimit measured at
        // least maxWidth. For example, with maxWidth 300 and scale factor 2 the bounds start at 4
        // and 300, the first probe is 152, and halving stops once the bounds are at most 5 pixels
        // apart.
        float lowerLimit = disp.getScaleFactor() * 2;
        float higherLimit = maxWidth;

        // усекаем, пока разница границ больше 5 пикселей
        while (higherLimit - lowerLimit > 5) {
            float textSize = (lowerLimit + higherLimit)/2;
            textPaint.setTextSize(textSize);

            if (textPaint.measureText(text) < maxWidth) {
            	// добавить к нижней границе
            	lowerLimit = textSize;
            } else {
            	// отнять из верхней границы
            	higherLimit = textSize;
            }
        }
        
        // уменьшение размера на 10 пк
        return lowerLimit - 10;
    }
    
	/**
	 * Кодирует данный URL, с некоторыми модификациями
	 * @param s исходная строка URL
	 * @return 
	 * <p>
	 * Убирает лишние слэши, кодирует части пути, параметры запроса и якорь,
	 * включая кириллицу. Имя хоста переводится в punycode.
	 * Результаты кэшируются.
	 * </p>
	 */
	public static String encodeURL(String s) {
		// UTF-8 support is required on every Java platform, so the exception path is not expected;
		// if it happens the input is returned unchanged.
		try {			
			s = encodeURL_internal(s);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return s;
	}
	
	/**
	 * Maps each raw input string to its encoded form; entries are only added, so each distinct
	 * input stays cached for the whole process run.
	 */
	private final static HashMap<String, String> encodedURLCache = new HashMap<String, String>();

	private static final Pattern excessiveSlashURLPattern = Pattern.compile("([^:])/{2,}");

	/**
	 * Pipeline: collapse slashes, protect stray percent signs and plus signs, decode everything
	 * once, then split into scheme, path components, query parameters and fragment and encode each
	 * piece separately. Decoding first means input that is already encoded is not encoded twice:
	 * "a%20b" decodes to "a b" and is encoded back to "a%20b".
	 */
	private static String encodeURL_internal(String s) throws UnsupportedEncodingException {
		// The cache is keyed by the original string, which is why key keeps a copy before s is
		// rewritten below.
		String cached = encodedURLCache.get(s);
		if (cached != null)
			return cached;

		final String key = s;

		encodeURL_log("-------------------------------------");
		encodeURL_log(String.format("encoding '%s' ...", s));
		
		// кодируем процент, убираем лишние слэши, кодируем +
		s = excessiveSlashURLPattern.matcher(s).replaceAll("$1/"); // '//' -> '/' 
		// A percent sign not followed by two hex digits would make URLDecoder throw
		// IllegalArgumentException, so it is escaped first: "50%off" becomes "50%25off" and
		// decodes back to "50%off".
		s = s.replaceAll("%(?![0-9a-fA-F]{2})", "%25");
		// дополнительное кодирование +
		s = s.replaceAll("\\+", "%2B");
		 
		// The literal '+' was turned into "%2B" just above so that URLDecoder restores it as '+'
		// rather than turning it into a space.
		s = URLDecoder.decode(s, "UTF-8");

		StringBuilder sb = new StringBuilder();
		
		int pos;

		// читаем схему URL
		pos = s.indexOf(':');
		// The scheme is everything before the first colon and is copied as is, without encoding.
		String proto = pos >= 0 ? s.substring(0, pos) : "";
		sb.append(proto + ":");
		
		// разбиваем на адрес и вопрос
		String locationPart, questionPart = null;

		// The question mark is searched only after the scheme's colon, so everything from it
		// onward is treated as the query.
		int posQuestion = s.indexOf('?', pos + 1);
		if (posQuestion >= 0) {
			locationPart = s.substring(pos + 1, posQuestion);
			questionPart = s.substring(posQuestion + 1);
		} else
			locationPart = s.substring(pos + 1);
		
		String location = null;
		
		// разделяем адрес на части ... кодируем каждую из его частей
		String[] pathComponents = locationPart.split("/", -1);
		
		encodeURL_log(String.format("pathComponents = [%s]", StringUtils.join(pathComponents, ",")));
		
		// якорь
		String frag = null;

		// the first non-empty path component might contain a domain, which may include non-ASCII characters, which
		// have to be converted to punycode
		boolean hostPending = true;

		for (int i = 0; i < pathComponents.length; ++i) {
			String pc = pathComponents[i];

			if (!pc.isEmpty() && hostPending) {
				// IDN conversion
				int portPos = pc.indexOf(':');
				if (portPos < 0) {
					portPos = pc.length();
				}
				try {
					String hostName = IDN.toASCII(pc.substring(0, portPos));
					pc = hostName + pc.substring(portPos);
				} catch (IllegalArgumentException ignored) {}

				hostPending = false;
			} else {
				// ищем и отделяем параметры шаблона #name#
				String[] pcs = splitByHashTemplates(pc);
				for (int j = 0; j < pcs.length; ++j) {
					String pcc = pcs[j];
					
					if (isHashTemplate(pcc))
						continue;

					// ищем и отделяем якорь
					if ((pos = pcc.indexOf('#')) >= 0 && frag == null) {
						frag = pcc.substring(pos + 1);
						pcc = pcc.substring(0, pos);
					}
					
					pcs[j] = encodeUrlPart(pcc);
				}
				
				pc = StringUtils.join(pcs);
				
				encodeURL_log(String.format("component parts = [%s]", StringUtils.join(pcs, ",")));
			}
			
			pathComponents[i] = pc;	
			
			encodeURL_log(String.format("pathComponents[%d] = %s", i, pathComponents[i]));
		}
		location = StringUtils.join(pathComponents, '/');
		
		sb.append(location);
		
		encodeURL_log(String.format("path = %s", location));
		
		String query = null;
		// A query is rebuilt only while no fragment has been taken from the path.
		if (questionPart != null && frag == null) {
			// разделяем вопросительную часть на параметры
			String[] parameters = questionPart.split("&");
			
			encodeURL_log(String.format("questionPart = %s", questionPart));
			encodeURL_log(String.format("parameters = [%s]", StringUtils.join(parameters, ",")));
			
			for (int i = 0; i < parameters.length; ++i) {
				String[] pcs = splitByHashTemplates(parameters[i]);
				
				boolean isValue = false;
				
				for (int j = 0; j < pcs.length; ++j) {
					String pcc = pcs[j];
					
					// не трогаем шаблоны
					if (isHashTemplate(pcc))
						continue;
					
					// ищем и отделяем якорь
					if ((pos = pcc.indexOf('#')) >= 0 && frag == null) {
						frag = pcc.substring(pos + 1);
						pcc = pcc.substring(0, pos);
					}

					boolean encodeWhole = true;

					// если еще не нашли = - кодируем целым блоком
					if (!isValue) {
						isValue = (pos = pcc.indexOf('=')) >= 0;
						if (isValue) {
							pcc = encodeUrlPart(pcc.substring(0, pos)) + 
								  "=" + 
								  encodeUrlPart(pcc.substring(pos + 1));
							encodeWhole = false;
						}
					}
					
					if (encodeWhole)
						pcc = encodeUrlPart(pcc);
					
					pcs[j] = pcc;
				}
				
				parameters[i] = StringUtils.join(pcs);

				encodeURL_log(String.format("param parts = [%s]", StringUtils.join(pcs, ",")));
				
				encodeURL_log(String.format("parameters[%d] = %s", i, parameters[i]));
			}

			query = StringUtils.join(parameters, "&");

			encodeURL_log(String.format("query = %s", query));
		}
		
		if (query != null)
			sb.append("?" + query);
		
		// The fragment goes last and is encoded like any other part.
		if (frag != null)
			sb.append("#" + encodeUrlPart(frag));
		
		String r = sb.toString();
		// The finished string is cached under the untouched input, so the same input returns this
		// exact value next time.
		encodedURLCache.put(key, r);

		return r;
	}
	
	/**
	 * URLEncoder produces form encoding, where a space becomes '+'; a literal '+' is already "%2B"
	 * by then, so the replacement turns only spaces into "%20". Every character other than
	 * letters, digits and ". - * _" is escaped, including ':' inside path pieces.
	 */
	private static String encodeUrlPart(String pcc) throws UnsupportedEncodingException {
		return URLEncoder.encode(pcc, "UTF-8").replaceAll("\\+", "%20");
	}
	
	/**
	 * A lone "#" also counts, because it both starts and ends with '#'.
	 */
	private static boolean isHashTemplate(String pcc) {
		return pcc.startsWith("#") && pcc.endsWith("#");
	}
	
	/**
	 * Splits a string into alternating plain pieces and #name# templates, keeping empty pieces at
	 * either end, so joining the result always gives back the input. For example "a#x#b#y#c" gives
	 * ["a", "#x#", "b", "#y#", "c"], and a string with fewer than two '#' comes back as a
	 * one-element array.
	 */
	private static String[] splitByHashTemplates(String s) {
		String[] r = {};
		boolean foundTemplate = false;

		for (int start = 0;;) {
			int s0 = s.indexOf('#', start);
			int s1 = s0 >= 0 ? s.indexOf('#', s0 + 1) : -1;
			if (s0 >= 0 && s1 >= 0) {
				r = ArrayUtils.add(r, s.substring(start, s0));
				start = s1 + 1;
				r = ArrayUtils.add(r, s.substring(s0, start));
				foundTemplate = true;
			} else {
				if (!foundTemplate)
					r = ArrayUtils.add(r, s);
				else
					r = ArrayUtils.add(r, s.substring(start));
				break;
			}
		}
		
		return r;
	}
	
	/**
	 * Обработчик строк тэгов
	 * ",,,first,,second,,,,third,,," -> "first, second, third"
	 * @param tags
	 * @return
	 */
	public static String parseTags(String tags) {
		// split(",") drops trailing empty pieces and the length check skips the rest; whitespace
		// is not trimmed, so "a, b" gives "a,  b" with two spaces.
		String[] result = tags.split(",");
		String sr = "";
		for (String s : result) {
			if (s.length() > 0) {
				if (sr.length() == 0) 
					sr = s;
				else
					sr += ", " + s;
			}
		}
		return sr;
	}
	
	private static <L, R> ImmutablePair<L, R> cons(L left, R right) {
		return new ImmutablePair<L, R>(left, right);
	}
	
	/**
	 * Arrays.asList returns a fixed-size list backed by the varargs array, so add and remove
	 * throw.
	 */
	private static <T> List<T> list(T... items) {
		return Arrays.asList(items);
	}
	
	/**
	 * The double-brace map is an anonymous HashMap subclass built again on every call; an unknown
	 * key or null gets the default icon, and "cross" shares the delete icon.
	 */
	public static int getIconResource(String key) {
		Integer resource = new HashMap<String, Integer>() {{
			put("settings", R.drawable.menu_icon_settings);
			put("edit",     R.drawable.menu_icon_edit);
			put("delete",   R.drawable.menu_icon_delete);
			put("cross",    R.drawable.menu_icon_delete);
			put("filter",   R.drawable.menu_icon_filter);
			put("photo",    R.drawable.menu_icon_photo);
			put("file",     R.drawable.menu_icon_file);
			put("add",      R.drawable.menu_icon_add);
			put("user",     R.drawable.menu_icon_user);
			put("play",     R.drawable.menu_icon_play);
			put("pause",    R.drawable.menu_icon_pause);
			put("cancel",   R.drawable.menu_icon_cancel);
			put("finish",   R.drawable.menu_icon_finish);
			put("check",    R.drawable.menu_icon_check);
			put("checkbox", R.drawable.menu_icon_checkbox);
			put("reload",   R.drawable.menu_icon_reload);
			put("glasses",  R.drawable.menu_icon_glasses);
		}}.get(key);
		return resource != null ? resource : R.drawable.default_menu_icon;
	}
	
	/**
	 * Both strings go through encodeURL first, so spelling differences that encoding removes, such
	 * as doubled slashes or unencoded spaces, do not count; any exception during parsing gives
	 * false.
	 */
	public static boolean equalsIgnoreCaseUrls(String first, String second)
	{
		boolean result = false;

		try {
			first = encodeURL(first);
			second = encodeURL(second);
			
			URL firstUrl = new URL(first), secondUrl = new URL(second);
			if (firstUrl.equals(secondUrl))
				result = true;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Returns an open stream that the caller must close, or null when the URL is malformed or the
	 * connection or read fails.
	 */
	public static InputStream getFileStream(Context context, String fileUrl) {
		URL url = null;
		try {
			url = new URL(fileUrl);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}

		InputStream inputStream = null;

		URLConnection urlConnection = null;
		try {
			urlConnection = url.openConnection();

			// When the boolean resource usingAppAccounts is true and an account is stored, an HTTP
			// Basic header carries base64 of "login:password". NO_WRAP keeps the value on one
			// line, and the header must be set before getInputStream opens the connection.
			boolean usingAppAccounts = context.getResources().getBoolean(R.bool.usingAppAccounts);

			if (usingAppAccounts) {
				UserAccount user = AccountStorage.fromPreferences(context);

				if (user != null) {
					urlConnection.setRequestProperty("Authorization",
							"Basic " + Base64.encodeToString((user.login + ":" + user.password).getBytes(), Base64.NO_WRAP));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		try {
			inputStream = urlConnection.getInputStream();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return inputStream;
	}

	/**
	 * The array is created with klass as its component type and filled with the raw JSON values,
	 * so a value of another type throws ArrayStoreException; for example, String with ["a", 1]
	 * fails at index 1. A primitive class fails at the Object[] cast.
	 */
	public static <T> T[] jsonArrayToNative(Class<T> klass, JSONArray array) throws JSONException {
		Object[] a = (Object[])Array.newInstance(klass, array.length());
		for (int i = 0; i < a.length; ++i) {
			a[i] = array.get(i);
		}
		return (T[])a;
	}
	
	/**
	 * The context must be an Activity because of the cast. The first running process whose name
	 * equals the package name is used, and its dalvik PSS, shared dirty and private dirty (in KB)
	 * are summed and divided by 1024; for example, 20480 + 1024 + 4096 KB gives 25.0. Returns -1
	 * when no process matches.
	 */
	public static float memoryMegabytesUsed(final Context context) {
		Activity activity = (Activity)context;
		ActivityManager manager = (ActivityManager)activity.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = Fn.filter(manager.getRunningAppProcesses(), new Fn.Filter<ActivityManager.RunningAppProcessInfo>() {
			@Override
			public Boolean apply(ActivityManager.RunningAppProcessInfo value) {
				return value.processName.equals(context.getPackageName());
			}
		});
		float result = -1;

		if (!processes.isEmpty()) {
			ActivityManager.RunningAppProcessInfo processInfo = processes.get(0);
			int[] memoryPids = new int[] { processInfo.pid };
			Debug.MemoryInfo memoryInfo = manager.getProcessMemoryInfo(memoryPids)[0];
			result = (memoryInfo.dalvikPss + memoryInfo.dalvikSharedDirty + memoryInfo.dalvikPrivateDirty) / 1024.0f;
		}

		return result;
	}

	public static void allowDebugJsContext(@NonNull Activity activity, boolean value) {
		// getPreferences uses a file private to the activity's class, so a flag set from one
		// activity class is not seen from another.
		SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
		preferences.edit().putBoolean(FLAG_ALLOW_DEBUG, value).apply();
	}

	public static boolean isAllowDebugJsContext(@NonNull Activity activity) {
		SharedPreferences preferences = activity.getPreferences(Context.MODE_PRIVATE);
		return preferences.getBoolean(FLAG_ALLOW_DEBUG, false);
	}

	/**
	 * Tries three locations in order: the shared external directory of this type, the app's own
	 * external directory of this type, and a subfolder of internal storage. Each is used only if
	 * it already is a directory or mkdirs succeeds, and null is returned after logging if all
	 * three fail.
	 */
	public static File getDirectory(Context context, String type) {
		File result = Environment.getExternalStoragePublicDirectory(type);

		if (!result.isDirectory()) {
			if (!result.mkdirs()) {
				result = context.getExternalFilesDir(type);
				if (result == null || !result.isDirectory()) {
					if (result == null || !result.mkdirs()) {
						result = new File(context.getFilesDir(), type);
						if (!result.isDirectory()) {
							if (!result.mkdirs()) {
								Log.e("Utils", "Failed to get or create dir of type " + type);
								result = null;
							}
						}
					}
				}
			}
		}

		return result;
	}

	public static boolean openFile(Context context, File file) {
		boolean result = false;
		String ext = FilenameUtils.getExtension(file.getPath());
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());

		Intent intent = new Intent(Intent.ACTION_VIEW);

		Uri uri;
		try {
			uri = createFromFile(context, file);
			if (mimeType == null) {
				mimeType = "*/*";
			}
		} catch (IllegalArgumentException e) {
			// FileProvider throws IllegalArgumentException for a file outside its configured
			// paths; that case is logged and reported as false.
			FabricUtils.logException(e);
			return result;
		}

		// NEW_TASK lets this start from a non-activity context, and the read grant lets the viewer
		// open the content URI.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_GRANT_READ_URI_PERMISSION);

		intent.setDataAndType(uri, mimeType);

		// Returns true only when some activity can handle the intent; otherwise nothing is
		// started.
		if (intent.resolveActivity(context.getPackageManager()) != null) {
			context.startActivity(intent);
			result = true;
		}

		return result;
	}

	public static Uri createFromFile(Context context, File file) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			return FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
		}
		return Uri.fromFile(file);
	}

	/**
	 * Always uses the FileProvider URI regardless of version; the MIME type may be null for an
	 * unknown extension. The chooser is shown with no title.
	 */
	public static void shareFile(Context context, File file) {
		String ext = FilenameUtils.getExtension(file.getName());
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
		intent.setDataAndType(uri, mimeType);
		intent.putExtra(Intent.EXTRA_STREAM, uri);

		// на старых версиях разрешение на URI выдаётся каждому получателю явно
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			for (ResolveInfo resolveInfo : context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY)) {
				context.grantUriPermission(resolveInfo.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		}

		context.startActivity(Intent.createChooser(intent, null));
	}

	/**
	 * Copies in 1 KB chunks and returns true only after the whole source has been read; both
	 * streams are closed in finally, and a partly written target is left in place on failure.
	 */
	public static boolean copyFile(File from, File to) {
		BufferedInputStream in = null;
		BufferedOutputStream out = null;
		boolean result = false;

		try {
			in = new BufferedInputStream(new FileInputStream(from.getPath()));
			out = new BufferedOutputStream(new FileOutputStream(to));

			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			result = true;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			com.midavel.tools.Utils.closeQuietly(in);
			com.midavel.tools.Utils.closeQuietly(out);
		}

		return result;
	}

	/**
	 * The file must have a parent path, since getParentFile() is dereferenced. Returns true when
	 * the file already existed or was created after its parent directories were ensured.
	 */
	public static boolean createFile(File fileToCreate) {
		boolean result = false;
		try {
			File parent = fileToCreate.getParentFile();
			if (parent.isDirectory() || parent.mkdirs()) {
				if (fileToCreate.exists() || fileToCreate.createNewFile()) {
					result = true;
				}
			}
		} catch (IOException e) {
			FabricUtils.logException(e);
		}
		return result;
	}

	/**
	 * Returns what Bitmap.compress reports; quality is ignored by lossless formats such as PNG.
	 * The stream is closed in every case.
	 */
	public static boolean saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality, File file) {
		boolean result = false;
		FileOutputStream outputStream = null;

		try {
			try {
				outputStream = new FileOutputStream(file);
				result = bitmap.compress(format, quality, outputStream);
			} catch (IOException e) {
				e.printStackTrace();
			}
		} finally {
			com.midavel.tools.Utils.closeQuietly(outputStream);
		}
		return result;
	}

	/**
	 * The decision rests only on the extension in the name, looked up in the platform's MIME
	 * table; "clip.mp4" maps to a "video/..." type and gives true.
	 */
	public static boolean isVideo(String url)
	{
		String type = URLConnection.guessContentTypeFromName(url);
		return (type != null && type.startsWith("video"));
	}

	/**
	 * A drawable resource named imageModel.name takes priority, then the URL is fetched through
	 * Fresco, and otherwise the callback gets null. imageModel.url must be non-null because
	 * isEmpty() is called on it. mutate() gives this caller its own drawable state, so tinting it
	 * does not change other drawables built from the same resource.
	 */
	public static void resolveDrawable(@NonNull final Context context, ListItemImageModel imageModel, final ResolveImageFromParams resolveImageFromParams) {
		int resourceId = context.getResources().getIdentifier(imageModel.name, "drawable", context.getPackageName());
		if (resourceId != 0) {
			resolveImageFromParams.onImageResolved(context.getResources().getDrawable(resourceId).mutate());
		} else if (!imageModel.url.isEmpty()) {
			final ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(UrlRecognizer.getFinalURL(imageModel.url))).build();
			final DataSource<CloseableReference<CloseableImage>> dataSource = Fresco.getImagePipeline().fetchDecodedImage(imageRequest, null);
			// With CallerThreadExecutor the callback runs on whichever thread delivers the result,
			// not necessarily the UI thread; the data source is closed after every outcome.
			dataSource.subscribe(new BaseBitmapDataSubscriber() {
				@Override
				public void onNewResultImpl(@Nullable Bitmap bitmap) {
					if (bitmap == null) {
						resolveImageFromParams.onImageResolved(null);
						dataSource.close();
						return;
					}
					resolveImageFromParams.onImageResolved(new BitmapDrawable(context.getResources(), bitmap));
					dataSource.close();
				}

				@Override
				public void onFailureImpl(DataSource dataSource) {
					resolveImageFromParams.onImageResolved(null);
					dataSource.close();
				}
			}, CallerThreadExecutor.getInstance());
		} else {
			resolveImageFromParams.onImageResolved(null);
		}
	}


	/**
	 * Each call starts a new thread that hands a FutureTask to the executor and blocks for up to
	 * the timeout. On timeout the task is not cancelled, and the callback runs on that waiting
	 * thread.
	 */
	public static <T> void timedCall(final ExecutorService executorService, final long timeout, final TimeUnit timeUnit, final Callable<T> task, final TimedCallCallback<T> callback) {
		// One-element arrays let the anonymous thread write results into variables that must be
		// effectively final.
		final Exception[] exception = {null};
		final Object[] result = {null};

		Thread thread = new Thread() {
			@Override
			public void run() {
				final FutureTask<T> future = new FutureTask<T>(task);
				executorService.execute(future);

				try {
					result[0] = future.get(timeout, timeUnit);

				} catch (InterruptedException | ExecutionException | TimeoutException e) {
					exception[0] = e;
				}

				if (exception[0] != null) {
					exception[0].printStackTrace();
				}

				if (callback != null) {
					// The cast is unchecked; on failure result[0] is still null.
					callback.onResult(exception[0] == null, (T)result[0]);
				}
			}
		};

		thread.start();
	}


	public static boolean urlHasScheme(String aUrl) {
		return schemePattern.matcher(aUrl).find();
	}
	private static final Pattern schemePattern = Pattern.compile("^(\\w+)://");

	/**
	 * The fallback scheme comes from a string resource read through AppActivity.instance.
	 */
	public static URL makeValidUrl(String aUrlString) {
		return makeValidUrl(aUrlString, getResourceString(R.string.defaultUrlProtocol));
	}
	public static URL makeValidUrl(String aUrlString, String aFallbackProtocol) {
		return makeValidUrl(dummyUrl, aUrlString, aFallbackProtocol);
	}
	public static URL makeValidUrl(URL aBaseUrl, String aUrlString) {
		return makeValidUrl(aBaseUrl, aUrlString, getResourceString(R.string.defaultUrlProtocol));
	}
	public static URL makeValidUrl(URL aBaseUrl, String aUrlString, String aFallbackProtocol) {
		String s = aUrlString;

		// insert protocol if needed
		if (!schemePattern.matcher(s).find()) {
			final String prefix = aFallbackProtocol + "://";
			String insertedHost = "";
			if (s.startsWith("/")) {
				insertedHost = aBaseUrl.getAuthority();
			}
			s = prefix + insertedHost + s;
		}

		// encode URL parts if needed
		try {
			return new URL(encodeURL(s));
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Base URL passed by the overloads that take none; its authority is read only for strings
	 * starting with '/'. It stays null if the static block below fails.
	 */
	private static URL dummyUrl = null;
	static {
		try {
			dummyUrl = new URL("http://");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keeps host, port and path only, so query, fragment and user info are dropped; an unknown
	 * protocol gives MalformedURLException and null.
	 */
	public static URL setUrlProtocol(URL aUrl, String aProtocol) {
		URL url = null;

		try {
			url = new URL(aProtocol, aUrl.getHost(), aUrl.getPort(), aUrl.getPath());
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return url;
	}

	/**
	 * Keeps protocol, host and port, so path, query, fragment and user info are all dropped; a
	 * failure is rethrown unchecked.
	 */
	public static URL removeUrlPath(URL aUrl) {
		try {
			return new URL(aUrl.getProtocol(), aUrl.getHost(), aUrl.getPort(), "");
		} catch (MalformedURLException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/**
	 * Append a path to an existing URL
	 *
	 * @param aUrl full url
	 * @param aPath path to append
	 * @return full url with appended path
	 */
	public static URL appendUrlPath(final URL aUrl, final String aPath) {
		if (aUrl == null) {
			return null;
		}
		URL inputUrl = aUrl;

		try {
			final String urlAsString = inputUrl.toString();
			if (Character.toString(urlAsString.charAt(urlAsString.length() - 1)).equals("/")) {
				inputUrl = new URL(urlAsString.substring(0, urlAsString.length() - 1));
			}
			return new URL(inputUrl, inputUrl.getPath() + aPath);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		return null;
	}

	public static String getPrettyUrl(URL aUrl) {
		return String.format("%s://%s%s%s", aUrl.getProtocol(), aUrl.getHost(), formatPortIfNotDefault(aUrl, ":%s"), aUrl.getPath());
	}

	/**
	 * Java's \s matches only ASCII whitespace by default (space, tab, line breaks, form feed,
	 * vertical tab), so a non-breaking space is not found.
	 */
	private static final Pattern whiteSpacePattern = Pattern.compile("\\s");

	public static boolean containsWhitespace(String string) {
		return whiteSpacePattern.matcher(string).find();
	}

	/**
	 * Requires AppActivity.instance to be set, so the URL helpers that use the default protocol
	 * fail before that activity exists.
	 */
	private static String getResourceString(int aId) {
		return AppActivity.instance.getResources().getString(aId);
	}
	public static boolean getResourceBoolean(int aId) {
		return AppActivity.instance.getResources().getBoolean(aId);
	}

	public static String formatPortIfNotDefault(URL aUrl, String aFormat) {
		final int port = aUrl.getPort();
		if (port == -1 || port == aUrl.getDefaultPort()) {
			return "";
		} else {
			return String.format(aFormat, port);
		}
	}

	/**
	 * A thread without a looper has a null myLooper() and gives false.
	 */
	public static boolean isInMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * String.replace swaps every literal occurrence of each placeholder, the language taken from
	 * preferences and the version fixed at "25".
	 */
	public static String getCheckoutUrlPath() {
		return getResourceString(R.string.checkoutUrlPath)
			.replace(getResourceString(R.string.checkoutUrlPlaceholder_language), AppActivity.instance.mPref.getBitrixMobileLanguage())
			.replace(getResourceString(R.string.checkoutUrlPlaceholder_bitrixMobileApiVersion), "25")
		;
	}

	/**
	 * Keys are Android ISO 639-1 codes; some values differ from the key, e.g. "uk" maps to "ua"
	 * and "pt" to "br".
	 */
	private static final Map<String, String> BITRIX_MOBILE_LANGUAGE_CODE_BY_ANDROID_CODE = new HashMap<String, String>() {
		{
			put("uk", "ua");
			put("es", "la");
			put("de", "de");
			put("ru", "ru");
			put("pt", "br");
			put("nl", "nl");
			put("fr", "fr");
			put("pl", "pl");
		}
	};

	/**
	 * Codes missing from the table, such as "en", throw IllegalArgumentException rather than
	 * returning a fallback.
	 */
	public static String languageCodeFromAndroidToBitrixMobile(String aIso639_1Code) {
		if (!BITRIX_MOBILE_LANGUAGE_CODE_BY_ANDROID_CODE.containsKey(aIso639_1Code)) {
			throw new IllegalArgumentException(String.format("don't know what BitrixMobile language code corresponds to Androids '%s' (ISO_639-1)", aIso639_1Code));
		}
		return BITRIX_MOBILE_LANGUAGE_CODE_BY_ANDROID_CODE.get(aIso639_1Code);
	}
	
	/**
	 * Accepts dotted identifiers such as "app.ui.refresh"; with matches() the whole name must fit,
	 * so names with parentheses, spaces or semicolons are refused.
	 */
	private final static Pattern jsFunctionNamePattern = Pattern.compile("\\w+(\\.\\w+)*");
	
	public static void executeJsFunction(CordovaWebView view, final String aFunctionName, final Object... aParams) {
		if (!jsFunctionNamePattern.matcher(aFunctionName).matches()) {
			throw new RuntimeException(String.format("invalid JavaScript function name '%s'", aFunctionName));
		}

		// JSONObject and JSONArray are written with toString, and everything else is
		// deep-serialized to JSON, so ("app.show", "hi", 3) sends app.show("hi",3);.
		String callArguments = StringUtils.join(
				Fn.map(aParams, new Fn.Unary<String, Object>() {
					@Override
					public String apply(Object value) {
						if (value instanceof JSONObject || value instanceof JSONArray)
							return value.toString();

						return new JSONSerializer().deepSerialize(value);
					}
				}), ",");

		String script = String.format("%s(%s);", aFunctionName, callArguments);

		view.sendJavascript(script);
	}

	public static void restartTheApp(AppActivity appActivity) {
		Intent startIntent = appActivity.getIntent();
		// The launch intent is copied into a PendingIntent fired one second later by AlarmManager,
		// which outlives this process; CANCEL_CURRENT replaces any earlier one with request code
		// 0.
		PendingIntent pendingIntent = PendingIntent.getActivity(appActivity, 0, new Intent(startIntent), PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		AlarmManager mgr = (AlarmManager)appActivity.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, pendingIntent);
		// Killing the process comes after the alarm is set, so the restart is already registered
		// with the system.
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	public static void showOperationProgress() {
		showOperationProgress("");
	}
	/**
	 * The overlay is found by fragment class in TopmostFragments, and the message travels as the
	 * "message" argument; the no-argument form sends an empty message.
	 */
	public static void showOperationProgress(String message) {
		Bundle args = new Bundle();
		args.putString("message", message);
		TopmostFragments.show(OperationProgressFragment.class, args);
	}
	public static void hideOperationProgress() {
		TopmostFragments.remove(OperationProgressFragment.class);
	}

	@StringRes
	public static int getAuthorizationResponseMessage(Authorization.Response aResponse) {
		switch (aResponse.responseStatus) {
			case NoConnection: return R.string.noInternetConnection;
			case UriFormatNotSupported: return R.string.errorInvalidUrlFormat;
			case NotAuthData: return R.string.serverConnectionError;
			case StatusFail: return R.string.invalid_auth;
			case NotExecutedRequest: return R.string.error_unreachable_server;
			default: return R.string.oops_authorization_is_failed;
		}
	}

	/**
	 * digitGroups is floor(log base 1024 of bytes): 1536 gives 1 and prints "1.5 KiB", and 1023
	 * gives 0 and prints "1,023 B". The largest long reaches group 6 (EiB), the last unit.
	 * Separators follow the default locale.
	 */
	public static String humanReadableFileSize(long bytes) {
		if (bytes <= 0) return "0 B";
		final String[] units = new String[] { "B", "KiB", "MiB", "GiB", "TiB", "PiB", "EiB" };
		int digitGroups = (int) (Math.log10(bytes)/Math.log10(1024));
		return new DecimalFormat("#,##0.#").format(bytes/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
	}

	/**
	 * Global counter behind createUniqueName; names repeat after the process restarts.
	 */
	private static int uniqueNameCounter = 0;

	public static String createUniqueName() {
		return createUniqueName("unique_name_");
	}
	/**
	 * The default prefix already ends with '_', so the first default name is "unique_name__0" with
	 * two underscores.
	 */
	public static String createUniqueName(String aPrefix) {
		return String.format("%s_%s", aPrefix, uniqueNameCounter++);
	}

	public static ViewGroup getAppTopMostViewGroup() {
		return AppActivity.instance.topmost();
	}

	/**
	 * The first lines are frames of the stack capture and of this helper, not the caller.
	 */
	public static String getStackTrace() {
		return StringUtils.join(Fn.map(Thread.currentThread().getStackTrace(), Fn.ToString), "\n");
	}

	/**
	 * Any failure, including a null input or an unknown color, gives none instead of an exception;
	 * "#f0a" is expanded to "#ff00aa" before parsing.
	 */
	public static Option<Integer> parseColor(String c) {
		try {
			return Option.some(Color.parseColor(resolveColor(c)));
		} catch (Exception ignored) {
			return Option.none();
		}
	}

	public static Option<Drawable> parseColorDrawable(String c) {
		try {
			return Option.some(new ColorDrawable(Color.parseColor(resolveColor(c))));
		} catch (Exception ignored) {
			return Option.none();
		}
	}

	/**
	 * Only the four-character "#RGB" form is expanded by doubling each digit; other strings pass
	 * through unchanged for Color.parseColor to accept or reject.
	 */
	private static String resolveColor(String input) {
		String s = input;
		if (s.startsWith("#") && s.length() == 4) {
			s = "#" + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2) + s.charAt(3) + s.charAt(3);
		}
		return s;
	}

	/**
	 * Opaque colors drop the alpha byte: 0xFF336699 gives "#336699". Any other alpha keeps eight
	 * digits: 0x80336699 gives "#80336699", because %X prints a negative int as its unsigned hex.
	 */
	public static String colorToString(int c) {

		boolean opaque = (Color.alpha(c) == 255);

		String format = null;

		if (opaque) {
			c = c & 0xFFFFFF;
			format = "#%06X";
		} else {
			format = "#%08X";
		}

		return String.format(format, c);
	}

	/**
	 * Returns the root element, or none after any parse or setup error; the stream is not closed
	 * here, and the default factory is not namespace-aware.
	 */
	public static Option<Element> readXmlDocument(InputStream aStream) {
		Element element;
		try {
			element = DocumentBuilderFactory
				.newInstance()
				.newDocumentBuilder()
				.parse(aStream)
				.getDocumentElement()
			;
		} catch (Exception e) {
			e.printStackTrace();
			element = null;
		}
		return Option.option(element);
	}

	@SuppressWarnings("deprecation")
	public static String getHtmlFreeText(String aHtmlString) {
		Spanned spanned;
		// FROM_HTML_MODE_LEGACY keeps the same parsing as the older single-argument call on
		// earlier versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			spanned = Html.fromHtml(aHtmlString, Html.FROM_HTML_MODE_LEGACY);
		} else {
			spanned = Html.fromHtml(aHtmlString);
		}
		return spanned.toString();
	}

	public static void tryOpenGallery(final AppActivity activity, final String tag, final int pickMode, final int maxPickCount, final GalleryFragment.OnResultSelectListener listener) {
		// If storage permission is missing it is requested with code 201, and only the first
		// result from the helper's grant stream is used: the gallery opens on a grant, and a toast
		// appears on refusal.
		if (ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			RuntimePermissionHelper.getInstance(activity).requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 201);
			RuntimePermissionHelper.getInstance(activity).getOnPermissionGranted().take(1).subscribe(isGranted -> {
				if (isGranted) {
					showGallery(activity, tag, pickMode, maxPickCount, listener);
				} else {
					Toast.makeText(activity, activity.getString(R.string.permission_error_text, activity.getString(R.string.permission_target_storage)), Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			showGallery(activity, tag, pickMode, maxPickCount, listener);
		}
	}

	/**
	 * The gallery reads its settings from the "media-type" and "max-selected" arguments and is
	 * pushed as a modal page onto the navigator for the given tag.
	 */
	private static void showGallery(AppActivity activity, String tag, int pickMode, int maxPickCount, GalleryFragment.OnResultSelectListener listener) {
		GalleryFragment fragment = new GalleryFragment();
		Bundle args = new Bundle();
		args.putInt("media-type", pickMode);
		args.putInt("max-selected", maxPickCount);
		fragment.setArguments(args);
		fragment.setOnResultSelectListener(listener);
		Page page = new Page(activity, fragment, tag);
		page.setActionbarBackground(Option.some(activity.getResources().getDrawable(R.drawable.gallery_actionbar_background)));
		page.setCloseModalButtonDefault(false);
		page.setIsModal(true);
		page.setTitle(activity.getString(R.string.post_gallery_title));
		page.setTitleColor(Option.<Integer>some(Color.BLACK));
		page.setTitleGravity(Page.TitleGravity.CENTER);
		page.showTitle();
		activity.getNavigator(tag).addPage(page);
	}

	public static void tryOpenCamera(final Activity activity, final int requestCode, final File destination, final String mediaType) {
		// Same permission pattern as the gallery with the camera permission and code 201; the
		// captured result returns to this activity's onActivityResult under requestCode.
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			RuntimePermissionHelper.getInstance(activity).requestPermissions(new String[] {Manifest.permission.CAMERA}, 201);
			RuntimePermissionHelper.getInstance(activity).getOnPermissionGranted().take(1).subscribe(isGranted -> {
				if (isGranted) {
					openCamera(activity, requestCode, destination, mediaType);
				} else {
					Toast.makeText(activity, activity.getString(R.string.permission_error_text, activity.getString(R.string.permission_target_camera)), Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			openCamera(activity, requestCode, destination, mediaType);
		}
	}

	private static void openCamera(Activity activity, int requestCode, File destination, String mediaType) {
		// mediaType is used as the intent action, so it must be a capture action the camera app
		// answers.
		Intent takePictureIntent = new Intent(mediaType);
		if (takePictureIntent.resolveActivity(activity.getPackageManager()) != null) {
			// Продолжить, только если есть приложение для съёмки
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", destination)
			);
			// The write grant lets the camera app write into the FileProvider URI; destination
			// must lie in a path the provider exposes or getUriForFile throws
			// IllegalArgumentException.
			takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			activity.startActivityForResult(takePictureIntent, requestCode);
		} else {
			Toast.makeText(activity, activity.getString(R.string.warning_no_camera), Toast.LENGTH_SHORT).show();
		}
	}

	public static void tryOpenCamera(final Fragment fragment, final int requestCode, final File destination, final String mediaType) {
		// The fragment must be attached, since its activity is needed both for the permission
		// check and for the toast.
		final Activity activity = fragment.getActivity();

		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			RuntimePermissionHelper.getInstance(activity).requestPermissions(new String[] {Manifest.permission.CAMERA}, 201);
			RuntimePermissionHelper.getInstance(activity).getOnPermissionGranted().take(1).subscribe(isGranted -> {
				if (isGranted) {
					openCamera(fragment, requestCode, destination, mediaType);
				} else {
					Toast.makeText(activity, activity.getString(R.string.permission_error_text, activity.getString(R.string.permission_target_camera)), Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			openCamera(fragment, requestCode, destination, mediaType);
		}
	}

	private static void openCamera(Fragment fragment, int requestCode, File destination, String mediaType) {
		Context context = fragment.getContext();
		Intent takePictureIntent = new Intent(mediaType);
		if (takePictureIntent.resolveActivity(context.getPackageManager()) != null) {
			// Продолжить, только если есть приложение для съёмки
			takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
				FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", destination)
			);
			takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			// Started through the fragment so that the result comes back to the fragment's
			// onActivityResult.
			fragment.startActivityForResult(takePictureIntent, requestCode);
		} else {
			Toast.makeText(context, context.getString(R.string.warning_no_camera), Toast.LENGTH_SHORT).show();
		}
	}

	@NonNull
	public static Point getImageSize(@NonNull ContentResolver contentResolver, Uri uri) throws FileNotFoundException {
		// Decodes bounds only, so no pixel memory is used; an undecodable stream leaves both sizes
		// at -1, and EXIF rotation is not applied.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream inputStream = null;
		try {
			inputStream = contentResolver.openInputStream(uri);
			BitmapFactory.decodeStream(inputStream, null, options);
		} finally {
			com.midavel.tools.Utils.closeQuietly(inputStream);
		}
		return new Point(options.outWidth, options.outHeight);
	}

	public static int getSampleSize(@NonNull ContentResolver contentResolver, @NonNull Uri uri, int reqWidth, int reqHeight) throws FileNotFoundException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		InputStream inputStream = null;
		try {
			inputStream = contentResolver.openInputStream(uri);
			BitmapFactory.decodeStream(inputStream, null, options);
		} finally {
			com.midavel.tools.Utils.closeQuietly(inputStream);
		}

		// Calculate inSampleSize
		int widthSampleSize = 1;

		if (reqWidth < options.outWidth) {
			widthSampleSize = options.outWidth / reqWidth;
		}
		int heightSampleSize = 1;
		if (reqHeight < options.outHeight) {
			heightSampleSize = options.outHeight / reqHeight;
		}
		return Math.min(widthSampleSize, heightSampleSize);
	}

	/**
	 * Returns null when the stream cannot be decoded; the stream is closed either way.
	 */
	public static Bitmap getBitmap(@NonNull ContentResolver contentResolver, @NonNull Uri uri, int sampleSize) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		InputStream inputStream = null;
		try {
			inputStream = contentResolver.openInputStream(uri);
			return BitmapFactory.decodeStream(inputStream, null, options);
		} finally {
			com.midavel.tools.Utils.closeQuietly(inputStream);
		}
	}

	/**
	 * Fits the bitmap inside the requested box keeping its aspect ratio. 2000x1500 (ratio 1.33)
	 * into 1000x1000 gives 1000x750, and 800x1200 into 1000x1000 gives 666x1000. When resized, the
	 * input is recycled and only the return value may be used.
	 */
	public static Bitmap getScaledBitmap(@NonNull Bitmap bitmap, int reqWidth, int reqHeight) {
		if (reqWidth >= bitmap.getWidth() && reqHeight >= bitmap.getHeight()) {
			return bitmap;
		}
		float ratio = bitmap.getWidth() / (float) bitmap.getHeight();
		int width, height;
		if (reqWidth / (float) reqHeight > ratio) {
			width = (int) (reqHeight * ratio);
			height = reqHeight;
		} else {
			width = reqWidth;
			height = (int) (reqWidth / ratio);
		}

		Bitmap resized = Bitmap.createScaledBitmap(bitmap, width, height, true);
		bitmap.recycle();
		return resized;
	}

	public static Bitmap getResizedBitmap(@NonNull ContentResolver contentResolver, @NonNull Uri uri, int reqWidth, int reqHeight) throws IOException {
		// Opens the URI three times (bounds, pixels, EXIF), so it must be readable repeatedly; the
		// box is applied before rotation, i.e. to the stored orientation.
		int sampleSize = getSampleSize(contentResolver, uri, reqWidth, reqHeight);
		Bitmap bitmap = getBitmap(contentResolver, uri, sampleSize);
		int orientation = getExifOrientation(contentResolver, uri);
		return rotateImage(getScaledBitmap(bitmap, reqWidth, reqHeight), getImageRotation(orientation));
	}

	@Nullable
	public static Bitmap getThumbnail(@NonNull String filePath, int width, int height, @Nullable Bitmap placeholder) {
		Bitmap thumb;
		// Video thumbnails come from the platform at MINI_KIND size and ignore width and height;
		// placeholder is returned whenever no thumbnail can be made.
		if (Utils.isVideo(filePath)) {
			thumb = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Images.Thumbnails.MINI_KIND);
		} else {
			thumb = getImageThumbnail(filePath, width, height);
		}
		return thumb != null ? thumb : placeholder;
	}

	public static Bitmap getImageThumbnail(@NonNull String filePath, int width, int height) {
		boolean pictureReady = false;
		Bitmap result = null;
		int rotateAngle = 0;
		// Only the "jpg" extension, in any case, gets EXIF handling; ".jpeg" and other formats
		// skip straight to full decoding with no rotation.
		if ("jpg".equalsIgnoreCase(FilenameUtils.getExtension(filePath))) {
			InputStream stream = null;
			try {
				stream = new FileInputStream(filePath);
				ExifInterface exifInterface = new ExifInterface(stream);
				rotateAngle = getImageRotation(exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL));
				byte[] data = exifInterface.getThumbnailBytes();
				if (data != null) {
					result = BitmapFactory.decodeByteArray(data, 0, data.length);
					int widthGap = Math.abs(result.getWidth() - width);
					int heightGap = Math.abs(result.getHeight() - height);
					// встроенная миниатюра годится, если её размер близок к нужному
					pictureReady = widthGap < 50 && heightGap < 50;
				}
			} catch (Throwable ignored) {
			} finally {
				com.midavel.tools.Utils.closeQuietly(stream);
			}
			if (pictureReady) {
				return rotateImage(result, rotateAngle);
			}
		}
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(filePath);
			FileDescriptor fileDescriptor = stream.getFD();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);

			// Same minimum-ratio sample size as getSampleSize, computed from a bounds-only pass
			// over the same file descriptor.
			int widthScaleFactor = 1;
			if (width < options.outWidth) {
				widthScaleFactor = options.outWidth / width;
			}
			int heightScaleFactor = 1;
			if (height < options.outHeight) {
				heightScaleFactor = options.outHeight / height;
			}
			options.inSampleSize = Math.min(widthScaleFactor, heightScaleFactor);
			options.inJustDecodeBounds = false;
			// inPurgeable is set only below LOLLIPOP, because it is ignored from LOLLIPOP on.
			options.inPurgeable = Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
			options.inDither = false;
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			result = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
		} catch (IOException ignored) {
		} finally {
			com.midavel.tools.Utils.closeQuietly(stream);
		}
		// extractThumbnail scales and center-crops to exactly width by height, and returns null
		// when decoding failed, which leads to a null result.
		Bitmap thumbnail = ThumbnailUtils.extractThumbnail(
			result,
			width,
			height);
		return thumbnail != null ? rotateImage(thumbnail, rotateAngle) : null;
	}

	/**
	 * Transparent areas take paintColor because the bitmap is drawn over a solid fill; the input
	 * is recycled.
	 */
	public static Bitmap replaceAlpha(Bitmap bitmap, int paintColor) {
		Bitmap result = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
		Canvas canvas = new Canvas(result);
		canvas.drawColor(paintColor);
		canvas.drawBitmap(bitmap, 0, 0, null);
		bitmap.recycle();
		return result;
	}

	/**
	 * A missing orientation tag gives ORIENTATION_NORMAL, while a read error gives
	 * ORIENTATION_UNDEFINED; getImageRotation turns both into 0.
	 */
	public static int getExifOrientation(@NonNull ContentResolver contentResolver, @NonNull Uri uri) {
		InputStream inputStream = null;

		try {
			inputStream = contentResolver.openInputStream(uri);
			ExifInterface exifInterface = new ExifInterface(inputStream);

			return exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
		} catch (IOException exception) {
			exception.printStackTrace();
		} finally {
			com.midavel.tools.Utils.closeQuietly(inputStream);
		}
		return ExifInterface.ORIENTATION_UNDEFINED;
	}

	/**
	 * Any angle other than 0 yields a new bitmap and recycles src, so callers must use only the
	 * return value; 0 returns the same instance.
	 */
	public static Bitmap rotateImage(@NonNull Bitmap src, int degree) {
		if (degree == 0) {
			return src;
		}
		Matrix matrix = new Matrix();
		if (degree == 180) {
			matrix.setRotate(degree);
		} else {
			matrix.setRotate(degree, src.getWidth() / 2f, src.getHeight() / 2f);
		}
		Bitmap result = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
		src.recycle();
		return result;
	}

	/**
	 * Mirrored EXIF orientations (flips and transposes) also map to 0, so they are not corrected.
	 */
	public static int getImageRotation(int orientation) {
		switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
		}
	}

	public static TextDrawable createAbbreviationDrawable(String text) {
		String abbr = com.midavel.tools.misc.StringUtils.createNameAbbreviation(text);
		// Round drawable with bold, upper-cased white letters on a transparent background.
		return TextDrawable.builder().beginConfig().toUpperCase().textColor(Color.WHITE).bold().endConfig().buildRound(abbr, Color.TRANSPARENT);
	}

	// отладочный вывод encodeURL (отключён)
	private static void encodeURL_log(String message) {}

	/**
	 * Expects the size value already masked with SCREENLAYOUT_SIZE_MASK; any other value,
	 * including SCREENLAYOUT_SIZE_UNDEFINED or an unmasked screenLayout, falls back to "NORMAL".
	 */
	public static String getCookieValueForScreenSizeConfiguration(int sizeType) {

		String configurationValue = "NORMAL";

		switch (sizeType) {
		case Configuration.SCREENLAYOUT_SIZE_SMALL:
			configurationValue = "SMALL";
			break;
		case Configuration.SCREENLAYOUT_SIZE_NORMAL:
			configurationValue = "NORMAL";
			break;
		case Configuration.SCREENLAYOUT_SIZE_LARGE:
			configurationValue = "LARGE";
			break;
		case Configuration.SCREENLAYOUT_SIZE_XLARGE:
			configurationValue = "XLARGE";
		}

		return configurationValue;
	}
}
