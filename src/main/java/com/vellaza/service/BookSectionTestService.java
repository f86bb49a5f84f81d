/*
 * Uploads one test answer from the intent and records the result. The answer is turned into a JSON
 * body with Gson and posted only when a connection is reported. On a response whose code is 200,
 * the matching local answer rows are marked synced and the returned rate is stored per user,
 * section and question. Failures are only logged, so the answer stays unsynced.
 */
package com.vellaza.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.vellaza.R;
import com.vellaza.activity.util.connection.HttpConnectionUtils;
import com.vellaza.activity.util.connection.HttpErrListener;
import com.vellaza.activity.util.connection.HttpSucListener;
import com.vellaza.db.DatabaseHelper;
import com.vellaza.db.dao.UserTestDao;
import com.vellaza.db.entity.SectionEntity;
import com.vellaza.db.entity.UserQuestionAccuracyEntity;
import com.vellaza.db.entity.UserTestEntity;
import com.vellaza.db.service.bean.user.UserTestAnswer;
import com.vellaza.volley.VellaZaRequestQueue;

import java.sql.SQLException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 提交测试题答案：成功后标记为已提交，并保存服务器返回的正确率
 */
public class BookSectionTestService extends IntentService {

	private static final String TAG = "BookSectionTestService";

	public BookSectionTestService() {
		super("BookSectionTestService");
	}

	protected void onHandleIntent(Intent intent) {
		final String userName = intent.getStringExtra("userName");
		final UserTestAnswer item = (UserTestAnswer) intent.getSerializableExtra("item");
		String url = VellaZaRequestQueue.getUrlFromResources(this, R.string.submit_test_result_api);
		HttpConnectionUtils connection = new HttpConnectionUtils(this, new HttpSucListener<JSONObject>(this) {
			@Override
			public void onResponse(JSONObject response) {
				super.onResponse(response);
				try {
					// Android's JSONObject.getString turns a numeric code into its text, so both
					// 200 and "200" match; a missing code throws and is only printed.
					if ("200".equals(response.getString("code"))) {
						// markSent runs before the rate is read, so a response without info or
						// rate still marks the answer as sent but stores no accuracy.
						markSent(userName, item);
						saveAccuracy(userName, item, response.getJSONObject("info").getString("rate"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new HttpErrListener(this) {
			// 提交失败不提示，答案保持未提交，下次启动再同步
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.e(TAG, "提交答案失败: " + error);
			}
		});
		if (connection.isConnect()) {
			try {
				connection.post(url, new JSONObject(new Gson().toJson(item)));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 标记答案已提交
	 */
	private void markSent(String userName, UserTestAnswer item) {
		UserTestDao dao = new UserTestDao(this);
		// Rows are matched on user, article, test and question ids, and every match is marked.
		List<UserTestEntity> list = dao.query(userName, item.getArticleID(), item.getTestID(),
				item.getQuestionID());
		if (list != null) {
			for (UserTestEntity test : list) {
				test.setSync(true);
				dao.update(test);
			}
		}
	}

	/**
	 * 保存测试题的正确率，已有的更新
	 */
	private void saveAccuracy(String userName, UserTestAnswer item, String rate) {
		try {
			Dao<UserQuestionAccuracyEntity, Integer> dao = DatabaseHelper.getInstance(this)
					.getDao(UserQuestionAccuracyEntity.class);
			// Unlike markSent, this row is keyed by user, section and question only, so an answer
			// with the same question id under another test id overwrites the stored rate.
			UserQuestionAccuracyEntity entity = dao.queryBuilder().where()
					.eq("qa_username", new SelectArg(userName)).and()
					.eq("qa_sectionid", new SelectArg(item.getArticleID())).and()
					.eq("qa_questionid", new SelectArg(item.getQuestionID())).queryForFirst();
			if (entity == null) {
				entity = new UserQuestionAccuracyEntity();
				entity.setUserName(userName);
				SectionEntity section = new SectionEntity();
				section.setId(item.getArticleID());
				entity.setSection(section);
				entity.setQuestionID(item.getQuestionID());
			}
			entity.setRate(rate);
			dao.createOrUpdate(entity);
		} catch (SQLException e) {
			Log.e(TAG, "保存正确率失败", e);
		}
	}
}
