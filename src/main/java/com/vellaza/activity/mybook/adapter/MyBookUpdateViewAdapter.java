/*
 * Lists books that have a content update, each showing its current and new version, the update
 * size, and either an update button or a progress line chosen from the item's status. Tapping
 * update collects the item's chapter URLs, with the TOC URL last, and starts HttpDownloadUtils,
 * whose messages come back through the listener's Handler. Progress text and status are stored on
 * the item itself before the list is redrawn, so a recycled row shows the right values. On
 * success, the new TOC is parsed, the item is removed and a refresh broadcast is sent. While
 * playerUP is true, every update tap only shows a toast.
 */
package com.vellaza.activity.mybook.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vellaza.R;
import com.vellaza.activity.MainActivity;
import com.vellaza.activity.util.ImageLoadUtil;
import com.vellaza.activity.util.TouchActivityManagerUtil;
import com.vellaza.activity.util.VellaZaUtils;
import com.vellaza.activity.util.connection.HttpDownloadUtils;
import com.vellaza.db.service.ParseTocService;
import com.vellaza.db.service.bean.book.Book;
import com.vellaza.db.service.bean.update.UpdateItems;

import java.io.File;
import java.util.List;

import org.json.JSONArray;

@SuppressLint("HandlerLeak")
public class MyBookUpdateViewAdapter extends BaseAdapter {
	private Context context = null;
	private List<UpdateItems> items = null;
	private String userName = null; 
	/**
	 * While true, update taps are blocked until updatePlayerStatus sets this back to false.
	 */
	private boolean playerUP = false;
	
	private LayoutInflater mInflater = null;
	
