/*
 * Page transformer for a ViewPager. The outgoing page slides left as usual, while the incoming
 * page holds its place and fades in as it grows from MIN_SCALE to full size.
 */
package com.vellaza.activity.section;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * @Title: DepthPageTransformer.java
 * @Description: 翻页动画：向左翻出的页照常滑动，从右边进来的页由后向前渐显放大
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

	private static final float MIN_SCALE = 0.75f;

	@Override
	public void transformPage(View view, float position) {
		int pageWidth = view.getWidth();

		if (position < -1) {
			// 已在屏幕左边之外
			view.setAlpha(0);
		} else if (position <= 0) {
			// 向左翻出的页：默认的滑动
			view.setAlpha(1);
			view.setTranslationX(0);
			view.setScaleX(1);
			view.setScaleY(1);
		} else if (position <= 1) {
			// 从右边进来的页：抵消滑动，渐显并由MIN_SCALE放大到1
			view.setAlpha(1 - position);
			view.setTranslationX(pageWidth * -position);
			// Example: at position 0.5 the scale is 0.75 + 0.25 × 0.5 = 0.875 and the alpha is
			// 0.5.
			float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
			view.setScaleX(scaleFactor);
			view.setScaleY(scaleFactor);
		} else {
			// 已在屏幕右边之外
			view.setAlpha(0);
		}
	}
}
