/*
 * Shows a fixed five-entry menu and opens the screen that matches the tapped row. Rows are built
 * by getMenuAdapter from two parallel arrays of string and drawable ids. The first four rows
 * require a bound own number and open ChongzhiActivity with a type and display name, while the
 * last opens NewFavourableActivity without that check.
 */
package com.dordevo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dordevo.setting.NewFavourableActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class ChongZhiListActivity extends Activity {
	private TextView mTitleView;
	/**
	 * Parallel to menu_name_array: entry i is the icon for name i, so both arrays must keep the
	 * same order and length.
	 */
	private int[] menu_image_array = {
			R.drawable.ka_icon_14, R.drawable.ka_icon_15, 
			R.drawable.ka_icon_3, R.drawable.yaloeka, R.drawable.more_new_info};
	/**
	 * This order sets the m_Type sent for each row: positions 0 to 3 send types 1, 2, 4 and 3,
	 * matching the suffix of each name resource.
	 */
	private int[] menu_name_array = {
			R.string.app_chongzhika_1, R.string.app_chongzhika_2,
			R.string.app_chongzhika_4, R.string.app_chongzhika_3,
			R.string.more_title_1};
	private CornerListView cornerListView = null;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chongzhilist);
		
		String myTitle = getString(R.string.chongzhi_zhcz);
		mTitleView = (TextView) findViewById(R.id.index_center_tx2);
		mTitleView.setVisibility(View.VISIBLE);
		if (myTitle!=null)
			mTitleView.setText(myTitle);
		
		cornerListView = (CornerListView)findViewById(R.id.chongzhi_list);
		cornerListView.setAdapter(getMenuAdapter(this,menu_name_array,menu_image_array));
		
		cornerListView.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// For positions 0 to 3, the settings file is loaded only if no own number is
				// known; if it is still empty, app_tip_bangding is shown and nothing opens.
				if (position==0){
					if(Common.iMyPhoneNumber.length()==0){
						Common.InitSettingsFile(getApplicationContext(), MODE_PRIVATE);
					}
					if(Common.iMyPhoneNumber.length()==0){
						String tip = getApplicationContext().getString(R.string.app_tip_bangding);
						Toast.makeText(getApplicationContext(),tip,Toast.LENGTH_SHORT).show();
					} else {
						// ChongzhiActivity receives a Bundle under the extra "key", holding m_Type
						// and m_Name, the row's label.
						String name = getApplicationContext().getString(menu_name_array[position]);
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putInt("m_Type", 1);
						bundle.putString("m_Name", name);
						intent.putExtra("key", bundle);
						intent.setClass(ChongZhiListActivity.this, ChongzhiActivity.class);
						startActivity(intent);
					}
				} else if (position==1){
					if(Common.iMyPhoneNumber.length()==0){
						Common.InitSettingsFile(getApplicationContext(), MODE_PRIVATE);
					}
					if(Common.iMyPhoneNumber.length()==0){
						String tip = getApplicationContext().getString(R.string.app_tip_bangding);
						Toast.makeText(getApplicationContext(),tip,Toast.LENGTH_SHORT).show();
					} else {
						String name = getApplicationContext().getString(menu_name_array[position]);
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putInt("m_Type", 2);
						bundle.putString("m_Name", name);
						intent.putExtra("key", bundle);
						intent.setClass(ChongZhiListActivity.this, ChongzhiActivity.class);
						startActivity(intent);
					}
				} else if (position==2){
					if(Common.iMyPhoneNumber.length()==0){
						Common.InitSettingsFile(getApplicationContext(), MODE_PRIVATE);
					}
					if(Common.iMyPhoneNumber.length()==0){
						String tip = getApplicationContext().getString(R.string.app_tip_bangding);
						Toast.makeText(getApplicationContext(),tip,Toast.LENGTH_SHORT).show();
					} else {
						String name = getApplicationContext().getString(menu_name_array[position]);
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putInt("m_Type", 4);
						bundle.putString("m_Name", name);
						intent.putExtra("key", bundle);
						intent.setClass(ChongZhiListActivity.this, ChongzhiActivity.class);
						startActivity(intent);
					}
				} else if (position==3) {
					if(Common.iMyPhoneNumber.length()==0){
						Common.InitSettingsFile(getApplicationContext(), MODE_PRIVATE);
					}
					if(Common.iMyPhoneNumber.length()==0){
						String tip = getApplicationContext().getString(R.string.app_tip_bangding);
						Toast.makeText(getApplicationContext(),tip,Toast.LENGTH_SHORT).show();
					} else {
						String name = getApplicationContext().getString(menu_name_array[position]);
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						bundle.putInt("m_Type", 3);
						bundle.putString("m_Name", name);
						intent.putExtra("key", bundle);
						intent.setClass(ChongZhiListActivity.this, ChongzhiActivity.class);
						startActivity(intent);
					}
				} else if (position==4) {
					// The last row opens without checking the bound number.
					Intent intent = new Intent();
					intent.setClass(ChongZhiListActivity.this, NewFavourableActivity.class);
					startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Builds one map per name with the keys title and img, bound to R.id.title and R.id.img in
	 * more_list_item. The image array must hold at least as many entries as the name array, or the
	 * loop throws ArrayIndexOutOfBoundsException; extra images are ignored. With five names and
	 * five icons, as here, five rows result.
	 */
	static SimpleAdapter getMenuAdapter(Context context, int[] menuNameArray, int[] imageResourceArray) {
		ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < menuNameArray.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			String title = context.getString(menuNameArray[i]);  
			map.put("title", title);
			map.put("img", imageResourceArray[i]);
			data.add(map);
		}
		return new SimpleAdapter(context, data, R.layout.more_list_item, new String[] {"title", "img"}, new int[] { R.id.title, R.id.img });
	}
}
