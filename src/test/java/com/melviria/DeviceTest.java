/*
 * Exercises the device-facing methods of RBAppsFlyerActivity: input forwarding, the soft keyboard,
 * device and app facts, network state, the consent dialog, URL opening and surface setup. Each
 * case gets a freshly started activity in startGame and a cleared log, so engine() holds only the
 * calls that case caused. Child 0 of the main layout is the drawing surface and child 1 is the
 * RBEditText that receives typed keys.
 */
package com.melviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

public class DeviceTest extends GameTest {
	private ActivityController<RBAppsFlyerActivity> controller;
	private RBAppsFlyerActivity activity;
	private RBEditText edit;

	@Before
	public void startGame() throws Exception {
		controller = start(RBAppsFlyerActivity.class);
		activity = controller.get();
		edit = (RBEditText) activity.getMainLayout().getChildAt(1);
		ShadowLog.clear();
	}

	private boolean keyboardShown() {
		return shadowOf((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible();
	}

	private void press(int code) {
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	@Test
	public void touchesKeysAndTypedTextReachTheEngine() {
		MotionEvent.PointerCoords at = new MotionEvent.PointerCoords();
		at.x = at.y = 100;
		// Two touch-downs at (100, 100); the second carries FLAG_WINDOW_IS_OBSCURED.
		for (int flags : new int[] {0, MotionEvent.FLAG_WINDOW_IS_OBSCURED})
			activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1,
					new MotionEvent.PointerProperties[] {new MotionEvent.PointerProperties()}, new MotionEvent.PointerCoords[] {at}, 0, 0, 1, 1, 0, 0, 0, flags));
		activity.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
		activity.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, 0, 0, 0, 0, KeyEvent.FLAG_WOKE_HERE));
		// The four events yield three engine calls: the first is the unflagged touch and the third
		// is the key down.
		List<String> calls = engine();
		assertEquals(3, calls.size());
		assertTrue(calls.get(0).startsWith("Touch(") && calls.get(0).contains("flags=0x0"));
		assertTrue(calls.get(2).startsWith("Key(KeyEvent { action=ACTION_DOWN"));

