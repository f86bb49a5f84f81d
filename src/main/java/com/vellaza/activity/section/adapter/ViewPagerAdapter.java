/*
 * Pages WebViews from a list in which null entries are sections not yet created. The pager's key
 * for a page is the WebView, or an Integer position for a null slot, and getItemPosition reports
 * both kinds as gone so that notifyDataSetChanged rebuilds them.
 */
package com.vellaza.activity.section.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.List;

/**
 * @Title: ViewPagerAdapter.java
 * @Description: 阅读页的翻页适配器，每页是一个小节的WebView；列表中为null的是还未创建的小节
 */
public class ViewPagerAdapter extends PagerAdapter {

	private List<WebView> mListViews;

	public ViewPagerAdapter(List<WebView> mListViews) {
		this.mListViews = mListViews;
	}

	public void setListViews(List<WebView> mListViews) {
		// The caller must call notifyDataSetChanged after swapping the list.
		this.mListViews = mListViews;
	}

	@Override
	public int getCount() {
		return mListViews == null ? 0 : mListViews.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		WebView view = mListViews.get(position);
		if (view == null) {
			// 未创建的小节先用位置占位，创建后notifyDataSetChanged时重新加载
			return Integer.valueOf(position);
		}
		// A WebView can have only one parent, so it is detached from any earlier container first.
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// An Integer placeholder added no view, so there is nothing to remove.
		if (object instanceof View) {
			container.removeView((View) object);
		}
	}

	@Override
	public int getItemPosition(Object object) {
		// 占位的页和已不在列表中的WebView需要重新加载
		if (object instanceof WebView && mListViews.contains(object)) {
			return mListViews.indexOf(object);
		}
		return POSITION_NONE;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// An Integer key never equals a View, so a placeholder page shows nothing.
		return view == object;
	}
}
