/*
 * Shows the saved user's bookshelf as a grid or a list, plus a panel for the book named in the
 * reading log, and sends taps to the catalogue, the reading screen, the store tab or the cloud
 * store. When the activity is created it reads the user name, restores the saved view style and
 * wires the buttons; loadMybookList then fills the shelf views and the reading panel. Removing a
 * book shows a dialog and starts a background service. The receiver registered in onAttach reloads
 * the shelf and closes that dialog when the refresh action arrives. Position lookups for long
 * presses and the context menu go through bookItem, whose last entry on a non-empty shelf is an
 * add-book placeholder.
 */
package com.vellaza.activity.mybook;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.vellaza.R;
import com.vellaza.activity.MainActivity;
import com.vellaza.activity.mybook.adapter.MyBookViewAdapter;
import com.vellaza.activity.section.BookSectionActivity;
import com.vellaza.activity.space.cloudstore.CloudBookStoreActivity;
import com.vellaza.activity.util.ImageLoadUtil;
import com.vellaza.activity.util.LoadingDialogUtil;
import com.vellaza.activity.util.VellaZaUtils;
import com.vellaza.db.entity.ChapterEntity;
import com.vellaza.db.entity.ChapterSection;
import com.vellaza.db.entity.SectionEntity;
import com.vellaza.db.service.base.TouchServiceRegistry;
import com.vellaza.db.service.bean.book.Book;
import com.vellaza.db.service.bean.book.Chapter;
import com.vellaza.db.service.bean.book.Section;
import com.vellaza.db.service.bean.log.ReadingLog;
import com.vellaza.db.service.book.ChapterSectionService;
import com.vellaza.db.service.user.ReadingLogService;
import com.vellaza.service.BookDeleteService;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 我的书籍
 */
