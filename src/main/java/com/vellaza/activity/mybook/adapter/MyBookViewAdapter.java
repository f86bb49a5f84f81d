/*
 * Feeds a list of Book records to a grid or list widget, inflating one of two row layouts chosen
 * once at construction. getView reuses recycled rows through a ViewHolder kept in the view tag,
 * then fills in the cover, a title taken from the domain name and a reading-progress line. A
 * thumbnail equal to "icon_add_book" marks a placeholder entry that shows a fixed add icon and no
 * progress line.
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
import com.vellaza.db.service.bean.book.Book;

import java.io.File;
import java.util.List;

/**
 * 我的图书馆列表Adapter类
 */
public class MyBookViewAdapter extends BaseAdapter {
	private LayoutInflater mInflater = null;
	
	private List<Book> itemList = null;
	
	private Context context;
	
	/**  阅读进度提醒 */
	private static final String TASK_PROGRESS_REMIND = "已读 ";
	
	private static final String TASK_PROGRESS = "%";
	
	/**
	 * Fixed at construction, so every recycled row comes from the same layout and its holder
	 * fields always match the views inside it.
	 */
	private boolean isGridView = true;
	
	/**
	 * The context must be an Activity, because getView casts it when loading cover images.
	 */
	public MyBookViewAdapter(Context c, List<Book> itemList, boolean isGridView) {
		this.context = c;
		this.mInflater = (LayoutInflater)  c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.isGridView = isGridView;
		this.itemList = itemList;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the widget shows no rows instead of failing.
		return itemList==null?0:itemList.size();
	}

	@Override
	public Object getItem(int position) {
		return itemList==null?null:itemList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		
		// A new row is inflated and its three child views are looked up once; a recycled row gets
		// them back from its tag.
		if(convertView==null) {
			viewHolder = new ViewHolder();
			if(isGridView) {
				convertView = mInflater.inflate(R.layout.my_book_grid_view_item, parent, false);
			} else {
				convertView = mInflater.inflate(R.layout.my_book_list_view_item, parent, false);
			}
			
			viewHolder.itemImage = (ImageView) convertView.findViewById(R.id.my_book_image);
			viewHolder.itemTitle = (TextView) convertView.findViewById(R.id.my_book_title);
			viewHolder.itemSchedule = (TextView) convertView.findViewById(R.id.my_book_schedule);
			convertView.setTag(viewHolder);
		} else {
			viewHolder  = (ViewHolder)  convertView.getTag();
		}
		
		Book book = (Book) getItem(position);
		if(book!=null) {
			// With neither a thumbnail nor an image path the default cover is used. Otherwise, for
			// example, domain "Math" and image path "c.png" give the path "Math/tocs/c.png", which
			// goes to the loader with the thumbnail at 180 by 220.
			if(book.getThumbnail()==null&&book.getImagePath()==null) {
				viewHolder.itemImage.setBackgroundResource(R.drawable.book_default);
			} else {
				if("icon_add_book".equals(book.getThumbnail())) {
					viewHolder.itemImage.setBackgroundResource(R.drawable.icon_add_book);
				} else {
					ImageLoadUtil image = new ImageLoadUtil((Activity) context);
					String path = null;
					if(book.getImagePath()!=null) path = book.getDomainName() + File.separator + "tocs/" + book.getImagePath();
					image.loadBookImageByVolley(viewHolder.itemImage, book.getThumbnail(), path, 180, 220);
				}
			}
			viewHolder.itemTitle.setText(book.getDomainName());
			// A nonzero progress of 42 shows as "已读: 42%" and zero shows the not-studied text. The
			// add-book entry hides the line with GONE, so it takes no space.
			if(!"icon_add_book".equals(book.getThumbnail())) {
				viewHolder.itemSchedule.setVisibility(View.VISIBLE);
				if (book.getTaskProgress() != 0) {
					viewHolder.itemSchedule.setText("已读: " + book.getTaskProgress() + TASK_PROGRESS);
				} else {
					viewHolder.itemSchedule.setText("未学习 ");
				}
			} else {
				viewHolder.itemSchedule.setVisibility(View.GONE);
			}
			
		}
		return convertView;
	}
	
	
	private final class ViewHolder {
		public ImageView itemImage; // 缩略图
		public TextView itemTitle; // 标题
		public TextView itemSchedule; // 学习进度
	}

}
