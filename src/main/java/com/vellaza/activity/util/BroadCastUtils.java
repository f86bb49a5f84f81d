/*
 * Holds the action strings that name broadcast events, so that the sender and the receiver of each
 * event match on one shared constant.
 */
package com.vellaza.activity.util;

/**
 * 发送广播事件需要触发的相应操作的码表
 */
public class BroadCastUtils {

	/**
	 * 刷新我的学习界面
	 */
	public static final String action = "reflesh.mylearning.broadcast.action";
	/**
	 * 刷新目录界面
	 */
	public static final String bookcateloguereflesh = "reflesh.catelogue.broadcast.action";

	/**
	 * 跳转到支付界面
	 */
	public static final String goshopping = "shopping.broadcast.action";

	/**
	 * 更新图片事件码
	 */
	public static final String picturestatus = "data.broadcast.action";

	/**
	 * 更新书本加载状态
	 */
	public static final String updatebookupdate = "update.book.update.broadcast.action";

	/**
	 * Matched by exact value, so a sender and a receiver using different text for this event would
	 * not connect.
	 */
	public static final String updateuserinfo = "update.user.broadcast.action";
}
