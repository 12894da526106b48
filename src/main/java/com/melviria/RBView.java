package com.melviria;

import android.content.Context;
import android.view.SurfaceView;

// The surface that the engine draws into.
public class RBView extends SurfaceView {
	public RBView(Context context) {
		super(context);
	}

	public native void SetupViewParams(Class view_class);
}
