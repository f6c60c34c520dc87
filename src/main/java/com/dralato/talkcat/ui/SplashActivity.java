/*
 * Shows a splash screen while a background thread loads remote configuration, then offers an
 * update, asks to retry, or moves on to LoginActivity. onCreate starts IndexThread, which animates
 * ten image views by posting messages to myHandler, and ConfInitThrd, which fetches the
 * configuration and reports INITED_OK, UPDATE_AVAILABLE or INITED_FAILED to the same handler.
 * After a failure the config thread waits on appInitCond until a retry-dialog button sets
 * initRetry and signals it. Choosing to update starts UpdateWorker, which downloads the package
 * behind a progress dialog and hands it to the system installer.
 */
package com.dralato.talkcat.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.ImageView;

import com.dralato.android.debug.DralatoUncaughtExceptionHandler;
import com.dralato.android.log.L;
import com.dralato.android.util.AppConfig;
import com.dralato.android.util.DeviceInfo;
import com.dralato.talkcat.IConfig;
import com.dralato.talkcat.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SplashActivity extends Activity {

	private static final int EXIST_UPDATE_DLG_ID = 1;
	private static final int INIT_RETRY_DLG_ID = 2;

/*以下是程序处理过程中的一些消息标记码*/
	private static final int INITED_OK = 1;// successfully
	private static final int INITED_FAILED = 2;// fail
	private static final int UPDATE_AVAILABLE = 3;
	private static final int UPDATE_STARTING = 4;
	private static final int UPDATE_CANCEL = 5;

	private final int EDIT_TYPE_SELECTED = 7;
	private final int EDIT_TYPE_NO_SELECTED = 8;
	private final int INIT_STOP = 9;

	/**
	 * Milliseconds when initialization began, set in myInit and read by myClose to hold the splash
	 * for at least five seconds.
	 */
	private long startTime;

	private final static Intent SERVICE_INTENT = new Intent();
	static {
		SERVICE_INTENT.setComponent(new ComponentName("com.dralato.talkcat",
				"com.dralato.talkcat.BeemService"));
	}

	/**
	 * IndexThread reads imgIDs[count - 1], so count must not exceed the length of imgIDs.
	 */
	private int count = 10;// 这里我们用10张同样的图片
	private int[] imgIDs = new int[] { R.id.widget0, R.id.widget1, R.id.widget2, R.id.widget3,
			R.id.widget4, R.id.widget5, R.id.widget6, R.id.widget7, R.id.widget8, R.id.widget9 };

	private Lock appInitLock = null;
	private Condition appInitCond = null;
	/**
	 * Volatile because the retry dialog's buttons write it on the main thread while ConfInitThrd
	 * reads it.
	 */
	private volatile boolean initRetry = true;
	private IndexThread m_idxThrd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().requestFeature(Window.FEATURE_PROGRESS);
		setContentView(R.layout.dralato_splash);

		m_idxThrd = new IndexThread();
		// Every indicator starts in the unselected look before the animation thread begins
		// highlighting them.
		for (int img : imgIDs) {
			ImageView v = (ImageView) findViewById(img);
			v.setBackgroundResource(R.drawable.status_offline); // 设置为原背景
		}
		m_idxThrd.start();
		myInit();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// IndexThread tests flag only between full passes, so the pass in progress still posts its
		// remaining messages.
		m_idxThrd.flag = false;// 停止动画线程
	}

	private void myInit() {
		startTime = (new Date()).getTime();
		DeviceInfo.init(this);
		new ConfInitThrd().start();
	}

	private void myClose() {
		// Pads the splash up to five seconds on the calling thread, e.g. if init took 3200 ms it
		// sleeps 1800 ms, and if it took longer it returns at once.
		long curTime = (new Date()).getTime();
		long spendTime = curTime - startTime;
		final int SPLASH_TIME = 5000;
		int phase = SPLASH_TIME - (int) spendTime;
		if (phase > 0) {
			SystemClock.sleep(phase);
		}
	}

	// 返回软件版本名称
	private String getVersionName() throws Exception {
		PackageManager packageManager = getPackageManager();
		PackageInfo packInfo = packageManager.getPackageInfo(
				this.getPackageName(), 0);
		return packInfo.versionName;
	}

	/**
	 * Created without a Looper argument while the activity is being constructed on the main
	 * thread, so every message from the worker threads is handled on the UI thread.
	 */
	public Handler myHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_AVAILABLE:
				showDialog(EXIST_UPDATE_DLG_ID);
				break;

			case UPDATE_CANCEL:
				myClose();
				setParameters();
				startActivity(new Intent(SplashActivity.this, LoginActivity.class));
				SplashActivity.this.finish();
				break;

			// Same path as declining the update: wait out the minimum splash time, store the
			// server settings, open login and finish.
			case (INITED_OK):
				myClose();
				setParameters();
				startActivity(new Intent(SplashActivity.this, LoginActivity.class));
				SplashActivity.this.finish();
				break;

			case INITED_FAILED:
				showDialog(INIT_RETRY_DLG_ID);
				break;

			case EDIT_TYPE_SELECTED:
				((ImageView) findViewById(msg.arg1)).setBackgroundResource(R.drawable.status_new_message);
				break;
			case EDIT_TYPE_NO_SELECTED:
				((ImageView) findViewById(msg.arg1)).setBackgroundResource(R.drawable.status_offline);
				break;
			// The user declined to retry, so the splash closes without opening login.
			case INIT_STOP:
				finish();
			default:
				break;
			}// switch(msg.what)结束

		}

	};

	/**
	 * Copies the server values from the loaded AppConfig into default preferences; it must run
	 * only after AppConfig.init has succeeded, and the XMPP port is always stored as 5222.
	 */
	private void setParameters() {
		final SharedPreferences mSettings = PreferenceManager
				.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = mSettings.edit();
		editor.putBoolean("settings_key_specific_server", true);
		editor.putString(IConfig.KEY_XMPP_SERVER, AppConfig.cfg.get("xmpp_server"));
		editor.putString("settings_key_xmpp_port", "5222");
		editor.putString(IConfig.KEY_DOMAIN, AppConfig.cfg.get("domain"));
		editor.putBoolean("smack_debug", true);
		editor.putString(IConfig.KEY_WS_SERVER, AppConfig.cfg.get("ws_server"));
		editor.putString(IConfig.KEY_WS_PORT, AppConfig.cfg.get("ws_port"));
		editor.commit();
	}

	class UpdateWorker extends Thread {
		/**
		 * Last percentage shown; updateProgress only ever raises it.
		 */
		private volatile int m_count = 0; // 当前已下载的百分比数值
		private int fileSize = 0;
		private String fileExt = "";
		private String filename = "";
		ProgressDialog downloadProgressDlg;

		public void run() {
			Message msg = new Message();
			msg.what = UPDATE_STARTING;
			myHandler.sendMessage(msg);
			// Expected download size in bytes; parseInt throws if the config value is missing or
			// not a number.
			fileSize = Integer.parseInt(AppConfig.cfg.get("android.filesize"));
			Looper.prepare();
			// Made on this looper's thread, which shows it, so that its dismissal runs here too.
			downloadProgressDlg = new ProgressDialog(SplashActivity.this);
			m_count = 0;
			// 创建下载进度对话框
			downloadProgressDlg
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL); // 设置进度条的形式
			downloadProgressDlg.setTitle("提示"); // 设置标题
			downloadProgressDlg.setMessage("正在下载新版本..."); // 设置提示信息
			downloadProgressDlg.setProgress(100);
			downloadProgressDlg
					.setIndeterminate(false);
							 
			// 设置是否可以通过点击Back键取消
			downloadProgressDlg.setCancelable(true); 
			// 下载框关闭后结束本线程的消息循环
			downloadProgressDlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					Looper.myLooper().quit();
				}
			});
			// 显示下载进度条
			downloadProgressDlg.show(); 
			// 创建下载更新文件任务

			download();
			// Keeps this thread alive to serve the dialog until the dismiss listener quits the
			// looper.
			Looper.loop();
		}

		private boolean download() {
			String updateUrl = AppConfig.cfg.get("update_url");
			// For an update_url ending in "/talkcat.apk", fileExt becomes "apk" and filename
			// becomes "talkcat".
			fileExt = updateUrl.substring(updateUrl.lastIndexOf(".") + 1,
					updateUrl.length()).toLowerCase();
			// File.createTempFile rejects a prefix shorter than three characters, so filename must
			// be at least that long.
			filename = updateUrl.substring(updateUrl.lastIndexOf("/") + 1,
					updateUrl.lastIndexOf("."));
			L.i("Update fileExt:" + fileExt);
			L.i("Update filename:" + filename);
			getFile(updateUrl);
			return true;
		}

		private void getFile(final String strPath) {
			try {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						try {
							UpdateWorker.this.getDataSource(strPath);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				// The download runs on its own thread because this thread must go on to
				// Looper.loop for the dialog.
				new Thread(r).start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void getDataSource(String strPath) throws Exception {
			URL myURL = new URL(strPath);

			URLConnection conn = myURL.openConnection();
			conn.connect();
			InputStream is = conn.getInputStream();
			if (is == null)
				throw new RuntimeException("stream is null");
			// 创建临时文件
			File myTempFile = File.createTempFile(filename, "." + fileExt, new File(Environment.getExternalStorageDirectory(), "Dralato"));
			// 创建输出流
			FileOutputStream fos = new FileOutputStream(myTempFile);
			// Reads 16 KB at a time, reporting the running total before writing each chunk.
			byte[] buf = new byte[16384]; // 16k
			int numread, nread = 0;
			while ((numread = is.read(buf)) > 0) {
				nread += numread;
				updateProgress(nread);
				fos.write(buf, 0, numread);
			}
			fos.close();
			downloadProgressDlg.setProgress(100);
			// Cancelling dismisses the dialog, which fires the listener that quits UpdateWorker's
			// looper.
			downloadProgressDlg.cancel();
			openFile(myTempFile);
			try {
				is.close();
			} catch (Exception ex) {
			}
		}

		/**
		 * Converts bytes read to a percent with long arithmetic so large files do not overflow
		 * int, e.g. 3,000,000 of 6,000,000 bytes gives 50; a fileSize of zero throws
		 * ArithmeticException, which getFile's runnable catches and prints.
		 */
		private void updateProgress(int nread) {
			// 更新下载进度
			int n = (int) (nread * 100L / fileSize);
			if( n > m_count){
				m_count = n;
				downloadProgressDlg.setProgress(m_count);
			}
		}

		/**
		 * 打开下载好的文件
		 */
		private void openFile(File f) {
			Intent intent = new Intent();
			// Needed because the intent is started from a worker thread's code path rather than as
			// part of the activity's own task flow.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setAction(Intent.ACTION_VIEW);
			String type = getMIMEType(f);
			intent.setDataAndType(Uri.fromFile(f), type);
			SplashActivity.this.startActivity(intent);

		}

		private String getMIMEType(File f) {
			// Every file is opened as an Android package regardless of f.
			return "application/vnd.android.package-archive";
		}

	}

	class ConfInitThrd extends Thread {
		public ConfInitThrd() {
			// The lock and condition are created once, on the main thread before the thread
			// starts, so the dialog buttons and run share them.
			if (appInitLock == null || appInitCond == null) {
				appInitLock = new ReentrantLock();
				appInitCond = appInitLock.newCondition();
			}
		}

		public void run() {
			SystemClock.sleep(2000);// 为了让程序loading不会太快
			try {
				// Held for the whole loop except while awaiting, so the dialog buttons can only
				// signal while this thread is waiting.
				appInitLock.lock();
				while (initRetry) {
					try {
						// 这是一次运行或用户按是
						File sd = Environment.getExternalStorageDirectory();
						String path = sd.getPath() + "/Dralato";
						File pathFile = new File(path);
						if (!pathFile.exists()) {
							pathFile.mkdir();
						}

						path = path + "/x5boF5GGb6_M.txt";
						pathFile = new File(path);
						 pathFile.createNewFile();
						// A false return falls through to the INITED_FAILED path exactly like an
						// exception does.
						if (AppConfig.init(IConfig.CONFIG_SERVER, IConfig.CONFIG_SERVER_PORT, 3, 4)) {
							boolean enable = AppConfig.cfg.is("log_server_enable");
							String ip = AppConfig.cfg.get("log_server_ip");
							int port = AppConfig.cfg.getInt("log_server_port");
							L.init(DeviceInfo.getOID(), ip, port, enable);
							ip = AppConfig.cfg.get("log_tcp_ip_server_ip");
							port = AppConfig.cfg.getInt("log_tcp_server_port");
							L.setTcp(ip,port);
							L.d("Log init successfully");
							DralatoUncaughtExceptionHandler UEHandler = new DralatoUncaughtExceptionHandler();
							Thread.setDefaultUncaughtExceptionHandler(UEHandler);
							Message msg = new Message();
							msg.what = INITED_OK;
							// A missing server version defaults to "0.0.0", which never triggers
							// an update against a numeric local version.
							String[] lastVersion = AppConfig.cfg.get("android.version","0.0.0").split("\\."), version = getVersionName().split("\\.");
							int diff = 0;// 逐段比较版本号, 缺的段当作0, 数字段按数值比较
							// E.g. server "1.10" against local "1.9": first segments tie, then 10
							// > 9 gives diff 1, so an update is offered; "1.2" against "1.2.0"
							// compares the missing segment as "0" and ties.
							for (int i = 0; diff == 0 && i < Math.max(lastVersion.length, version.length); i++) {
								String last = i < lastVersion.length ? lastVersion[i] : "0", mine = i < version.length ? version[i] : "0";
								diff = last.matches("\\d+") && mine.matches("\\d+") ? Long.compare(Long.parseLong(last), Long.parseLong(mine)) : last.compareTo(mine);
							}
							if( diff > 0 )
								msg.what = UPDATE_AVAILABLE;
							myHandler.sendMessage(msg);
							// Success leaves the loop without waiting, so the lock is released in
							// finally.
							break;
						}
					} catch (Exception e) {
						e.printStackTrace();// 出错也当作初始化失败, 询问是否重试
					}
					Message msg = new Message();
					msg.what = INITED_FAILED;
					myHandler.sendMessage(msg);
					// Releases the lock while waiting; on wake the loop retries only if initRetry
					// is still true.
					appInitCond.await();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				appInitLock.unlock();
			}
		}
	}

	/**
	 * Activity calls this only the first time each id is shown and reuses the dialog afterwards,
	 * so the retry dialog is the same object on every failure.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case EXIST_UPDATE_DLG_ID:
			AlertDialog.Builder exitUpdateBuilder = new AlertDialog.Builder(this);
			exitUpdateBuilder.setMessage("     发现新版本，是否更新?     ");
			exitUpdateBuilder.setPositiveButton("是", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,int which) {
							UpdateWorker updateWorker = new UpdateWorker();
							updateWorker.start();
						}
					});

			exitUpdateBuilder.setNeutralButton("否", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,	int which) {
							Message msg = new Message();
							msg.what = UPDATE_CANCEL;
							myHandler.sendMessage(msg);
						}
					});

			dialog = exitUpdateBuilder.create();
			break;

		case INIT_RETRY_DLG_ID:
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
					SplashActivity.this);
			alertBuilder.setMessage("     网络连接不正常，是否重试?     ");
			alertBuilder.setPositiveButton("是", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,int which) {
							// Set before signalling so the woken thread sees the new value when it
							// re-checks the loop.
							initRetry = true;
							try {
								appInitLock.lock();
								appInitCond.signal();
							} finally {
								appInitLock.unlock();
							}
						}
					});

			alertBuilder.setNeutralButton("否", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,int which) {
							// False makes the woken config thread leave its loop and end.
							initRetry = false;
							try {
								appInitLock.lock();
								appInitCond.signal();
							} finally {
								appInitLock.unlock();
							}
							Message msg = new Message();
							msg.what = INIT_STOP;
							myHandler.sendMessage(msg);
						}
					});

			dialog = alertBuilder.create();
			break;

		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Steps a highlight across the ten images every 300 ms, one full pass taking three seconds, by
	 * posting select and deselect messages to myHandler.
	 */
	class IndexThread extends Thread {
		volatile boolean flag = true;

		@Override
		public void run() {
			while (flag) {
				for (int i = 0; i < count; i++) {
					Message msg = new Message();
					msg.what = EDIT_TYPE_SELECTED;
					msg.arg1 = imgIDs[i];
					myHandler.sendMessage(msg);

					// At index 0 the previous image is the last one, so the highlight wraps
					// around.
					if (i == 0) {
						Message temp = new Message();
						temp.what = EDIT_TYPE_NO_SELECTED;
						temp.arg1 = imgIDs[count - 1];
						myHandler.sendMessage(temp);
					} else {
						Message temp = new Message();
						temp.what = EDIT_TYPE_NO_SELECTED;
						temp.arg1 = imgIDs[i - 1];
						myHandler.sendMessage(temp);
					}
					SystemClock.sleep(300);
				}
			}
		}

	}

}
