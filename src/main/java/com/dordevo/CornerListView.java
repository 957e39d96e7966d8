/*
 * A ListView subclass with only the XML-inflation constructor, so layouts can declare it by name.
 */
package com.dordevo;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** 菜单列表 */
public class CornerListView extends ListView {
	public CornerListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
