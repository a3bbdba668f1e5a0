package com.example.MobilePhotokx.webtool;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * 网络图片加载：把 url 的图片显示到 ImageView 上（Picasso，带缓存）。
 */
public class ImageDownLoader {

	private Context context;

	public ImageDownLoader(Context context) {
		this.context = context;
	}

	public void loadImage(String url, ImageView imageView) {
		Picasso.with(context).load(url).into(imageView);
	}
}
