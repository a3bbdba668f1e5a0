/*
 * Shows one photo in a popup with rotate, confirm, delete and cancel buttons, and reports the
 * outcome to a PreviewSingleListener. The class extends Dialog but builds and drives a separate
 * inner Dialog, which OpenDialog and CloseDialog show and dismiss. The bitmap is decoded at
 * reduced size in the constructor; rotate turns it 90 degrees per tap, and confirm writes it back
 * to the path only after a rotation. setListener must be called before delete or confirm is
 * tapped.
 */
package com.example.MobilePhotokx;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.example.MobilePhotokx.tools.SavePicture;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class PreviewSingleOfMultiDialog extends Dialog implements
		View.OnClickListener {

	/**
	 * The inner dialog is the one actually shown; this object's own Dialog window is not used.
	 */
	private Dialog dialog;
	private String mPath;
	private Bitmap previewBmp;
	private boolean is_rotate = false;
	private ImageView imageView;
	private Button btn_rotate;
	private Button btn_sure;
	private View btn_delete;
	private Button btn_cancel;
	private Context context;
	
	/**
	 * Position of the photo in the caller's list, passed back unchanged to the listener.
	 */
	private int index;
	
	private PreviewSingleListener listener;

	public PreviewSingleOfMultiDialog(Context context,String path, int index) {
		super(context);
		this.context = context;
		this.mPath = path;
		this.index = index;
		dialog = new Dialog(context, R.style.view_dialog);
		RelativeLayout popView = (RelativeLayout) LayoutInflater.from(context).inflate(
				R.layout.preview_dialog_layout, null);
		
		dialog.setCanceledOnTouchOutside(true);
		dialog.setContentView(popView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));


		dialog.setFeatureDrawableAlpha(0, 0);
		
		imageView = (ImageView) popView.findViewById(R.id.img_preview);
		btn_rotate = (Button) popView.findViewById(R.id.btn_rotate);
		btn_cancel = (Button) popView.findViewById(R.id.btn_cancel);
		btn_delete = popView.findViewById(R.id.btn_delete);
		btn_sure = (Button) popView.findViewById(R.id.btn_sure);
		
		btn_sure.setOnClickListener(this);
        btn_delete.setOnClickListener(this);
        btn_cancel.setOnClickListener(this);
        btn_rotate.setOnClickListener(this);
        
        loadingPicture(mPath);
	}

	private void loadingPicture(String pic_path) {
		previewBmp = readBitMap(pic_path);
		imageView.setImageBitmap(previewBmp);
	}

	public void setListener(PreviewSingleListener mclickListener) {
		this.listener = mclickListener;
	}

	public void OpenDialog() {
		dialog.show();
	}

	public void CloseDialog() {
		dialog.dismiss();
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
            case R.id.btn_delete:
                // Action code 1 reports a delete of this path and index.
                listener.updateItem(mPath,index,1);
                CloseDialog();
                break;
                
            case R.id.btn_cancel:
                CloseDialog();
                break;
                
            case R.id.btn_sure:
            	// Saving only after a rotation avoids re-encoding photos that were not changed.
            	if (is_rotate) {
            		SavePicture savePicture = new SavePicture();
    				savePicture.saveBitmap(previewBmp, mPath);
    			}
                // Action code 0 reports a confirm.
                listener.updateItem(mPath,index,0);
                CloseDialog();
                break;
                
            case R.id.btn_rotate:
            	is_rotate = true;
                // Each tap adds 90 degrees, so four taps restore the original orientation, though
                // is_rotate stays true and confirm still saves.
                previewBmp = rotatePicture(previewBmp);
                imageView.setImageBitmap(previewBmp);
                break;
		}
	}
	
	// Retries decoding with a larger sample size after running out of memory
	public static Bitmap readBitMap(String thumb_path) {
		Bitmap bitmap = null;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel instead of 4, and a sample size of 2 halves each side,
		// so decoding starts at a quarter of the pixels.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inSampleSize = 2;
		// Up to four attempts at sample sizes 2, 3, 4 and 5; if all four run out of memory, bitmap
		// stays null and null is returned.
		for (int i = 0; i < 4; i++) {
			try (FileInputStream in = new FileInputStream(new File(thumb_path))) {
				bitmap = BitmapFactory.decodeStream(in, null, opt);
				break;
			} catch (IOException e) {
				// A file that cannot be opened returns null at once, without further attempts.
				return null;
			} catch (OutOfMemoryError outMemory) {
				opt.inSampleSize++;
			}
		}
		return bitmap;
	}

	/**
	 * Rotates by 90 degrees with filtering; on OutOfMemoryError the input bitmap is returned
	 * unrotated.
	 */
	private Bitmap rotatePicture(Bitmap bitmap){
		Bitmap bitmap_out;
		try {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			int degree = 90;
			Matrix matrix = new Matrix();
			matrix.postRotate(degree);
			bitmap_out = Bitmap
					.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		} catch (OutOfMemoryError e) {
			bitmap_out = bitmap;
		}
		return bitmap_out;
	}
}
