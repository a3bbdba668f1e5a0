/*
 * Builds a full-screen dialog around one local picture. The constructor wires both taps, and
 * showDialog only shows it.
 */
package com.example.MobilePhotokx;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

/**
 * Shows the downloaded announcement picture. Tapping it closes the dialog and opens routerUrl in
 * the browser (when there is one); btn_close only closes.
 */
public class BannerDialog {
	private Dialog dialog;

	public BannerDialog(final Activity activity, String localImagePath, final String routerUrl) {
		dialog = new Dialog(activity, R.style.mask_dialog);
		LinearLayout popView = (LinearLayout) LayoutInflater.from(activity)
				.inflate(R.layout.banner_dialog_layout, null);
		// A tap outside the picture also closes the dialog, just like btn_close.
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(popView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		ImageView banner = (ImageView) popView.findViewById(R.id.banner);
		// BitmapFactory.decodeFile gives null for a missing or undecodable file, which leaves the
		// ImageView empty.
		banner.setImageBitmap(BitmapFactory.decodeFile(localImagePath));
		banner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is dismissed before the browser starts. A null or empty routerUrl
				// makes the tap only close.
				dialog.dismiss();
				if (routerUrl != null && routerUrl.length() > 0) {
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(routerUrl)));
				}
			}
		});
		popView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}

	public void showDialog() {
		dialog.show();
	}
}
