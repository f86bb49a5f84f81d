/*
 * Shows one book's detail page and drives its download and purchase. onCreate reads the BookStore
 * extra and requests the catalogue; detailSucListener then fills the header and the chapter list.
 * The download button adds the book to the user's shelf, fetches the book's download details into
 * fields, downloads the file through HttpDownloadUtils, which reports to mHandler, and on success
 * parses the contents, stores chapter purchase flags and the reading record, and swaps in the read
 * button. Buying takes two requests: createOrderInfo fetches an order and balances, mHandler opens
 * the purchase dialog, and confirming it calls payBuyOrder. The catalogue, order and payment
 * requests share one progressDialog.
 */
package com.vellaza.activity.bookdetail;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.vellaza.R;
import com.vellaza.activity.base.BaseActivity;
import com.vellaza.activity.mybook.BookCatalogueActivity;
import com.vellaza.activity.mybook.adapter.BookChapterAdapter;
import com.vellaza.activity.space.myprofile.recharge.BookRechargeActivity;
import com.vellaza.activity.util.ImageLoadUtil;
import com.vellaza.activity.util.LoadingDialogUtil;
import com.vellaza.activity.util.TouchActivityManagerUtil;
import com.vellaza.activity.util.VellaZaUtils;
import com.vellaza.activity.util.connection.HttpConnectionUtils;
import com.vellaza.activity.util.connection.HttpDownloadUtils;
import com.vellaza.activity.util.connection.HttpErrListener;
import com.vellaza.activity.util.connection.HttpSucListener;
import com.vellaza.db.entity.UserBook;
import com.vellaza.db.entity.UserChapter;
import com.vellaza.db.service.ParseTocService;
import com.vellaza.db.service.bean.book.Book;
import com.vellaza.db.service.bean.book.BookStore;
import com.vellaza.db.service.bean.book.Chapter;
import com.vellaza.db.service.bean.record.BookLearningInfo;
import com.vellaza.db.service.bean.record.BookLearningRecord;
import com.vellaza.db.service.bean.record.SectionLearningInfo;
import com.vellaza.db.service.book.BookChapterService;
import com.vellaza.db.service.user.UserBookService;
import com.vellaza.db.service.user.UserChapterService;
import com.vellaza.service.BookDataService;
import com.vellaza.volley.VellaZaRequestQueue;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 书籍详情界面 提供点击后书籍详情展示并且可以进行下载操作.
 *
 */
@SuppressLint("HandlerLeak")
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressWarnings("deprecation")
public class BookDetailActivity extends BaseActivity {

    /**
     * Chapters parsed from the catalogue reply's chapterList, handed to the BookChapterAdapter
     * that backs the list.
     */
    private ArrayList<Chapter> listItem;

    /**
     * One loading dialog shared by the catalogue, add, order and payment requests. The first
     * request to run creates it, and later requests reuse it with a new message.
     */
    private LoadingDialogUtil progressDialog = null;

    /**
     * Taken from the "bookdetail" intent extra in initViews. Nearly every method reads its domain
     * ID, name or thumbnail, so it must be set before loadBookCatalog runs in onCreate.
     */
    private BookStore book = null;

    /**
     * The "userInfo" preferences, read for USER_NAME in initViews and for USER_ID when building
     * the catalogue URL.
     */
    private SharedPreferences sp = null;

    /**
     * Key for the local UserBook and UserChapter lookups, and sent to BookDataService with the
     * reading record.
     */
    private String userName = null;


    /**
     * Header row added to the list. The buttons and the book info views live here, so they are
     * looked up through headerView rather than the activity layout.
     */
    private LinearLayout headerView = null;
    private Button downloadButton = null;
    private Button buyButton = null;
    private Button readButton = null;
    private Button commentButton = null;

    /**
     * Shown in place of the list when the catalogue cannot be loaded; its refresh control calls
     * refresh().
     */
    private LinearLayout connectionFailView = null;

    private ListView listView = null;

    /**
     * Set from the download-details reply and kept until the download finishes, when downloadsuc
     * passes it and version to ParseTocService.parseToc.
     */
    private String fileName = null;

    private String version = null;

