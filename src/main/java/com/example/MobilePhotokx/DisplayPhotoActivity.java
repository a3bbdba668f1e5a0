/*
 * Shows one picture chosen on the device, turned upright from its EXIF orientation, and lets the
 * user pick another from the gallery. onCreate reads the starting path from the intent extras,
 * wires the buttons and a gesture detector on the image, and defers the first decode to
 * loadingPicture. A gallery pick comes back through onActivityResult, which replaces pic_path and
 * decodes again. Both load paths decode at reduced size, rotate by quarter turns, and on failure
 * fall back to a coarser decode without rotation.
 */
package com.example.MobilePhotokx;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.example.MobilePhotokx.tools.Logger;
import com.example.MobilePhotokx.tools.MyOnGestureListener;
import com.example.MobilePhotokx.webtool.GetEXIF;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

public class DisplayPhotoActivity extends Activity implements View.OnClickListener {
	/**
	 * Path of the picture on screen; replaced by each successful gallery pick.
	 */
	private String pic_path;
	private HashMap<String, Object> pic_info;
	/**
	 * Request code used by both ways of opening the gallery picker.
	 */
	private int PIC_REQUEST = 1;
	private Button btn_confirm, btn_back;
	private ImageView imageView;
	private GestureDetector gestureDetector;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.display_layout);
		Bundle extras = getIntent().getExtras();
		if(!extras.isEmpty()){
			pic_path = extras.getString("pic_path");
		}
		
		// Any message this handler receives opens the gallery picker with a slide transition; it
		// is handed to MyOnGestureListener so gestures on the image can start a new pick.
		Handler myHandler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				Intent intent = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(intent, PIC_REQUEST);
				overridePendingTransition(android.R.anim.slide_in_left,
						android.R.anim.slide_out_right);
			}
		};
		gestureDetector = new GestureDetector(this, new MyOnGestureListener(
				myHandler));
		btn_confirm = (Button) findViewById(R.id.button_confirm);
		btn_back = (Button) findViewById(R.id.btn_back);
		btn_confirm.setOnClickListener(this);
		btn_back.setOnClickListener(this);
		btn_back.setText("重选");
		imageView = (ImageView) findViewById(R.id.img_preview);
		
		
		// Returning true claims every touch, so the detector sees the whole gesture sequence.
		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				return true;
			}
		});
		Runnable r = new Runnable(){
			
			@Override
			public void run(){
				loadingPicture();
			}
		};
		// The first decode runs 50 ms later from the main thread's queue, after onCreate has
		// returned.
		new Handler().postDelayed(r, 50);

	}
	
	private void loadingPicture(){
		Bitmap bitmap;
		BitmapFactory.Options opts = new BitmapFactory.Options();
		try{
			opts.inSampleSize = 2;
			Bitmap new_bm = readBitMap(pic_path);
			bitmap = new_bm;

			pic_info = GetEXIF.getEXIF(pic_path, 0);
			// A missing orientation entry throws here and lands in the fallback below, which shows
			// the picture unrotated.
			String orientation = pic_info.get("orientation").toString();
			int quarter_turns = Integer.valueOf(orientation);
			int rotate_angle;
			if (quarter_turns > 0) {
				// The value is counted in quarter turns: 1 gives a 90-degree rotation, 3 gives
				// 270.
				rotate_angle = quarter_turns * 90;
				int w = bitmap.getWidth();
				int h = bitmap.getHeight();

				Matrix matrix = new Matrix();

				matrix.postRotate(rotate_angle);

				bitmap = Bitmap.createBitmap(new_bm, 0, 0, w, h, matrix,
						true);
			}
			imageView.setImageBitmap(bitmap);
		}catch(Exception e){
			Logger.e("loading", "failure");
			// The fallback decodes straight from the file at a quarter of the width and height,
			// with no rotation.
			opts.inSampleSize = 4;
			bitmap = BitmapFactory.decodeFile(pic_path, opts);
			imageView.setImageBitmap(bitmap);
		}catch(OutOfMemoryError e){
			opts.inSampleSize = 4;
			bitmap = BitmapFactory.decodeFile(pic_path, opts);
			imageView.setImageBitmap(bitmap);
		}
	}
	/**
	 * Decodes the file in RGB_565 at half size and retries on OutOfMemoryError with sample sizes
	 * 4, 6 and 8. It returns null if the file can't be opened or if all four tries run out of
	 * memory.
	 */
	public static Bitmap readBitMap(String thumb_path) {
        Bitmap bitmap = null;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inSampleSize = 2;
        for (int i = 0; i < 4; i++) {
            try (FileInputStream in = new FileInputStream(new File(thumb_path))) {
                bitmap = BitmapFactory.decodeStream(in, null, opt);
                break;
            } catch (IOException e) {
                break;
            } catch (OutOfMemoryError e) {
                // retry with a coarser sample size
            	opt.inSampleSize += 2;
            }
        }
        return bitmap;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			Intent intent = new Intent(Intent.ACTION_PICK,
					android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(intent, this.PIC_REQUEST);
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any successful pick is handled, whatever the request code.
		if (resultCode == RESULT_OK && data != null) {

			Uri selectedImage = data.getData();
			String[] filePathColumns = { MediaStore.Images.Media.DATA };
			Cursor c = getContentResolver().query(selectedImage,
					filePathColumns, null, null, null);

			if (c == null) {
				// Without a cursor, the URI's own path is used as the file path.
				pic_path = selectedImage.getPath();
			} else {
				// Without a row or the path column, the picture shown stays as it is.
				int columnIndex = c.getColumnIndex(filePathColumns[0]);
				if (c.moveToFirst() && columnIndex >= 0) {
					pic_path = c.getString(columnIndex);
				}
				c.close();
			}
			
			BitmapFactory.Options opts = new BitmapFactory.Options();
			try{
				opts.inSampleSize = 2;
				// Same decode-and-rotate steps as loadingPicture, but decoded directly at half
				// size without readBitMap's retries.
				Bitmap new_bm = BitmapFactory.decodeFile(pic_path, opts);
				
				Bitmap bitmap = new_bm;
				
				pic_info = GetEXIF.getEXIF(pic_path, 0);
				String orientation = pic_info.get("orientation").toString();
				int quarter_turns = Integer.valueOf(orientation);
				int rotate_angle;
				if (quarter_turns > 0) {
					rotate_angle = quarter_turns * 90;
					int w = bitmap.getWidth();
					int h = bitmap.getHeight();

					Matrix matrix = new Matrix();

					matrix.postRotate(rotate_angle);


					bitmap = Bitmap.createBitmap(new_bm, 0, 0, w, h, matrix,
							true);

				}
				imageView.setImageBitmap(bitmap);
			}catch(Exception e){
				Logger.e("loading", "failure");
				opts.inSampleSize = 4;
				Bitmap bitmap = BitmapFactory.decodeFile(pic_path, opts);
				imageView.setImageBitmap(bitmap);
			}

		}

	}

	/**
	 * Returns the file path of the media-store image with the highest ID, or null when there are
	 * no rows.
	 */
	protected String getLatestImage() {
		String result = null;
		String[] projection = { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
				null, MediaStore.Images.Media._ID + " desc");

		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			cursor.moveToFirst();
			if (!cursor.isAfterLast()) {
				// Column 1 is DATA, following the projection order.
				result = cursor.getString(1);
			}

		}
		return result;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back-press event finishes the activity; other keys and repeats return
		// false, so default handling applies.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			return true;
		} else
			return false;
	}

}
