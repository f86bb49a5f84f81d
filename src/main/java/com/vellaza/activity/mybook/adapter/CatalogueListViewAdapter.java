/*
 * Shows a book's catalogue as an expandable list. Each group row is a chapter, and a shared
 * chapter-state map picks whether it shows a purchase control, a download button or a progress
 * line. Each child row is a section, and its colour marks the one article being studied. Tapping
 * purchase opens the section screen. Tapping download asks the server for the chapter's file URLs,
 * hands them to HttpDownloadUtils and follows its progress, success and failure messages through a
 * Handler. Those handlers write the new state back into the same map and call
 * notifyDataSetChanged, so rebinding keeps each row in step.
 */
package com.vellaza.activity.mybook.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vellaza.R;
import com.vellaza.activity.section.BookSectionActivity;
import com.vellaza.activity.util.TouchActivityManagerUtil;
import com.vellaza.activity.util.VellaZaUtils;
import com.vellaza.activity.util.connection.HttpConnectionUtils;
import com.vellaza.activity.util.connection.HttpDownloadUtils;
import com.vellaza.activity.util.connection.HttpSucListener;
import com.vellaza.db.entity.UserChapter;
import com.vellaza.db.service.bean.book.Book;
import com.vellaza.db.service.bean.book.Chapter;
import com.vellaza.db.service.bean.book.Section;
import com.vellaza.db.service.user.UserChapterService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "NewApi", "HandlerLeak" })
public class CatalogueListViewAdapter extends BaseExpandableListAdapter {
	
	private Context context = null;
	private List<Chapter> dataList;
	private LayoutInflater inflater;
	private Book book = null;
	private String userName = null;
	private String cardId = null;
	// Maps chapter module IDs to display states. It is the same map object the caller passes in,
	// so writes here are visible to the caller. A chapter missing from the map counts as state 0.
	private Map<String, Integer> groupCheckedStateMap = null;
	// Maps article IDs to 1 for the article being studied. It only ever holds one entry, seeded
	// with cardId and replaced by setlearningDataSet.
	private Map<String, Integer> learningCheckedStateMap = new HashMap<String, Integer>(); 
	
	/**
	 * 组信息数据holder.
	 */
	private class GroupViewHolder {
		
		/** 组名称. */
		TextView groupNameTV;
		
		/** 付费按钮. */
		ImageView groupBuyImg;
		
		/** 下载按钮. */
		ImageView groupDownloadImg;
		
		/** 进度条. */
		TextView downloadProgress;
	}
	
	/**
	 * 子集数据holder.
	 */
	private class ChildViewHolder {
		
		/** 子集名称. */
		TextView childrenNameTV;
	}
	
	/**
	 * 构造函数.
	 *
	 * @param context the context
	 * @param dataList the data list
	 */
	public CatalogueListViewAdapter(Context context, List<Chapter> dataList, Book book,
			   Map<String, Integer> groupCheckedStateMap, 
			   String userName, String cardId) {
		this.context = context;
		this.dataList = dataList;
		this.book = book;
		this.groupCheckedStateMap = groupCheckedStateMap;
		this.userName = userName;
		this.cardId = cardId;
		// Marks the section whose article ID equals cardId as current, so getChildView colours it
		// green.
		learningCheckedStateMap.put(cardId, 1);
		inflater = LayoutInflater.from(context);
	}
	
	@Override
	public Object getChild(int groupItem, int childrenItem) {
		// Returns null for a chapter with no sections. getChildrenCount reports 0 for that same
		// chapter.
		Chapter item = dataList.get(groupItem);
		if (item == null || item.getChildrenItems() == null || item.getChildrenItems().isEmpty()) {
			return null;
		}
		return item.getChildrenItems().get(childrenItem);
	}
	
	@Override
	public long getChildId(int groupItem, int childrenItem) {
		// Child IDs repeat across groups, since every group's first child is 0. This is allowed
		// because hasStableIds returns false.
		return childrenItem;
	}
	