	public MyBookUpdateViewAdapter(Context context, List<UpdateItems> items, String userName, boolean playerUP) {
		this.context = context;
		this.items = items;
		this.userName = userName;
		this.playerUP = playerUP;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object getItem(int location) {
		return items == null ? null : items.get(location);
	}

	@Override
	public long getItemId(int location) {
		return items == null ? 0 : location;
	}
	@Override
	public View getView(int location, View view, ViewGroup parent) {
		ViewHolder holder = null;
		
		if (view == null) {
			holder = new ViewHolder();
			view = mInflater.inflate(R.layout.my_book_update_datarow, parent, false);
			
			holder.itemImage = (ImageView) view.findViewById(R.id.my_book_update_datarow_book_image);
			holder.itemTitle = (TextView) view.findViewById(R.id.my_book_update_datarow_book_title);
			holder.itemVersion = (TextView) view.findViewById(R.id.my_book_update_datarow_book_version);
			holder.itemNewVersion = (TextView) view.findViewById(R.id.my_book_update_datarow_book_newversion);
			holder.itemSize = (TextView) view.findViewById(R.id.my_book_update_datarow_book_size);
			holder.itemUpdate = (Button) view.findViewById(R.id.my_book_update_datarow_update);
			holder.itemUpdateProgress = (TextView) view.findViewById(R.id.my_book_update_datarow_update_progress);
			
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		UpdateItems item = (UpdateItems) getItem(location);
		if (item != null) {
			int status = item.getStatus();
			// 0: 待更新, 1: 更新中, 2: 已更新
			switch (status) {
			case 0:
				holder.itemUpdateProgress.setVisibility(View.GONE);
				holder.itemUpdate.setVisibility(View.VISIBLE);
				break;
			case 1:
				holder.itemUpdate.setVisibility(View.GONE);
				holder.itemUpdateProgress.setVisibility(View.VISIBLE);
				break;
			case 2:
				holder.itemUpdate.setVisibility(View.GONE);
				holder.itemUpdateProgress.setVisibility(View.GONE);
				break;
			// Any status other than 0, 1 or 2 is drawn like 0, with the update button visible.
			default:
				holder.itemUpdateProgress.setVisibility(View.GONE);
				holder.itemUpdate.setVisibility(View.VISIBLE);
			}
			ImageLoadUtil imageLoadUtil = new ImageLoadUtil((Activity) context);
			String rootDir = null;
			// With no image path, rootDir stays null and is passed on as null. Otherwise it is
			// name, separator, "tocs/" and the image path; for example, Math and cover.png give
			// Math/tocs/cover.png where the separator is /.
			if (item.getImagePath() != null) {
				rootDir = item.getName() + File.separator + "tocs/" + item.getImagePath();
			}
			imageLoadUtil.loadBookImageByVolley(holder.itemImage, null, rootDir, 120, 146);
			
			holder.itemTitle.setText(item.getName());
			holder.itemVersion.setText("版本：" + item.getVersion());
			holder.itemNewVersion.setText(" --> " + item.getNewVersion());
			holder.itemSize.setText("更新大小：" + item.getSize() + "M");
			// The progress text is read from the item, not the view, so it follows the book when
			// rows are recycled.
			holder.itemUpdateProgress.setText(item.getProgress());
			// A new listener is bound on every redraw, so it always holds the item the row
			// currently shows.
			holder.itemUpdate.setOnClickListener(new UpdateOnClickListener(holder, item));
		}
		return view;
	}
	
	private class UpdateOnClickListener implements View.OnClickListener {

		private ViewHolder viewHolder;
		private UpdateItems book;
		
		public UpdateOnClickListener(ViewHolder viewHolder, UpdateItems book) {
			this.viewHolder = viewHolder;
			this.book = book;
		}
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
				if (playerUP) {
					Toast toast = Toast.makeText(context, "请您先更新基础数据.", Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();
				} else {
					// Chapter URLs go first and the TOC URL last. A null chapter list adds
					// nothing, and a TOC URL flagged by VellaZaUtils.isNull is left out.
					String tocUrl = book.getTocUrl();
					JSONArray urls = new JSONArray();
					
					if (book.getChapterUrls() != null) {
						for (String url : book.getChapterUrls()) {
							urls.put(url);
						}
					}
					
					if (!VellaZaUtils.isNull(tocUrl)) {
						urls.put(tocUrl);
					}
					download(urls);
				}
				
			}
		}
		
		private void download(JSONArray urls) {
			boolean isEncrypt = true;
			boolean isMix = true;
			boolean isToc = false;
			HttpDownloadUtils downloadUtil = new HttpDownloadUtils(context, mHandler);
			// Starts the download under the book's name with isEncrypt and isMix true. It then
			// switches the row to progress and sets status 1, so later redraws keep it that way.
			downloadUtil.download(book.getName(), urls, isEncrypt, isMix, isToc);
			
			viewHolder.itemUpdate.setVisibility(View.GONE);
			viewHolder.itemUpdateProgress.setVisibility(View.VISIBLE);
			book.setStatus(1);
			notifyDataSetChanged();
		}
		
		private void downloadsuc() {
			// 保存新目录信息
			ParseTocService service = new ParseTocService(context, userName, new Book());
			service.parseToc(book.getName(), book.getTocName(), book.getNewVersion(), true);
			book.setStatus(2);
			items.remove(book);
			notifyDataSetChanged();
			//记录数据
			VellaZaUtils.saveUserOperation(context,
					"0006",
					book.getNewVersion() + "|" + book.getId());
			
			// 发送刷新广播
			Intent intent = new Intent("reflesh.mylearning.broadcast.action");
			context.sendBroadcast(intent);
			
			// Once the last update is done, the empty-state view is shown and the main screen's
			// update tip is cleared. Context must be a MainActivity here.
			if (items.size() == 0) {
				((Activity) context).findViewById(R.id.my_book_update_empty).setVisibility(View.VISIBLE);
				MainActivity act =  (MainActivity)context;
				act.signUpdateTip(false);
			}
			
		}
		
		
		private void downloading(Message msg) {
			Bundle data = msg.getData();
			double schedule = data.getDouble("schedule"); // 获取下载进度
			int index = data.getInt("index");
			int length = data.getInt("length");
			
			// Example: schedule 87.5, index 0 and length 4 store "87% (1/4)", which getView shows
			// on the next redraw.
			book.setProgress((int) schedule + "% (" + (index + 1) + "/" + length + ")");
			notifyDataSetChanged();
		}
		
		private void downloadfail() {
			viewHolder.itemUpdateProgress.setVisibility(View.GONE);
			viewHolder.itemUpdate.setVisibility(View.VISIBLE);
			// 回到待更新，重绘时仍显示更新按钮
			book.setStatus(0);
			notifyDataSetChanged();
		}
	}
	
	public final class ViewHolder{ 
		public ImageView itemImage; 
		public TextView itemTitle; 
		public TextView itemVersion;
		public TextView itemNewVersion;
		public TextView itemSize;
		public TextView itemCreatetime;
		public Button itemUpdate;
		public TextView itemUpdateProgress;
	}
	/**
	 * Clears playerUP, so later taps start downloads instead of showing the toast.
	 */
	public void updatePlayerStatus() {
		playerUP = false;
	}
}
