/*
 * ORMLite row tracking one user's progress in one section: accumulated reading seconds, a finished
 * flag and a server-sync flag. The section reference auto-refreshes on query, while the user
 * reference holds only its user name.
 */
package com.vellaza.db.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 用户小节表：小节的阅读时长、是否学完、是否已同步
 */
@DatabaseTable(tableName = "t_user_section")
public class UserSectionEntity {
	@DatabaseField(generatedId = true, columnName = "us_id")
	private int id;
	/**
	 * Stores UserEntity's login name, the same value that UserBook and UserChapter use.
	 */
	@DatabaseField(foreign = true, columnName = "us_username")
	private UserEntity user;
	@DatabaseField(foreign = true, foreignAutoRefresh = true, columnName = "us_sectionid")
	private SectionEntity section;
	// 阅读时长（秒）
	@DatabaseField(columnName = "us_readtime")
	private int readtime;
	// 是否学完
	@DatabaseField(columnName = "us_over")
	private boolean over;
	// 阅读时长是否已同步到服务器
	@DatabaseField(columnName = "us_sync")
	private boolean sync;

	public UserEntity getUser() {
		return user;
	}

	public void setUser(UserEntity user) {
		this.user = user;
	}

	public SectionEntity getSection() {
		return section;
	}

	public void setSection(SectionEntity section) {
		this.section = section;
	}

	public int getReadtime() {
		return readtime;
	}

	/**
	 * Replaces the stored total; nothing in this class adds to it.
	 */
	public void setReadtime(int readtime) {
		this.readtime = readtime;
	}

	public boolean isOver() {
		return over;
	}

	public void setOver(boolean over) {
		this.over = over;
	}

	/**
	 * Kept separate from the reading time, so a caller that changes readtime sets this flag
	 * itself.
	 */
	public void setSync(boolean sync) {
		this.sync = sync;
	}

	public boolean isSync() {
		return sync;
	}
}
