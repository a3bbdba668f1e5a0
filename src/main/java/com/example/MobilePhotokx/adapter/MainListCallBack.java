/*
 * Actions an adapter asks its host to carry out: showing a message dialog or an action sheet that
 * report back through a MainAdapterCallback, and opening picture views.
 */
package com.example.MobilePhotokx.adapter;

public interface MainListCallBack {
	public void showSendMsgDialog(MainAdapterCallback itemCallback, int pos, String hintString);
	public void showActionSheet(MainAdapterCallback itemCallback, int pos, boolean showSave, boolean showDel);
	public void viewPicture(String url, String sender, String sender_number, String pic_id, boolean showSave, boolean showDel, boolean from_flow);
	public void viewMyPictures(String myNumber, String machine_id, String user_name, String user_number, String user_remark, String is_friend);
	public void viewUserFlowPictures(String sender_name, String sender_number, boolean followed);
}
