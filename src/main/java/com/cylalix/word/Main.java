/*
 * Runs the home screen, which loads data in the background and then shows a grid of nine feature
 * cells. The LoadTask loads app data, opens the SQLCipher word database and starts the update, ad
 * and analytics services off the UI thread; its onPostExecute then hides the loading view and
 * attaches the grid. A click on a cell starts a feature, and cells 0, 1 and 3 start ReadWord with
 * a SQL selection string. Long presses open single-choice range dialogs that SettingMgr stores as
 * boolean arrays, and getIndex with getDateString turns those arrays back into date clauses. The
 * static handler receives results for downloads, unzips, points and speech setup, and the db
 * connection is shared with App.db and counted again on every resume.
 */
package com.cylalix.word;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.waps.AppConnect;

import com.cylalix.word.db.DbMgr;
import com.cylalix.word.kaoyan.R;
import com.cylalix.word.util.AdManager;
import com.cylalix.word.util.Manager;
import com.cylalix.word.util.NetWorkMusicPlay;
import com.cylalix.word.util.SettingMgr;
import com.cylalix.word.util.SharePreMgr;
import com.cylalix.word.util.SpeechMgr;
import com.umeng.analytics.MobclickAgent;
import com.umeng.api.sns.UMSNSException;
import com.umeng.api.sns.UMSnsService;
import com.umeng.fb.UMFeedbackService;
import com.umeng.update.UmengUpdateAgent;
import com.wanpu.pay.PayConnect;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sqlcipher.database.SQLiteDatabase;

