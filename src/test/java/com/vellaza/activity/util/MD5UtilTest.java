package com.vellaza.activity.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * 登录时密码以MD5（32位小写十六进制）提交
 */
public class MD5UtilTest {

	@Test
	public void md5OfKnownText() {
		assertEquals("e10adc3949ba59abbe56e057f20f883e", new MD5Util().GetMD5Code("123456"));
	}
}