		ShadowLog.clear();
		activity.showKeyboard();
		// Letters reach the engine as PutChar while delete and enter arrive as key events, and the
		// field is left empty after all four.
		for (int code : new int[] {KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_DEL, KeyEvent.KEYCODE_ENTER}) press(code);
		assertEquals("", edit.getText().toString());
		activity.showKeyboard();
		press(KeyEvent.KEYCODE_BACK);
		assertFalse(keyboardShown());
		calls = engine();
		assertEquals("[PutChar(o), PutChar(k)]", calls.subList(0, 2).toString());
		assertTrue(calls.get(2).contains("keyCode=" + KeyEvent.KEYCODE_DEL + ",") && calls.get(3).contains("keyCode=" + KeyEvent.KEYCODE_ENTER + ","));
		// After the key calls come just two KeyboardChanged(false), and neither showKeyboard call
		// reports true.
		assertEquals("[KeyboardChanged(false), KeyboardChanged(false)]", calls.subList(4, calls.size()).toString());
	}

	@Test
	public void softKeyboardShowsAndHides() {
		// Hiding while already hidden reports nothing. The field is disabled while hidden and
		// enabled and focused while shown, and only the last hide reaches the engine.
		activity.hideKeyboard();
		assertFalse(edit.isEnabled());
		activity.showKeyboard();
		assertTrue(edit.isEnabled() && edit.isFocused() && keyboardShown());
		activity.hideKeyboard();
		assertFalse(keyboardShown() || edit.isEnabled());
		assertEquals("[KeyboardChanged(false)]", engine().toString());
	}

	@Test
	public void deviceFacts() throws Exception {
		ShadowBuild.setModel("Pixel");
		ShadowBuild.setManufacturer("Acme");
		// getUUID is the name-based UUID of model, serial and manufacturer joined in that order.
		assertEquals(UUID.nameUUIDFromBytes(("Pixel" + Build.SERIAL + "Acme").getBytes()).toString(), activity.getUUID());
		assertEquals("Pixel", activity.getDeviceModel());
		assertEquals("Acme", activity.getDeviceVendor());

		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("AB:CD:EF:01:02:03");
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9F3A");
		// getUUID2 is the lower-cased ANDROID_ID followed by the lower-cased MAC without colons:
		// 9F3A and AB:CD:EF:01:02:03 give 9f3aabcdef010203.
		assertEquals("9f3aabcdef010203", activity.getUUID2());
		Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "");
		// An empty ANDROID_ID is replaced by sixteen zeros in front of the MAC part.
		assertEquals("0000000000000000abcdef010203", activity.getUUID2());

		assertEquals("1.0.0", activity.getAppVersion());
		assertEquals("15", activity.getOSVer());
		assertEquals(35, activity.getSDKVer());
		assertEquals("", activity.getCmd());
		assertTrue(activity.getNativeMemory() > 0);
		// The advertising id arrives on another thread, so the case waits for it before comparing
		// it with the client library's answer.
		await(() -> activity.getADID() != null);
		assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(activity).getId(), activity.getADID());
	}

	@Test
	public void aPhoneIsNoTabletAndATabletDisplayIs() {
		RuntimeEnvironment.setQualifiers("w432dp-h936dp-400dpi");
		// 400 dpi gives a logical density of 2.5, that is 400 / 160.
		assertEquals(400f, activity.getDpi(), 0);
		assertEquals(2.5f, activity.getLogicalDensity(), 0);
		assertFalse(activity.isTablet());
		// A 432 dp by 936 dp screen is no tablet, while a 1280 dp by 800 dp one is.
		RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xhdpi");
		assertTrue(activity.isTablet());
	}

	@Test
	public void connectionStateAndBroadcastsWhileResumed() {
		ConnectivityManager manager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
			shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
					type, 0, true, NetworkInfo.State.CONNECTED));
			// A mobile connection gives 1, Wi-Fi gives 2, and no active network gives 0.
			assertEquals(type == ConnectivityManager.TYPE_WIFI ? 2 : 1, activity.getInternetConnectionState());
		}
		shadowOf(manager).setActiveNetworkInfo(null);
		assertEquals(0, activity.getInternetConnectionState());

		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertEquals("[NetworkChanged()]", engine().toString());
		// After pause the same broadcast produces no NetworkChanged, so the receiver forwards
		// nothing while paused.
		controller.pause();
		ShadowLog.clear();
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		idle();
		assertTrue(engine().isEmpty());
	}

	@Test
	public void consentDialogOpensTheTermsOrIsAccepted() {
		activity.showGDPRDialog("Privacy", "We use data", "Accept", "Terms", "https://melviria.example/terms");
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog cannot be cancelled.
		assertFalse(shadowOf(dialog).isCancelable());
		// The negative button opens the terms URL, and a new dialog with the same message replaces
		// the first. The engine hears nothing until the positive button is pressed.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertEquals("https://melviria.example/terms", shadowOf(activity).getNextStartedActivity().getDataString());
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(again.isShowing() && !dialog.isShowing());
		assertEquals("We use data", shadowOf(again).getMessage());
		assertTrue(engine().isEmpty());
		again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(again.isShowing());
		assertEquals("[TermsAccepted()]", engine().toString());
	}

	@Test
	public void openUrlAndSurfaceParams() {
		activity.openUrl("https://melviria.example/");
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://melviria.example/", view.getDataString());
		shadowOf(activity.getApplication()).checkActivities(true);
		// With activity checks on, a scheme that no activity handles starts nothing, and the call
		// does not throw.
		activity.openUrl("nohandler://melviria");
		assertNull(shadowOf(activity).getNextStartedActivity());

		activity.setSurfaceParam();
		// setSurfaceParam puts the surface into low-profile fullscreen mode and hands the RBView
		// class to SetupViewParams.
		assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN,
				activity.getMainLayout().getChildAt(0).getSystemUiVisibility());
		assertEquals("[SetupViewParams(class com.melviria.RBView)]", engine().toString());
	}
}
