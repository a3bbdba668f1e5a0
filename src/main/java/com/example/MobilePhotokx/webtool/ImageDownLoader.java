/*
 * Holds no state and does no work; constructing it has no effect.
 */
package com.example.MobilePhotokx.webtool;

import android.content.Context;

/**
 * 网络图片加载器。适配器只创建它，图片由 Picasso 直接加载。
 */
public class ImageDownLoader {

	public ImageDownLoader(Context context) {
	}
}
