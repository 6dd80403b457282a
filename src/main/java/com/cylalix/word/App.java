/*
 * Sets up app-wide state when the process starts. It fixes the database path, records the
 * first-launch time once, and configures the download manager with a listener and notification
 * settings. When a download finishes, the listener unpacks the file into a folder on external
 * storage, deletes the archive, and reports progress to Main's handler. Static helpers read the
 * channel metadata and version code, falling back to defaults when the package lookup fails.
 */
package com.cylalix.word;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import com.cylalix.kdm.DownloadManager;
import com.cylalix.word.kaoyan.R;
import com.cylalix.word.util.Manager;
import com.cylalix.word.util.SettingMgr;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 应用程序全局信息类
 */
public class App extends Application {
	public static int point = 0;
	public static boolean mSpeechEngEnable = true;
	private DownloadManager mDownloadListener;

	/**
	 * 数据库全路径
	 */
	public static String DATAPATH;
	public static SQLiteDatabase db;
	@Override
	public void onCreate() {
		super.onCreate();
		// DATAPATH is only set here, so loadData must run after onCreate; before that, new
		// File(null) would throw a NullPointerException.
		DATAPATH = this.getFilesDir().getAbsolutePath() + "/wordex.db";
		// 保存第一次安装的日期
		if (SettingMgr.getStringVaule(this, SettingMgr.FRIST) == null) {
			Date date = new Date();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			String time = df.format(date);
			SettingMgr.storeStringVaule(this, SettingMgr.FRIST, time);
		}
		// The download manager is configured on every process start, before any activity can queue
		// a download.
		registerDownloadReceiver();
	}
	
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * 数据库文件不存在时，从安装包中复制一份
	 */
	public void loadData() {
		File file = new File(DATAPATH);
		// An existing database file is kept as it is, even if the packaged copy differs; only a
		// missing file triggers the copy.
		if (!file.exists()) {
			try {
				Manager.getInstance().copyDataBase(getApplicationContext(), "wordex.db", DATAPATH);
			} catch (IOException e) {
				e.printStackTrace();
				// A partial copy is removed, so the next start copies the database again.
				file.delete();
			}
		}
	}

	/**
	 * 取得渠道信息
	 */
	public static String getChannel(Context context) {
		// This default is returned only when the package lookup throws; if the metadata lacks
		// UMENG_CHANNEL, Bundle.getString returns null and that null replaces the default.
		String channel = "waps";
		try {
			ApplicationInfo appInfo = context.getPackageManager()
					.getApplicationInfo(context.getPackageName(),
							PackageManager.GET_META_DATA);
			channel = appInfo.metaData.getString("UMENG_CHANNEL");
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return channel;
	}

	/**
	 * 取得应用版本号
	 */
	public static int getVersionCode(Context context) {
		// The value 1 is returned only if the package lookup fails.
		int versionCode = 1;
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(),
					0);
			versionCode = info.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	private void registerDownloadReceiver() {
		// initialize must come before any instance() call, since the listener and notification are
		// set on the instance it creates.
		DownloadManager.initialize(this);
		DownloadManager.instance().setKasListener(new DownloadManagerListener());
		DownloadManager.KasNotification n = new DownloadManager.KasNotification();
		n.iconComplete = R.drawable.stat_sys_download_done;
		n.iconDownload = R.drawable.stat_sys_download;
		n.iconFailed = R.drawable.stat_sys_download_failed;
		
		n.rvLayoutID = R.layout.status_bar_ongoing_event_progress_bar;
		n.rvProgressBarID = R.id.progress_bar;
		n.rvProgressTextID = R.id.progress_text;
		n.rvAppIconID = R.id.appIcon;
		n.rvTitleID = R.id.title;
		
		n.completeText = getResources().getString(R.string.notification_download_complete);
		n.failedText = getResources().getString(R.string.notification_download_failed);
		n.classIntent = Main.class;
		Intent intent = new Intent(getApplicationContext(), Main.class);
		// FLAG_ONE_SHOT lets the notification's pending intent be sent only once, and request code
		// 0 is reused for every download.
		n.contentIntent = PendingIntent.getActivity(getApplicationContext(), 0,
				intent, PendingIntent.FLAG_ONE_SHOT);
		DownloadManager.instance().setNotification(n);
	}
	
	@Override
	public void onTerminate() {
		unregisterDownloadReceiver();
		super.onTerminate();
	}
	
	private void unregisterDownloadReceiver() {
		// The listener is cleared before release so no callback reaches this Application while the
		// manager shuts down.
		DownloadManager.instance().setKasListener(null);
		DownloadManager.instance().release();
	}
	
	class DownloadManagerListener implements DownloadManager.KasDownloadListener {
		@Override
		public void onTaskBegin(long id, String filePath) {}

		@Override
		public void onTaskProcessChanged(long id, long curBytes, long totalBytes) {}

		@Override
		public void onTaskCanceled(long id, String filePath) {}

		@Override
		public void onTaskPaused(long id, String filePath) {}

		@Override
		public void onTaskFailed(long id, String filePath) {}

		@Override
		public void onTaskFinish(final long id, final String filePath) {
			Log.e("App", "download file success");
			// Unpacking and deleting run on a new thread so the download callback returns at once.
			// Main.handler gets DOWNLOAD_DATA_FINISH before unpacking and UNZIP_DATA_FINISH after, and
			// each is sent only when the handler is non-null.
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (Main.handler != null) {
						Main.handler.sendEmptyMessage(Main.DOWNLOAD_DATA_FINISH);
					}
					
					// The archive is extracted into the wordpro folder at the root of external
					// storage.
					Manager.unPackage(Environment.getExternalStorageDirectory().getAbsolutePath() + "/wordpro/", filePath);
					
					// The downloaded archive is removed after unpacking, leaving only the
					// extracted files.
					File file = new File(filePath);
					if (file.exists()) {
						file.delete();
						Log.e("App", "delete file success");
					}
					if (Main.handler != null) {
						Main.handler.sendEmptyMessage(Main.UNZIP_DATA_FINISH);
					}
				}
			}).start();
		}

		@Override
		public void onTaskCleard(long id) {}
	}
}
