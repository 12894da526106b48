/*
 * An EditText subclass that adds only a constructor taking a context.
 */
package com.melviria;

import android.content.Context;
import android.widget.EditText;

public class RBEditText extends EditText {
	public RBEditText(Context context) {
		super(context);
	}
}
