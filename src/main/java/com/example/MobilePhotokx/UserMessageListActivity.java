/*
 * Lists the user's messages in a grid filled by UserMessageAdapter, showing a separate empty view
 * when the adapter has no items; the return button closes the screen.
 */
package com.example.MobilePhotokx;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;

import com.example.MobilePhotokx.adapter.UserMessageAdapter;

public class UserMessageListActivity extends Activity implements View.OnClickListener {

	private UserMessageAdapter mMessageAdapter;
	private View mBtnReturn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_message);

		GridView listView = (GridView) findViewById(R.id.user_message_list);
		mMessageAdapter = new UserMessageAdapter(this);
		listView.setAdapter(mMessageAdapter);
		
		View emptyView = findViewById(R.id.empty_view);
		// The grid hides and the empty view shows whenever the adapter reports no items.
		listView.setEmptyView(emptyView);
		
		mBtnReturn = findViewById(R.id.btn_back);
		mBtnReturn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Compared by reference with the stored return view, so other views never close the
		// screen.
		if (v == mBtnReturn) {
			finish();
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		return super.onKeyUp(keyCode, event);
	}
}