    /**
     * 阅读记录.
     */
    private JSONObject recordObj = null;

    /**
     * The "bookInfo" array from the download-details reply, whose entries carry chapterID and
     * status; updateChapterBuyInfo applies it after the download.
     */
    private JSONArray chapterItems = null;


    /**
     * The "poNumber" from the order reply; it is shown in the purchase dialog and sent back by
     * payBuyOrder.
     */
    private String orderID = null;

    /**
     * Compared with surplusMoney in initDialogData to choose between the confirm and recharge
     * buttons.
     */
    private double needMoney = 0;//需要的学币

    /**
     * Filled from the order reply's "beforeMoney".
     */
    private double surplusMoney = 0;//剩余的学币

    /**
     * Posted by createOrderSucListener so that buy() builds the purchase dialog from mHandler
     * rather than inside the listener.
     */
    private static final int SHOW_DIALOG = 1000;

    /**
     * The purchase dialog last built by buy(); on_click dismisses it.
     */
    private Dialog dialog;

    /**
     * HttpDownloadUtils is given this handler in download(String). DOWNLOAD_ING carries a
     * "schedule" double in its data.
     */
    private Handler mHandler = new Handler() {
        // Download progress, success and failure come from HttpDownloadUtils; SHOW_DIALOG comes
        // from this class. buy() is called with a null view because no click caused it.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HttpDownloadUtils.DOWNLOAD_SUC:
                    downloadsuc();
                    break;
                case HttpDownloadUtils.DOWNLOAD_ING:
                    downloading(msg);
                    break;
                case HttpDownloadUtils.DOWNLOAD_FAIL:
                    downloadfail();
                    break;
                case SHOW_DIALOG:
                    buy(null, R.id.book_chapter_buy_book);
                    break;
            }
        }

    };

    /**
     * Teacher fields are set only when the catalogue reply has them, otherwise they stay null.
     * Continue-read then falls back to the local UserBook, and downloadsuc passes them as they are
     * to ParseTocService.
     */
    private String teacherID = null;

    private String teacherName = null;

    private String teacherPhone = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.book_detail);

        // 创建手势检测器
        gestureDetector = new GestureDetector(this, onGestureListener);

        // initViews must run first because it assigns book and sp, both read by loadBookCatalog,
        // and the buttons that initEvents wires.
        initViews();
        initEvents();
        loadBookCatalog(book.getDomainID());
    }

    @Override
    protected void onResume() {

        // 设置导航栏背景不透明
        Drawable d = getResources().getDrawable(R.drawable.top_navigation_bg);
        // Alpha 255 is fully opaque.
        d.setAlpha(255);
        actionBar.setBackgroundDrawable(d);
        super.onResume();
    }

    @Override
    protected void initViews() {
        // A missing USER_NAME gives an empty string, not null.
        sp = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
        // The header is inflated with no parent and added as a list header, so it scrolls with the
        // chapter rows.
        userName = sp.getString("USER_NAME", "");
        headerView = (LinearLayout) getLayoutInflater().inflate(
                R.layout.book_detail_header_view, null);
        buyButton = (Button) headerView.findViewById(R.id.book_detail_buy_book);
        downloadButton = (Button) headerView.findViewById(R.id.book_detail_download_local);
        readButton = (Button) headerView.findViewById(R.id.book_detail_continue_read);
        commentButton = (Button) headerView.findViewById(R.id.book_detail_book_comment);
        connectionFailView = (LinearLayout) findViewById(R.id.connection_fail);
        listView = (ListView) findViewById(R.id.book_detail_book_catalog_listview);
        // Added before detailSucListener calls setAdapter. Before Android KitKat, adding a header
        // after setting the adapter throws.
        listView.addHeaderView(headerView);

        // Every later handler dereferences book, so the activity relies on this extra being
        // present.
        book = (BookStore) getIntent().getSerializableExtra("bookdetail");
    }

    @Override
    protected void initEvents() {
        // All four controls share one listener, which dispatches on view ID.
        findViewById(R.id.connection_reflash).setOnClickListener(listener);
        buyButton.setOnClickListener(listener);
        downloadButton.setOnClickListener(listener);
        readButton.setOnClickListener(listener);
    }

    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Drops a tap that follows the previous one too quickly, so a double tap does not send
            // the same request twice.
            if (TouchActivityManagerUtil.isFastDoubleClick()) {
                return;
            }
            switch (v.getId()) {
                case R.id.book_detail_download_local: {
                    // The add request is skipped when the book's status is the string "-2". The
                    // download-details and progress uploads are sent regardless, as independent
                    // requests whose replies come back to separate listeners in no set order.
                    if (!"-2".equals(book.getStatus()))
                        addbook();
                    download();
                    uploadBookSchedule();
                    break;
                }
                case R.id.book_detail_continue_read: {
                    Book item = new Book();
                    item.setDomainID(book.getDomainID());
                    item.setDomainName(book.getDomainName());
                    item.setThumbnail(book.getThumbnail());
                    item.setImagePath(null);

                    // A teacher name from the catalogue reply wins. Otherwise the stored UserBook
                    // supplies the teacher, and with no stored book the tap does nothing.
                    if (VellaZaUtils.isNull(teacherName)) {
                        UserBookService ubService = new UserBookService(BookDetailActivity.this);
                        UserBook ub = ubService.queryUserBook(userName, book.getDomainID());
                        if (ub == null) {//不存在时先不进入
                            break;
                        } else {
                            item.setTeacherID(ub.getTeacherID());
                            item.setTeacherName(ub.getTeacherName());
                            item.setTeacherPhone(ub.getTeacherPhone());
                        }
                    } else {
                        item.setTeacherID(teacherID);
                        item.setTeacherName(teacherName);
                        item.setTeacherPhone(teacherPhone);
                    }

                    Intent intent = new Intent(BookDetailActivity.this, BookCatalogueActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putSerializable("book", item);
                    intent.putExtras(mBundle);

                    startActivity(intent);
                    overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
                    break;
                }
                case R.id.book_detail_buy_book: {

                    // Only the order is created here; the dialog opens once the order reply
                    // arrives.
                    createOrderInfo();

                    break;
                }
                case R.id.connection_reflash: {
                    refresh();
                    break;
                }
            }
        }
    };


    private void addbook() {

        // Sent as a JSON body {"domainID": ...}. The reply only dismisses the shared progress
        // dialog.
        Map<String, String> params = new HashMap<String, String>();

        params.put("domainID", book.getDomainID());

        String url = getResources().getString(R.string.add_book_api);

        HttpConnectionUtils connection = new HttpConnectionUtils(this, addBookSucListener, null);
        if (connection.isConnect()) {
            connection.post(url, new JSONObject(params));
        } else {
            Toast.makeText(this, R.string.connection_close, Toast.LENGTH_SHORT).show();
        }

    }


    private void download() {
        // First of two download steps: it asks for the book's download details, and suclistener
        // then calls download(String) with the returned URL.
        String url = getResources().getString(R.string.book_toc_download_api)
                + "?bookID=" + book.getDomainID();

        HttpConnectionUtils connection = new HttpConnectionUtils(this, suclistener, null);
        if (connection.isConnect()) {
            connection.get(url);
        } else {
            Toast.makeText(this, R.string.connection_close, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 解析阅读记录,提交服务.
     */
    private void parseReadRecord(JSONObject obj) {
        // A null or empty record only broadcasts the learning-list refresh action. Otherwise the
        // record becomes one BookLearningInfo sent to BookDataService; for example
        // {"readPer":40,"articleList":[…]} yields a one-element list with readPer 40. If either
        // key is missing, JSONException is caught and neither the service call nor the broadcast
        // happens.
        if (obj == null || obj.length() == 0) {
            Intent intent = new Intent("reflesh.mylearning.broadcast.action");
            sendBroadcast(intent);
            return;
        }

        String bookID = book.getDomainID();

        try {
            int readPer = obj.getInt("readPer");
            JSONArray items = obj.getJSONArray("articleList");

            Gson gson = new Gson();
            Type type = new TypeToken<ArrayList<SectionLearningInfo>>() {
            }.getType();
            List<SectionLearningInfo> results = gson.fromJson(items.toString(), type);

            BookLearningInfo info = new BookLearningInfo();
            info.setBookID(bookID);
            info.setReadPer(readPer);
            info.setArticleList(results);

            List<BookLearningInfo> lists = new ArrayList<BookLearningInfo>();
            lists.add(info);

            // 提交服务
            Intent intent = new Intent(this, BookDataService.class);
            intent.putExtra("handleType", "updateData");
            intent.putExtra("userName", userName);
            // The cast compiles and holds because lists is an ArrayList, which implements
            // Serializable.
            intent.putExtra("items", (Serializable) lists);
            startService(intent);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void download(String url) {
        // A null or empty URL, such as when the reply had no downloadUrl, only shows a toast.
        if (VellaZaUtils.isNull(url)) {
            showShortToast("请求资源地址错误.");
        } else {
            HttpDownloadUtils downloadUtil = new HttpDownloadUtils(BookDetailActivity.this, mHandler);
            JSONArray items = new JSONArray();
            // The downloader takes a JSON array of URLs; here it always holds exactly one.
            items.put(url);
            downloadUtil.download(book.getDomainName(), items, false, false, true);
        }
    }

    /**
     * Runs when mHandler receives DOWNLOAD_SUC. It uses fileName, version, chapterItems and
     * recordObj as left by the latest download-details reply. Those fields are overwritten only
     * when a reply carries them, so values from an earlier reply can remain.
     */
    private void downloadsuc() {
        Book item = new Book();
        item.setTeacherID(teacherID);
        item.setTeacherName(teacherName);
        item.setTeacherPhone(teacherPhone);

        ParseTocService service = new ParseTocService(BookDetailActivity.this, userName, item);
        service.parseToc(book.getDomainName(), fileName, version, false);

        // 更新购买目录信息.
        updateChapterBuyInfo(chapterItems);

        // 解析阅读记录
        parseReadRecord(recordObj);

        downloadButton.setVisibility(View.GONE);
        readButton.setVisibility(View.VISIBLE);

        // Records the user action under the fixed code "0011" with the book's ID.
        VellaZaUtils.saveUserOperation(this, "0011", book.getDomainID());
    }

    private void downloading(Message msg) {
        // The percentage is truncated, not rounded: a schedule of 42.7 shows "42 %".
        double schedule = msg.getData().getDouble("schedule");
        int progress = (int) schedule;
        downloadButton.setText(progress + " %");
    }

    private void downloadfail() {
        // Makes the download button visible again after a failed download.
        downloadButton.setVisibility(View.VISIBLE);
    }

    /**
     * 更新用户购买状态.
     */
    private void updateChapterBuyInfo(JSONArray items) {
        // A null array, such as when no "bookInfo" arrived, changes nothing.
        if (items == null) {
            return;
        }

        UserChapterService ucservice = new UserChapterService(this);

        for (int i = 0; i < items.length(); i++) {
            try {
                JSONObject obj = (JSONObject) items.get(i);
                long chapterID = obj.getLong("chapterID");
                long status = obj.getLong("status");

                // Only chapters this user already has a local row for are updated; others are
                // skipped.
                UserChapter uc = ucservice.queryUserChapter(userName, String.valueOf(chapterID));

                if (uc == null) {
                    continue;
                } else {
                    // Any download flag other than 1 is reset to 0. Status 1 or 2 sets buy to 1,
                    // and other statuses leave buy as it was. For example, {chapterID:12,
                    // status:2} on a row with download 3 becomes download 0, buy 1.
                    if (1 != uc.getDownload()) {
                        uc.setDownload(0);
                    }

                    if (status == 1 || status == 2) {
                        uc.setBuy(1);
                    }

                    ucservice.update(uc);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取书籍、目录列表.
     *
     * @param bookId
     */
    private void loadBookCatalog(String bookId) {
        // A missing USER_ID is concatenated as the text "null". The reply goes to
        // detailSucListener or errListener, and both dismiss the dialog opened here.
        String url = getResources().getString(R.string.book_catalog_list_api)
                + "?bookID=" + bookId
                + "&userID=" + sp.getString("USER_ID", null);

        HttpConnectionUtils connection =
                new HttpConnectionUtils(this, detailSucListener, errListener);

        if (connection.isConnect()) {
            if (progressDialog == null) {
                progressDialog = LoadingDialogUtil.createSquareDialog(this, "正在加载...");
            }
            progressDialog.show();
            connection.get(url);
        } else {
            // When offline, no request is sent and the failure view replaces the list at once.
            listView.setVisibility(View.GONE);
            connectionFailView.setVisibility(View.VISIBLE);
        }
    }


    private HttpSucListener<JSONObject> suclistener = new HttpSucListener<JSONObject>(this) {
        @Override
        public void onResponse(JSONObject response) {
            super.onResponse(response);
            try {
                // The code is compared as a string, "200" meaning success; any other code shows
                // the server's code_msg.
                String code = (String) response.get("code");

                if ("200".equals(code)) {
                    JSONObject result = response.getJSONObject("info");

                    String url = null;
                    if (!result.isNull("downloadUrl")) {
                        url = result.getString("downloadUrl");
                    }

                    if (!result.isNull("fileName")) {
                        fileName = result.getString("fileName");
                    }

                    if (!result.isNull("version")) {
                        version = result.getString("version");
                    }

                    if (!result.isNull("bookInfo")) {
                        chapterItems = result.getJSONArray("bookInfo");
                    }

                    // 解析阅读记录
                    if (!result.isNull("readRecord")) {
                        recordObj = result.getJSONObject("readRecord");
                    }

                    // Called even when downloadUrl was null, in which case download(String) shows
                    // its error toast.
                    download(url);

                } else {
                    Toast.makeText(BookDetailActivity.this, response.getString("code_msg"),
                            Toast.LENGTH_SHORT).show();
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };


    private HttpSucListener<JSONObject> detailSucListener = new HttpSucListener<JSONObject>(this) {

        @Override
        public void onResponse(JSONObject response) {
            super.onResponse(response);
            try {
                String code = (String) response.get("code");
                if ("200".equals(code)) {
                    JSONObject obj = response.getJSONObject("info");

                    // chapterList, addNum and isBuy are required here: a missing one throws
                    // JSONException, so the dialog is dismissed and the page is left unfilled.
                    JSONArray items = obj.getJSONArray("chapterList");
                    int addNum = obj.getInt("addNum");
                    int isBuy = obj.getInt("isBuy");

                    boolean needBuy = false;
                    // isBuy 0 means the book still has to be bought; any other value hides the
                    // need to buy.
                    if (isBuy == 0)
                        needBuy = true;

                    String bookPrice = null;
                    if (!obj.isNull("bookPrice")) {
                        bookPrice = obj.getString("bookPrice");
                    }

                    String discountPrice = null;
                    if (!obj.isNull("discountPrice")) {
                        discountPrice = obj.getString("discountPrice");
                    }

                    // A non-blank discount price wins, then a non-blank book price, else "0". Only
                    // the exact string "0" counts as free: bookPrice "20" with an empty discount
                    // gives "20" and not free, and "0.00" is also not free.
                    String price = "0";
                    if (discountPrice != null && discountPrice.trim().length() > 0)
                        price = discountPrice;
                    else if (bookPrice != null && bookPrice.trim().length() > 0)
                        price = bookPrice;

                    // Runs before the teacher fields below are read; initBookInfo does not use
                    // them.
                    initBookInfo("0".equals(price), price, needBuy, addNum);

                    if (!obj.isNull("teacherID"))
                        teacherID = obj.getString("teacherID");

                    if (!obj.isNull("teacherName"))
                        teacherName = obj.getString("teacherName");

                    if (!obj.isNull("teacherPhone"))
                        teacherPhone = obj.getString("teacherPhone");

                    Gson gson = new Gson();
                    Type type = new TypeToken<ArrayList<Chapter>>() {
                    }.getType();
                    listItem = gson.fromJson(items.toString(), type);
                    listView.setAdapter(new BookChapterAdapter(BookDetailActivity.this,
                            listItem));
                    listView.setVerticalScrollBarEnabled(false);
                } else {
                    listView.setVisibility(View.GONE);
                    connectionFailView.setVisibility(View.VISIBLE);
                }
                // Reached on both the success and the failure code, so the dialog closes either
                // way.
                progressDialog.dismiss();
            } catch (JSONException e) {
                progressDialog.dismiss();
                e.printStackTrace();
            }
        }
    };


    /**
     * Shared by the catalogue request and uploadBookSchedule, so a failed schedule upload also
     * hides the list and shows the failure view.
     */
    private HttpErrListener errListener = new HttpErrListener(this) {
        @Override
        public void onErrorResponse(VolleyError error) {
            progressDialog.dismiss();
            listView.setVisibility(View.GONE);
            connectionFailView.setVisibility(View.VISIBLE);
            super.onErrorResponse(error);
        }
    };


    private HttpSucListener<JSONObject> addBookSucListener = new HttpSucListener<JSONObject>(this) {
        @Override
        public void onResponse(JSONObject response) {
            super.onResponse(response);
            try {

                String code = (String) response.get("code");
                // A successful add needs no UI change; only the dialog is dismissed.
                if ("200".equals(code)) {

                }
                progressDialog.dismiss();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private HttpSucListener<JSONObject> createOrderSucListener = new HttpSucListener<JSONObject>(this) {
        @Override
        public void onResponse(JSONObject response) {
            super.onResponse(response);
            try {
                String code = (String) response.get("code");
                if ("200".equals(code)) {
                    JSONObject items = response.getJSONObject("info");
                    orderID = items.getString("poNumber");
                    needMoney = items.getDouble("needMoney");
                    // The three order fields are stored before SHOW_DIALOG is posted, because
                    // buy() reads them through initDialogData. A non-200 reply opens no dialog and
                    // shows no message.
                    surplusMoney = items.getDouble("beforeMoney");

                    mHandler.sendEmptyMessage(SHOW_DIALOG);
                }
                progressDialog.dismiss();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private HttpErrListener orderErrListener = new HttpErrListener(this) {
        @Override
        public void onErrorResponse(VolleyError error) {
            progressDialog.dismiss();
            Toast.makeText(BookDetailActivity.this, "哇哦，订单生成失败了。", Toast.LENGTH_SHORT).show();
            super.onErrorResponse(error);
        }
    };

    private void createOrderInfo() {
        String url = getResources().getString(R.string.create_buy_order_api);
        // Requests an order for the whole book ("type=book"). The reply goes to
        // createOrderSucListener or orderErrListener.
        url += "?bookID=" + book.getDomainID() + "&type=book";

        HttpConnectionUtils connection =
                new HttpConnectionUtils(this, createOrderSucListener, orderErrListener);

        if (connection.isConnect()) {
            if (progressDialog == null) {
                progressDialog = LoadingDialogUtil.createDialog(this, "正在生成订单信息...");
            } else {
                progressDialog.setMessage("正在生成订单信息...");
            }
            progressDialog.show();

            connection.get(url);
        } else {
            Toast.makeText(this, R.string.connection_close, Toast.LENGTH_SHORT).show();
        }
    }

    private void initBookInfo(boolean isFree, String bookPrice, boolean needBuy, int addNum) {
        boolean needDownload = true;
        UserBookService ub = new UserBookService(this);

        // Whether a local UserBook exists picks exactly one of download or read. The buy button
        // appears only for a priced book that isBuy marks as unbought. This method only ever makes
        // buttons visible.
        UserBook item = ub.queryUserBook(userName, book.getDomainID());
        if (item != null)
            needDownload = false;

        if (needDownload)
            downloadButton.setVisibility(View.VISIBLE);

        if (!isFree && needBuy)
            buyButton.setVisibility(View.VISIBLE);

        if (!needDownload)
            readButton.setVisibility(View.VISIBLE);

        ImageLoadUtil image = new ImageLoadUtil(this);
        image.loadBookImageByVolley(
                (ImageView) headerView.findViewById(R.id.book_detail_book_image),
                book.getThumbnail(), null, 180, 220);

        TextView bookTitle = (TextView) headerView.findViewById(R.id.book_detail_book_title);
        bookTitle.setText(book.getDomainName());

        TextView bookPublisher = (TextView) headerView.findViewById(R.id.book_detail_book_publisher);
        bookPublisher.setText(book.getSubjectName());

        TextView bookPriceView = (TextView) headerView.findViewById(R.id.book_detail_book_price);
        // A priced book shows the raw price plus 学币, for example "15学币"; a free one shows 免费.
        if (!isFree)
            bookPriceView.setText(bookPrice + "学币");
        else
            bookPriceView.setText("免费");

        TextView bookDesc = (TextView) headerView.findViewById(R.id.book_detail_book_desc);
        // A null or empty remark shows "(无)".
        if (book.getRemark() == null || book.getRemark().length() == 0) {
            bookDesc.setText("(无)");
        } else {
            bookDesc.setText(book.getRemark());
        }

        TextView addNumView = (TextView) headerView.findViewById(R.id.book_detail_book_addNum);
        addNumView.setText(addNum + " 人添加");

        setTitle(book.getDomainName());
    }


    /**
     * 购买账户学币弹出对话框.
     *
     */
    public void buy(View v, int id) {

        // Opens the order dialog at full width and content height with a zero x/y offset. A touch
        // outside the dialog dismisses it.
        LayoutInflater layoutInflater = getLayoutInflater();
        View view = layoutInflater.inflate(R.layout.book_buy_order_info, null);

        dialog = new Dialog(this, R.style.transparentFrameWindowStyle);
        dialog.setContentView(view, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        Window window = dialog.getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        wl.y = 0;
        // 宽度满屏,高度自适应
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        // 设置显示位置
        dialog.onWindowAttributesChanged(wl);
        // 设置点击外围解散
        dialog.setCanceledOnTouchOutside(true);

        // The view and ID are forwarded. initDialogData fills the order number, title, price and
        // balance from the fields set by createOrderSucListener.
        initDialogData(view, id);

        dialog.show();
    }

    /**
     * 初始化对话框中的订单数据.
     *
     */
    private void initDialogData(View view, int id) {

        // Fills the dialog from orderID, needMoney and surplusMoney, so it must run after the
        // order reply.
        TextView goodsNo = (TextView) view.findViewById(R.id.book_goods_no);
        TextView goodsTitle = (TextView) view.findViewById(R.id.book_goods_title);
        TextView goodsPrice = (TextView) view.findViewById(R.id.book_goods_price);
        goodsNo.setText(orderID);

        TextView moneyBalance = (TextView) view.findViewById(R.id.money_balance);
        moneyBalance.setText(surplusMoney + " 学币");

        Button confiremButton = (Button) view.findViewById(R.id.book_confirm_purchase);
        Button rechargeButton = (Button) view.findViewById(R.id.book_recharege);
        LinearLayout shortMoney = (LinearLayout) view.findViewById(R.id.money_balance_short);

        // A balance below the price hides confirm and shows recharge with a shortfall notice. For
        // example, balance 5.0 and price 12.0 shows recharge, while equal amounts allow confirm.
        // Doubles print with a decimal, as in "12.0 学币".
        if (surplusMoney < needMoney) {
            confiremButton.setVisibility(View.GONE);
            rechargeButton.setVisibility(View.VISIBLE);
            shortMoney.setVisibility(View.VISIBLE);
        } else {
            rechargeButton.setVisibility(View.GONE);
            shortMoney.setVisibility(View.GONE);
            confiremButton.setVisibility(View.VISIBLE);
        }

        goodsPrice.setText(needMoney + " 学币");
        goodsTitle.setText(book.getDomainName());
    }

    /**
     * 对话框点击事件.
     *
     * @param view
     */
    public void on_click(View view) {
        // Public, taking one View: the shape an android:onClick handler in a layout needs. Cancel
        // and confirm dismiss the dialog; recharge opens the recharge screen and leaves the dialog
        // open.
        switch (view.getId()) {
            case R.id.book_confirm_purchase_cancle:
                if (dialog != null)
                    dialog.dismiss();
                break;
            case R.id.book_confirm_purchase:
                if (dialog != null)
                    dialog.dismiss();
                // Pays the order stored from the last order reply.
                payBuyOrder(orderID);
                break;
            case R.id.book_recharege:
                Intent intent = new Intent(this, BookRechargeActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left_fade);
                break;
        }
    }


    private HttpSucListener<JSONObject> payOrderSucListener = new HttpSucListener<JSONObject>(this) {
        @Override
        public void onResponse(JSONObject response) {
            super.onResponse(response);

            try {
                // "200" marks the chapters bought. "3114" shows a fixed retry message, and any
                // other code shows the server's code_msg.
                String code = (String) response.get("code");
                if ("200".equals(code)) {
                    buySuc();
                } else if ("3114".equals(code)) {
                    Toast.makeText(BookDetailActivity.this, "购买失败,请重试.",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(BookDetailActivity.this, response.getString("code_msg"),
                            Toast.LENGTH_SHORT).show();
                }

                progressDialog.dismiss();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    private HttpErrListener payErrListener = new HttpErrListener(this) {
        @Override
        public void onErrorResponse(VolleyError error) {
            progressDialog.dismiss();
            Toast.makeText(BookDetailActivity.this, "哇哦,订单付款失败了,请重试.", Toast.LENGTH_SHORT).show();
            super.onErrorResponse(error);
        }
    };


    private void payBuyOrder(String orderId) {
        String url = getResources().getString(R.string.pay_buy_order_api);
        // Sends both the book ID and the order number. The reply goes to payOrderSucListener or
        // payErrListener.
        url += "?bookID=" + book.getDomainID() + "&poNumber=" + orderId;

        HttpConnectionUtils connection =
                new HttpConnectionUtils(this, payOrderSucListener, payErrListener);

        if (connection.isConnect()) {

            if (progressDialog == null) {
                progressDialog = LoadingDialogUtil.createDialog(this, "正在完成付款...");
            } else {
                progressDialog.setMessage("正在完成付款...");
            }
            progressDialog.show();

            connection.get(url);
        } else {
            progressDialog.dismiss();
            Toast.makeText(this, R.string.connection_close, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * 把本书在本机的章节都标记为已购买；本用户没有记录的章节（如别的账号下载的目录）跳过
     */
    private void buySuc() {
        //更新本地化数据

        UserChapterService ucService = new UserChapterService(this);

        // The chapter list comes from the locally stored catalogue for this book, and each chapter
        // is matched to the user's row by its module ID.
        BookChapterService bcService = new BookChapterService(this);

        List<Chapter> items = bcService.listBookChapter(book.getDomainID());

        for (Chapter item : items) {
            UserChapter uc = ucService.queryUserChapter(userName, item.getModuleID());
            if (uc == null) {
                continue;
            }
            uc.setBuy(1);

            ucService.update(uc);
        }

        // Once the local rows are updated, hiding the buy button is the only visible change.
        buyButton.setVisibility(View.GONE);
    }

    private void uploadBookSchedule() {
        String url = VellaZaRequestQueue.getUrlFromResources(this, R.string.update_schedule_data_api);
        // Sent only when connected; offline it is dropped without a toast.
        url += "?bookID=" + book.getDomainID();

        HttpConnectionUtils connection = new HttpConnectionUtils(this, sucScheduleListener, errListener);
        if (connection.isConnect()) {
            connection.get(url);
        }
    }

    private HttpSucListener<JSONObject> sucScheduleListener = new HttpSucListener<JSONObject>(this) {
        @Override
        public void onResponse(JSONObject response) {
            super.onResponse(response);

            try {
                String code = response.getString("code");

                if ("200".equals(code)) {
                    // The "rows" array is mapped to BookLearningRecord objects and handed on. Any
                    // code other than "200" is ignored.
                    JSONArray obj = response.getJSONArray("rows");

                    Gson gson = new Gson();
                    Type type = new TypeToken<ArrayList<BookLearningRecord>>() {
                    }.getType();
                    List<BookLearningRecord> items = gson.fromJson(
                            obj.toString(), type);

                    parseScheduleData(items);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 将学习进度数据交给服务比对.
     */
    protected void parseScheduleData(List<BookLearningRecord> items) {
        // Uses handleType "compareData" and, unlike parseReadRecord's "updateData", sends no
        // userName extra.
        Intent intent = new Intent(this, BookDataService.class);
        intent.putExtra("handleType", "compareData");
        intent.putExtra("items", (Serializable) items);
        startService(intent);
    }

}
