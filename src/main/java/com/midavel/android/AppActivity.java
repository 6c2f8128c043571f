package com.midavel.android;

import android.view.KeyEvent;

import com.midavel.android.navigation.Navigator;
import com.midavel.android.web.WebkitCookieManagerProxy;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity pages live in. Key events go first to the interceptors registered on the current
 * navigator, newest first; back then goes to the previous page.
 */
public class AppActivity extends TabActivity {
	public interface KeyInterceptor {
		boolean interceptKey(int keyCode, KeyEvent event);
	}

	/**
	 * The list belongs to the navigator current at the call, so unregister while that same
	 * navigator is still current.
	 */
	public void registerKeyEventInterceptor(KeyInterceptor interceptor) {
		currentKeyInterceptors().add(interceptor);
	}

	public void unregisterKeyEventInterceptor(KeyInterceptor interceptor) {
		currentKeyInterceptors().remove(interceptor);
	}

	private List<KeyInterceptor> currentKeyInterceptors() {
		return getNavigatorStack().getCurrentNavigator().getKeyEventInterceptors();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Null until the navigators exist; keys then go straight to the default handling.
		if (getNavigatorStack() != null) {
			// Copied so an interceptor that registers or unregisters while handling a key doesn't
			// disturb this loop.
			List<KeyInterceptor> interceptors = new ArrayList<>(currentKeyInterceptors());
			// Newest first; the first one to return true takes the key, and older ones never see
			// it.
			for (int i = interceptors.size() - 1; i >= 0; i--) {
				if (interceptors.get(i).interceptKey(event.getKeyCode(), event)) {
					return true;
				}
			}
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Back leaves the current page; on the last page it leaves the app.
	 */
	@Override
	public void onBackPressed() {
		Navigator navigator = getNavigatorStack() != null ? getNavigatorStack().getCurrentNavigator() : null;
		// With more than one page, back stays in the navigator instead of closing.
		if (navigator != null && navigator.getPageCount() > 1) {
			navigator.switchToPreviousPage();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The folder of the portal's mobile app, the first segment of its path.
	 */
	public String getMobileAppFolder() {
		return "";
	}

	/**
	 * Clears what an earlier version of the app left behind.
	 */
	protected void clearDataAfterUpgradeApp(WebkitCookieManagerProxy cookieManager) {
	}
}
