/*
 * Starts RBAppsFlyerActivity under Robolectric and checks that the engine saw init, run, view
 * setup, resume and network calls. It checks that the main layout is a RelativeLayout under the
 * content view, holding RBView and then an RBEditText one pixel high. It then drives pause, focus
 * loss, low memory and destroy, and expects each to reach the engine and RBActivity.inst to end
 * null.
 */
package com.melviria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class StartTest extends GameTest {
	@Test
	public void startShowsTheEngineViewAndTheLifecycleReachesTheEngine() throws Exception {
		ActivityController<RBAppsFlyerActivity> controller = start(RBAppsFlyerActivity.class);
		RBAppsFlyerActivity activity = controller.get();
		// containsAll checks membership only, so neither the order of the recorded calls nor any
		// extra calls affect this assertion.
		assertTrue(engine().containsAll(Arrays.asList("NativeInit(class com.melviria.RBAppsFlyerActivity)", "Run()",
				"SetupViewParams(class com.melviria.RBView)", "ResumeEvent()", "NetworkChanged()")));
		ViewGroup main = activity.getMainLayout();
		assertTrue(main instanceof RelativeLayout);
		assertTrue(main.getChildAt(0) instanceof RBView);
		assertTrue(main.getChildAt(1) instanceof RBEditText);
		assertEquals(1, main.getChildAt(1).getLayoutParams().height);
		assertTrue(main.getParent() == activity.findViewById(android.R.id.content));

		controller.pause();
		activity.onWindowFocusChanged(false);
		activity.onLowMemory();
		controller.resume();
		controller.pause().stop().destroy();
		assertTrue(engine().containsAll(Arrays.asList("PauseEvent()", "FocusEvent(false)", "LowMemoryEvent()", "DestroyEvent()")));
		assertEquals(null, RBActivity.inst);
	}
}
