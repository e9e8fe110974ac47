/*
 * Drives the plugin declared in plugin.xml through a real PluginManager under Robolectric,
 * capturing whatever it sends to a proxy web view. exec clears the capture and returns the first
 * result or null, and answer replies to the activity's last permission request and reads the
 * result that follows.
 */
package com.ixronix.plugin.wrcswa;

import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import java.io.FileReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.*;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import android.app.Activity;
import android.util.Xml;

@RunWith(RobolectricTestRunner.class)
public class ReadWriteCommonStringWithinAppsTest {

	private static final String WRITE = ReadWriteCommonStringWithinApps.WRITE_EXTERNAL_STORAGE;

	private final List<PluginResult> results = new ArrayList<>();
	private final Activity activity = Robolectric.setupActivity(Activity.class);
	private final CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
	private PluginManager pluginManager;

	@Before
	public void setUp() throws Exception {
		XmlPullParser xml = Xml.newPullParser();
		xml.setInput(new FileReader("plugin.xml"));
		ConfigXmlParser config = new ConfigXmlParser();
		config.parse(xml);
		CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { CordovaWebView.class },
				(proxy, method, args) -> method.getName().equals("sendPluginResult") ? results.add((PluginResult) args[0]) : null);
		pluginManager = new PluginManager(webView, cordova, config.getPluginEntries());
	}

	private PluginResult exec(String action, String rawArgs) {
		results.clear();
		pluginManager.exec("ReadWriteCommonStringWithinApps", action, "cb", rawArgs);
		// Null means the plugin has sent nothing yet, as while it waits for a permission answer.
		return results.isEmpty() ? null : results.get(0);
	}

	private String answer(int grantResult) throws Exception {
		// Reusing the recorded request code routes the reply to the pending callback.
		int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;
		cordova.onRequestPermissionResult(requestCode, new String[] { WRITE }, new int[] { grantResult });
		return results.get(0).getStrMessage();
	}

	@Test
	public void savesAndReadsWhenGranted() {
		shadowOf(activity.getApplication()).grantPermissions(WRITE);
		// Reading before any write gives the empty string, because the file is absent.
		assertEquals("", exec("GetVal", "[\"\"]").getStrMessage());
		exec("SetVal", "[\"first\"]");
		exec("SetVal", "[\"second\"]");
		// The second write replaces the first instead of appending to it.
		assertEquals("second", exec("GetVal", "[\"\"]").getStrMessage());
		assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), exec("Other", "[]").getStatus());
	}

	@Test
	public void asksForThePermissionFirst() throws Exception {
		// Without the permission, SetVal sends nothing until answer grants it; the deferred write
		// then reports its value, and a denied GetVal reports the denial message.
		assertNull(exec("SetVal", "[\"shared\"]"));
		assertEquals("shared", answer(PERMISSION_GRANTED));
		assertNull(exec("GetVal", "[\"\"]"));
		assertEquals("Permission Denied.", answer(PERMISSION_DENIED));
	}
}
