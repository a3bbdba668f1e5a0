/*
 * Reads the photo and its owner from intent extras and loads the image with Picasso. Save and
 * delete run on background threads whose results come back to saveHandler and deleteHandler on the
 * UI thread. en_save and en_del decide which buttons appear. from_flow picks the delete request,
 * and it also decides whether the local NetworkPhotoBase row is removed afterwards.
 */
package com.example.MobilePhotokx;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.contants.InfoToast;
import com.example.MobilePhotokx.database.NetworkPhotoBase;
import com.example.MobilePhotokx.soaptool.DeleteFlowPicbyID;
import com.example.MobilePhotokx.soaptool.DeletePictureOrDownload;
import com.example.MobilePhotokx.soaptool.DownloadFlowPhoto;
import com.example.MobilePhotokx.soaptool.http.GetResponse;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

/**
 * 查看一张网络照片，可保存到相册或删除。删除成功后以 RESULT_OK 结束；调用者通过
 * DeleteFlowPicbyID / DeletePictureOrDownload 的静态删除标志得知照片已删。
 */
public class ViewWebPictureActivity extends Activity implements OnClickListener {

	private String url, sender, sender_number, pic_id;
	private boolean from_flow;
	private String myNumber, androidId;
	private Button btn_back, btn_save, btn_delete;
	/**
	 * Kept so deleteHandler can join the running delete thread before finishing.
	 */
	private Thread deleteThread;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_single_pic);

		// The intent must carry extras. Absent strings read as null and absent booleans as false,
		// so a missing en_save or en_del hides that button.
		Bundle extras = getIntent().getExtras();
		url = extras.getString("url");
		sender = extras.getString("sender");
		sender_number = extras.getString("sender_number");
		pic_id = extras.getString("id");
		from_flow = extras.getBoolean("from_flow");

		SharedPreferences sp = getSharedPreferences("Setting_Pref", MODE_PRIVATE);
		myNumber = sp.getString("my_number", "");
		androidId = sp.getString("my_androidId", "");

		// 无发送者名字时显示号码
		TextView title = (TextView) findViewById(R.id.page_title);
		title.setText(sender != null && sender.length() > 0 ? sender : sender_number);

		btn_back = (Button) findViewById(R.id.btn_back);
		btn_save = (Button) findViewById(R.id.btn_save);
		btn_delete = (Button) findViewById(R.id.btn_delete);
		btn_save.setVisibility(extras.getBoolean("en_save") ? View.VISIBLE : View.GONE);
		btn_delete.setVisibility(extras.getBoolean("en_del") ? View.VISIBLE : View.GONE);
		btn_back.setOnClickListener(this);
		btn_save.setOnClickListener(this);
		btn_delete.setOnClickListener(this);

		// The spinner hides on both success and error; on error fail_loading is shown in its
		// place.
		final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
		Picasso.with(this).load(url).fit().centerInside()
				.error(R.drawable.fail_loading)
				.into((ImageView) findViewById(R.id.img_preview), new Callback() {
					@Override
					public void onSuccess() {
						progressBar.setVisibility(View.GONE);
					}

					@Override
					public void onError() {
						progressBar.setVisibility(View.GONE);
					}
				});
	}

	@Override
	public void onClick(View v) {
		if (v == btn_back) {
			finish();
		} else if (v == btn_save) {
			new DownloadFlowPhoto(sender_number, url, getContentResolver(), saveHandler).start();
		} else if (v == btn_delete) {
			// Disabled while a delete is in flight, so one tap starts at most one request. It is
			// enabled again only when a failure reply arrives.
			btn_delete.setEnabled(false);
			if (from_flow) {
				// 删除自己发布的照片传空号码，否则传自己的号码
				String s = myNumber.equals(sender_number) ? "" : myNumber;
				deleteThread = new DeleteFlowPicbyID(pic_id, s, deleteHandler);
			} else {
				deleteThread = new DeletePictureOrDownload(androidId, sender_number, url, 1, deleteHandler);
			}
			deleteThread.start();
		}
	}

	private Handler saveHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// -1 means a server error. 0 and 1 both mean saved, shown with a long or short toast.
			// Other values are ignored.
			switch (msg.getData().getInt("success")) {
			case -1:
				InfoToast.makeText(ViewWebPictureActivity.this, "服务器工作异常",
						Gravity.CENTER, Toast.LENGTH_LONG).show();
				break;
			case 0:
				InfoToast.makeText(ViewWebPictureActivity.this, "已保存到本地",
						Gravity.CENTER, Toast.LENGTH_LONG).show();
				break;
			case 1:
				InfoToast.makeText(ViewWebPictureActivity.this, "已保存到本地",
						Gravity.CENTER, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/**
	 * DeletePictureOrDownload 只在成功时回复；DeleteFlowPicbyID 成功与否都回复。
	 */
	private Handler deleteHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			GetResponse response = (GetResponse) msg.getData().get(AppConstants.SOAP_RESPONSE);
			if (response.success) {
				// 线程在回复之后才置删除标志，等它结束，调用者在 onActivityResult 里才读得到
				try {
					deleteThread.join();
				} catch (InterruptedException e) {
				}
				// For a photo not from the flow, its NetworkPhotoBase row, keyed by url, is
				// deleted as well.
				if (!from_flow) {
					new NetworkPhotoBase(ViewWebPictureActivity.this).deletePic(url);
				}
				setResult(RESULT_OK);
				finish();
			} else {
				btn_delete.setEnabled(true);
				InfoToast.makeText(ViewWebPictureActivity.this, "删除失败",
						Gravity.CENTER, Toast.LENGTH_SHORT).show();
			}
		}
	};
}
