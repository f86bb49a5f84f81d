/*
 * Drives a courseware WebView. After each page finishes loading, it puts the device manufacturer
 * into a page-global variable and asks the owning screen, through the optional handler, to hide
 * its loading indicator. When a section was supplied, it also reads the last saved answer for that
 * section's article and passes it to the page's initAnswer function. Links stay inside the same
 * WebView, except widget addresses, which get default handling.
 */
package com.vellaza.activity.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.vellaza.activity.section.BookSectionActivity;
import com.vellaza.activity.util.LoadingDialogUtil;
import com.vellaza.activity.util.VellaZaUtils;
import com.vellaza.db.entity.UserTestAnswerEntity;
import com.vellaza.db.service.bean.book.Section;
import com.vellaza.db.service.user.UserTestAnswerService;

/**
 * 课件 WebView 客户端，页面加载完成后向课件注入设备信息和既往答题结果
 */
public class MyWebViewClient extends WebViewClient {

    // 当前用户名
    private String userName;
    //加载页 
    private LoadingDialogUtil progressDialog = null;
    // 当前 Activity 里面传递来的 Context
    private Context context;
    // 加载当前webview课件章节
    private Section section;
    /**
     * May be null; in that case finished pages send no hide-loading message to the screen.
     */
    private Handler handler;

    /**
     * A null section is allowed and only switches off answer injection in onPageFinished.
     */
    public MyWebViewClient(Context context, String userName, Section section, Handler handler) {
        this.context = context;
        this.userName = userName;
        this.section = section;
        this.handler = handler;
    }

    /**
     * 网页开始请求时
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        Log.d("网页渲染", "网页开始渲染了 | " + url);
        super.onPageStarted(view, url, favicon);
    }

    /**
     * 网页请求结束
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // Runs on every finished page, with or without a section, so Phone is defined before
        // initAnswer is called.
        sendManufacturer(view);

        if (handler != null) {
            handler.sendEmptyMessage(BookSectionActivity.HIDE_LOADING);
        }
        // 有章节时，给页面注入用户既往的答案
        if (section != null) {
            sendAnswer(view);
            Log.d("网页渲染", "网页渲染结束了 | " + url);
        }
    }

    /**
     * 包含 /media/widget/ 的地址交给 WebView 默认处理，其余地址在当前 WebView 中加载
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean result = false;
        // The isNull check comes first so that contains is never called on a null url; returning
        // false leaves the widget address to WebView's own loading.
        if (!VellaZaUtils.isNull(url) && url.contains("/media/widget/")) {
            result = false;
        } else {
            // Returning true tells WebView this client handled the link, and loading it here keeps
            // navigation inside the same view.
            result = true;
            view.loadUrl(url);
        }
        return result;
    }


    /**
     * 网页请求失败时，在这里进行捕获
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        Log.d("网页渲染", "出错了:" + errorCode + "|" + description);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    /**
     * 向页面注入手机厂商信息
     */
    private void sendManufacturer(WebView view) {
        // The value is placed unescaped inside a single-quoted JavaScript string literal.
        view.loadUrl("javascript:var Phone='" + Build.MANUFACTURER + "'");
    }

    /**
     * 将当前章节上次的答题结果发送给页面
     */
    private void sendAnswer(WebView view) {
        UserTestAnswerService userTestAnswerService = new UserTestAnswerService(context);
        // The lookup is keyed by the section's article ID and yields null when no answer was
        // stored, which skips injection.
        UserTestAnswerEntity userTestAnswerEntity = userTestAnswerService
                .queryTestAnswer(section.getArticleID());
        if (userTestAnswerEntity != null) {
            // 获取当前section最后一次做题的结果
            String answer = userTestAnswerEntity.getAnswer();
            if (!VellaZaUtils.isNull(answer)) {
                // 只有不为空的时候才将答案传回给页面，转义后放入 JavaScript 字符串；javascript:地址会解码%，先写成%25
                String escapedAnswer = answer.replace("\\", "\\\\").replace("'", "\\'")
                        .replace("\n", "\\n").replace("\r", "\\r").replace("%", "%25");
                view.loadUrl("javascript:initAnswer('" + escapedAnswer + "')");

                // Logs the raw answer, not the escaped form sent to the page.
                Log.d("答题结果", section.getArticleName() + "|" + answer + "|答题结果已发送");
            }
        }
    }
}
