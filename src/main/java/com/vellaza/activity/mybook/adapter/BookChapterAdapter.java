/*
 * Feeds a plain list with one row per chapter that shows the chapter's module name; a null list
 * gives zero rows.
 */
package com.vellaza.activity.mybook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellaza.R;
import com.vellaza.db.service.bean.book.Chapter;

import java.util.List;

/**
 * 书籍详情的章节目录Adapter类：每行一个章节名
 */
public class BookChapterAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;

	private List<Chapter> itemList = null;

	public BookChapterAdapter(Context c, List<Chapter> itemList) {
		this.mInflater = LayoutInflater.from(c);
		this.itemList = itemList;
	}

	@Override
	public int getCount() {
		return itemList == null ? 0 : itemList.size();
	}

	@Override
	public Object getItem(int position) {
		return itemList == null ? null : itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they change whenever the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is and only its text is reset, so every row must use this
		// layout.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.book_catalogue_child_item, parent, false);
		}
		TextView name = (TextView) convertView.findViewById(R.id.book_catalogue_children_name);
		Chapter chapter = (Chapter) getItem(position);
		// A null chapter leaves the recycled row's earlier text in place.
		if (chapter != null) {
			name.setText(chapter.getModuleName());
		}
		return convertView;
	}
}
