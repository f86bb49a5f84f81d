/*
 * Fills a list of cloud books in which each row shows a download button, a progress label or a
 * learning button, chosen by a per-book state kept in itemCheckedStateMap. Books passed to the
 * constructor start as downloaded, and any other book starts as not downloaded. Tapping download
 * first requests the book's table-of-contents metadata, then hands the returned URL to
 * HttpDownloadUtils, whose Handler messages drive progress, failure and success. On success the
 * table of contents is saved, chapter purchase flags are updated, the reading record is sent to
 * BookDataService, and the row switches to the learning button. Tapping learning opens
 * BookCatalogueActivity with a Book built from the cloud entry.
 */
package com.vellaza.activity.space.cloudstore;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vellaza.R;
import com.vellaza.activity.mybook.BookCatalogueActivity;
import com.vellaza.activity.util.ImageLoadUtil;
import com.vellaza.activity.util.TouchActivityManagerUtil;
import com.vellaza.activity.util.VellaZaUtils;
import com.vellaza.activity.util.connection.HttpConnectionUtils;
import com.vellaza.activity.util.connection.HttpDownloadUtils;
import com.vellaza.activity.util.connection.HttpSucListener;
import com.vellaza.db.entity.UserChapter;
import com.vellaza.db.service.ParseTocService;
import com.vellaza.db.service.bean.book.Book;
import com.vellaza.db.service.bean.book.CloudBook;
import com.vellaza.db.service.bean.record.BookLearningInfo;
import com.vellaza.db.service.bean.record.SectionLearningInfo;
import com.vellaza.db.service.user.UserChapterService;
import com.vellaza.service.BookDataService;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能:我的云书库的Adapter
 */
public class MyCloudBookAdapter extends BaseAdapter {
	/**
	 * May be null, in which case the list shows no rows.
	 */
	private List<CloudBook> items = null;
	private Context context;
	private LayoutInflater mInflater = null;
	private String userName = null;
	/**
	 * Keyed by book domain ID, with values 1, 2 or 3 as in getView's switch; a missing key counts
	 * as 1. Every row and download listener shares this map, so a redraw after
	 * notifyDataSetChanged shows each book's current download state.
	 */
	private Map<String, Integer> itemCheckedStateMap = new HashMap<String, Integer>();
	/**
	 * Filled only by the constructor, keyed by domain ID; the learning click copies the card name
	 * from here when present.
	 */
	private Map<String,Book> addBooks = new HashMap<String,Book>();

	/**
	 * Each book in books is marked as state 2, and a duplicate ID overwrites the earlier entry.
	 * books must not be null, because the for-each loop would throw.
	 */
	public MyCloudBookAdapter(Context context, List<CloudBook> items,List<Book> books,String userName) {
		this.context = context;
		this.items = items;
		this.userName = userName;
		this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for(Book book : books){
			this.itemCheckedStateMap.put(book.getDomainID(), 2);
			this.addBooks.put(book.getDomainID(), book);
		}
	}