	@Override
	public View getChildView(int groupItem, int childrenItem,
			boolean isLastChild, View convertView, ViewGroup parent) {
		ChildViewHolder childViewHolder = null;
		// The cast relies on each chapter's children items being Section objects.
		Section item = (Section) getChild(groupItem, childrenItem);
		if (convertView == null) {
			childViewHolder = new ChildViewHolder();
			convertView = inflater.inflate(R.layout.book_catalogue_child_item, null);
			childViewHolder.childrenNameTV = (TextView) convertView.findViewById(R.id.book_catalogue_children_name);
			convertView.setTag(childViewHolder);
		} else {
			childViewHolder = (ChildViewHolder) convertView.getTag();
		}
		if (item != null) {
			childViewHolder.childrenNameTV.setText(bulidSectionData(groupItem, childrenItem, item.getArticleName()));
			
			int checkedStatus = 0;
			// Example: with the map holding {A7: 1}, the section whose article ID is A7 gets
			// status 1 and green text, while every other section stays gray.
			if (learningCheckedStateMap.size() > 0 && learningCheckedStateMap.containsKey(item.getArticleID())) {
				checkedStatus = learningCheckedStateMap.get(item.getArticleID());
			}
			switch (checkedStatus) {
				case 1:
					childViewHolder.childrenNameTV.setTextColor(Color.rgb(114, 197, 160));
					break;
				default:
					childViewHolder.childrenNameTV.setTextColor(Color.rgb(134, 134, 134));
					break;
			}
			
			convertView.setBackground(context.getResources().getDrawable(R.drawable.common_white2gray_selector_style));
		}
		return convertView;
	}
	
	/**
	 * Builds the section value.
	 *
	 * @param groupItem the group item
	 * @param childrenItem the children item
	 * @param val the value
	 * @return the string
	 */
	private String bulidSectionData(int groupItem, int childrenItem, String  val) {
		// Group 0 keeps its plain name. Other groups get the group number and the 1-based child
		// number as a prefix; for example, groupItem 2, childrenItem 0 and Intro become "2.1
		// Intro".
		if (groupItem != 0) {
			val = groupItem + "." + (childrenItem + 1) + " " + val;
		}
		return val;
	}

	@Override
	public int getChildrenCount(int groupItem) {
		Chapter item = dataList.get(groupItem);
		if (item == null || item.getChildrenItems() == null || item.getChildrenItems().isEmpty()) {
			return 0;
		}
		return item.getChildrenItems().size();
	}

	@Override
	public Object getGroup(int groupItem) {
		if (dataList == null) {
			return null;
		}
		return dataList.get(groupItem);
	}

	@Override
	public int getGroupCount() {
		if (dataList == null) {
			return 0;
		}
		return dataList.size();
	}

	@Override
	public long getGroupId(int groupItem) {
		return groupItem;
	}
	
