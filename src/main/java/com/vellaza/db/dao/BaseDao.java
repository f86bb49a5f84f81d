/*
 * Base DAO that only keeps the given Context for subclasses.
 */
package com.vellaza.db.dao;

import android.content.Context;

/**
 * Dao基类
 */
public class BaseDao {

	protected Context context;

	public BaseDao(Context context) {
		this.context = context;
	}
}
