/*
 * Downloads an APK from a URL on a background thread while a dialog that cannot be cancelled shows
 * percent progress. When done it opens the system installer on the file; on failure it shows a
 * toast. The worker thread only sends messages, and the main-looper handler makes every UI change.
 * showDialog must create the dialog and progress bar before any message arrives.
 */
package com.example.MobilePhotokx.update;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.example.MobilePhotokx.R;
import com.example.MobilePhotokx.contants.UIToast;
import com.example.MobilePhotokx.tools.FileManager;
import com.example.MobilePhotokx.tools.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 下载新版本：进度条对话框，下载完成后交给系统安装程序。
 */
public class DownloadDialog {

	/**
	 * Message codes from the download thread to the main-thread handler; for MSG_PROGRESS, arg1 is
	 * the percent, or -1 when the size is unknown.
	 */
	private static final int MSG_PROGRESS = 0;
	private static final int MSG_DONE = 1;
	private static final int MSG_FAIL = 2;

	private Activity activity;
	private String apkUrl;
	private AlertDialog dialog;
	private ProgressBar progressBar;
	private File apkFile;

	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_PROGRESS:
				// A percent of -1 switches the bar to indeterminate, because the server gave no
				// content length.
				progressBar.setIndeterminate(msg.arg1 < 0);
				progressBar.setProgress(msg.arg1);
				break;
			case MSG_DONE:
				dialog.dismiss();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(apkFile),
						"application/vnd.android.package-archive");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				activity.startActivity(intent);
				break;
			case MSG_FAIL:
				dialog.dismiss();
				UIToast.showToast(activity, "下载失败", Gravity.CENTER, Toast.LENGTH_SHORT);
				break;
			}
		}
	};

	public DownloadDialog(Activity activity, String apkUrl) {
		this.activity = activity;
		this.apkUrl = apkUrl;
	}

	public void showDialog() {
		View view = activity.getLayoutInflater().inflate(R.layout.update_layout, null);
		progressBar = (ProgressBar) view.findViewById(R.id.update_progress);
		progressBar.setMax(100);
		dialog = new AlertDialog.Builder(activity).setTitle("正在下载新版本").setView(view)
				.setCancelable(false).create();
		dialog.show();
		new Thread() {
			@Override
			public void run() {
				download();
			}
		}.start();
	}

	private void download() {
		try {
			// The file goes in the app's external files folder under the URL's last path segment;
			// FileOutputStream replaces any earlier file with that name.
			apkFile = new File(activity.getExternalFilesDir(null), FileManager.getFileName(apkUrl));
			HttpURLConnection conn = (HttpURLConnection) new URL(apkUrl).openConnection();
			int length = conn.getContentLength();
			InputStream in = conn.getInputStream();
			FileOutputStream out = new FileOutputStream(apkFile);
			byte[] buf = new byte[8192];
			long count = 0;
			// Starting at -2, a value no real percent takes, makes the first read always send an
			// update, even when the size is unknown and percent is -1; after that only changes are
			// sent.
			int lastPercent = -2;
			for (int n; (n = in.read(buf)) != -1;) {
				out.write(buf, 0, n);
				count += n;
				int percent = length > 0 ? (int) (count * 100 / length) : -1;
				if (percent != lastPercent) {
					lastPercent = percent;
					handler.obtainMessage(MSG_PROGRESS, percent, 0).sendToTarget();
				}
			}
			out.close();
			in.close();
			handler.sendEmptyMessage(MSG_DONE);
		} catch (Exception e) {
			Logger.e("DownloadDialog", "download failed: " + apkUrl + " " + e);
			handler.sendEmptyMessage(MSG_FAIL);
		}
	}
}
