/*
 * Keeps at most one fragment per class in a static map and adds, shows or removes it on the app's
 * topmost view group through AppActivity.instance. The map is read and written under its own
 * monitor. Fragment transactions run through runForegroundAction and are committed allowing state
 * loss.
 */
package com.midavel.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.midavel.android.AppActivity;
import com.midavel.android.Utils;
import com.midavel.android.web.WebView;
import com.midavel.android.web.WebViewFragment;
import com.googlecode.totallylazy.Option;

import java.util.HashMap;

/*
 * This is Global state for topmost fragments
 * */
public class TopmostFragments{
	/**
	 * One fragment per class, guarded by its own lock.
	 */
	private static final HashMap<Class, Fragment> instances = new HashMap<>();

	public static void show(Class fragmentClass){
		show(fragmentClass,null);
	}
	public static void show(Class fragmentClass, Bundle arguments){
		// Removing first drops any earlier instance from both the map and the fragment manager.
		// The lookup below therefore normally finds nothing, and newInstance creates a fresh
		// fragment, which needs a public no-argument constructor.
		remove(fragmentClass);

		final Fragment fragment;
		try{
			synchronized(instances){
				fragment = Option.option(instances.get(fragmentClass)).getOrElse(() -> (Fragment)fragmentClass.newInstance());
				instances.put(fragmentClass,fragment);
			}
		}catch(Exception e){
			// If instantiation fails, the error is printed and nothing is shown.
			e.printStackTrace();
			return;
		}

		if(fragment != null){
			if(arguments != null){
				// Existing arguments are cleared and refilled in place. When arguments is null,
				// whatever the fragment already holds is left as it is.
				final Bundle frgArguments = fragment.getArguments();
				if(frgArguments != null){
					frgArguments.clear();
					frgArguments.putAll(arguments);
				}else{
					fragment.setArguments(arguments);
				}
			}
			if(fragment instanceof WebViewFragment){
				final WebView webView = ((WebViewFragment)fragment).webView();
				if(webView != null){
					webView.reload();
				}
			}

			AppActivity.instance.runForegroundAction(()->{
				final FragmentManager fragmentManager = AppActivity.instance.getSupportFragmentManager();
				final FragmentTransaction transaction = fragmentManager.beginTransaction();
				int fragmentId = fragment.getId();
				// The fragment is added to the topmost view group only when the manager has no
				// fragment with its id (or with its tag when the id is 0) and it is not added yet.
				// It is shown in either case.
				Fragment existing = fragmentId!=0?fragmentManager.findFragmentById(fragmentId):fragmentManager.findFragmentByTag(fragment.getTag());
				if(existing==null && !fragment.isAdded())
					transaction.add(Utils.getAppTopMostViewGroup().getId(),fragment);
				transaction.show(fragment).commitAllowingStateLoss();
			});
		}
	}

	public static void remove(Class fragmentClass){
		final Fragment fragmentInstance;

		synchronized(instances){
			fragmentInstance = instances.get(fragmentClass);
			instances.remove(fragmentClass);
		}

		if(fragmentInstance != null){
			AppActivity.instance.runForegroundAction(()->{
				final FragmentManager fragmentManager = AppActivity.instance.getSupportFragmentManager();
				final FragmentTransaction transaction = fragmentManager.beginTransaction();
				transaction.remove(fragmentInstance).commitAllowingStateLoss();
			});
		}
	}

	/**
	 * Whether the fragment of the given class is currently visible
	 * */
	public static boolean isShowing(Class fragmentClass){
		final Fragment fragment;
		synchronized(instances){
			fragment = instances.get(fragmentClass);
		}
		return fragment !=null && fragment.isVisible();
	}

}
