/*
 * A Gallery subclass that adds nothing: its three constructors only pass their arguments to
 * Gallery, so it behaves as the platform widget.
 */
package com.cylalix.word;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * 单词卡片的画廊，由布局 read 生成。
 */
public class CustomGallery extends Gallery {

	public CustomGallery(Context context) {
		super(context);
	}

	public CustomGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
