/*
 * Per-item actions that a list item reports back, each keyed by the item's position.
 */
package com.example.MobilePhotokx.adapter;

public interface MainAdapterCallback {
	//点击"发信息"按钮的回调, message 输入的信息内容
		public void onSendMsg(int itemPos, String message);
		//点击"保存"按钮的回调
		public void onSavePic(int itemPos);
		//点击"删除"按钮的回调
		public void onDelPic(int itemPos);
}
