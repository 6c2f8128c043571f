/*
 * Base activity of the app. On creation it publishes itself through a static subject, then sets up
 * config, account and network storage, the Cordova plugin access rule, preferences and the layered
 * root views, and shows the splash screen. The heavier setup (Picasso, drawers, navigator stack,
 * popup notifications, keyboard tracking) is posted 500 ms after a resume through onFirstResume,
 * so the fields it fills are null until then. The activity also queues actions until it reaches
 * the foreground, sends activity and permission results either to helper subjects or to the
 * Cordova interface, tells taps from drags, reports keyboard open and close, and forwards NFC
 * intents.
 */
package com.midavel.android.context;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;

import com.midavel.android.AppActivity;
import com.midavel.android.Pref;
import com.midavel.android.R;
import com.midavel.android.accounts.AccountStorage;
import com.midavel.android.app.AppStarter;
import com.midavel.android.app.SiteMap;
import com.midavel.android.app_config.AppConfig;
import com.midavel.android.app_config.AppConfigInitializer;
import com.midavel.android.auth.Authorization;
import com.midavel.android.classes.DrawerLayoutWebView;
import com.midavel.android.controllers.DisplayInfo;
import com.midavel.android.controllers.DrawerLayoutController;
import com.midavel.android.controllers.JsSelectPickerController;
import com.midavel.android.controllers.PassVarController;
import com.midavel.android.controllers.SplashScreenController;
import com.midavel.android.helpers.UrlRecognizer;
import com.midavel.android.jscore.cordova_plugins_bridge.BXConfig;
import com.midavel.android.navigation.ActionBar;
import com.midavel.android.navigation.Navigator;
import com.midavel.android.navigation.NavigatorStack;
import com.midavel.android.navigation.Page;
import com.midavel.android.net.NetUtils;
import com.midavel.android.offline.OfflineManager;
import com.midavel.android.popup_notifications.PopupNotificationsManager;
import com.midavel.android.utils.PageUtils;
import com.midavel.android.web.CustomCordovaInterface;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.midavel.tools.activity.ResultActivityHelper;
import com.midavel.tools.fabric.FabricUtils;
import com.midavel.tools.misc.SingleShot;
import com.midavel.tools.okhttp.OkUtils;
import com.midavel.tools.permissions.RuntimePermissionHelper;
import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.util.ByteConstants;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.googlecode.totallylazy.Option;
import com.googlecode.totallylazy.Predicates;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.cordova.Config;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.PluginManager;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.Subscription;
import rx.schedulers.Schedulers;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subjects.Subject;
import rx.subscriptions.Subscriptions;

