/*
 * Shows emergency numbers as a list. onActivityCreate takes the item list from the
 * mb.webview.additionalData intent extra, where EpoliceApp registers
 * EmergencyNumberNavigationItemLoader for this activity. It binds the list to
 * emergency_numbers_list through EmergencyNumbersListItemsAdapter.
 */
package com.albedor.android.epolice.ui;

import android.os.Bundle;
import android.widget.ListView;

import com.albedor.android.epolice.R;
import com.albedor.android.epolice.model.EmergencyNumberItem;
import com.albedor.android.girders.plus.mbridge.ui.AbstractStandardActivity;

import java.util.List;

public class EmergencyNumbersActivity extends AbstractStandardActivity {

	@Override
	public int getLayoutId() {
		return R.layout.emergency_numbers_activity;
	}
	
	@Override
	public int getMenuId() {
		return R.menu.menu_main;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void onActivityCreate(Bundle savedInstanceState) {
	    
		// The unchecked cast assumes the extra is a list of EmergencyNumberItem; a missing extra
		// yields null here.
		List<EmergencyNumberItem> list = (List<EmergencyNumberItem>) getIntent().getSerializableExtra("mb.webview.additionalData");
		EmergencyNumbersListItemsAdapter arrayAdapter = new EmergencyNumbersListItemsAdapter(this, R.id.emergency_numbers_item_title, list);
	    ListView listView = (ListView) findViewById(R.id.emergency_numbers_list);
	    listView.setAdapter(arrayAdapter);
	}
	
}
