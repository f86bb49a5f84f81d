/*
 * Wraps the ORMLite DAO for user test-answer rows: create, update, single and batch delete, and
 * lookups by user and section with an optional test and question id. The DAO comes from the shared
 * DatabaseHelper, and every SQLException is printed and swallowed.
 */
package com.vellaza.db.dao;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.vellaza.activity.util.VellaZaUtils;
import com.vellaza.db.DatabaseHelper;
import com.vellaza.db.entity.UserTestEntity;

import java.sql.SQLException;
import java.util.List;

/**
 * 用户测试结果操作Dao
 * 
 */
public class UserTestDao extends BaseDao {

	private DatabaseHelper dbHelper;
	private Dao<UserTestEntity, Integer> testDao;
	private Context context;

	public UserTestDao(Context context) {
		super(context);
		this.context = context;
		try {
			dbHelper = DatabaseHelper.getInstance(context);
			testDao = dbHelper.getDao(UserTestEntity.class);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void save(UserTestEntity userTest) {
		try {
			testDao.create(userTest);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void update(UserTestEntity userTest) {
		try {
			testDao.update(userTest);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void delete(UserTestEntity userTest) {
		try {
			testDao.delete(userTest);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Hands the whole collection to ORMLite in one delete call instead of one call per row.
	 */
	public void delete(List<UserTestEntity> tests) {
		try {
			testDao.delete(tests);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 根据用户名、小节ID、测试卷ID、测试题ID查询
	 * 
	 * @param userName
	 * @param sectionID
	 * @param testID
	 * @param questionID
	 * @return
	 */
	public List<UserTestEntity> query(String userName, String sectionID,
			String testID, String questionID) {
		// Unlike UserSectionDao, no empty list is preset here, so null comes back both when an
		// argument fails VellaZaUtils.isNull and when the query throws; callers must check for
		// null.
		List<UserTestEntity> list = null;
		if (!VellaZaUtils.isNull(userName)
				&& !VellaZaUtils.isNull(sectionID)
				&& !VellaZaUtils.isNull(testID)
				&& !VellaZaUtils.isNull(questionID)) {
			try {
				// All four columns are joined with AND, which narrows the result to the answers
				// for one question of one test in one section.
				list = testDao.queryBuilder().where()
						.eq("ta_username", userName).and()
						.eq("ta_sectionid", sectionID).and()
						.eq("ta_testid", testID).and().
						eq("ta_questionid", questionID).query();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * 根据用户名、小节ID查询
	 * 
	 * @param userName
	 * @param sectionID
	 * @return
	 */
	public List<UserTestEntity> query(String userName, String sectionID) {
		// Returns every answer row of the user in that section across all tests, or null on a
		// blank argument or an SQL failure.
		List<UserTestEntity> list = null;
		if (!VellaZaUtils.isNull(userName)
				&& !VellaZaUtils.isNull(sectionID)) {
			try {
				list = testDao.queryBuilder().where()
						.eq("ta_username", userName).and()
						.eq("ta_sectionid", sectionID).query();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return list;
	}

}