@SuppressLint("InlinedApi")
public class MyBook extends Fragment {
	private SharedPreferences sp = null;
	private GridView gridview = null;
	private ListView listView = null;
	/**
	 * Book shown in the reading panel. loadLearningBook sets it, and the cover and
	 * continue-reading clicks read it, so it stays null until a lookup finds the logged book on
	 * the shelf.
	 */
	private Book book = null;
	private String userName = null;
	/**
	 * True selects the thumbnail grid and false selects the list; it stays on the grid unless the
	 * reading log stores "0".
	 */
	private boolean isGridView = true;
	private TouchServiceRegistry serviceRegistry = null;	
	/**
	 * Shelf books followed by one placeholder whose thumbnail is "icon_add_book". It feeds the
	 * grid adapter and every position lookup in getItem.
	 */
	private List<Book> bookItem = new ArrayList<Book>();
	/**
	 * Shelf books without the placeholder. It feeds the list adapter, where a separate button row
	 * offers the store instead.
	 */
	private List<Book> listBookItem = new ArrayList<Book>();
	private LinearLayout emptyView = null;
	private LinearLayout listaddView = null;
	private RelativeLayout readingView = null;
	private LinearLayout readingViewEmpty = null;
	/**
	 * Created on the first delete and reused afterwards; the broadcast receiver dismisses it.
	 */
	private LoadingDialogUtil diglog = null;
	private ReceiveBroadCast receiveBroadCast;

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.my_book, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Order matters here: initView finds the views and user name that addEvent and
		// loadMybookList rely on.
		initView();
		addEvent();
		loadMybookList();
	}

	@Override
	public void onAttach(Activity activity) {
		// 注册一个广播
		receiveBroadCast = new ReceiveBroadCast();
		// Any broadcast with this action triggers a full shelf reload through ReceiveBroadCast.
		IntentFilter filter = new IntentFilter(
				"reflesh.mylearning.broadcast.action");
		// Registered on the host activity, so it must be unregistered from an activity object, as
		// onDetach does.
		activity.registerReceiver(receiveBroadCast, filter);
		super.onAttach(activity);
	}

	/**
	 * 加载在学的书
	 */
	private void loadLearningBook() {
		// 获取读书日志
		ReadingLogService rlservice = new ReadingLogService(getActivity());
		ReadingLog readingLog = rlservice.getUserReadingLog(userName);
		// The panel shows only when a log exists and names a book. Otherwise the empty reminder
		// replaces it and nothing else is filled in.
		if (readingLog != null && readingLog.getBookId() != null) {
			readingViewEmpty.setVisibility(View.GONE);
			readingView.setVisibility(View.VISIBLE);
		} else {
			readingView.setVisibility(View.GONE);
			readingViewEmpty.setVisibility(View.VISIBLE);
			return;
		}
		String bookId = readingLog.getBookId();
		book = null;
		for (Book item : bookItem) {
			if (bookId.equals(item.getDomainID())) {
				book = item;
				break;
			}
		}
		// A logged book that is no longer in bookItem, for example after it was removed, falls
		// back to the empty reminder.
		if(book == null ){
			readingView.setVisibility(View.GONE);
			readingViewEmpty.setVisibility(View.VISIBLE);	
			return;
		}
		
		// 封面
		ImageLoadUtil image = new ImageLoadUtil(getActivity());
		String path = null;
		// A local cover path is built only when an image file is named. For example, name "Alg"
		// and image "c.png" give "Alg" + separator + "tocs/c.png". With no image the path stays
		// null, and the loader gets only the thumbnail, drawn at 160 by 196.
		if (book.getImagePath() != null) {
			path = book.getDomainName() + File.separator + "tocs/"
					+ book.getImagePath();
		}
		ImageView bookImage = (ImageView) getView().findViewById(
				R.id.my_book_reading_book_image);
		image.loadBookImageByVolley(bookImage, book.getThumbnail(), path,
				160, 196);
		
		// 书名
		TextView bookTitle = (TextView) getView().findViewById(
				R.id.my_book_reading_book_title);
		bookTitle.setText(book.getDomainName());
		// 完成度
		TextView bookscheduleNum = (TextView) getView().findViewById(
				R.id.my_book_reading_book_schedule_num);
		// Progress is shown as a percentage; for example, 42 reads "已读: 42%".
		bookscheduleNum.setText("已读: " + book.getTaskProgress() + "%");
		// 路径
		TextView bookPath = (TextView) getView().findViewById(
				R.id.my_book_reading_book_schedule);
		// A missing card name and the literal text "null" both count as not yet studied.
		if (VellaZaUtils.isNull(book.getCardName())
				|| "null".equals(book.getCardName())) {
			bookPath.setText("未学习");
		} else {
			bookPath.setText("在学: " + book.getCardName());
		}
	}

	private void initView() {
		emptyView = (LinearLayout) getActivity().findViewById(
				R.id.my_book_empty);// 空书架提示
		// With no saved user, userName is "".
		sp = getActivity().getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		userName = sp.getString("USER_NAME", "");
		serviceRegistry = new TouchServiceRegistry(getActivity());	
		
		readingView = (RelativeLayout) getView().findViewById(R.id.my_book_reading_book_view);
		readingViewEmpty = (LinearLayout) getView().findViewById(
				R.id.my_book_reading_book_view_none_remind);
    	VellaZaUtils.setBackgroundResource(getActivity(), readingView, R.drawable.icon_learning_bg);
    	VellaZaUtils.setBackgroundResource(getActivity(), readingViewEmpty, R.drawable.icon_learning_bg);

		gridview = (GridView) getView().findViewById(R.id.my_book_gridview);
		listView = (ListView) getView().findViewById(R.id.my_book_listview);

		// 初始化，书架图样式是否切换
		ReadingLog readingLog = serviceRegistry.getReadingLogService()
				.getUserReadingLog(userName);
		// Only an explicit "0" selects the list. A missing log or any other value keeps the grid.
		if (readingLog != null && "0".equals(readingLog.getIsThumbnail())) {
			isGridView = false;
		}

		RadioGroup radioGroup = (RadioGroup) getView().findViewById(
				R.id.my_book_shelf_view_style);
		RadioButton listview = (RadioButton) getView().findViewById(
				R.id.my_book_shelf_listview);
		RadioButton thumbnailview = (RadioButton) getView().findViewById(
				R.id.my_book_shelf_thumbnail);
		listaddView = (LinearLayout) getActivity().findViewById(
				R.id.my_book_listview_add_shop_view);
		if (isGridView) {
			thumbnailview.setChecked(true);
		} else {
			listview.setChecked(true);
		}

		radioGroup
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						// Reads the checked button from the group. An id other than the two style
						// buttons leaves isGridView unchanged, but the view is still redrawn and
						// the choice saved.
						int id = group.getCheckedRadioButtonId();
						switch (id) {
						case R.id.my_book_shelf_listview:
							isGridView = false;
							break;
						case R.id.my_book_shelf_thumbnail:
							isGridView = true;
							break;
						}
						updateLayout();
						// 更新到读书日志中
						ReadingLog readingLog = new ReadingLog();
						// A fresh log carries only the user name and the style flag, "1" for grid
						// and "0" for list, which initView reads back next time.
						readingLog.setUserName(userName);
						readingLog.setIsThumbnail(isGridView ? "1" : "0");
						serviceRegistry.getReadingLogService()
								.saveUserReadingLog(readingLog);
					}

				});
	}

	private void addEvent() {
		//继续阅读中的图片
		ImageView book = (ImageView) getView().findViewById(
				R.id.my_book_reading_book_image);
		// All five buttons share one listener that dispatches on the view id.
		book.setOnClickListener(listener);
		//继续阅读按钮
		Button continueReading = (Button) getView().findViewById(
				R.id.my_book_reading_book_continue_reading);
		continueReading.setOnClickListener(listener);
		//空白页书店按钮
		Button addshopButton = (Button) getView().findViewById(
				R.id.my_book_empty_add_shop_button);
		addshopButton.setOnClickListener(listener);
		//空白页云库按钮
		Button addcloudButton = (Button) getView().findViewById(
				R.id.my_book_empty_add_cloud_button);
		addcloudButton.setOnClickListener(listener);
		//列表书架 书店按钮
		Button listaddButton = (Button) getView().findViewById(
				R.id.my_book_listview_add_shop_button);
		listaddButton.setOnClickListener(listener);
	}

	/**
	 * 加载书架目录
	 */
	public void loadMybookList() {
		// The placeholder is appended to bookItem below; listBookItem is left as returned.
		bookItem = serviceRegistry.getUserBookService().listUserBook(userName);
		listBookItem = serviceRegistry.getUserBookService()
				.listUserBook(userName);
		// An empty shelf hides both views and the list's store row and shows the empty prompt with
		// its own store and cloud buttons. No placeholder is added, so updateLayout draws nothing.
		// loadLearningBook runs in both branches.
		if (bookItem.size() == 0) {
			gridview.setVisibility(View.GONE);
			listView.setVisibility(View.GONE);
			listaddView.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			emptyView.setVisibility(View.GONE);
			// 列表末尾添加一个图片
			addShopButton();
			// 更新显示区域
			updateLayout();
		}
		// 加载在学的书
		loadLearningBook();
	}

	@SuppressWarnings("null")
	private void addShopButton() {
		// Recognised in the click handler and in getItem only by this "icon_add_book" thumbnail.
		Book shopButton = new Book();
		shopButton.setThumbnail("icon_add_book");
		shopButton.setDomainName("");
		shopButton.setTaskProgress(0);
		bookItem.add(shopButton);
	}

	/**
	 * 更新书列表
	 */
	private void updateLayout() {
		// Nothing is redrawn when bookItem is empty, so switching style on an empty shelf only
		// saves the preference.
		if (bookItem.size() != 0) {
			if (isGridView) {
				if (gridview == null) {
					gridview = (GridView) getView().findViewById(
							R.id.my_book_gridview);
				}
				gridview.setVisibility(View.VISIBLE);
				// A new adapter and new listeners are set on every call, so toggling the style
				// rebuilds the visible view from the current lists.
				gridview.setAdapter(new MyBookViewAdapter(getActivity(),
						bookItem, isGridView));
				gridview.setVerticalScrollBarEnabled(false);
				gridview.setOnItemClickListener(new ItemClickListener());
				gridview.setOnItemLongClickListener(new ItemLongClickListener()); 
				gridview.setOnCreateContextMenuListener(new CreateContextMenuListener()); 
				listView.setVisibility(View.GONE);
				// Grid mode hides the list and its store row, because the grid's placeholder tile
				// offers the same action.
				listaddView.setVisibility(View.GONE);
			} else {
				if (listView == null) {
					listView = (ListView) getView().findViewById(
							R.id.my_book_listview);
				}
				listView.setVisibility(View.VISIBLE);
				// List mode shows listBookItem and shows the separate store button row instead of
				// a placeholder tile.
				listView.setAdapter(new MyBookViewAdapter(getActivity(),
						listBookItem, isGridView));
				listView.setVerticalScrollBarEnabled(false);

				listView.setOnItemClickListener(new ItemClickListener());
				listView.setOnItemLongClickListener(new ItemLongClickListener());
				listView.setOnCreateContextMenuListener(new CreateContextMenuListener());
				gridview.setVisibility(View.GONE);
				listaddView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * 书籍点击事件处理
	 */
	private class ItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> a, View v, int position,
				long id) {
			// The placeholder switches the main activity to the rbTwo tab. A real book opens its
			// catalogue, with the book passed as a serializable extra.
			Book item = (Book) a.getItemAtPosition(position);
			// 添加书籍
			if ("icon_add_book".equals(item.getThumbnail())) {
				((MainActivity)getActivity()).switchContent(R.id.rbTwo);	
			} else {
				Intent intent = new Intent(getActivity(),
						BookCatalogueActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("book", item);
				intent.putExtras(mBundle);
				startActivity(intent);
				getActivity().overridePendingTransition(R.anim.in_from_right,
	                    R.anim.out_to_left);
			}
		}

	}

	/**
	 * 长按事件
	 */
	private class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
		@Override
		public boolean onItemLongClick(AdapterView<?> adapter, View view,
				int position, long id) {
			// Returning true consumes the long press, so the placeholder never gets a context
			// menu. Returning false for a real book lets the view go on to
			// CreateContextMenuListener.
			Book book = getItem(position);
			if (book == null) {
				return true;
			} else {
				return false;
			}
		} 
	}
	
	/**
	 * 长按菜单
	 */
	private class CreateContextMenuListener implements
			android.view.View.OnCreateContextMenuListener {
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			// Item ids 0 and 1 here must match the switch in onContextItemSelected.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			
			menu.setHeaderTitle(getItem(info.position).getDomainName());
			menu.add(0, 0, 0, "继续学习");
			menu.add(0, 1, 0, "移除书籍");
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// Resolves the pressed position through getItem again, and both actions work on that book.
		Book book = getItem(info.position);
		switch(item.getItemId()) {
		case 0:
			//继续学习
			continueReading(book);
			break;
		case 1:
			//移除书籍
			deleteBook(book);
			break;
		}
		// Returns false whichever action ran.
		return false;
	}
	
	private void deleteBook(Book book) {
		if(diglog==null) {
			diglog = LoadingDialogUtil.createSquareDialog(getActivity(), "正在删除...");
		}
		diglog.show();
		// The dialog stays up until a refresh broadcast reaches ReceiveBroadCast, which dismisses
		// it.
		Intent it = new Intent(getActivity(), BookDeleteService.class);
		it.putExtra("userName", userName);
		it.putExtra("bookID", book.getDomainID());
		// The file path is "encrypt/" plus the book name, for example "encrypt/Alg".
		it.putExtra("filePath", "encrypt/"+book.getDomainName()); 
		getActivity().startService(it); 
	}
	
    /**
     * 继续阅读
     */
	private void continueReading(Book book) {
		ChapterSectionService service = new ChapterSectionService(getActivity());
		// Looks up a chapter and section for the book's id and card id. A null result means no
		// chapters are downloaded, so only a toast appears.
		ChapterSection cs = service.listBookSectionItem(book.getDomainID(), book.getCardID());
		if(cs == null){
			Toast.makeText(getActivity(), "未下载本书任何章节,请下载后学习.", Toast.LENGTH_SHORT).show();
		}else{
			// Copies the entity ids, urls and names into the Chapter and Section beans.
			// BookSectionActivity receives these together with the book and the user name.
			ChapterEntity chapterEntity = cs.getChapter();
			Chapter chapter = new Chapter();
			chapter.setModuleID(chapterEntity.getId());
			chapter.setUrl(chapterEntity.getUrl());
			chapter.setModuleName(chapterEntity.getName());
			
			SectionEntity sectionEntity = cs.getSection();
			Section section = new Section();
			section.setArticleID(sectionEntity.getId());
			section.setUrl(sectionEntity.getUrl());
			section.setArticleName(sectionEntity.getName());

			Intent intent = new Intent(getActivity(), BookSectionActivity.class);
			Bundle mBundle = new Bundle();
			mBundle.putSerializable("book", book);
			mBundle.putSerializable("chapter", chapter);
			mBundle.putSerializable("section", section);
			mBundle.putString("userName", userName);
			intent.putExtras(mBundle);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.in_from_right,
                    R.anim.out_to_left);
		}		
	}
	
	@Override
	public void onDetach() {
		// Unregisters, from the host activity, the receiver registered in onAttach. This runs
		// before super.onDetach, while the fragment still has its activity.
		getActivity().unregisterReceiver(receiveBroadCast);
		super.onDetach();
	}
	
    private View.OnClickListener listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	
        	int id = v.getId();
			switch (id) {
			// The cover opens the catalogue for the reading-panel book. It can only be tapped
			// while the panel is visible, which requires book to be set.
			case R.id.my_book_reading_book_image:
                // 在学的书封面被点击
                Intent intent = new Intent(getActivity(), BookCatalogueActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putSerializable("book", book);
                intent.putExtras(mBundle);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.in_from_right,
                        R.anim.out_to_left);
                 break;
			case R.id.my_book_reading_book_continue_reading:
				// 继续阅读被点击
                continueReading(book);
                break;
			// Both store buttons, on the empty prompt and below the list, switch to the same rbTwo
			// tab as the placeholder tile.
			case R.id.my_book_empty_add_shop_button:
				((MainActivity)getActivity()).switchContent(R.id.rbTwo);	 
				 break;
			case R.id.my_book_listview_add_shop_button:
				((MainActivity)getActivity()).switchContent(R.id.rbTwo);	 
				 break;
			case R.id.my_book_empty_add_cloud_button: 
				// 跳转到云库界面
                Intent intent1 = new Intent(getActivity(), CloudBookStoreActivity.class);
                startActivity(intent1);
                getActivity().overridePendingTransition(R.anim.in_from_right,
                        R.anim.out_to_left);
				break;
			}
        }
    };

    private Book getItem(int postion){
    	// Returns null for the placeholder so callers can tell it apart from real books. The
    	// position must lie within bookItem.
    	Book book = bookItem.get(postion);
    	if("icon_add_book".equals(book.getThumbnail())){
    		book = null;
    	} 
    	return book;
    }
     
    private class ReceiveBroadCast extends BroadcastReceiver{   
        @Override
        public void onReceive(Context context, Intent intent) {
            // 更新书架列表
            loadMybookList();	
            // Closes the delete dialog only if one was ever created.
            if(diglog!=null) {
            	diglog.dismiss();
            }
        }   
    }
    
    @Override
	public void onResume() {
		super.onResume();
		// Page start and end both use the simple class name, so the analytics calls pair up across
		// each resume and pause.
		MobclickAgent.onPageStart(this.getClass().getSimpleName());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(this.getClass().getSimpleName());
	}
    
}
