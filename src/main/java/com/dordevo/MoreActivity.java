/*
 * Builds a two-entry menu from parallel arrays of labels and icons, using ChongZhiListActivity's
 * adapter and the chongzhilist layout. Position 0 opens BangDingActivity and every other position
 * opens NewFavourableActivity.
 */
package com.dordevo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import com.dordevo.setting.BangDingActivity;
import com.dordevo.setting.NewFavourableActivity;

/** 更多：绑定号码、最新优惠 */
public class MoreActivity extends Activity {
	/**
	 * Must stay in step with menu_name_array index by index. Adding an entry also needs a branch
	 * in the click handler, which sends every position except 0 to the offers screen.
	 */
	private int[] menu_image_array = { R.drawable.txl, R.drawable.more_new_info };
	private int[] menu_name_array = { R.string.more_bangding, R.string.more_title_1 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chongzhilist);
		TextView title = (TextView) findViewById(R.id.index_center_tx2);
		title.setVisibility(View.VISIBLE);
		title.setText(R.string.bar_more);
		CornerListView cornerListView = (CornerListView) findViewById(R.id.chongzhi_list);
		cornerListView.setAdapter(ChongZhiListActivity.getMenuAdapter(this, menu_name_array, menu_image_array));
		cornerListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Class<?> screen = position == 0 ? BangDingActivity.class : NewFavourableActivity.class;
				startActivity(new Intent(MoreActivity.this, screen));
			}
		});
	}
}