	@Override
	public View getGroupView(int groupItem, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// Any exception while binding is printed, and convertView is still returned, so one
		// failing chapter does not stop the list from drawing.
		try {
			GroupViewHolder groupViewHolder = null;
			Chapter item = dataList.get(groupItem);
			if (convertView == null) {
				groupViewHolder = new GroupViewHolder();
				convertView = inflater.inflate(R.layout.book_catalogue_group_item, null);
				groupViewHolder.groupNameTV = (TextView) convertView.findViewById(R.id.book_catalogue_group_name);
				groupViewHolder.groupBuyImg = (ImageView) convertView.findViewById(R.id.book_catalogue_group_buy_img);
				groupViewHolder.groupDownloadImg = (ImageView) convertView.findViewById(R.id.book_catalogue_group_download_img);
				groupViewHolder.downloadProgress = (TextView) convertView.findViewById(R.id.book_catalogue_group_download_progress);
				convertView.setTag(groupViewHolder);
			} else {
				groupViewHolder = (GroupViewHolder) convertView.getTag();
			}
			
			if (item != null) {
				// A fresh listener is attached on every bind, because a recycled row may now show
				// a different chapter.
				groupViewHolder.groupBuyImg.setOnClickListener(new GroupBuyLayoutOnClickListener(item));
				
				groupViewHolder.groupNameTV.setText(bulidChapterData(groupItem, item.getModuleName()));
				int checkedStatus = 0;
				// A chapter missing from the map gets state 0, which matches no case below. Its
				// three controls then keep whatever visibility the recycled row last had.
				if (groupCheckedStateMap.size() > 0 && groupCheckedStateMap.containsKey(item.getModuleID())) {
					checkedStatus = groupCheckedStateMap.get(item.getModuleID());
				}
					
				// 1: 付费, 2: 已下载, 3: 可下载, 4: 下载中
				switch (checkedStatus) {
					case 1:
						groupViewHolder.groupDownloadImg.setVisibility(View.GONE);
						groupViewHolder.downloadProgress.setVisibility(View.GONE);
						groupViewHolder.groupBuyImg.setVisibility(View.VISIBLE);
						break;
					case 2:
						groupViewHolder.groupBuyImg.setVisibility(View.GONE);
						groupViewHolder.groupDownloadImg.setVisibility(View.GONE);
						groupViewHolder.downloadProgress.setVisibility(View.GONE);
						break;
					case 3:
						groupViewHolder.groupBuyImg.setVisibility(View.GONE);
						groupViewHolder.downloadProgress.setVisibility(View.GONE);
						groupViewHolder.groupDownloadImg.setVisibility(View.VISIBLE);
						break;
					case 4:
						groupViewHolder.groupBuyImg.setVisibility(View.GONE);
						groupViewHolder.groupDownloadImg.setVisibility(View.GONE);
						groupViewHolder.downloadProgress.setVisibility(View.VISIBLE);
						break;
						
				}
				
				// The listener keeps this holder, so later progress and result handling write to
				// whichever chapter the row shows by then. The tag set next lets downloading tell
				// the difference.
				groupViewHolder.groupDownloadImg.setOnClickListener(new DownLoadClickListener(groupViewHolder, item));
				// 下载进度只写到仍显示这一章的行
				groupViewHolder.downloadProgress.setTag(item.getModuleID());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return convertView;
	}
	
	/**
	 * Builds the chapter value.
	 *
	 * @param item the item
	 * @param val the value
	 * @return the string
	 */
	private String bulidChapterData(int item, String  val) {
		if (item != 0) {
			// Example: item 3 named Basics becomes "第3章 Basics", while group 0 keeps its name
			// without a prefix.
			val = "第" + item + "章 " + val;
		}
		return val;
	}
	
	
	
	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupItem, int childrenItem) {
		return true;
	}
	
	private class GroupBuyLayoutOnClickListener implements View.OnClickListener {

		private Chapter groupItem;
		
		public GroupBuyLayoutOnClickListener(Chapter groupItem) {
			this.groupItem = groupItem;
		}
		
		@Override
		public void onClick(View view) {
			if (!TouchActivityManagerUtil.isFastDoubleClick()) {
				// Passes the book, the tapped chapter and the user name to BookSectionActivity.
				// Context must be an Activity for the transition call below.
				Intent intent = new Intent(context, BookSectionActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("book", book);
				mBundle.putSerializable("chapter", groupItem);
				mBundle.putString("userName", userName);
				intent.putExtras(mBundle);
				context.startActivity(intent);
				((Activity)context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left_fade);
			}
			
		}
	}
	
	/**
	 * 下载按钮监听
	 */
	private class DownLoadClickListener implements View.OnClickListener {
		
		/**
		 * view is the tapped download button, saved in onClick so the response can hide it.
		 * version is filled from the response and stored on the user's chapter record on success.
		 */
		private GroupViewHolder viewHolder = null;
		private View view = null;
		private Chapter chapter = null;
		private String version = null;
		public DownLoadClickListener(GroupViewHolder viewHolder, Chapter chapter) {
			this.viewHolder = viewHolder;
			this.chapter = chapter;
		}
		
		/**
		 * Created together with the listener during getGroupView, so it is bound to the UI
		 * thread's Looper. Download callbacks therefore touch views on that thread.
		 */
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HttpDownloadUtils.DOWNLOAD_SUC:
					downloadsuc();
					break;
				case HttpDownloadUtils.DOWNLOAD_ING:
					downloading(msg);
					break;
				case HttpDownloadUtils.DOWNLOAD_FAIL:
					downloadfail();
					break;
				}

			}
		};
		
