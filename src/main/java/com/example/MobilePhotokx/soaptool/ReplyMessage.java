/*
 * A thread that sends a one-recipient SendUserMessage. Its int result is turned into the
 * GetResponse form that other network threads use.
 */
package com.example.MobilePhotokx.soaptool;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.example.MobilePhotokx.contants.AppConstants;
import com.example.MobilePhotokx.soaptool.http.GetResponse;

import java.util.ArrayList;

/**
 * Sends one private text message to the sender of a picture: a SendUserMessage to that one number,
 * whose answer reaches the handler as a GetResponse (success on MSG_SUCCESS). machineId is not
 * sent.
 */
public class ReplyMessage extends Thread {

	private SendUserMessage send;

	public ReplyMessage(String machineId, String myNumber, String toNumber, String message,
			final Handler handler) {
		ArrayList<String> to = new ArrayList<String>();
		to.add(toNumber);
		// This inner handler runs on the caller's handler's looper. It turns SendUserMessage's
		// result int into a GetResponse and forwards it, so the caller handles this like other
		// SOAP_RESPONSE replies.
		send = new SendUserMessage(myNumber, to, message, new Handler(handler.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				GetResponse response = new GetResponse();
				// A missing MSG key reads as 0, and is a success only if MSG_SUCCESS is 0.
				response.success = msg.getData().getInt(SendUserMessage.MSG) == SendUserMessage.MSG_SUCCESS;
				Message reply = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putSerializable(AppConstants.SOAP_RESPONSE, response);
				reply.setData(b);
				handler.sendMessage(reply);
			}
		});
	}

	public void run() {
		// Calls send.run() directly, so the message is sent on this thread, and the wrapped
		// SendUserMessage thread itself is never started.
		send.run();
	}
}
