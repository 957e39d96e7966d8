/*
 * A dialog preference that adds no behaviour of its own; both constructors pass the XML
 * attributes, and the default style when given, straight to DialogPreference.
 */
package com.dordevo.autoanswer.preference;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class AutoAnswerDialogPreference extends DialogPreference{

	public AutoAnswerDialogPreference(Context context, AttributeSet attrs) {
		
		super(context, attrs);
		
	}

	public AutoAnswerDialogPreference(Context context, AttributeSet attrs, int defStyle) {
		
		super(context, attrs, defStyle);
		
	}


}