		@Override
		public void onClick(View view) {
			if (!TouchActivityManagerUtil.isFastDoubleClick()) {
				this.view = view;
				StringBuilder url = new StringBuilder();
				// Builds a GET to the chapter download API with the book's domain ID and the
				// chapter's module ID, for example ...?bookID=12&chapterID=34.
				url.append(context.getResources().getString(R.string.chapter_download_api))
				   .append("?bookID=").append(book.getDomainID()).append("&chapterID=").append(chapter.getModuleID());
				
				// The reply arrives at listener below. With no connection, only a toast is shown
				// and no state changes.
				HttpConnectionUtils connection = new HttpConnectionUtils(context, listener, null);
				if (connection.isConnect()) {
					connection.get(url.toString());
				} else {
					Toast.makeText(context, R.string.connection_close, Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		/**
		 * Like mHandler, this field is initialised with each listener instance, before the
		 * constructor body runs, and uses the outer adapter's context.
		 */
		private HttpSucListener<JSONObject> listener = new HttpSucListener<JSONObject>(context) {

			@Override
			public void onResponse(JSONObject response) {
				super.onResponse(response);
				JSONArray jsonArray = null;
				try {
					// The code field must be the string "200". Any other value shows the server's
					// code_msg in a toast instead.
					String code = (String) response.get("code");
					if ("200".equals(code)) {
						JSONObject infoObject = response.getJSONObject("info");
						// A null or missing downloadUrlList leaves jsonArray null, and that null
						// is then passed to download.
						if (!infoObject.isNull("downloadUrlList")) {
							jsonArray = infoObject.getJSONArray("downloadUrlList");
						}
						if (!infoObject.isNull("version")) {
							version = infoObject.getString("version");
						}
						
						// Hides the tapped button and shows progress at once. It also records
						// state 4, so a redraw before the first download message keeps the
						// progress line visible.
						view.setVisibility(View.GONE);
						viewHolder.downloadProgress.setVisibility(View.VISIBLE);
						groupCheckedStateMap.put(chapter.getModuleID(), 4);
						download(jsonArray);
					} else {
						Toast.makeText(context, response.getString("code_msg"), Toast.LENGTH_SHORT).show();
					}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		private void download(JSONArray urls) {
			boolean isEncrypt = true;
			boolean isMix = false;
			boolean isToc = false;
			// Download messages return on mHandler. Files are fetched under the book's domain name
			// with isEncrypt true and with isMix and isToc false.
			HttpDownloadUtils downloadUtil = new HttpDownloadUtils(context, mHandler);
			downloadUtil.download(book.getDomainName(), urls, isEncrypt, isMix, isToc);
		}
		
		private void downloadsuc() {
			UserChapterService ucService = new UserChapterService(context);
			// Sets the user's chapter record to downloaded with the version from the response. It
			// then moves the map to state 2 and redraws, so the row shows only the chapter name.
			UserChapter uc = ucService.queryUserChapter(userName, chapter.getModuleID());
			uc.setDownload(1);
			uc.setVersion(version);
			
			ucService.update(uc);
			viewHolder.downloadProgress.setVisibility(View.GONE);
			groupCheckedStateMap.put(chapter.getModuleID(), 2);
			notifyDataSetChanged();
			// 记录数据
			VellaZaUtils.saveUserOperation(context,
					"0012",
					chapter.getModuleID());
		}
		
		
		private void downloading(Message msg) {
			Bundle data = msg.getData();
			double schedule = data.getDouble("schedule"); // 获取下载进度
			int index = data.getInt("index");
			int length = data.getInt("length");
			// The holder may have been rebound to another chapter since the tap, and comparing the
			// tag with this chapter's ID skips writing progress into that row. Example: schedule
			// 42.7, index 2 and length 5 give "42%  ( 3/5 )".
			if (chapter.getModuleID().equals(viewHolder.downloadProgress.getTag())) {
				viewHolder.downloadProgress.setText((int) schedule + "%  ( " + (index + 1) + "/" + length + " )");
			}
		}
		
		private void downloadfail() {
			viewHolder.downloadProgress.setVisibility(View.GONE);
			viewHolder.groupDownloadImg.setVisibility(View.VISIBLE);
			// 回到可下载，重绘时仍显示下载按钮
			groupCheckedStateMap.put(chapter.getModuleID(), 3);
			notifyDataSetChanged();
		}
	}

	// True sets state 3, which shows the download button. False sets state 2, which shows no
	// control. Either way the list is then redrawn.
	public void setGroupCheckedStatus(String groupItemCheckedID, boolean isChecked) {
		if (isChecked) {
			groupCheckedStateMap.put(groupItemCheckedID, 3);
		} else {
			groupCheckedStateMap.put(groupItemCheckedID, 2);
		}
		notifyDataSetChanged();
	}

	/**
	 * 
	 * @param dataList
	 * @param groupCheckedStateMap
	 */
	public void setDataSet(List<Chapter> dataList, Map<String, Integer> groupCheckedStateMap) {
		// Replaces both references without notifying, so the caller must call notifyDataSetChanged
		// for the new data to show.
		this.dataList = dataList;
		this.groupCheckedStateMap = groupCheckedStateMap;
	}
	
	
	// Clears the previous current article, so only cardID is highlighted after the redraw.
	public void setlearningDataSet(String cardID) {
		this.learningCheckedStateMap.clear();
		this.learningCheckedStateMap.put(cardID, 1);
		notifyDataSetChanged();
	}
}