public class SliderContext extends AppCompatActivity
        implements OfflineManager.PreparationListener,
        ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * BehaviorSubject keeps the last created activity and hands it to late subscribers, so storage
     * built after creation still receives a context.
     */
    private static final Subject<Context, Context> onCreate = BehaviorSubject.create();

    public static final int THEME_DEFAULT = 0;
    public static final int THEME_LIGHT   = 1;

    /**
     * Source retention means the annotation only guides lint checks on getAppTheme values; nothing
     * remains at run time.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({THEME_DEFAULT, THEME_LIGHT})
    public @interface AppTheme {
    }

    /** Кордовая привязка переходов Activity. */
    private final CustomCordovaInterface cordovaInterface = new CustomCordovaInterface(this);
    /** Действия, отложенные до выхода активити на передний план. */
    private final Queue<Runnable> foregroundActions = new LinkedBlockingQueue<>();
    public AppStarter mAppStarter;
    private FrameLayout rightDrawer;
    private NavigatorStack navigatorStack = null;
    protected AppConfigInitializer mAppConfigInitializer;
    public Pref mPref;
    private Picasso picasso;
    protected PopupNotificationsManager notificationsManager;
    public JsSelectPickerController jsSelectPickerController;
    private AppConfig appConfig;
    private OfflineManager offlineManager;
    /** Синглтон контекста */
    public static AppActivity instance = null;
    /** Можно ли уже показывать диалоги и работать с фрагментами. */
    private volatile boolean inFront = false;
    /** Открыта ли экранная клавиатура. */
    private boolean softKeyboardOpened;

    private final Subject<Configuration,Configuration> onConfigurationChanged = PublishSubject.create();
    /** Открытие и закрытие клавиатуры. */
    private final PublishSubject<Boolean> keyboardOpen = PublishSubject.create();
    public final PassVarController passVarController = new PassVarController();
    /** Карта сайта. */
    public AtomicReference<SiteMap> siteMap = new AtomicReference<>();
    /** Интенты обнаружения NFC-меток. */
    public PublishSubject<Intent> onNfcIntent = PublishSubject.create();
    /** Контроллер выдвижных панелей. */
    public DrawerLayoutController drawerController;
    /** Дисплейные параметры системы. */
    public DisplayInfo displayInfo;
    /** Контроллер сплэш скрина */
    public SplashScreenController mSplashController;
    /**
     * An empty subscription until the delayed resume setup replaces it, so onDestroy can
     * unsubscribe even if that setup never ran.
     */
    private Subscription picassoClientUpdater = Subscriptions.empty();
    /**
     * Iterated directly in dispatchTouchEvent, so listeners must not add or remove listeners from
     * inside onTap or onTouch.
     */
    private ArrayList<OnMotionListener> motionListeners = new ArrayList<>();
    private final SingleShot onFirstResume = new SingleShot();
    /**
     * Raw screen coordinates recorded at ACTION_DOWN, used to measure movement on later events.
     */
    private int startX;
    private int startY;
    private boolean lastMotionEventMove = false;
    /**
     * True after a resolvable intent was started for a result; cleared whenever any result comes
     * back.
     */
    public boolean externalActivityStarted;
    /**
     * Подложка всего приложения
     */
    private View background;
    /**
     * Все экраны
     */
    private ViewGroup pageLayers;
    /**
     * Верхний слой
     */
    private ViewGroup topmost;

    /**
     * Корневой Layer для видео
     */
    private ViewGroup fullscreenVideo;
    /**
     * Выдвижное меню (левое)
     */
    private FrameLayout leftDrawer;
    /**
     * Корневой Layer DrawerLayout
     */
    private DrawerLayoutWebView drawerLayout;

    public CordovaInterface cordovaInterface() {
        return cordovaInterface;
    }

    /**
     * @return Подложка всего приложения.
     */
    public View background(){
        return background;
    }

    /**
     * @return Верняя обертка всех Page
     */
    public ViewGroup pageLayers() {
        return pageLayers;
    }

    public ViewGroup topmost() {
        return topmost;
    }

    public ViewGroup getFullscreenVideo() {
        return fullscreenVideo;
    }

    public static Observable<Context> onCreate() {
        // Exposed as Observable so callers can subscribe but cannot push values into the static
        // subject.
        return onCreate;
    }

    public Observable<Configuration> onConfigurationChanged() {
        // A PublishSubject, so subscribers only see changes made after they subscribe.
        return onConfigurationChanged;
    }

    /**
     * Сохранение состояния отключено.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    /**
     * Nothing is saved, so there is nothing to restore.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Set before any other setup so code reached from the steps below can already use the
        // static instance.
        instance = (AppActivity) this;

        setContentView(R.layout.main);
        //noinspection CheckResult
        onCreate.onNext(this);
        appConfig = new AppConfig();

        // remove session cookie.
        Authorization.removeSessionCookie(aBoolean -> {

        });

        // This also initialises NetUtils, which must happen before its connection factory is
        // handed to Cordova just below.
        initAccountStorage();
        Config.init(this);

        // Cordova's resource loading opens its URL connections through
        // NetUtils.setupUrlConnection.
        CordovaResourceApi.setUrlConnectionFactory(NetUtils::setupUrlConnection);
        // Only the portal's pages and the app's own offline files reach the plugins.
        String offlineFiles = "file://" + new File(getFilesDir(), "offline").getAbsolutePath() + "/";
        // A null URL is refused; any other URL passes if it is whitelisted or starts with the
        // offline prefix.
        PluginManager.setDefaultBridgeAccessPolicy(s -> s != null && (UrlRecognizer.isUrlWhiteListed(s) || s.startsWith(offlineFiles)));
        BXConfig.init(this);
        mPref = new Pref(this);
        mAppStarter = new AppStarter(this);
        displayInfo = new DisplayInfo(this);

        // The view lookups must follow setContentView, otherwise findViewById returns null.
        background =  findViewById(R.id.background);
        drawerLayout = findViewById(R.id.drawer_layout);
        pageLayers = findViewById(R.id.pageLayers);
        topmost = findViewById(R.id.topmost);
        fullscreenVideo = findViewById(R.id.fullscreen_video);
        leftDrawer = findViewById(R.id.left_drawer);
        rightDrawer = findViewById(R.id.right_drawer);

        // Отключаем автозаполнение для всего дерева DrawerLayout (API 26+).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            drawerLayout.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        }

        // This activity is passed both as the context and as the PreparationListener.
        offlineManager = OfflineManager.getInstance(this, this);
        mSplashController = new SplashScreenController(this);
        // The pre-draw gate is installed before show is posted, so on API 31+ no frame is drawn
        // while the splash is locked.
        resolveSplashScreen(mSplashController, topmost);
        topmost.post(mSplashController::show);
        // The initializer gets the splash controller here; its preset is applied later in the
        // delayed resume setup.
        mAppConfigInitializer = new AppConfigInitializer(this, appConfig, mSplashController);

        // Set custom for each is orientation of keyboard height
        if (displayInfo.isOrientationLandscape()) {
            // Preference values are parsed as integers, so non-numeric text throws
            // NumberFormatException during creation.
            displayInfo.setKeyboardHeight(
                    Integer.parseInt(mPref.getKeyboardHeightLandscape())
            );
        } else {
            displayInfo.setKeyboardHeight(
                    Integer.parseInt(mPref.getKeyboardHeightPortrait())
            );
        }
    }

    /**
     * На API 31+ задерживает отрисовку, пока {@link SplashScreenController} заблокирован.
     */
    private void resolveSplashScreen(final SplashScreenController mSplashController, final ViewGroup topmost) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            topmost
                    .getViewTreeObserver()
                    .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            // Returning false cancels the frame; the first frame after the lock is
                            // released removes the listener, so the check stops for later frames.
                            if (mSplashController.isLock()) {
                                return false;
                            } else {
                                topmost
                                        .getViewTreeObserver()
                                        .removeOnPreDrawListener(this);
                                return true;
                            }
                        }
                    });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The block runs on the UI thread, 500 ms after the resume that fires it.
        onFirstResume.fire(()->{
            topmost.postDelayed(()->{
                mAppConfigInitializer.applyAppPreset();
                // Picasso is built from the shared OkHttp builder so it uses the same network
                // setup.
                picasso = OkUtils.createPicasso(this, NetUtils.getOkHttpClientBuilder());
                // Each newly accepted certificate rebuilds Picasso on the io scheduler;
                // onBackpressureLatest keeps only the newest event when additions arrive faster
                // than rebuilds, so a burst causes fewer rebuilds.
                picassoClientUpdater = NetUtils.onInvalidCertificateAdded()
                        .subscribeOn(Schedulers.computation())
                        .onBackpressureLatest()
                        .observeOn(Schedulers.io())
                        .subscribe(FabricUtils.fabricSubscriber(unused -> {
                            picasso = OkUtils.createPicasso(this,NetUtils.getOkHttpClientBuilder());
                        }));

                drawerController = new DrawerLayoutController(SliderContext.this);
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
                // The single level-one navigator is registered under "LEVEL_ONE_DEFAULT", the same
                // name getNavigator, showFirstPage and createDefaultPage use.
                navigatorStack = new NavigatorStack(SliderContext.this);
                navigatorStack.addNavigator(new Navigator(
                        SliderContext.this,
                        "LEVEL_ONE_DEFAULT",
                        R.id.tab_one_default,
                        null)
                );
                notificationsManager = PopupNotificationsManager.getInstance(this);
                jsSelectPickerController = new JsSelectPickerController(this);
                // Drawers start locked.
                drawerController.lockDrawers();

                // Registered last because onGlobalLayout reads getNavigatorStack, which is null
                // before this block runs.
                pageLayers.getViewTreeObserver().addOnGlobalLayoutListener(this);

            },500);
        });

    }

    /**
     * Обрабатывает открытие клавиатуры.
     */
    @Override
    public void onGlobalLayout() {
        // Calls getCurrentNavigator on the stack without a null check, so it relies on the
        // listener being added only after the stack exists.
        Navigator navigator = getNavigatorStack().getCurrentNavigator();
        Page currentPage = navigator.getCurrentPage();

        if (currentPage != null ) {

            // A fresh DisplayInfo on each layout pass reads the current orientation and height
            // rather than the cached field.
            DisplayInfo displayInfo = new DisplayInfo(this);

            float keyboardHeight = 0;
            int height = displayInfo.getHeight();

            if (!displayInfo.isOrientationLandscape()) {
                // The threshold is 200 dp in portrait, or the screen height minus the action bar
                // in landscape. Example: at density 3 the portrait threshold is 600 px; with a
                // 2000 px screen and a 1300 px fragment view the difference is 700, so the
                // keyboard counts as open. A 1500 px view gives 500, so it counts as closed.
                keyboardHeight = TypedValue.applyDimension
                    (TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
            } else {
                keyboardHeight = height - ActionBar.actionBarHeight(this);
            }

            Fragment fragmentHolder = currentPage.getFragment();

            if (fragmentHolder != null) {

                View view = fragmentHolder.getView();
                // A fragment without a view counts as height 0, so the difference equals the full
                // screen height.
                float currentMetric = height - (view != null ? view.getHeight() : 0);

                // Emits only on a transition; repeated layouts in the same state send nothing.
                if (currentMetric >= keyboardHeight && !softKeyboardOpened) {
                    softKeyboardOpened = true;
                    getKeyboardOpen().onNext(softKeyboardOpened);
                } else if (currentMetric < keyboardHeight && softKeyboardOpened) {
                    softKeyboardOpened = false;
                    getKeyboardOpen().onNext(softKeyboardOpened);
                }
            }
        }
    }

    /**
     * Событие открытой и закрытой клавиатуры
     * @return Событие открытой клавиатуры
     */
    public PublishSubject<Boolean> getKeyboardOpen() {
        return keyboardOpen;
    }

    /**
     * @return Стек Навигаторов.
     */
    public NavigatorStack getNavigatorStack() {
        return navigatorStack;
    }

    /**
     * @return Навигатор первого уровня.
     */
    public Navigator getNavigator(String navigatorLevel) {
        return getNavigatorStack().getNavigatorByLevel("LEVEL_ONE_DEFAULT");
    }

    /**
     * @return Картинодержатель.
     */
    public Picasso getPicasso() {
        return picasso;
    }

    public void showNavigatorStack(String navigatorLevel) {}

    @Override
    public void onPreparationDone() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // displayInfo is set in onCreate, so this skips configuration changes that arrive before
        // creation.
        if (displayInfo != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // The keyboard height is chosen again from preferences for the new orientation,
                // parsed as in onCreate.
                displayInfo.setKeyboardHeight(Integer.parseInt(mPref.getKeyboardHeightLandscape()));
            } else {
                displayInfo.setKeyboardHeight(Integer.parseInt(mPref.getKeyboardHeightPortrait()));
            }

            // The status bar height is applied as top padding on the background.
            background.setPadding(0, displayInfo.getStatusBarHeight(), 0, 0);
        }

        // Subscribers are notified after the keyboard height and padding have been updated.
        onConfigurationChanged.onNext(newConfig);
    }

    public DrawerLayoutWebView getDrawerLayout() {
        return drawerLayout;
    }

    public FrameLayout getDrawerView(DrawerLayoutController.DrawerSide acSide) {
        switch (acSide) {
            case LEFT:
                return leftDrawer;
            case RIGHT:
                return rightDrawer;
            default:
                // Any side other than LEFT or RIGHT is rejected.
                throw new IllegalArgumentException(acSide.toString());
        }
    }

    @Override
    public void onEndDownloadingList() {

    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    public OfflineManager getOfflineManager() {
        return offlineManager;
    }

    public PopupNotificationsManager getNotificationsManager() {
        return notificationsManager;
    }

    /**
     * Настройка интерфейса.
     */
    public void setupInterface() {
        // siteMap must be set before the interface is set up; otherwise this throws with message
        // "siteMap".
        if (siteMap.get() == null) {
            throw new NullPointerException("siteMap");
        }

        // offlineManager is null after onDestroy, so this step is skipped then.
        if (offlineManager != null) {
            offlineManager.handleChangeMark(this, siteMap.get().getServer(), appConfig.offline);
        }
    }

    /**
     * Инициализация хранилища авторизации.
     */
    protected void initAccountStorage() {
        AccountStorage.init(this);
        NetUtils.init(this);
    }

    public void showFirstPage(Page page) {
        getNavigator("LEVEL_ONE_DEFAULT").addPage(page);
    }

    /**
     * Текущий URL на определённой стороне тулбара.
     * @param acSide Сторона тулбара.
     * @return URL.
     */
    protected Option<String> getDrawerUrl(final DrawerLayoutController.DrawerSide acSide) {
        // Each side supplies its own server URL and offline file name; both go to makeStartsUrl,
        // and a null or empty result becomes an empty Option.
        String lcServer = "";
        String lcServerFile = "";

        switch (acSide) {
            case LEFT:
                lcServer = siteMap.get().getLeft();
                lcServerFile = appConfig.offline.left;
                break;
            case RIGHT:
                lcServer = siteMap.get().getRight();
                lcServerFile = appConfig.offline.right;
                break;
            default:
                throw new IllegalArgumentException(acSide.toString());
        }

        final String startsUrl = offlineManager.makeStartsUrl(this, lcServer, lcServerFile);

        return Option.option(startsUrl).filter(Predicates.not(String::isEmpty));
    }

    /**
     * Выдать страничку из пуша, если пуш правильный, стартовую страничку - в противном случае.
     * @param apPushExtras Доп. данные
     * @return Страничка.
     */
    public WebViewPage createPageFromPush(String apPushExtras) {
        try {
            // Expected shape: an "action" object whose "name" equals "openUrl" (any case) and has
            // a "params" object. Any other shape, a null page or malformed JSON falls back to the
            // default page.
            JSONObject lcObject = new JSONObject(apPushExtras).optJSONObject("action");
            if (lcObject != null) {
                if (lcObject.optString("name", "").equalsIgnoreCase("openUrl")) {
                    JSONObject lcParams = lcObject.optJSONObject("params");
                    if (lcParams != null) {
                        WebViewPage page = PageUtils.createPageFromPush(this, lcParams);
                        if (page != null) {
                            return page;
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        // The fallback can itself be null when no start URL is available.
        return createDefaultPage();
    }

    /**
     * Выдать самую обычную стартовую страничку.
     * @return Page
     */
    public WebViewPage createDefaultPage() {
        // Returns null when the offline manager yields a null or empty start URL; otherwise a web
        // page at level one loading that URL.
        final String startsUrl = offlineManager.makeStartsUrl(this, siteMap.get().getMain(), appConfig.offline.main);
        if (startsUrl != null && !startsUrl.isEmpty()) {
            WebViewFragment fragment = new WebViewFragment();
            fragment.setInitialUrl(startsUrl);
            WebViewPage page = new WebViewPage(SliderContext.this, fragment, "LEVEL_ONE_DEFAULT");
            // The modern-style flag comes from the site map saved for the currently stored server.
            page.setUsingBx24ModernStyle(mPref.getSiteMap(mPref.getServer()).isModernB24Style());
            return page;
        }
        return null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on pause so actions queued from now on wait for the next onPostResume.
        inFront = false;
    }

    @Override
    protected void onDestroy() {
        // Stops the certificate listener first, so Picasso is no longer rebuilt during teardown.
        if(picassoClientUpdater != null && !picassoClientUpdater.isUnsubscribed()) {
            picassoClientUpdater.unsubscribe();
            picassoClientUpdater = Subscriptions.empty();
        }
        offlineManager.destroy();
        // Completing the subjects lets subscribers finish and release their subscriptions.
        keyboardOpen.onCompleted();
        pageLayers.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        // navigatorStack is null when the activity is destroyed before the delayed resume setup
        // ran.
        if (navigatorStack != null) {
            navigatorStack.destroy();
        }
        onNfcIntent.onCompleted();
        offlineManager = null;
        super.onDestroy();
    }

    @Override protected void onPostResume() {
        super.onPostResume();
        // Set in onPostResume, once the fragments have resumed, so queued dialogs and fragment
        // work run only when that is allowed.
        inFront = true;
        processForegroundActions();
    }

    /**
     * Выполнить действие, когда активити окажется на переднем плане.
     * @param acRunnable Действие.
     */
    public void runForegroundAction(final Runnable acRunnable) {
        // Safe to call from any thread: the action is queued, and draining is posted to the UI
        // thread. If the activity is not in front, the action waits for onPostResume.
        foregroundActions.add(acRunnable);
        runOnUiThread(this::processForegroundActions);
    }

    /**
     * Выполняет отложенные действия, пока активити на переднем плане.
     */
    private void processForegroundActions() {
        // Runs queued actions in order; if the activity is not in front, the rest stay queued.
        while (inFront && !foregroundActions.isEmpty()) {
            foregroundActions.poll().run();
        }
    }

    /**
     * @return Находится ли активити на переднем плане.
     */
    public boolean isInFront() {
        return inFront;
    }

    /**
     * Обработка после старта Activity.
     * @param requestCode int requestCode
     * @param resultCode int resultCode
     * @param intent Intent
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cleared for every result, whatever its request code.
        externalActivityStarted = false;

        // Request code 901 goes to the file chooser subjects. On Lollipop and later, parseResult
        // yields the chosen URIs or null; earlier versions send the single data URI only on
        // RESULT_OK, otherwise null.
        if (requestCode == 901) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ResultActivityHelper.getInstance().getOnLollipopFileChooserResult()
                        .onNext(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
            } else {
                ResultActivityHelper.getInstance().getOnFileChooserResult()
                        .onNext(intent != null && resultCode == RESULT_OK ? intent.getData() : null);
            }
        } else if (requestCode == 902) {
            // Request code 902 sends null unless the result is OK; an OK result without an intent
            // sends Uri.EMPTY instead of null.
            ResultActivityHelper.getInstance().onMediaCaptureResult()
                    .onNext(resultCode != RESULT_OK ? null : intent != null ? intent.getData() : Uri.EMPTY);
        } else {
            // All other request codes go to the Cordova interface.
            cordovaInterface.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Перехватываем старт в дочерних Activity, записывая их коды запросов
     */
    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // An intent that no activity can handle is dropped: nothing starts, no result arrives, and
        // externalActivityStarted is left unchanged.
        if (intent.resolveActivity(getPackageManager()) != null) {
            externalActivityStarted = true;
            // The request code is recorded before starting so the Cordova interface can match the
            // later result.
            cordovaInterface.setActivityResultRequestCode(requestCode);
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (ArrayUtils.contains(RuntimePermissionHelper.requestCodes, requestCode)) {
            // Granted only if there is at least one result and all are granted. An empty array, as
            // for a cancelled request, gives false; [GRANTED, DENIED] also gives false.
            boolean permGranted = grantResults.length > 0;
            for (int res : grantResults) {
                permGranted &= (res == PackageManager.PERMISSION_GRANTED);
            }

            RuntimePermissionHelper.getInstance(this)
                    .getOnPermissionGranted()
                    .onNext(permGranted);
        } else {
            try {
                // Codes not owned by RuntimePermissionHelper are passed to Cordova; a
                // JSONException there is only printed.
                cordovaInterface.onRequestPermissionResult(requestCode, permissions, grantResults);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        final int rawX = (int) ev.getRawX();
        final int rawY = (int) ev.getRawY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startX = rawX;
                startY = rawY;
                break;

            case MotionEvent.ACTION_MOVE:
                // The pixel distance from the down point is divided by the scale factor. Example:
                // with factor 3, a 4 px move gives 1.33, below 1.5, so it is not a move; a 5 px
                // move gives 1.67, which is a move. Each MOVE event overwrites the flag.
                boolean horMove = (Math.abs((rawX - startX) / displayInfo.getScaleFactor()) >= 1.5);
                boolean vertMove = (Math.abs((rawY - startY) / displayInfo.getScaleFactor()) >= 1.5);
                lastMotionEventMove = horMove || vertMove;
                break;

            case MotionEvent.ACTION_UP:
                // An up event with no recorded move is a tap and goes to every listener; the onTap
                // return values are ignored.
                if (!lastMotionEventMove) {
                    for (OnMotionListener motionListener : motionListeners) {
                        motionListener.onTap(ev);
                    }
                }
                // Reset so the next gesture starts as a tap candidate.
                lastMotionEventMove = false;
                break;
        }

        // Every event, tap or not, also goes to onTouch. The first listener returning true stops
        // dispatch, and the method returns false without passing the event to the views.
        for (OnMotionListener motionListener : motionListeners) {
            if (motionListener.onTouch(ev)) {
                return false;
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Возвращает тему приложения.
     * @return Тип темы, по умолчанию {@link #THEME_DEFAULT}.
     */
    @AppTheme
    public int getAppTheme() {
        // Always the default theme here; subclasses can override it to return THEME_LIGHT.
        return THEME_DEFAULT;
    }

    /**
     * Конфигурирует Фреско, предварительно останавливая уже инициализированный.
     *
     * @param context Контест
     * @param client OkHttp Client
     */
    public void initializeFresco(Context context, @Nullable OkHttpClient client) {
        // An already running Fresco is shut down first so it can be reinitialised with the new
        // client and cache settings.
        if (Fresco.hasBeenInitialized()) {
            Fresco.shutDown();
        }

        // The main disk cache is capped at 200 MB.
        DiskCacheConfig smallImageDiskCacheConfig = DiskCacheConfig.newBuilder(context)
                .setMaxCacheSize(200 * ByteConstants.MB)
                .build();

        // With a client, images load through OkHttp; with null, Fresco's default network stack is
        // used.
        ImagePipelineConfig.Builder builder = client != null
                ? OkHttpImagePipelineConfigFactory.newBuilder(context, client)
                : ImagePipelineConfig.newBuilder(context);

        ImagePipelineConfig config = builder
                .setMainDiskCacheConfig(smallImageDiskCacheConfig)
                .setDownsampleEnabled(true)
                .build();

        Fresco.initialize(context, config);
    }

    public void addMotionListener(OnMotionListener motionListener) {
        motionListeners.add(motionListener);
    }

    public void removeMotionListener(OnMotionListener motionListener) {
        motionListeners.remove(motionListener);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        String action = intent.getAction();

        // Intents without an action are ignored.
        if (action == null) {
            return;
        }

        // Only the three NFC discovery actions reach onNfcIntent; other actions are dropped.
        if (action.equals(NfcAdapter.ACTION_TAG_DISCOVERED) ||
            action.equals(NfcAdapter.ACTION_NDEF_DISCOVERED) ||
            action.equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
            onNfcIntent.onNext(intent);
        }
    }

    public static interface OnMotionListener {
        /**
         * Тап, завершённый жестом ACTION_UP без перемещения.
         * @param motionEvent Описание действий.
         * @return Результат обработки.
         */
        public boolean onTap(MotionEvent motionEvent);

        /**
         * Прозрачное прослушивание тача.
         * @param ev Действие.
         * @return True если продолжение обработки нежелательно.
         */
        public boolean onTouch(MotionEvent ev);
    }
}
