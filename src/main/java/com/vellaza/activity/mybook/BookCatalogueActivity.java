/*
 * Builds a book's catalogue from the local database. It loads the book's chapters, gives each
 * chapter its sections as children and takes a per-chapter status from the user's chapter record,
 * then hands all of this to an expandable list adapter together with the id the user is learning.
 * Tapping a section opens the reader with the book, chapter, section and user name. A receiver
 * registered in initEvents and removed in onDestroy lets the adapter update a chapter's status,
 * and onRestart refreshes the learning marker.
 */
package com.vellaza.activity.mybook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ExpandableListView;

import com.vellaza.R;
import com.vellaza.activity.base.BaseActivity;
import com.vellaza.activity.mybook.adapter.CatalogueListViewAdapter;
import com.vellaza.activity.section.BookSectionActivity;
import com.vellaza.db.entity.UserBook;
import com.vellaza.db.entity.UserChapter;
import com.vellaza.db.service.bean.book.Book;
import com.vellaza.db.service.bean.book.Chapter;
import com.vellaza.db.service.book.BookChapterService;
import com.vellaza.db.service.book.ChapterSectionService;
import com.vellaza.db.service.user.UserBookService;
import com.vellaza.db.service.user.UserChapterService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 书籍目录：本地数据库中书的章节和小节，章节显示购买、下载状态，点击小节进入阅读
 */
public class BookCatalogueActivity extends BaseActivity {

	/**
	 * Read from the "book" intent extra. initViews dereferences it for the title, so the extra is
	 * required.
	 */
	private Book book = null;

	private String userName = null;

	private List<Chapter> chapterItems = null;

	/** 章节ID -> 状态 1: 付费, 2: 已下载, 3: 可下载 */
	private Map<String, Integer> groupCheckedStateMap = new HashMap<String, Integer>();

	private ExpandableListView listView = null;

	private CatalogueListViewAdapter adapter = null;

	private ReceiveBroadCast receiveBroadCast = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_catalogue);
		gestureDetector = new GestureDetector(this, onGestureListener);
		initViews();
		initEvents();
		// Runs after initViews because it needs book and userName.
		loadCatalogue();
	}

	@Override
	protected void initViews() {
		SharedPreferences sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		userName = sp.getString("USER_NAME", "");
		book = (Book) getIntent().getSerializableExtra("book");
		listView = (ExpandableListView) findViewById(R.id.book_catalogue_list);
		setTitle(book.getDomainName());
	}

	@Override
	protected void initEvents() {
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				// 进入阅读
				Intent intent = new Intent(BookCatalogueActivity.this, BookSectionActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putSerializable("book", book);
				// groupPosition and childPosition index chapterItems directly, so the adapter must
				// show chapters and sections in list order.
				mBundle.putSerializable("chapter", chapterItems.get(groupPosition));
				mBundle.putSerializable("section", chapterItems.get(groupPosition).getChildrenItems().get(childPosition));
				mBundle.putString("userName", userName);
				intent.putExtras(mBundle);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
				return true;
			}
		});

		// 购买、下载章节后更新章节状态
		receiveBroadCast = new ReceiveBroadCast();
		// Receiver callbacks run on the main thread, so none can arrive before onCreate returns
		// and loadCatalogue has created the adapter.
		registerReceiver(receiveBroadCast, new IntentFilter("reflesh.catelogue.broadcast.action"));
	}

	/**
	 * 从数据库加载章节、小节和用户的章节状态
	 */
	private void loadCatalogue() {
		BookChapterService bcService = new BookChapterService(this);
		ChapterSectionService csService = new ChapterSectionService(this);
		UserChapterService ucService = new UserChapterService(this);
		chapterItems = bcService.listBookChapter(book.getDomainID());
		for (Chapter item : chapterItems) {
			item.setChildrenItems(csService.listBookSection(item.getModuleID()));
			UserChapter uc = ucService.queryUserChapter(userName, item.getModuleID());
			// A chapter with no user record gets no map entry, so the adapter's default applies to
			// it.
			if (uc == null) {
				continue;
			}
			// Download is checked first, so a downloaded chapter gets 2 even when it is unpaid.
			// Otherwise a buy value of 0 gives 1 and any other buy value gives 3; for example,
			// download 0 with buy 1 gives 3.
			if (uc.getDownload() == 1) {
				groupCheckedStateMap.put(item.getModuleID(), 2);
			} else if (uc.getBuy() == 0) {
				groupCheckedStateMap.put(item.getModuleID(), 1);
			} else {
				groupCheckedStateMap.put(item.getModuleID(), 3);
			}
		}
		adapter = new CatalogueListViewAdapter(this, chapterItems, book, groupCheckedStateMap, userName,
				learningCardId());
		listView.setAdapter(adapter);
	}

	/**
	 * 在学的卡：用户书籍的learningId
	 */
	private String learningCardId() {
		UserBook ub = new UserBookService(this).queryUserBook(userName, book.getDomainID());
		// Null when the user has no record for this book.
		return ub == null ? null : ub.getLearningId();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// 阅读返回后标出新的在学小节
		adapter.setlearningDataSet(learningCardId());
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in initEvents; without it the receiver would outlive the
		// activity.
		unregisterReceiver(receiveBroadCast);
		super.onDestroy();
	}

	private class ReceiveBroadCast extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A missing isDownloadView extra counts as false.
			adapter.setGroupCheckedStatus(intent.getStringExtra("chapterID"),
					intent.getBooleanExtra("isDownloadView", false));
		}
	}
}
