package com.melviria;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

// Starts an activity as Android does, with the store stand-in bound, and reads what the engine got.
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	protected InAppBillingService store;

	@Before
	public void bindStore() {
		ShadowLog.clear();
		bind(new InAppBillingService(RuntimeEnvironment.getApplication()));
	}

	protected void bind(InAppBillingService service) {
		store = service;
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.android.vending", "InAppBillingService"), service);
	}

	// Creates, starts and resumes the activity, then lets the engine's Run loop and the main looper finish.
	protected <T extends RBActivity> ActivityController<T> start(Class<T> type) throws InterruptedException {
		ActivityController<T> controller = Robolectric.buildActivity(type).setup();
		controller.get().worker.join();
		idle();
		return controller;
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The engine's calls so far, each as "Name(arg, ...)".
	protected static List<String> engine() {
		List<String> calls = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("rb-game")) calls.add(item.msg);
		return calls;
	}

	// Waits up to 5 s for a result that another thread brings.
	protected static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) Thread.sleep(10);
		assertTrue(engine().toString(), done.getAsBoolean());
	}
}
