/*
 * Shows ten tiles for past exam years in a grid. A tap either starts the upgrade flow or opens
 * ReadWord in "wordex" mode, filtered to words from the tapped year. A tap is blocked only when
 * ads are on, the user is not a top user and the trial has ended. initDensity stores the screen
 * density that getView uses to size each tile.
 */
package com.cylalix.word;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.cylalix.word.kaoyan.R;
import com.cylalix.word.util.AdManager;
import com.cylalix.word.util.SettingMgr;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class WordEx extends Activity implements  AdapterView.OnItemClickListener {
	private LayoutInflater inflater;
	GridViewAdapter adapter;
	protected HashMap<String, boolean[]> mMap = new HashMap<String, boolean[]>();
	private  boolean isShowWordEx;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wordex);
		initGridView();
		initDensity();
	}
	private void initGridView(){
		GridView gridView = (GridView)findViewById(R.id.main);
		adapter = new GridViewAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
	}

	private float density;
	void initDensity(){
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		density = dm.density;
	}
	
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		String firstInstall = SettingMgr.getStringVaule(this, com.cylalix.word.util.SettingMgr.FRIST);
		Date date = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		// three days before now
		String ms = df.format(date.getTime() - 86400000 * 3);
		// Uses >= where ReadWord uses >, so a three-days-ago text equal to the stored
		// first-install minute already counts as the end of the trial here.
		if(AdManager.getInstance().isShowAd() && (! AdManager.getInstance().readAdSetting(this, "TOP_USER")) && (ms.compareToIgnoreCase(firstInstall) >= 0)){
			Toast.makeText(this, "试用期已过，请升级为高级研友", Toast.LENGTH_LONG).show();
			AdManager.getInstance().upToTopUser(this);
		}else{
			Intent intent = new Intent();
			intent.setClass(this, ReadWord.class);
			// Tile position maps to year 2012 - position, in the same order as the captions in
			// getView. For example, position 3 gives "date is null and year like '%2009%'",
			// matching any year text that contains 2009, limited to rows whose date is null.
			String selection = "date is null and year like '%"+(2012-position)+"%'";
			intent.putExtra("selection", selection);
			intent.putExtra("from", "wordex");
			MobclickAgent.onEvent(this, "my wordex");
			startActivity(intent);
		}
	}
	
	class GridViewAdapter extends BaseAdapter{
		LayoutInflater inflater = null;
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is reused when given, so the title and caption are always set again
			// below for the new position.
			inflater = LayoutInflater.from(WordEx.this);
			if(convertView ==null)
				convertView = inflater.inflate(R.layout.gridview_item, null);
			String title = null;
			String desc = null;
			switch(position){
				case 0 :
					title = "2012年考研真题";
					desc = "291词汇";
					break;
				case 1 :
					title = "2011年考研真题";
					desc = "261词汇";
					break;
				case 2 :
					title = "2010年考研真题";
					desc = "283词汇";
					break;
				case 3 :
					title = "2009年考研真题";
					desc = "212词汇";
					break;
				case 4 :
					title = "2008年考研真题";
					desc = "196词汇";
					break;
				case 5 :
					title = "2007年考研真题";
					desc = "204词汇";
					break;
				case 6 :
					title = "2006年考研真题";
					desc = "181词汇";
					break;
				case 7 :
					title = "2005年考研真题";
					desc = "190词汇";
					break;
				case 8 :
					title = "2004年考研真题";
					desc = "178词汇";
					break;
				case 9 :
					title = "2003年考研真题";
					desc = "145词汇";
					break;
				
			}
			((TextView)convertView.findViewById(R.id.title)).setText(title);
			((TextView)convertView.findViewById(R.id.desc)).setText(desc);
			// Sizes each tile as 120 by 80 dp converted to pixels; a density of 2.0 gives 240 by
			// 160. getView runs during layout, after onCreate has called initDensity.
			convertView.setLayoutParams(new AbsListView.LayoutParams((int)(120*density), (int)(80*density) ));
			return convertView;
		}
		
		/**
		 * Ten tiles, matching the switch cases 0 to 9 and the years 2012 to 2003 in onItemClick.
		 */
		public int getCount() {
			return 10;
		}
		
		/**
		 * No item objects exist; onItemClick works from the position alone.
		 */
		public Object getItem(int position) {
			return null;
		}
		
		public long getItemId(int position) {
			return 0;
		}
		
	}

}
