/*
 * Finishes activity start-up once preparation is done, on the UI thread. It builds web-view
 * fragments for the left and right drawers from their URLs, applies the slider lock settings from
 * the app config and places the drawer fragments in their containers. It then opens either the
 * page named by a push notification or the default page, and finally hides and unlocks the splash
 * screen.
 */
package com.midavel.android;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.midavel.android.app_config.AppConfig;
import com.midavel.android.controllers.DrawerLayoutController;
import com.midavel.android.web.WebViewFragment;
import com.midavel.android.web.WebViewPage;
import com.midavel.tools.functional.Fn;
import com.googlecode.totallylazy.Option;

public class OldMenuActivity extends AppActivity {
	@Override
	public void onPreparationDone() {
		// Every step below runs inside this single UI-thread task, so the drawer setup, the first
		// page and the splash hide happen in this order.
		runOnUiThread(()->{
			// Настраиваем fragment'ы и view левого и правого drawer'а
			//
			if (siteMap.get().getMain() != null) {
				// A drawer gets a fragment and is enabled only when a URL exists for that side;
				// with no URL the side is left untouched.
				Fn.ifSome(getDrawerUrl(DrawerLayoutController.DrawerSide.LEFT), drawerUrl->{
					WebViewFragment fragment = new WebViewFragment();
					fragment.setInitialUrl(drawerUrl);
					drawerController.setLeftFragment(Option.some(fragment));
					drawerController.enableLeftDrawer(true);
				});
				Fn.ifSome(getDrawerUrl(DrawerLayoutController.DrawerSide.RIGHT), drawerUrl->{
					WebViewFragment fragment = new WebViewFragment();
					fragment.setInitialUrl(drawerUrl);
					drawerController.setRightFragment(Option.some(fragment));
					drawerController.enableRightDrawer(true);
				});
			}
			AppConfig.Slider sliderSettings = getAppConfig().slider;
			// Both calls follow the same flag in opposite senses: with enableLeft false, the user
			// lock is set to true and the left drawer is not unlocked.
			drawerController.setUserLockLeftDrawer   (!sliderSettings.enableLeft);
			drawerController.setUserLockRightDrawer  (!sliderSettings.enableRight);
			drawerController.unlockLeftDrawer    (sliderSettings.enableLeft);
			drawerController.unlockRightDrawer   (sliderSettings.enableRight);

			// The fragments are attached under the tags "left" and "right";
			// commitAllowingStateLoss lets the commit go through even if the activity state was
			// already saved.
			runForegroundAction(()->{
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
				Fn.ifSome(Option.option(drawerController::getLeft ), f->transaction.replace(R.id.left_drawer , f, "left"));
				Fn.ifSome(Option.option(drawerController::getRight), f->transaction.replace(R.id.right_drawer, f, "right"));
				transaction.commitAllowingStateLoss();
			});
			/* Переходим на страницу, открытую из уведомления */
			WebViewPage newPage = null;
			Bundle intentExtras = getIntent().getExtras();
			// Missing extras or a missing flag both count as a normal start rather than a start
			// from a push.
			boolean startedFromPush = intentExtras != null && intentExtras.getBoolean("startedFromPush", false);
			if (startedFromPush) {
				String messageParams = intentExtras.getString("messageParams", "");
				newPage = createPageFromPush(messageParams);
			} else {
				// Переходим на первую страницу
				//
				newPage = createDefaultPage();
			}
			// If no page could be built, nothing is shown, but the splash below is still hidden
			// and unlocked.
			if (newPage != null) {
				showFirstPage(newPage);
			}

			mSplashController.hide();
			mSplashController.unlock();
		});
	}
}