	@Override
	public int getCount() {
		return this.items == null ? 0 : this.items.size();
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position throws from List.get, not null.
		return this.items == null ? null : this.items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the ID, so IDs are not stable when items change.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder;
		// A recycled row reuses the cached ViewHolder from its tag, so every view's visibility and
		// listener must be set again below.
		if(convertView == null){
			viewHolder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.my_book_cloud_store_datarow, parent, false);
			viewHolder.itemTitle = (TextView)convertView.findViewById(R.id.my_book_cloud_store_datarow_book_title);
			viewHolder.itemDesc = (TextView)convertView.findViewById(R.id.my_book_cloud_store_book_schedule);
			viewHolder.download = (Button)convertView.findViewById(R.id.my_book_cloud_store_datarow_download);
			viewHolder.learning = (Button)convertView.findViewById(R.id.my_book_cloud_store_datarow_learning);
			viewHolder.progressBar = (TextView)convertView.findViewById(R.id.my_book_cloud_store_datarow_roundProgressBar);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		ImageView itemImage = (ImageView)convertView.findViewById(R.id.my_book_cloud_store_datarow_book_image);
		final CloudBook book = (CloudBook)getItem(position);
		if(book != null){
			String thumbnail = book.getThumbnail();
			if(thumbnail != null){
				// context must be an Activity or this cast throws; the thumbnail is requested at
				// 120 by 160.
				ImageLoadUtil image = new ImageLoadUtil((Activity)context);
				image.loadBookImageByVolley(itemImage, thumbnail, null, 120, 160);
			}else{
				itemImage.setBackgroundResource(R.drawable.book_default);
			}
			viewHolder.itemTitle.setText(book.getDomainName());
			viewHolder.itemDesc.setText("阅读进度: " + book.getReadProgress()+"%");
			
			// Defaulting to 1 shows the download button for unknown books: for example, a book
			// absent from the map gets 1, and after a successful metadata response it becomes 3.
			int checkState = 1;
			if(itemCheckedStateMap.size()>0 && itemCheckedStateMap.containsKey(book.getDomainID())){
				checkState = itemCheckedStateMap.get(book.getDomainID());
			}
			//1:未下载 2:已下载  3:下载中
			switch(checkState){
			case 1:
				viewHolder.learning.setVisibility(View.GONE);
				viewHolder.progressBar.setVisibility(View.GONE);
				viewHolder.download.setVisibility(View.VISIBLE);
				break;
			case 2:
				viewHolder.download.setVisibility(View.GONE);
				viewHolder.progressBar.setVisibility(View.GONE);
				viewHolder.learning.setVisibility(View.VISIBLE);
				break;
			case 3:
				viewHolder.download.setVisibility(View.GONE);
				viewHolder.learning.setVisibility(View.GONE);
				viewHolder.progressBar.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			
			// Each bind makes a fresh listener with its own Handler and download state. A listener
			// from an earlier bind can still be running and will update the label only while its
			// tag matches.
			viewHolder.download.setOnClickListener(new DownLoadClickListener(book,viewHolder.progressBar));
			// 下载进度只写到仍显示这本书的行
			viewHolder.progressBar.setTag(book.getDomainID());
			viewHolder.learning.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					// Ignores a second tap that comes too soon after the first.
					if (!TouchActivityManagerUtil.isFastDoubleClick()) {
						
						Book addBook = addBooks.get(book.getDomainID());
						
						Book item = new Book();
						item.setDomainID(book.getDomainID());
						item.setDomainName(book.getDomainName());
						item.setThumbnail(book.getThumbnail());
						// Throws NumberFormatException unless read progress is an integer string;
						// for example, "35" becomes 35.
						item.setTaskProgress(Integer.parseInt(book.getReadProgress()));
						item.setTeacherID(book.getTeacherID());		
						item.setTeacherName(book.getTeacherName());			
						item.setTeacherPhone(book.getTeacherPhone());
						
						if(addBook!=null){
							item.setCardName(addBook.getCardName());
						}
						
						Intent intent = new Intent(context,BookCatalogueActivity.class);
						Bundle mBundle = new Bundle();
						mBundle.putSerializable("book", item);
						intent.putExtras(mBundle);
						// The book reaches the catalogue screen as a Serializable extra under the
						// key "book".
						context.startActivity(intent);
						((Activity)context).overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
					}
				}
			});
		}
		return convertView;
	}
	
	@SuppressLint("HandlerLeak")
	private class DownLoadClickListener implements View.OnClickListener{
		private String fileName = null;
		private String version = null;
		private CloudBook book;
		private TextView progressBar;
		/**
		 * The clicked download button, kept so the response and failure paths can hide or restore
		 * it.
		 */
		private View view = null;
		private JSONArray chapterItems = null;
		private JSONObject recordObj = null;
		
		/**
		 * Created while getView runs, so it handles messages on that thread's looper.
		 */
		private Handler mHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// Message codes other than the three download codes are ignored.
				switch(msg.what){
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
		
		public DownLoadClickListener(CloudBook book,TextView view){
			this.book = book;
			this.progressBar = view;
		}

		@Override
		public void onClick(View view) {
			if (!TouchActivityManagerUtil.isFastDoubleClick()) {
				// Saved before the request because the response listener and downloadfail use it
				// later.
				this.view = view;
				//下载电子书目录
				String downloadTOCUrl = context.getResources().getString(R.string.book_toc_download_api) + "?bookID=" + book.getDomainID();
				HttpConnectionUtils http = new HttpConnectionUtils(context,listener,null);
				// When offline, only a toast is shown and the row keeps its state.
				if(http.isConnect()){
					http.get(downloadTOCUrl);
				}else{
					Toast.makeText(context, R.string.connection_close, Toast.LENGTH_SHORT).show();
				}
			}
		}
		
		//下载电子书目录请求响应监听
		private HttpSucListener<JSONObject> listener = new HttpSucListener<JSONObject>(context){
			@Override
			public void onResponse(JSONObject response) {
				super.onResponse(response);
				try {
					// The code is cast to String, so a numeric JSON code throws
					// ClassCastException, which the catch below does not handle.
					String code = (String)response.get("code");
					if("200".equals(code)){
						JSONObject result = response.getJSONObject("info");
						String downloadUrl = null;
						
						// Each field is optional. A missing field keeps the value from an earlier
						// response, or null on the first one, and a missing downloadUrl is passed
						// on as null.
						if(!result.isNull("downloadUrl")){
							downloadUrl = result.getString("downloadUrl");
						}
						
						if(!result.isNull("fileName")){
							fileName = result.getString("fileName");
						}
						if(!result.isNull("version")){
							version = result.getString("version");
						}
						
						if(!result.isNull("bookInfo")){
							DownLoadClickListener.this.chapterItems = result.getJSONArray("bookInfo");
						}
						if(!result.isNull("readRecord")){
							DownLoadClickListener.this.recordObj = result.getJSONObject("readRecord");
						}
						
						// Switches the row to the downloading state, and records state 3 so a
						// redraw also shows the progress label.
						view.setVisibility(View.GONE);
						progressBar.setVisibility(View.VISIBLE);
						itemCheckedStateMap.put(book.getDomainID(), 3);
						download(downloadUrl);
					}else{
						// Any code other than "200" shows the server's code_msg and changes
						// nothing.
						Toast.makeText(context, response.getString("code_msg"), Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
        };
		
		//阅读记录解析
		private void parseReadRecord(JSONObject obj){
			// With a null or empty record, nothing is sent to the service and only a refresh
			// broadcast goes out.
			if(obj!=null && obj.length()!=0){
				String bookID = book.getDomainID();
				
				try {
					// readPer and articleList are both required; if either is missing,
					// JSONException is logged and no update is sent.
					int readPer = obj.getInt("readPer");
					JSONArray items = obj.getJSONArray("articleList");
					Gson gson = new Gson();
					Type type = new TypeToken<ArrayList<SectionLearningInfo>>(){}.getType();
			    	// Gson turns the article array into SectionLearningInfo objects through a
			    	// TypeToken, which keeps the generic element type.
			    	List<SectionLearningInfo> results = gson.fromJson(items.toString(), type);
			    	
			    	BookLearningInfo info = new BookLearningInfo();
					info.setBookID(bookID);
					info.setReadPer(readPer);
					info.setArticleList(results);
					
					List<BookLearningInfo> lists = new ArrayList<BookLearningInfo>();
					lists.add(info);
					
					// BookDataService receives a one-element list under "items", with handleType
					// "updateData" and the user name.
					Intent intent = new Intent(context,BookDataService.class);
					intent.putExtra("handleType", "updateData");
					intent.putExtra("userName", userName);
					intent.putExtra("items", (Serializable)lists);
					context.startService(intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}else{
				Intent intent = new Intent("reflesh.mylearning.broadcast.action");
				context.sendBroadcast(intent);
			}
		}
		
		//下载电子书内容
		private void download(String downloadUrl){
			// Passing mHandler routes this download's progress, failure and success messages back
			// to this listener.
			HttpDownloadUtils download = new HttpDownloadUtils(context,mHandler);
			JSONArray items = new JSONArray();
			items.put(downloadUrl);
			download.download(book.getDomainName(), items, false, false, true);
		}
		
		//下载结束
		private void downloadsuc(){
			
			// This Book carries only the teacher fields, which go to ParseTocService.
			Book item = new Book();
			item.setTeacherID(book.getTeacherID());
			item.setTeacherName(book.getTeacherName());
			item.setTeacherPhone(book.getTeacherPhone());
		
			// The steps run in a fixed order: save the table of contents, then update purchase
			// flags, then process the reading record, then mark the book downloaded.
			ParseTocService toc = new ParseTocService(context,userName,item);
			//保存电子书目录信息
			toc.parseToc(book.getDomainName(), fileName, version, false);
			//解析购买信息
			updateChapterBuyInfo(chapterItems);
			//解析阅读记录
			parseReadRecord(recordObj);
			
			//已下载
			itemCheckedStateMap.put(book.getDomainID(), 2);
			// The redraw shows the learning button, because the map now holds 2.
			MyCloudBookAdapter.this.notifyDataSetChanged();
			
			progressBar.setVisibility(View.GONE);
			
			// Records operation code "0011" with the book ID.
			VellaZaUtils.saveUserOperation(context,"0011",book.getDomainID());
		}
		
		//下载中...
		private void downloading(Message msg){
			// The cast truncates the value: 42.7 is shown as "42 %".
			double schedule = msg.getData().getDouble("schedule");
			// If the row has since been rebound to another book, its tag differs and this update
			// is skipped.
			if(book.getDomainID().equals(progressBar.getTag())){
				progressBar.setText((int)schedule+" %");
			}
		}
		
		//下载失败
		private void downloadfail(){
			// The progress label is hidden and the download button saved in onClick is shown
			// again.
			progressBar.setVisibility(View.GONE);
			view.setVisibility(View.VISIBLE);
			// 回到未下载，重绘时仍显示下载按钮
			itemCheckedStateMap.put(book.getDomainID(), 1);
			MyCloudBookAdapter.this.notifyDataSetChanged();
		}
		
		//解析购买信息
		private void updateChapterBuyInfo(JSONArray items){
			//更新购买信息
			if(items!=null){
				UserChapterService ucservice = new UserChapterService(context);
				// Each entry needs chapterID and status. A bad entry logs its JSONException, and
				// the loop goes on to the next one.
				for(int i=0;i<items.length();i++){
					try {
						JSONObject obj = (JSONObject)items.get(i);
						long chapterID = obj.getLong("chapterID");
						long status = obj.getLong("status");
						
						// Records are looked up by user name and the chapter ID as a string; a
						// chapter with no stored record is skipped.
						UserChapter uc = ucservice.queryUserChapter(userName, chapterID+"");
					    if(uc!=null){
					    	// Any download flag other than 1 is reset to 0.
					    	if(1!=uc.getDownload()){
								uc.setDownload(0);
							}
							
							// Status 1 or 2 marks the chapter bought; other statuses leave the buy
							// flag unchanged.
							if(status==1 || status==2){
								uc.setBuy(1);
							}
							ucservice.update(uc);
					    }
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	/**
	 * Holds a row's child views and is stored as the row's tag, so recycled rows skip
	 * findViewById. itemImage is never filled; getView looks up the image view each time.
	 */
	public final class ViewHolder{
        public TextView itemTitle;
        public TextView itemDesc;
        public ImageView itemImage;
        public Button download;
        public Button learning;
        public TextView progressBar;
    }

}
