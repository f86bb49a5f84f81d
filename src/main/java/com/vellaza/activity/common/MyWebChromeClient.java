package com.vellaza.activity.common;

import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * 课件 WebView 的 ChromeClient：设置后页面的 alert/confirm 对话框才能弹出，并把页面脚本的日志写入 Log
 */
public class MyWebChromeClient extends WebChromeClient {

    /**
     * 页面脚本的 console 输出
     */
    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Log.d("网页渲染", consoleMessage.message() + " | " + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber());
        return true;
    }
}
