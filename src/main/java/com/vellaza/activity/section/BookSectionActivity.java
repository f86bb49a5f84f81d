/*
 * Shows the sections of one book chapter as swipeable WebView pages and records what the user
 * reads. onCreate reads the book, chapter and section from the intent and works out the
 * neighbouring chapters. It then either starts decrypting the chapter or, when the chapter is
 * flagged as not downloaded, hands off to the purchase screen. Decryption reports back through the
 * handler; on success the chapter's sections are listed and a ViewPager is filled with WebViews
 * built only around the current page, with null in the other slots. Page changes, flings past the
 * first or last page and the back key all write reading path, timing and operation records before
 * moving on.
 */
package com.vellaza.activity.section;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.vellaza.R;
import com.vellaza.activity.base.BaseActivity;
import com.vellaza.activity.common.MyWebChromeClient;
import com.vellaza.activity.common.MyWebViewClient;
import com.vellaza.activity.mybook.BuyBookActivity;
import com.vellaza.activity.section.adapter.ViewPagerAdapter;
import com.vellaza.activity.util.PathUtils;
import com.vellaza.activity.util.VellaZaUtils;
import com.vellaza.custom.android.webkit.TSWebview;
import com.vellaza.db.entity.UserBook;
import com.vellaza.db.entity.UserChapter;
import com.vellaza.db.service.FileDecryptService;
import com.vellaza.db.service.bean.book.Book;
import com.vellaza.db.service.bean.book.Chapter;
import com.vellaza.db.service.bean.book.Section;
import com.vellaza.db.service.bean.log.ReadingLog;
import com.vellaza.db.service.book.BookChapterService;
import com.vellaza.db.service.book.ChapterSectionService;
import com.vellaza.db.service.user.ReadingLogService;
import com.vellaza.db.service.user.UserBookService;
import com.vellaza.db.service.user.UserChapterService;
import com.vellaza.service.BookDataService;
import com.vellaza.service.FileDeleteService;

import java.util.LinkedList;
import java.util.List;

/**
 * 书本章节小节activity
 *
 */
@SuppressLint({ "SetJavaScriptEnabled", "NewApi", "HandlerLeak" })
public class BookSectionActivity extends BaseActivity implements View.OnTouchListener {
    
    // Message codes understood by the handler below.
    public static final int DECRYPT_ING = 1001;
    public static final int DECRYPT_SUC = 1002;
    
    public static final int HIDE_LOADING = 2001; // 隐藏Loading
    
    // Each section's getUrl value is appended directly to this file URL, so it is a path relative
    // to PathUtils.BOOK_PATH.
    private static final String URL_PREFIX = "file:///" + PathUtils.BOOK_PATH;
    
    // Direction codes used by loadChapterView and checkBrotherChapter.
    private static final int UP = 0;
    
    private static final int NEXT = 1;
    
    private GestureDetector mGesture = null;

    private String userName = null;//登陆用户名称

    private Book book = null;// 图书Book对象

    private Chapter chapter = null;// 书本某章对象

    private Section section = null;// 书本某章某页对象

    private Chapter upChapter = null;// 当前章的上章对象

    private Chapter nextChapter = null;// 当前章的下章对象

    // Holds "UP" or "NEXT" when this screen was opened by a chapter turn. It only picks the slide
    // animation when leaving for the purchase screen.
    private String turnType = null; // 左右滑动类型区分(上一个章，下一章)

    // One slot per section, index-aligned with sectionItems. Pages not yet built hold null, so the
    // pager's count matches the section count.
    private LinkedList<WebView> webviewLinkList = new LinkedList<WebView>();

    private ViewPagerAdapter adapter;

    private ViewPager viewPager = null;

    private List<Section> sectionItems = null;// 书本基本小节对象

    // The page being read; back navigation, pause and resume, and the image callback all act on
    // it.
    private WebView webView = null;
    
    // currentPosition is the selected page. lastPosition is the page whose opening was last
    // recorded, and comparing the two decides whether the previous page's timing must be closed.
    private int currentPosition = 0;
    
