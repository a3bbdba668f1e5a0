/*
 * Runs the history request on an AsyncTask worker thread and lets GetDownLoadHistory post its list
 * to a Handler bound when this object was built. That Handler trims the list to the count given to
 * execute() and shows it in a notice dialog.
 */
package com.example.MobilePhotokx;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.soaptool.GetDownLoadHistory;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Fetches the notices of number (GetDownLoadHistory) in the background and, when there are any,
 * shows at most execute()'s count of them in a NoticeDisplayActivity. Must be created on the UI
 * thread, where the answer is handled.
 */
public class ShowDownloadHistoryView extends AsyncTask<Integer, Void, Void> {
	private Activity activity;
	private String number, androidId;
	/**
	 * Cap on notices shown. doInBackground sets it before the request starts, so it is in place
	 * when handleMessage reads it on the UI thread.
	 */
	private int max;
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			ArrayList<HashMap<String, String>> list = (ArrayList<HashMap<String, String>>) msg
					.getData().get("dlist");
			// An empty list shows nothing. So does an activity that is finishing, which keeps a
			// dialog from being attached to an activity that is going away.
			if (list.size() > 0 && !activity.isFinishing()) {
				// Copies the first min(max, size) entries. With 7 notices and max 5 the dialog
				// gets 5; with 3 notices it gets all 3. The dialog holds its own list, not a
				// subList view.
				ArrayList<HashMap<String, String>> shown = new ArrayList<HashMap<String, String>>(
						list.subList(0, Math.min(max, list.size())));
				new NoticeDisplayActivity(activity, shown).show();
			}
		}
	};

	public ShowDownloadHistoryView(Activity activity, String number, String androidId) {
		this.activity = activity;
		this.number = number;
		this.androidId = androidId;
	}

	@Override
	protected Void doInBackground(Integer... params) {
		// execute() must pass at least one Integer, or params[0] throws here.
		max = params[0];
		// run() on this worker thread; the list reaches the UI thread through handler.
		new GetDownLoadHistory(handler, number, androidId).run();
		return null;
	}
}
