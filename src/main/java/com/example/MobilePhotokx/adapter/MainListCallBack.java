package com.example.MobilePhotokx.adapter;

/**
 * itemCallback and pos let the host send the outcome of a dialog or action sheet back to the item
 * that opened it.
 */
public interface MainListCallBack {
	public void showSendMsgDialog(MainAdapterCallback itemCallback, int pos, String lastMsg);
	public void showActionSheet(MainAdapterCallback itemCallback, int pos, boolean showSave, boolean showDel);
	public void viewPicture(String imgPath, String desc, String imgName, String imgMark, boolean showSave, boolean showDel, boolean showSend);
	public void viewMyPictures(String mac, String path, String number, String remark, String imei, String imsi);
	public void viewUserFlowPictures(String machineId, String path, boolean isFriend);
}