    private int lastPosition = 0;
    
    /** 小节打开时间 */
    private long enterTime = 0;
    
    /** 加载进度对象 */
    private LinearLayout loadingView = null;
    
    
    // Created as an activity field, so it runs on the main thread. It is handed to
    // FileDecryptService and to each MyWebViewClient. HIDE_LOADING swaps the loading indicator for
    // the pager.
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DECRYPT_ING:// 解密中
                    decryptIng(msg);
                    break;
                case DECRYPT_SUC:// 解密成功
                    decryptSuc();
                    break;
                case HIDE_LOADING:// 加载进度框
                    loadingView.setVisibility(View.GONE);
                    viewPager.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }

    };
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        // Builds at most one missing neighbour before the page is shown: the next page if it is
        // missing, otherwise the previous one. The adapter is then refreshed. webView is
        // reassigned afterwards because buildWebViewPage overwrites that field with the page it
        // just created.
        @Override
        public void onPageSelected(int position) {
            currentPosition = position;
            if (position<viewPager.getAdapter().getCount()-1  && webviewLinkList.get(position + 1) == null) {
                webviewLinkList.set(position + 1,buildWebViewPage(sectionItems.get(position + 1)));
                adapter.setListViews(webviewLinkList);
                adapter.notifyDataSetChanged();
            } else if ((position - 1) >= 0 && webviewLinkList.get(position - 1) == null){
                webviewLinkList.set(position - 1,buildWebViewPage(sectionItems.get(position - 1)));
                adapter.setListViews(webviewLinkList);
                adapter.notifyDataSetChanged();
            }
            webView = webviewLinkList.get(position);
            
            // Also fires when loadWebView jumps to a nonzero starting page, and that call records
            // the first opening.
            saveUserReadingRecord(position);// 记录读书信息
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.book_section);
        
        hideActiconBar();
        initViews();
        initEvents();
        loadBotherChapter();
        skipPageView();
    }

    @Override
    protected void initViews() {
        mGesture = new GestureDetector(this, new GestureListener());
        
        book =  (Book) getIntent().getSerializableExtra("book");
        chapter =  (Chapter) getIntent().getSerializableExtra("chapter");
        section = (Section) getIntent().getSerializableExtra("section");
        userName = getIntent().getStringExtra("userName");
        
        upChapter = (Chapter) getIntent().getSerializableExtra("up_chapter");
        nextChapter =  (Chapter) getIntent().getSerializableExtra("next_chapter");
        turnType = getIntent().getStringExtra("turnType");
        
        viewPager = (ViewPager)findViewById(R.id.book_section_viewpager);
        loadingView = (LinearLayout) findViewById(R.id.book_section_loading_progressbar);
    }

    @Override
    protected void initEvents() {

    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The JSON extra is placed between single quotes inside a call to the page script
        // loadingImg on the current page.
        switch (requestCode) {
            case JavaScriptinterface.LOAD_IMG:
                if(data != null) {
                    if(webView!=null) {
                        String json = (String) data.getExtras().get("json");
                        webView.loadUrl("javascript:loadingImg('" + json + "')");
                        Log.d("保存答题结果","渲染图片" +  json);
                    }
                }
                break;

            default:
                break;
        }
    } 
    
    /**
     * 
     *  章节已下载则解密章节内容，否则跳转到购买页
     *
     */
    private void skipPageView() {
        // Decryption finishes asynchronously, and the pages are built only when DECRYPT_SUC
        // arrives.
        if(checkChapterDownload()) {
            FileDecryptService service = new FileDecryptService(this, handler, book, chapter);
            service.DecryptFile();
        } else {
            loadDownLoadViewPage();
        }
    }
    
    /**
     * 
     *  内容未购买加载购买页
     *
     */
    private void loadDownLoadViewPage() {        
        // Forwards the same book, chapter, neighbours, section and user to the purchase screen,
        // then closes this one. A turnType of "UP" slides in from the left; anything else slides
        // in from the right.
        Intent intent = new Intent(this, BuyBookActivity.class);
        Bundle mBundle = new Bundle();
        mBundle.putSerializable("book", book);
        mBundle.putSerializable("chapter", chapter);
        mBundle.putSerializable("up_chapter", upChapter);
        mBundle.putSerializable("next_chapter", nextChapter);
        mBundle.putSerializable("section", section);
        mBundle.putString("userName", userName);
        intent.putExtras(mBundle);
        startActivity(intent);
        finish();
        if("UP".equals(turnType)) {
            overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right_fade); 
        } else {
            overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left_fade); 
        }
    }
    
    /**
     * 
     * 初始化小节列表页
     */
    private void initSectionsData() {
        // Leaves sectionItems null when there is no chapter; saveUserReadingRecord and the fling
        // and back handlers check for that.
        if(chapter!=null) {
            ChapterSectionService service = new ChapterSectionService(this);
            sectionItems = service.listBookSection(chapter.getModuleID());
        }
    }
    
    /**
     * 
     *  加载整个WebView对象
     *
     */
    private void loadWebView() {
        // Finds the opened section by article ID, using 0 when none matches, then builds only that
        // page and its direct neighbours. Nulls pad the rest so that slot i holds section i. With
        // 10 sections and index 3, the built list [s2,s3,s4] gets 2 nulls in front and 10-(3+2)=5
        // behind, 10 slots in all.
        int index = 0;
        for(int i=0;i<sectionItems.size();i++) {
            if(sectionItems.get(i) instanceof Section) {
                Section item = sectionItems.get(i);
                if(this.section.getArticleID().equals(item.getArticleID())) {
                    index = i;
                    break;
                }
            }
        }
        currentPosition = index;
        lastPosition = index;
        // At index 0, setCurrentItem does not change the page, so onPageSelected never fires and
        // the first record is written here instead.
        if(index!=0) {
            webviewLinkList.add(buildWebViewPage(sectionItems.get(index - 1)));
        } else {
            saveUserReadingRecord(index);
        }
        webviewLinkList.add(buildWebViewPage(section));
        if (index!=sectionItems.size()-1) {
            webviewLinkList.add(buildWebViewPage(sectionItems.get(index + 1)));
        }
        
        // 未加载的小节用null占位
        for (int i=0;i<index -1;i++) {
            webviewLinkList.add(i,null);
        }
        for (int i=0;i<sectionItems.size() - (index+2);i++) {
            webviewLinkList.add(null);
        }
        
        adapter = new ViewPagerAdapter(webviewLinkList);
        viewPager.setAdapter(adapter);
        viewPager.setOnPageChangeListener(pageChangeListener);
        viewPager.setCurrentItem(index);
        viewPager.setPageTransformer(true, new DepthPageTransformer());
        webView = webviewLinkList.get(index);
    }
    
    /**
     * 
     * 构建每个视图显示的类容
     * @param section
     * @return
     */
    private WebView buildWebViewPage(Section section) {
        // Also assigns the new page to the webView field, which the callers reset afterwards.
        webView=  new TSWebview(this);
        ViewGroup.LayoutParams params=new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT);
        webView.setLayoutParams(params);
        WebSettings set = this.webView.getSettings();

        set.setJavaScriptEnabled(true);//设置支持javascript脚本
        // Pages load from file URLs, so file access and cross-origin access from file URLs are on.
        // The cache is disabled and cleared so every load reads the files from disk.
        set.setAllowUniversalAccessFromFileURLs(true);
        set.setDefaultTextEncodingName ("UTF-8");
        set.setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);
        set.setAllowFileAccess(true);
        set.setTextZoom(120);    
        
        webView.setWebViewClient(new MyWebViewClient(this, userName, section, handler));
        webView.setWebChromeClient(new MyWebChromeClient());
        // Page scripts reach JavaScriptinterface under the name "slh". Long clicks are consumed so
        // the WebView's own long-press handling does not run.
        webView.addJavascriptInterface(new JavaScriptinterface(this, userName, this.book, section, webView), "slh");
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        webView.clearCache(true);
         String url = URL_PREFIX + section.getUrl();
         webView.loadUrl(url);
         return webView;
    }
    
    /**
     * 
     * 记录用户的使用路径
     *
     */
    private void saveUserReadingRecord(int position) {
        // Ignores positions outside the section list. It updates the saved reading position and
        // the reading log. If the page changed, it writes the close record "0017" and the elapsed
        // time for the previous page, then the open record "0016" for the new one. Moving from
        // page 2 to page 3 closes 2, opens 3, sets lastPosition to 3 and restarts the timer.
        if(sectionItems==null||sectionItems.size()==0) return;
        if(position>=sectionItems.size()) return;
        String cardId = sectionItems.get(position).getArticleID();
        String cardName = sectionItems.get(position).getArticleName();
        savereadingpath(cardId, cardName);
        saveReadingLog();
        
        // 记录动作，用户滑动时保存上一个做保存记录
        if(lastPosition!=currentPosition) {
            VellaZaUtils.saveUserOperation(this, "0017", sectionItems.get(lastPosition).getArticleID());
            saveReadingTime(sectionItems.get(lastPosition).getArticleID(), sectionItems.get(lastPosition).getArticleName());
        }
        
        VellaZaUtils.saveUserOperation(this, "0016", cardId);
        lastPosition = currentPosition;
        enterTime = System.currentTimeMillis();
    }
    
    /**
     * 
     * 记录用户最新的阅读位置
     * @param cardId
     * @param cardName
     */
    private void savereadingpath(String cardId,String cardName) {
        // Only updates an existing user-book row; nothing is created when the query returns null.
        UserBookService ubService = new UserBookService(this);
        UserBook ub = ubService.queryUserBook(userName, book.getDomainID());
        if(ub!=null) {
            ub.setLearningId(cardId);
            ub.setLearningPath(cardName);
            ubService.update(ub);
        }
    }
    
    /**
     * 
     * 记录用户每次所读的卡
     *
     */
    private void saveReadingLog() {
        ReadingLogService rlservice = new ReadingLogService(this);
        ReadingLog readingLog = new ReadingLog();
        readingLog.setUserName(userName);
        readingLog.setBookId(book.getDomainID());
        rlservice.saveUserReadingLog(readingLog);
    }
    
    /**
     * 
     * 保存读书时间
     * @param cardID
     * @param cardName
     */
    private void saveReadingTime(String cardID, String cardName) {
        // An enterTime of 0 means no page has been opened yet, so no time is sent. Otherwise the
        // elapsed milliseconds go to BookDataService.
        if(enterTime!=0) {
            long time = System.currentTimeMillis() - enterTime;
            
            Intent intent = new Intent(this, BookDataService.class);
            intent.putExtra("handleType", "savaReadingTime");
            intent.putExtra("userName", userName);
            intent.putExtra("bookID", book.getDomainID());
            intent.putExtra("cardID", cardID);
            intent.putExtra("cardName", cardName);
            intent.putExtra("time", time);
            startService(intent);
        }
    }
    
    /**
     * 
     * 上下章节跳转
     * @param command
     */
    private void loadChapterView(final int command) {
        // Stops after a toast when there is no chapter in that direction.
        if(checkBrotherChapter(command)) {
            return;
        }
        
        // 删除文件
        Intent it = new Intent(this, FileDeleteService.class);
        it.putExtra("isChapter", true);
        startService(it);
        
        VellaZaUtils.saveUserOperation(this, "0017", sectionItems.get(currentPosition).getArticleID());
        saveReadingTime(sectionItems.get(currentPosition).getArticleID(), sectionItems.get(currentPosition).getArticleName());
        VellaZaUtils.saveUserOperation(this, "0015", chapter.getModuleID());
        
        ChapterSectionService service = new ChapterSectionService(this);
        
        Intent intent = new Intent(this, BookSectionActivity.class);
        Bundle mBundle = new Bundle();
        Section section = null;
        // UP opens the previous chapter at its last section and NEXT opens the next chapter at its
        // first section; an empty section list passes a null section. Neighbour chapters are not
        // passed, because the new screen works them out again in loadBotherChapter.
        switch (command) {
            case UP:
                List<Section> items = service.listBookSection(upChapter.getModuleID());
                // 本机没有这章的小节时不带小节
                section = items.isEmpty() ? null : items.get(items.size() - 1);                
                mBundle.putString("turnType", "UP");
                mBundle.putSerializable("chapter", upChapter);
                break;
            case NEXT:
                List<Section> nextItems = service.listBookSection(nextChapter.getModuleID());
                section = nextItems.isEmpty() ? null : nextItems.get(0);
                mBundle.putString("turnType", "NEXT");
                mBundle.putSerializable("chapter", nextChapter);
                break;
        }
        mBundle.putSerializable("book", book);
        mBundle.putSerializable("section", section);
        mBundle.putString("userName", userName);
        intent.putExtras(mBundle);
        startActivity(intent);
        switch (command) {
            case UP:
                overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right_fade); 
                break;
            case NEXT:
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left_fade); 
                break;
        }
        // Finishing replaces this screen instead of leaving it on the back stack.
        finish();
    }
    
    /**
     * 
     * 是否没有兄弟章节，没有时给出提示
     *
     */
    private boolean checkBrotherChapter(final int command) {
        // Returns true, after a short centred toast, when the neighbour chapter in that direction
        // is null.
        boolean isRemind = false;
        String remind = null;
        switch (command) {
            case UP:
                if(upChapter==null) {
                    isRemind = true;
                    remind = "已经是第一章了,无法前翻了。";
                }
                break;
            case NEXT:
                if(nextChapter==null) {
                    isRemind = true;
                    remind = "已经是最后一章了,无法后翻了。";
                }
                break;
        }
        
        if(isRemind) {
            Toast toast = Toast.makeText(this, remind,
                    Toast.LENGTH_SHORT);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
        return isRemind;
    }
    
    
    /**
     * 
     * 按钮监听事件
     * 
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first walks the current WebView's history; the screen closes only when there is no
        // history left.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null)
                && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // 只有返回键离开阅读，其他按键（音量等）照常处理
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        
        // 保存记录
        if(sectionItems!=null) {
            // Closes the current page's timing, records leaving the chapter, asks
            // FileDeleteService to remove "BOOKS/superbooks" and clears every built page before
            // finishing.
            VellaZaUtils.saveUserOperation(this, "0017", sectionItems.get(currentPosition).getArticleID());
            saveReadingTime(sectionItems.get(currentPosition).getArticleID(), sectionItems.get(currentPosition).getArticleName());
        }
        VellaZaUtils.saveUserOperation(this, "0015", chapter.getModuleID());
        
        Intent intent = new Intent(this, FileDeleteService.class);
        intent.putExtra("filePath", "BOOKS/superbooks");
        startService(intent);
        clearWebView();
        finish();
       
        
        // 跳转动画
       overridePendingTransition(R.anim.back_to_left_in_fade, R.anim.back_to_right_out); // view转换效果 参数1-浮出层动画
        
        // super still runs, so the default back handling follows the finish.
        return super.onKeyDown(keyCode, event);
    }
    
    private void clearWebView() {
        // Null placeholders are skipped because those pages were never built.
        for(WebView view:webviewLinkList) {
            if(view!=null) {
                view.clearCache(true);
                view.clearHistory();
            }
        }
    }
    
    /**
     * 
     * 加载当前章的上一章和下一章
     */
    private void loadBotherChapter() {
        // Finds the current chapter by module ID in the book's chapter list; the last match wins,
        // and no match leaves position 0. With one chapter there are no neighbours. The first
        // chapter has only a next one, and the last chapter has only a previous one.
        String bookid = book.getDomainID();
        BookChapterService service= new BookChapterService(this);
        List<Chapter> items = service.listBookChapter(bookid);      
        if(items.size()==1) {
            upChapter = null;
            nextChapter = null;
        } else {
            int position = 0;
            for(int i=0;i<items.size();i++) {
                 if(chapter.getModuleID().equals(items.get(i).getModuleID())) {
                     position = i;
                 }
            }
            
            if(position==0) {// 是章节的第一章
                upChapter = null;
                nextChapter = items.get(position + 1);
            } else if(position+1==items.size()) {// 是章节的最后一章
                upChapter = items.get(position-1);
                nextChapter = null;
            } else {
                upChapter = items.get(position-1);
                nextChapter = items.get(position + 1);
            }
        }
    }
    
    
    
    /**
     * 
     * 检查章节是否已下载
     *
     */
    private boolean checkChapterDownload() {
        UserChapterService ucService = new UserChapterService(this);
        UserChapter uc = ucService.queryUserChapter(userName, chapter.getModuleID());
        // A missing user-chapter record counts as downloaded; only a record whose download value
        // is 0 sends the user to the purchase screen.
        if(uc==null||uc.getDownload()!=0) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * 
     * 处理解密成功事件
     *
     */
    private void decryptSuc() {
        Log.d("渲染页面", "解密开始渲染页面了~");
        // Sections are listed only after decryption succeeds, and the pager is built from them
        // straight after.
        VellaZaUtils.saveUserOperation(this, "0014", chapter.getModuleID());// 记录动作
        initSectionsData();
        loadWebView();
    }
    
    /**
     * 
     * 处理解密信息
     *
     */
    private void decryptIng(Message msg) {
        
    }
    
    /**
     * 手势监听事件
     *
     */
    private class GestureListener extends GestureDetector.SimpleOnGestureListener  
    {    

        @Override  
        public boolean onFling(MotionEvent e1, MotionEvent e2,float velocityX, float velocityY)  
        {  

            // Only mostly horizontal flings longer than a third of the screen width count. On a
            // 1080-pixel screen, a fling more than 360 pixels to the right on the first page opens
            // the previous chapter. A fling more than 360 pixels to the left on the last page
            // opens the next chapter.
            final float xDistance = Math.abs(e1.getX() - e2.getX()); //x坐标移动距离
            final float yDistance = Math.abs(e1.getY() - e2.getY()); //y坐标移动距离
                    
            
            
            // 是否是整页移动
            if (xDistance > yDistance) {
                float x = e2.getX()-e1.getX();
                DisplayMetrics dm = getResources().getDisplayMetrics();
                int mWidthPixels = dm.widthPixels / 3;
                
                if (x > mWidthPixels && sectionItems != null && 0 == currentPosition) {// 向右滑动
                    loadChapterView(UP);// 加载上一章
                } else if (x < -mWidthPixels && sectionItems != null && (currentPosition+1) == sectionItems.size()) {// 向左滑动
                    loadChapterView(NEXT);// 加载下一章
                }
            }
            
            // Always reports the fling as handled; dispatchTouchEvent ignores the detector's
            // result anyway.
            return true;  
        }  
    }  
    
    /**
     * 
     * 页面暂停时暂停WebView
     *
     */
    @Override
    protected void onPause() {
        // WebView.onPause is called only from Honeycomb on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            if(this.webView!=null) {
                this.webView.onPause();
            }
        }
        super.onPause();  
    }  
    
    /**
     * 
     * 页面回到前台时恢复onPause暂停的WebView
     *
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (this.webView != null) {
            this.webView.onResume();
        }
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return true;
    }  
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch goes to the gesture detector before normal dispatch, so flings are seen even
        // when the pager or a WebView consumes the event.
        mGesture.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }
    
    @Override
    protected void onDestroy() {
        // 销毁建过的所有WebView，不只是当前的
        for (WebView view : webviewLinkList) {
            if (view != null) {
                // Each WebView is detached from its parent before it is destroyed.
                ViewGroup parent = (ViewGroup) view.getParent();
                if (parent != null) { 
                    parent.removeView(view);
                }
                
                view.destroy();
            }
        }
        super.onDestroy();
    }
}
