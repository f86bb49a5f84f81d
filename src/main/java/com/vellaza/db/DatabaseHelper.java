/*
 * Process-wide ORMLite helper for the local SQLite database. getInstance lazily builds one helper
 * on the application context. onCreate makes a table for every entity class in TABLES. onUpgrade
 * drops them all and rebuilds them, so raising DATABASE_VERSION discards every stored row. A new
 * entity gets a table only once it is added to TABLES.
 */
package com.vellaza.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;
import com.vellaza.db.entity.BookCardAvgTimeEntity;
import com.vellaza.db.entity.BookChapter;
import com.vellaza.db.entity.BookEntity;
import com.vellaza.db.entity.ChapterEntity;
import com.vellaza.db.entity.ChapterSection;
import com.vellaza.db.entity.SectionEntity;
import com.vellaza.db.entity.UserBook;
import com.vellaza.db.entity.UserChapter;
import com.vellaza.db.entity.UserEntity;
import com.vellaza.db.entity.UserQuestionAccuracyEntity;
import com.vellaza.db.entity.UserSectionEntity;
import com.vellaza.db.entity.UserTestAnswerEntity;
import com.vellaza.db.entity.UserTestEntity;

import java.sql.SQLException;

/**
 * 数据库帮助类（单例），创建全部数据表
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {
	// 数据库名称
	private static final String DATABASE_NAME = "vellaza.db";
	// 数据库版本
	private static final int DATABASE_VERSION = 1;
	// 全部数据表
	private static final Class<?>[] TABLES = { UserEntity.class,
			BookEntity.class, ChapterEntity.class, SectionEntity.class,
			UserBook.class, UserChapter.class, BookChapter.class,
			ChapterSection.class, UserSectionEntity.class,
			UserTestEntity.class, UserTestAnswerEntity.class,
			UserQuestionAccuracyEntity.class, BookCardAvgTimeEntity.class };

	/**
	 * Lives for the whole process and is assigned only inside the synchronized getInstance.
	 */
	private static DatabaseHelper instance;

	private DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * 获取单例
	 * 
	 * @param context
	 * @return
	 */
	public static synchronized DatabaseHelper getInstance(Context context) {
		if (instance == null) {
			// Using the application context keeps the singleton from holding an Activity alive.
			// The first call must pass a non-null context, since it is dereferenced.
			instance = new DatabaseHelper(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			// Tables are created in array order. A SQLException ends the loop and is only printed,
			// so tables after the failing one are not created.
			for (Class<?> table : TABLES) {
				TableUtils.createTable(connectionSource, table);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource,
			int oldVersion, int newVersion) {
		try {
			for (Class<?> table : TABLES) {
				// The true flag ignores errors for tables that are absent, so a partly created
				// schema can still be dropped.
				TableUtils.dropTable(connectionSource, table, true);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Recreation runs even when a drop threw part way.
		onCreate(database, connectionSource);
	}
}