public class Main extends Activity implements  AdapterView.OnItemClickListener,  AdapterView.OnItemLongClickListener, Handler.Callback, DialogInterface.OnMultiChoiceClickListener{
	/**
	 * This is set by LoadTask to the same object as App.db, or opened lazily by getCount if still
	 * null, and it is closed in onDestroy.
	 */
	private SQLiteDatabase db;
	private LayoutInflater inflater;
	/**
	 * These codes share the switch in handleMessage with AdManager.UPDATE_POINT and the SpeechMgr
	 * codes, so every value there must be distinct or the switch will not compile.
	 */
	protected static final int DOWNLOAD_DATA_FINISH = 0;
	protected static final int UNZIP_DATA_FINISH = 1;
	private static final String TAG = "Main";
	private boolean[] checkedItems;
	private float density;
	/**
	 * Only slot 0 is filled, by getCount, with the number of word rows whose date is set, and the
	 * first three grid cells display it.
	 */
	int[] hasReadCounts=new int[8];
	/**
	 * These are per-version totals that the grid shows as the word total, picked by the
	 * version_code resource, which must therefore be between 0 and 5.
	 */
	int[] size={2436,4325,2005,5320,7280,3848};
	protected HashMap<String,boolean[]> mMap=new HashMap<String, boolean[]>();
	GridViewAdapter adapter;
	private String downloadUrl;
	/**
	 * This is parsed from the version_code resource in onCreate and passed on to
	 * Manager.downloadMp3 by downloadSpeechData.
	 */
	private int subVersion=0;
	int index=-1;
	public static Handler handler;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The same id string is given to both the ad connection and the pay connection below.
		String app = "YOUR_WAPS_APP_ID";
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// The static handler must exist before SpeechMgr.init, which takes it to post its
		// SPEECH_INIT_SUCCESS or SPEECH_INIT_FAILED result.
		handler=new Handler(this);
		//增加万普插屏广告
		AppConnect.getInstance(app, App.getChannel(this),this);
		//设置插屏广告自定义类
		AppConnect.getInstance(this).setAdViewClassName("com.cylalix.word.MyView");
		PayConnect.getInstance(app, "google", this);
		// The grid stays hidden until LoadTask.onPostExecute makes it visible, so no cell can be
		// clicked before the database is open.
		findViewById(R.id.main).setVisibility(View.GONE);
		SpeechMgr.getInstance().init(this, handler);
		//从资源中读取子版本号
		subVersion=Integer.valueOf(getString(R.string.version_code));
		new LoadTask().execute();
		
	}
	private void initView() {
		CustomGallery g=(CustomGallery)findViewById(R.id.gallery);
		g.setAdapter(new MainAdapter(this, null, R.id.main, null, null));
		inflater=LayoutInflater.from(this);
	}
	void initDensity() {
		DisplayMetrics dm=new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		density=dm.density;
	}
	/**
	 * adapter stays null until this runs from onPostExecute, which is why onResume checks it
	 * before refreshing.
	 */
	private void initGridView() {
		GridView gView=(GridView)findViewById(R.id.main);
		adapter=new GridViewAdapter();
		gView.setAdapter(adapter);
		gView.setOnItemClickListener(this);
		gView.setOnItemLongClickListener(this);
	}
	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		// The points result is posted as AdManager.UPDATE_POINT to handler, and handleMessage
		// writes it into pointTV.
		AppConnect.getInstance(this).getPoints(new AdManager.MUpdatePointsNotifier(handler)); 
		// The first onResume runs before LoadTask finishes, so this is skipped then, and LoadTask
		// calls getCount itself.
		if(adapter!=null){
			getCount();
			adapter.notifyDataSetChanged();
		}
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	/**
	 * Counts word rows with a non-null date into hasReadCounts[0]. It is called from the
	 * background LoadTask and from onResume on the UI thread, and if the query throws, the earlier
	 * count is kept.
	 */
	private void getCount() {
		if(db==null){
			// The path and key match LoadTask, so both openings reach the same encrypted file.
			db=SQLiteDatabase.openOrCreateDatabase(new File(App.DATAPATH),"com.cylalix.word",null);
		}
		try {
			String selection=" date not null";
			Cursor query = db.query("word", null, selection, null, null, null, null);//where date is not null; 是读过的
			hasReadCounts[0]=query.getCount();
			query.close();
		} catch (Exception e) {
		}
		Log.e(TAG, size.toString());
	}
	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	public void onItemClick(AdapterView<?> arg0, View v, int position,
			long id) {
		// Cells 0 and 1 both open ReadWord, and the "from" extra tells it whether to show unread
		// words or words already read.
		if(position<=1){
			boolean[] cItems = SettingMgr.getSetting(getApplicationContext(), position);
			Intent intent = new Intent();
			intent.setClass(this, ReadWord.class);
			StringBuilder selectionSb=new StringBuilder();
			if(position==0){
				intent.putExtra("from", "read");
				// Words not yet read have a null date.
				selectionSb.append("date is null ");
				MobclickAgent.onEvent(this, "my read");
			}
			else{
				// Read words with the marker date '-1' are left out. For example, with range slot
				// 1 set to {false,false,true,...}, getIndex gives 2 and getDateString limits the
				// rows to the last 7 days.
				selectionSb.append("date not null ");
				selectionSb.append("and date !='-1'");

				selectionSb.append(getDateString(getIndex(cItems)));
				intent.putExtra("from", "myword");
				MobclickAgent.onEvent(this, "my word");
			}
			String selection=selectionSb.toString();
			intent.putExtra("selection", selection);
			startActivity(intent);
		}else{
			switch (position) {
			case 2:{//我的测试
				Intent i=new Intent();
				i.setClass(this, Test.class);
				startActivity(i);
				MobclickAgent.onEvent(this, "my test");
				break;
			}
			case 3:// 我听单词
				//判断是否试用用户或者高级研友
				if(AdManager.getInstance().isShowAd()){
					if(!AdManager.getInstance().readAdSetting(this, "TOP_USER")){
						Toast.makeText(this, "该功能为高级研友功能，请升级高级研友", Toast.LENGTH_LONG).show();
						AdManager.getInstance().upToTopUser(this);
						return;
					};
				}
				// Slot 11 is the listening range that showListenerDialog saves.
				startListener(11);
				break;
			case 4: //广告交换
				if(AdManager.getInstance().isShowAd()){
					AdManager.getInstance().showAdList(this);
				}
				MobclickAgent.onEvent(this, "my recommend");
				break;
			case 5:
				Intent intent = new Intent();
				intent .setClass(this, WordEx.class);
				startActivity(intent);
				break;
			case 6:
				UMFeedbackService.openUmengFeedbackSDK(this);
				MobclickAgent.onEvent(this, "my feedback");
				break;
			case 7: //推荐给好友
				// In ad mode this cell offers the upgrade instead of sharing, which matches the
				// label getView gives cell 7.
				if(AdManager.getInstance().isShowAd()){
					AdManager.getInstance().upToTopUser(this);
					break;
				}
				shareSNS();
				break;
			case 8: //下载发音软件
				// The download_file flag is stored by handleMessage on UNZIP_DATA_FINISH, so once
				// the install is done this cell refuses to download again.
				if(!AdManager.getInstance().readAdSetting(this,"download_file")){
					downloadSpeechData();
				}else{
					Toast.makeText(this, "你已经下载过，无须重复下载", Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;
			}
		}
	}
	/**
	 * Posts a share message with the version name and downloadUrl, which is empty if the config
	 * fetch returned null. The first successful share sets flag 0 of setting slot 12 and logs an
	 * event, and later shares earn 1 extra point. Every success adds 5 points, so the first share
	 * gives 5 and each later share gives 6.
	 */
	private void shareSNS() {
		UMSnsService.shareToSina(
				this,new StringBuilder("我真正使用考研英语apk复习，我和小伙伴都觉得不错" +getString(R.string.version_name) + ",快来下载吧. ")
				.append(downloadUrl==null?"":downloadUrl).toString(), new UMSnsService.DataSendCallbackListener() {
					@Override
					public void onDataSendFinished(UMSnsService.RETURN_STATUS status, UMSnsService.SHARE_TO to) {
						Toast.makeText(Main.this, "发送成功", Toast.LENGTH_LONG).show();
						//首次分享只记录标记和事件
						boolean[] cItems = SettingMgr.getSetting(Main.this, 12);
						if( !cItems[0]){
							cItems[0]=true;
							SettingMgr.storeSetting(Main.this, 12, cItems);
							MobclickAgent.onEvent(Main.this, "my share");
						}else{
							AdManager.getInstance().awardPoint(Main.this, 1);
						}
						AdManager.getInstance().awardPoint(Main.this, 5);
					}
					@Override
					public void onDataSendFailedWithException(UMSNSException arg0, UMSnsService.SHARE_TO to) {
						Toast.makeText(Main.this, "\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd", Toast.LENGTH_LONG).show();
					}
		});
	}

	/**
	 * The setting slot holds the range choice. The level extra is slot+2, so the listening
	 * entry (11) passes 13.
	 */
	void startListener(int slot) {
		MobclickAgent.onEvent(this, "my listener");
		Toast.makeText(this,"开始<我听单词>",Toast.LENGTH_LONG).show();
		boolean[] cItems = SettingMgr.getSetting(getApplicationContext(), slot);
		Intent intent=new Intent();
		intent.setClass(this, ReadWord.class);
		
		intent.putExtra("level", slot+2);

		intent.putExtra("from", "listener");
		// Unlike the my-word selection, this one does not exclude the '-1' date. For example,
		// index 0 gives "date not null and date > '<now minus 1 day>'".
		String string = "date not null "+getDateString(getIndex(cItems));
		intent.putExtra("selection", string);
		startActivity(intent);
	}
	/**
	 * Maps the chosen range index to a number of days back: 0→1, 1→3, 2→7, 3→15, 4→30, 5→90. Any
	 * other index is used directly as a day count, so 6 means 6 days. For example, index 2 gives
	 * now minus 7*86400000 ms, then the clause "and date > '<that time>'". The clause compares the
	 * stored date as text, so it relies on stored dates using the same "yyyy-MM-dd HH:mm" layout.
	 */
	private String getDateString(int index) {
		long now = System.currentTimeMillis();    
		switch (index) {
		case 0:
			index=1;
			break;
		case 1:
			index=3;
			break;
		case 2:
			index=7;
			break;
		case 3:
			index=15;
			break;
		case 4:
			index=30;
			break;
		case 5:
			index=90;
			break;
			
		default:
			break;
		}
		// The 24L keeps the product a long. In int arithmetic, one day is 86400000 ms and 25 days
		// is 2160000000, which passes the int limit of 2147483647, so the 30 and 90 day ranges
		// would wrap.
		now=now-index*24L*60*60*1000;
		Date date = new Date(now);
		// The date is formatted in the device's default time zone.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");//设置时间日期格式 
		String time = df.format(date);//时间日期格式化转换 
		return "and date > '"+time+"'";
	}
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
			int position, long id) {
		
		// Long-press positions are grid cells. Cells 1 and 2 open the range dialog and cell 3 the
		// listening range dialog, and these consume the press. Returning false lets the click
		// handling go on as well.
		switch (position) {
		case 1:	// 我单词
        case 2:// 我测试:
        	showMyWordDialog(position);
			return true;
			
		case 3: // 我听单词
			showListenerDialog();
			return true;	
	
		case 7:
			showWordExDialog();
			break;	
		default:
			break;
		}
		return false;
	}
	private void showWordExDialog() {
	}

	/**
	 * Returns the position of the first true entry, or 0 when no entry is true or the array is
	 * empty. For example, {false,true,true} gives 1: the loop has already moved i to 2 when it
	 * finds the true value, so it subtracts one.
	 */
	private int getIndex(boolean[] cItems) {
		int index=0;
		int i=0;
		while (i<cItems.length) {
			if (cItems[i++]) {
				index=i-1;
				break;
			}
		}
		return index;
	}
	/**
	 * Radio clicks rewrite the stored array so that only the picked entry is true, and only the
	 * positive button saves it under storeIndex. The array must have at least six entries, because
	 * which runs from 0 to 5.
	 */
	private void showMyWordDialog( final int storeIndex) {
		MobclickAgent.onEvent(this, "show level");

		AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
		builder2.setTitle("设置范围");
		final CharSequence[] items=new CharSequence[]{"今天","三天内","一周内","两周内","本月内","三月内"};
		final boolean[] cItems=SettingMgr.getSetting(getApplication(), storeIndex);
		int index = getIndex(cItems);
		builder2.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				for (int i = 0; i < cItems.length; i++) {
					cItems[i]=false;
				}
				cItems[which]=true;
			}
		});
		builder2.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SettingMgr.storeSetting(getApplicationContext(), storeIndex, cItems);
				Toast.makeText(Main.this, "设置成功", Toast.LENGTH_SHORT).show();
			}
		});
		builder2.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		AlertDialog alertDialog = builder2.create();
		alertDialog.show();
	
	}
	/**
	 * This follows the same steps as showMyWordDialog but is fixed to slot 11, the slot
	 * startListener(11) reads.
	 */
	private void showListenerDialog() {
		MobclickAgent.onEvent(this, "show level");

		AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
		builder2.setTitle("设置范围");
		final CharSequence[] items=new CharSequence[]{"今天","三天内","一周内","两周内","本月内","三月内"};
		final boolean[] cItems=SettingMgr.getSetting(getApplication(), 11);
		int index = getIndex(cItems);
		builder2.setSingleChoiceItems(items, index, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				for (int i = 0; i < cItems.length; i++) {
					cItems[i]=false;
				}
				cItems[which]=true;
			}
		});
		builder2.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SettingMgr.storeSetting(getApplicationContext(), 11, cItems);
				Toast.makeText(Main.this, "设置成功", Toast.LENGTH_SHORT).show();
			}
		});
		builder2.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		AlertDialog alertDialog = builder2.create();
		alertDialog.show();
	
	}
	/**
	 * Passes the version index from the version_code resource, so the speech data requested
	 * matches this build.
	 */
	private void downloadSpeechData() {
		index=subVersion;
		MobclickAgent.onEvent(this, "start down");
		Manager.downloadMp3(this, index);
	}
	protected void storeSetting(int i, boolean[] cItems) {
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		SpeechMgr.getInstance().uninit();
		AdManager.unInit();
		AppConnect.getInstance(this).close();
		PayConnect.getInstance(this).close();//关闭支付服务 
		DbMgr.unInit();
		if(db!=null){
			db.close();
		}
		NetWorkMusicPlay.getInstance().unInit();
	}
	/**
	 * A fixed grid with no backing data, where each cell's title and second line are chosen by
	 * position alone.
	 */
	class GridViewAdapter extends BaseAdapter{
		LayoutInflater inflater=null;
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			inflater=LayoutInflater.from(Main.this);
			if (convertView==null) {
				convertView=inflater.inflate(R.layout.gridview_item, null);
			}
			String string=null;
			String line1 ="当前积分:"+SharePreMgr.getInsMgr(Main.this).getCount(String.valueOf(position+2));
			switch (position) {
			case 0:
				 string =getString(R.string.version_name);
				break;
			case 1:
				string="我的单词";
				line1="长按设置复习范围";
				break;
			case 2:
				string="我的测试";
				line1="长按设置复习范围";
				break;
			case 3:
				string="我听单词";
				line1="";
				break;
			case 4:	
				if(AdManager.getInstance().isShowAd()){
					string="精品推荐";				
					line1 = "下载最新流行应用";

				}else{
					string="Next...";
					line1="";
				}
				break;
			case 5:
				string="考研真题";		
				line1="历年考研真题";

				break;
			case 6:
				string="反馈问题";
				line1 ="有神马问题请联系我们";
				break;
			case 7:
				if(AdManager.getInstance().isShowAd()){
					line1 = "开通:考研真题词汇、我听单词、真人发音";
					string="升级高级研友";
				}else{
					line1=string="与好友一起分享";
				}
				break;
			case 8:
				string="下载真人发音引擎";
				
				line1="点击下载安装发音引擎";

				break;
		
			default:
				break;
			}
			((TextView)convertView.findViewById(R.id.title)).setText(string);		
			// The first three cells always show the read count and the total, which replaces any
			// line chosen in the switch.
			if(position<3){
				line1 ="已经复习了:"+hasReadCounts[0]+"\n总数为:"+size[Integer.valueOf(getString(R.string.version_code))]+"\n";
			}
			Manager.hightlightKeyWord(Main.this, (TextView) convertView.findViewById(R.id.desc), ""+hasReadCounts[0], line1);
			// Cells are sized at 120x80 dp. density is set in initDensity, which is called right
			// after initGridView.
			convertView.setLayoutParams(new AbsListView.LayoutParams((int)(120*density),(int)(80*density)));
			return convertView;
			
		}
		
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public Object getItem(int position) {
			return null;
		}
		
		@Override
		public int getCount() {
			// This count of 9 must match the positions handled in getView and onItemClick.
			return 9;
			}
	}
	class MainAdapter extends SimpleAdapter{

		public MainAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}

		@Override
		public int getCount() {
			return 1;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView==null) {
				convertView=inflater.inflate(R.id.main, null);
			}
			return convertView;
		}
		
	}
	/**
	 * doInBackground runs the slow startup work off the UI thread, and onPostExecute then reveals
	 * and wires up the grid on the UI thread.
	 */
	class LoadTask extends AsyncTask<Object, Object, Object>{

		@Override
		protected Object doInBackground(Object... params) {
			App app = (App)getApplication();
			app.loadData();
			
			//读取硬盘中的数据库通过了密码加密
			
			SQLiteDatabase.loadLibs(Main.this);
			App.db=SQLiteDatabase.openOrCreateDatabase(new File(App.DATAPATH),"com.cylalix.word",null);
			// The field is set before getCount runs below, so getCount reuses this connection
			// instead of opening a second one.
			db=App.db;
			
			//友盟设置升级、日志管理
			UmengUpdateAgent.update(Main.this);
			AdManager.getInstance().init(Main.this);
			//统计设置
			MobclickAgent.onError(Main.this);
			MobclickAgent.onEvent(Main.this, "init");
			getCount();
			// shareSNS reads this value later and substitutes an empty string while it is still
			// null.
			downloadUrl = AppConnect.getInstance(Main.this).getConfig("down_url"); 
			return null;
		}
		@Override
		protected void onPostExecute(Object result) {
			super.onPostExecute(result);
			//隐藏loading，view
			findViewById(R.id.loadingview).setVisibility(View.GONE);
			findViewById(R.id.main).setVisibility(View.VISIBLE);
			TextView tv=((TextView)findViewById(R.id.pointTV));
			// The points label is shown only in ad mode, the same condition handleMessage checks
			// before updating it.
			if(AdManager.getInstance().isShowAd()){
				tv.setVisibility(View.VISIBLE);
			}else{
				tv.setVisibility(View.GONE);
			}
			//开启动画
			findViewById(R.id.main).startAnimation(AnimationUtils.loadAnimation(Main.this,R.anim.slide_right1));
			findViewById(R.id.loadingview).startAnimation(AnimationUtils.loadAnimation(Main.this,R.anim.slide_right2));
			initGridView();
			initDensity();
		}
		
	}
	
	
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case DOWNLOAD_DATA_FINISH:
			Toast.makeText(this, "下载真人发音引擎成功", Toast.LENGTH_LONG).show();
		    break;
		case UNZIP_DATA_FINISH:
			Toast.makeText(this, "安装真人发音引擎成功", Toast.LENGTH_LONG).show();
			// This flag is what makes cell 8 refuse a second download.
			AdManager.getInstance().storeAdSetting(this, "download_file");
			break;
		case AdManager.UPDATE_POINT:
			if(AdManager.getInstance().isShowAd()){
				TextView tv=((TextView)findViewById(R.id.pointTV));
				tv.setText("积分:"+msg.obj);
			}
			break;
		case SpeechMgr.SPEECH_INIT_SUCCESS:
			Toast.makeText(this, "初始化发音引擎成功", Toast.LENGTH_LONG).show();
			break;
		case SpeechMgr.SPEECH_INIT_FAILED:
			Log.d("TAG", msg.what+" 初始化发音引擎失败");
			// Clears the app-wide flag that records whether the speech engine is usable.
			App.mSpeechEngEnable=false;
			break;
		default:
			break;
		}
		return false;
	}
	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		checkedItems[which]=isChecked;
	}

	
}
