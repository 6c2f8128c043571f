/*
 * Checks that ActionMethodLoader gathers a plugin's @JsAPI actions together with those of the
 * modules named in @UseModules, tagging each with its origin. It refuses a repeated module, a
 * repeated action name and an action that returns a value, each with its own exception.
 */
package com.midavel.android.plugin;

import static org.junit.Assert.assertEquals;

import com.googlecode.totallylazy.Pair;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.junit.Test;

public class ActionMethodLoaderTest {
	@UseModules({MenuModule.class, MenuModule.class})
	static class TwiceTheSameModule extends CordovaPlugin {
	}

	@UseModules(MenuModule.class)
	static class NameTakenByAModule extends CordovaPlugin {
		@JsAPI(version = 3)
		public void menuShow(JSONArray args) {
		}
	}

	static class ActionWithAResult extends CordovaPlugin {
		@JsAPI(version = 3)
		public int count(JSONArray args) {
			return 0;
		}
	}

	@Test
	public void thePluginsActionsComeFromItAndItsModules() {
		Set<String> names = new HashSet<>();
		for (Pair<ActionMethodLoader.ActionMethodOrigin, ActionMethodLoader.ActionMethod> method : new ActionMethodLoader(BitrixMobile.class).loadActionMethods()) {
			// Module actions get @ and the module's simple name, so plugin and module actions stay
			// apart in the set.
			names.add(method.second().method.getName() + (method.first().isFromModule() ? "@" + method.first().getModuleClass().getSimpleName() : ""));
		}
		assertEquals(true, names.contains("setNotificationPageUrl"));
		assertEquals(true, names.contains("menuCreate@MenuModule"));
		assertEquals(true, names.contains("setBadge@JavascriptEventModule"));
	}

	@Test(expected = ActionMethodLoader.DuplicateModulesException.class)
	public void aModuleListedTwiceIsRefused() {
		new ActionMethodLoader(TwiceTheSameModule.class).loadActionMethods();
	}

	@Test(expected = ActionMethodLoader.DuplicateActionMethodsException.class)
	public void anActionNameUsedTwiceIsRefused() {
		new ActionMethodLoader(NameTakenByAModule.class).loadActionMethods();
	}

	@Test(expected = ActionMethodLoader.WrongReturnTypeException.class)
	public void anActionWithAResultIsRefused() {
		new ActionMethodLoader(ActionWithAResult.class).loadActionMethods();
	}
}
