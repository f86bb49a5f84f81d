/*
 * Lists store books with cover, title and subject. Rows are recycled through a ViewHolder kept in
 * the view's tag, and each bound row requests its cover through ImageLoadUtil.
 */
package com.vellaza.activity.mybook.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.vellaza.R;
import com.vellaza.activity.util.ImageLoadUtil;
import com.vellaza.db.service.bean.book.BookStore;

import java.util.List;

/**
 * 书店书籍列表Adapter类：封面、书名、学科
 */
public class MyBookStoreViewAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;

	private List<BookStore> itemList = null;

	/**
	 * Kept for ImageLoadUtil, which getView builds with a cast to Activity, so the constructor
	 * must receive an Activity.
	 */
	private Context context;

	public MyBookStoreViewAdapter(Context c, List<BookStore> itemList) {
		this.context = c;
		this.mInflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A new row inflates the layout and caches its child views in a ViewHolder tag; a recycled
		// row reads the holder back and skips findViewById.
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.my_book_list_view_item, parent, false);
			viewHolder.itemImage = (ImageView) convertView.findViewById(R.id.my_book_image);
			viewHolder.itemTitle = (TextView) convertView.findViewById(R.id.my_book_title);
			viewHolder.itemSubject = (TextView) convertView.findViewById(R.id.my_book_schedule);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		BookStore book = (BookStore) getItem(position);
		// A null book leaves the recycled row showing its earlier content.
		if (book != null) {
			// 封面从图片服务器加载
			ImageLoadUtil image = new ImageLoadUtil((Activity) context);
			image.loadBookImageByVolley(viewHolder.itemImage, book.getThumbnail(), null, 120, 160);
			viewHolder.itemTitle.setText(book.getDomainName());
			viewHolder.itemSubject.setText(book.getSubjectName());
		}
		return convertView;
	}

	/**
	 * Holds the three child views so binding a recycled row needs only field reads.
	 */
	private final class ViewHolder {
		public ImageView itemImage; // 封面
		public TextView itemTitle; // 书名
		public TextView itemSubject; // 学科
	}
}
