/*
 * Shows the logged-in user's books with the learning progress of each, and opens a book's report
 * when its row is tapped. onCreate installs the gesture detector and the layout, then calls
 * initViews, which reads the user name from the "userInfo" preferences, loads that user's books
 * and binds them to a two-line list. initEvents must run after that, because it attaches the click
 * listener to the same listView and looks the tapped row up in the same books field.
 */
package com.vellaza.activity.space.analyse;

import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.vellaza.R;
import com.vellaza.activity.base.BaseActivity;
import com.vellaza.activity.mybook.BookReportActivity;
import com.vellaza.db.service.bean.book.Book;
import com.vellaza.db.service.user.UserBookService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @ClassName: LearningAnalyseActivity
 * @Description: 学习分析：当前用户书架上的书和学习进度，点击一本书查看它的学习报告
 * 
 */
public class LearningAnalyseActivity extends BaseActivity {

	// 书籍列表
	private ListView listView = null;

	// 当前用户
	private String userName = null;

	// 用户的书
	private List<Book> books = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gestureDetector = new GestureDetector(this, onGestureListener);
		setContentView(R.layout.learning_analyse);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		setTitle("学习分析");
		// When no user name is stored, an empty string is used and passed on to listUserBook as
		// is.
		userName = getSharedPreferences("userInfo", MODE_PRIVATE).getString("USER_NAME", "");
		books = new UserBookService(this).listUserBook(userName);

		List<Map<String, String>> items = new ArrayList<Map<String, String>>();
		// Each book becomes one map whose "name" and "progress" keys fill text1 and text2 of the
		// built-in two-line row, so a progress of 40 shows as "学习进度 40%".
		for (Book book : books) {
			Map<String, String> item = new HashMap<String, String>();
			item.put("name", book.getDomainName());
			item.put("progress", "学习进度 " + book.getTaskProgress() + "%");
			items.add(item);
		}
		listView = (ListView) findViewById(R.id.learning_analyse_list);
		// When the user has no books the adapter is empty and the empty view shows in place of the
		// list.
		listView.setEmptyView(findViewById(R.id.learning_analyse_empty));
		listView.setAdapter(new SimpleAdapter(this, items, android.R.layout.simple_list_item_2,
				new String[] { "name", "progress" }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	@Override
	protected void initEvents() {
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 查看这本书的学习报告
				Intent intent = new Intent(LearningAnalyseActivity.this, BookReportActivity.class);
				// position can index books directly because items was built from books in the same
				// order, one row per book.
				intent.putExtra("book", books.get(position));
				intent.putExtra("userName", userName);
				startActivity(intent);
				overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			}
		});
	}
}
