package com.vellaza.activity.common;

import android.webkit.WebChromeClient;

/**
 * 课件 WebView 的 ChromeClient：设置后页面的 alert/confirm 对话框才能弹出
 */
public class MyWebChromeClient extends WebChromeClient {
}
