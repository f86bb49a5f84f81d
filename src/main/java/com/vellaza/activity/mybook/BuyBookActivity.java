/*
 * Screen shown when the user opens a chapter that is not yet on the device: it checks the user's
 * stored chapter record, fetches prices, and walks through order creation, payment and download
 * before moving on to the reading screen. Control runs from loadChapterInfo to loadPriceData, then
 * from a button press to createOrderInfo, the purchase dialog, payBuyOrder, buySuc,
 * loaddownloadUrl and download, whose progress returns through mHandler to downloadsuc and
 * skipWebView. The fields isChapterBuy, orderID, needMoney, surplusMoney and version carry state
 * between these asynchronous steps, and one lazily created progressDialog is shared by the network
 * calls. Horizontal swipes open the previous or next chapter instead.
 */
package com.vellaza.activity.mybook;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.vellaza.R;
import com.vellaza.activity.base.BaseActivity;
import com.vellaza.activity.section.BookSectionActivity;
import com.vellaza.activity.space.myprofile.recharge.BookRechargeActivity;
import com.vellaza.activity.util.ImageLoadUtil;
import com.vellaza.activity.util.LoadingDialogUtil;
import com.vellaza.activity.util.VellaZaUtils;
import com.vellaza.activity.util.connection.HttpConnectionUtils;
import com.vellaza.activity.util.connection.HttpDownloadUtils;
import com.vellaza.activity.util.connection.HttpErrListener;
import com.vellaza.activity.util.connection.HttpSucListener;
import com.vellaza.db.entity.UserChapter;
import com.vellaza.db.service.bean.book.Book;
import com.vellaza.db.service.bean.book.Chapter;
import com.vellaza.db.service.bean.book.Section;
import com.vellaza.db.service.book.BookChapterService;
import com.vellaza.db.service.book.ChapterSectionService;
import com.vellaza.db.service.user.UserChapterService;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({ "HandlerLeak", "NewApi" })
public class BuyBookActivity extends BaseActivity{

	// Commands for loadChapterView and checkBrotherChapter: UP goes to the previous chapter, NEXT
	// to the following one.
	private static final int UP = 0;
	private static final int NEXT = 1;
	
	private GestureDetector mGesture;
	private String userName = null;
	private Book book;
	private Chapter chapter;
	// Neighbouring chapters from the intent; each is null when the extra is absent, and
	// checkBrotherChapter treats null as having no chapter in that direction.
	private Chapter upChapter;
	private Chapter nextChapter;
	private Button chapterDownloadButton;
	private Button buychapterButton;
	private TextView chapterDownloadProgress;
	private Button buybookButton;
	private TextView bookDownload;
	// Set by buttonclick before an order is created, and read later by the SHOW_DIALOG branch of
	// mHandler and by buySuc to tell a chapter purchase from a whole-book purchase.
	private boolean isChapterBuy;
	private LoadingDialogUtil progressDialog;
	
	
	// Raw price strings from the price API; only a null value or the exact string "0" counts as
	// free.
	private String bookPrice;
	private String discountPrice;
	private String chapterPrice;
	
	// Filled by createOrderSucListener and read by the purchase dialog and by on_click when
	// payment is confirmed.
	private String orderID;
	private double needMoney;
	private double surplusMoney;
	
	private Dialog dialog;
	
	
	// Content version from the download-URL response, stored on the user chapter record once the
	// download finishes.
	private String version;
	
	
	// Handled in the same switch as the HttpDownloadUtils message codes, so it must differ from
	// them, because a duplicate case label would not compile.
	private final static int SHOW_DIALOG = 1000;
	
	// Receives download progress from HttpDownloadUtils and the request to show the purchase
	// dialog once an order exists.
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HttpDownloadUtils.DOWNLOAD_SUC:
				downloadsuc(msg);
				break;
			case HttpDownloadUtils.DOWNLOAD_ING:
				downloading(msg);
				break;
			case HttpDownloadUtils.DOWNLOAD_FAIL:
				downloadfail();
				break;
			case SHOW_DIALOG:
				// The dialog layout is picked from isChapterBuy, which was set when the user
				// pressed a buy button.
				if(isChapterBuy){
					buy(null, R.id.book_chapter_buy_chapter);
				}else{
					buy(null, R.id.book_chapter_buy_book);
				}
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
		
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.book_chapter_buy);
		hideActiconBar();
		initViews();
        initEvents();
        // Views have to exist before loadChapterInfo, because it toggles their visibility and may
        // start the price request.
        loadChapterInfo();
	}

	
	@Override
	protected void initViews() {
		mGesture = new GestureDetector(this, new GestureListener());
		
		  //获得Intent对象
        Intent intent = getIntent();
        // book and chapter are read without null checks below, so the caller must always supply
        // both extras.
        this.book = (Book)intent.getSerializableExtra("book");
        this.chapter = (Chapter)intent.getSerializableExtra("chapter");
        userName = intent.getStringExtra("userName");
        
        upChapter = (Chapter)intent.getSerializableExtra("up_chapter");
        nextChapter = (Chapter)intent.getSerializableExtra("next_chapter");
		
		
		TextView chapertitle = (TextView) findViewById(R.id.book_chapter_title);
		chapertitle.setText("您还未下载 " + chapter.getModuleName() + " , 请下载后学习。");
		
		
		ImageView bookImage = (ImageView) findViewById(R.id.book_image);
		ImageLoadUtil image = new ImageLoadUtil(this);
		String path = null;
		// Without an image path, the loader gets a null path together with the thumbnail.
		if(book.getImagePath() != null){
			path = book.getDomainName() + File.separator + "tocs/" +book.getImagePath();
		}
		image.loadBookImageByVolley(bookImage, book.getThumbnail(), path, 200, 240);
		
		buychapterButton = (Button) findViewById(R.id.book_chapter_buy_chapter);
		chapterDownloadButton = (Button) findViewById(R.id.book_chapter_download_chapter);
		chapterDownloadProgress = (TextView) findViewById(R.id.book_chapter_download_chapter_progress);
		buybookButton = (Button) findViewById(R.id.book_chapter_buy_book);
		bookDownload = (TextView) findViewById(R.id.book_chapter_download_book);
	}

	
	@Override
	protected void initEvents() {
		
	}
	
	// Picks the initial button state from the stored buy and download flags: not bought (0)
	// fetches prices, while bought but not downloaded hides the buy options and shows only the
	// download button. Any other pair leaves the layout unchanged.
	private void loadChapterInfo(){
		
		UserChapterService ucService = new UserChapterService(this);
		UserChapter uc = ucService.queryUserChapter(userName, chapter.getModuleID());
		
		int isBuy = uc.getBuy();
		int isDownload = uc.getDownload();
		
		
		if(isBuy == 0){
			loadPriceData();
		}else if(isBuy ==1 && isDownload == 0){
			findViewById(R.id.book_chapter_buy_book_view).setVisibility(View.GONE);
			buychapterButton.setVisibility(View.GONE);
			chapterDownloadButton.setVisibility(View.VISIBLE);
		}
	}
	
	private void loadPriceData(){
		String url = this.getResources().getString(R.string.get_price_api);
		// The price is requested for this book and chapter together, so one response holds both
		// the chapter and the book prices.
		url += "?bookID="+book.getDomainID()+"&chapterID="+chapter.getModuleID();
		
		HttpConnectionUtils connection = new HttpConnectionUtils(this, priceSucListener, errLister);
		if(connection.isConnect()){
			// The progress dialog is created once and reused by later requests, which only change
			// its message.
			if(progressDialog == null){
				progressDialog = LoadingDialogUtil.createSquareDialog(this, "正在加载...");
			}
			progressDialog.show();
			connection.get(url);
		}else{
			// Offline, both buy buttons are hidden, so no purchase can start without prices.
			buychapterButton.setVisibility(View.GONE);
			buybookButton.setVisibility(View.GONE);
			Toast.makeText(this, R.string.connection_close, Toast.LENGTH_SHORT).show();
		}
	}
	
	// Sets up the buy buttons from the price response. A non-zero chapter price offers a chapter
	// purchase only when VellaZaUtils.isBookSupportChapterBuy allows it; otherwise the user is
	// told to buy the whole book. A free chapter goes straight to the download button.
	private HttpSucListener<JSONObject> priceSucListener = new HttpSucListener<JSONObject>(this) {
		public void onResponse(JSONObject response) {
			super.onResponse(response);
			try {
				String code = (String) response.get("code");
				if ("200".equals(code)) {
					JSONObject info = response.getJSONObject("info");
					bookPrice = info.getString("bookPrice");
					discountPrice = info.getString("discountPrice");
					chapterPrice = info.getString("chapterPrice");
					
					if(!VellaZaUtils.isNull(chapterPrice) && !"0".equals(chapterPrice)){
						if(VellaZaUtils.isBookSupportChapterBuy(BuyBookActivity.this)){
							buychapterButton.setVisibility(View.VISIBLE);
							buychapterButton.setText(chapterPrice+" 学币");
						}else{
							chapterDownloadProgress.setVisibility(View.VISIBLE);
							chapterDownloadProgress.setText("请购买整书");
						}
					}else{
						buychapterButton.setVisibility(View.GONE);
						chapterDownloadButton.setVisibility(View.VISIBLE);
					}
					
					boolean isDiscountPrice = true;
					boolean isBookPrice = true;
					
					if(VellaZaUtils.isNull(discountPrice) || "0".equals(discountPrice)){
						isDiscountPrice = false;
					}
					
					if(VellaZaUtils.isNull(bookPrice) || "0".equals(bookPrice)){
						isBookPrice = false;
					}
					
					String price = null;
					
					// The discount wins over the list price: with bookPrice "30" and discountPrice
					// "20" the button reads "20 学币", and with discountPrice "0" it reads "30 学币".
					if(isDiscountPrice){  // 有折扣
						price = discountPrice;
					}else if (isBookPrice){ // 只有原价
						price = bookPrice;
					}
					
					// When both prices are missing or "0", price stays null, so the book buy
					// button is replaced by the book download text.
					if(VellaZaUtils.isNull(price) || "0".equals(price)){
						buybookButton.setVisibility(View.GONE);
						bookDownload.setVisibility(View.VISIBLE);
					}else{
						buybookButton.setText(price+" 学币");
					}
					
					
				} else {
					Toast.makeText(BuyBookActivity.this, response.getString("code_msg"), Toast.LENGTH_SHORT).show();
					// On a failed response the buttons show zero and stop taking clicks, which
					// keeps an order from being made without a known price.
					buychapterButton.setText("0 学币");
					buybookButton.setText("0 学币");
					buychapterButton.setClickable(false);
					buybookButton.setClickable(false);
				}
				progressDialog.dismiss();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		};
	};
	
	// Fired only after loadPriceData showed progressDialog, so the dismiss below has a dialog to
	// close.
	private HttpErrListener errLister = new HttpErrListener(this){
		public void onErrorResponse(VolleyError error) {
			Toast.makeText(BuyBookActivity.this, "价格信息加载失败,请稍后重试...", Toast.LENGTH_SHORT).show();
			buychapterButton.setText("0 学币");
			buybookButton.setText("0 学币");
			buychapterButton.setClickable(false);
			buybookButton.setClickable(false);
			progressDialog.dismiss();
			super.onErrorResponse(error);
		};
	};
	
	// Click handler for the three action buttons; isChapterBuy has to be set before
	// createOrderInfo, since the order URL and later steps depend on it.
	public void buttonclick(View view){
		int objId = view.getId();
		switch (objId) {
		case R.id.book_chapter_buy_chapter:
			isChapterBuy = true;
			createOrderInfo();
			break;
		case R.id.book_chapter_download_chapter:
			autoDownload();
			break;
		case R.id.book_chapter_buy_book:
			isChapterBuy = false;
			createOrderInfo();
			break;

		default:
			break;
		}
	}
	
	
	private void autoDownload(){
		loaddownloadUrl();
	}
	
	
	// Builds the order confirmation dialog, which spans the full screen width with the window
	// offset at 0,0 and closes on a touch outside it. It is stored in dialog so on_click can
	// dismiss it. id picks the goods title shown.
	public void buy(View v, int id){ 
		View view = getLayoutInflater().inflate(R.layout.book_buy_order_info, null);  
		 
		 dialog = new Dialog(this, R.style.transparentFrameWindowStyle);  
		 dialog.setContentView(view, new ViewGroup.LayoutParams(  
				 ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));  
		 Window window = dialog.getWindow();  
		 WindowManager.LayoutParams wl = window.getAttributes();  
		 wl.x = 0;  
		 wl.y = 0;  
		 // 以下这两句是为了保证按钮可以水平满屏  
		 wl.width = ViewGroup.LayoutParams.MATCH_PARENT;  
		 wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;  

		 // 设置显示位置  
		 dialog.onWindowAttributesChanged(wl);  
		 // 设置点击外围解散  
		 dialog.setCanceledOnTouchOutside(true);  

		 // Filled before show(), so the dialog appears with final content and button visibility.
		 initDialogData(view, id);
		 
        // 组合完成，弹出菜单
        dialog.show();
    }
	
	private void initDialogData(View view,int id){
		TextView goodsNo = (TextView) view.findViewById(R.id.book_goods_no);
		TextView goodsTitle = (TextView) view.findViewById(R.id.book_goods_title);
		TextView goodsPrice = (TextView) view.findViewById(R.id.book_goods_price);
		
        goodsNo.setText(orderID);
        
        TextView moneyBalance = (TextView) view.findViewById(R.id.money_balance);
		// The balance is a double and prints with a decimal, e.g. 12.0 gives "12.0 学币".
		moneyBalance.setText(surplusMoney+" 学币");
		
		
		Button confiremButton = (Button) view.findViewById(R.id.book_confirm_purchase);
		Button rechargeButton = (Button) view.findViewById(R.id.book_recharege);
		LinearLayout shortMoney = (LinearLayout) view.findViewById(R.id.money_balance_short);
		
		// With balance 5.0 and cost 8.0 the confirm button is hidden and recharge plus the
		// shortfall note appear; an equal balance counts as enough.
		if(surplusMoney < needMoney){
			confiremButton.setVisibility(View.GONE);
			rechargeButton.setVisibility(View.VISIBLE);
			shortMoney.setVisibility(View.VISIBLE);
		}else{
			rechargeButton.setVisibility(View.GONE);
			shortMoney.setVisibility(View.GONE);
			confiremButton.setVisibility(View.VISIBLE);
		}
		
        switch (id) {
		case R.id.book_chapter_buy_chapter:
			goodsPrice.setText(needMoney+" 学币");
			
	        
			goodsTitle.setText(book.getDomainName()+" — "+chapter.getModuleName());
			break;
		case R.id.book_chapter_buy_book:
			goodsPrice.setText(needMoney+" 学币");
			goodsTitle.setText(book.getDomainName());
			break;
		default:
			break;
		}
	}
	
	
	
	// Handles the buttons inside the purchase dialog. Confirm dismisses the dialog and then pays
	// for the order saved in orderID. Recharge opens the recharge screen and leaves the dialog
	// open.
	public void on_click(View view){
		
		int id = view.getId();
        
        switch (id) {
		case R.id.book_confirm_purchase_cancle:
			 if(dialog != null){  
				 dialog.dismiss();  
			 }  
			break;
		case R.id.book_confirm_purchase:
			if(dialog != null){  
				dialog.dismiss();  
			 }  
			payBuyOrder(orderID);
			break;
		case R.id.book_recharege:
			
			Intent intent = new Intent(BuyBookActivity.this, BookRechargeActivity.class);
	        startActivity(intent);		
			overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left_fade);
			
			break;
		default:
			break;
		}
	}
	
	private void createOrderInfo(){
		String url = this.getResources().getString(R.string.create_buy_order_api);
		
		// A chapter order sends chapterID with type=chapter; a book order sends only bookID with
		// type=book.
		if(isChapterBuy){
			url += "?bookID="+book.getDomainID()+"&chapterID="+chapter.getModuleID()+"&type=chapter";
		}else{
			url += "?bookID="+book.getDomainID()+"&type=book";
		}
		
		
		
		
		HttpConnectionUtils connection = new HttpConnectionUtils(this, createOrderSucListener, orderErrListener);
		if(connection.isConnect()){
			if(progressDialog == null){
				progressDialog = LoadingDialogUtil.createSquareDialog(this, "生成订单...");
			}else{
				progressDialog.setMessage("生成订单...");
			}
			
			progressDialog.show();
			connection.get(url);
		}else{
			Toast.makeText(this, R.string.connection_close, Toast.LENGTH_SHORT).show();
		}
	}
	
	// Saves the order number, cost and current balance, then asks mHandler to build the purchase
	// dialog, which reads those fields in initDialogData.
	private HttpSucListener<JSONObject> createOrderSucListener = new HttpSucListener<JSONObject>(this) {
		public void onResponse(JSONObject response) {
			super.onResponse(response);
			try {
				String code = (String) response.get("code");
				if ("200".equals(code)) {
					JSONObject items = response.getJSONObject("info");
					orderID = items.getString("poNumber");
					needMoney = items.getDouble("needMoney");
					surplusMoney = items.getDouble("beforeMoney");
					mHandler.sendEmptyMessage(SHOW_DIALOG);
					
				} else {
					Toast.makeText(BuyBookActivity.this, response.getString("code_msg"), Toast.LENGTH_SHORT).show();
				}
				progressDialog.dismiss();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		};
	};
	
	private HttpErrListener orderErrListener = new HttpErrListener(this){
		public void onErrorResponse(VolleyError error) {
			progressDialog.dismiss();
			Toast.makeText(BuyBookActivity.this, "哇哦,订单生成失败了.", Toast.LENGTH_SHORT).show();
			super.onErrorResponse(error);
		};
	};
	
	
	// Pays the order created earlier; the poNumber must be the orderID returned by
	// createOrderSucListener.
	private void payBuyOrder(String orderId){
		String url = this.getResources().getString(R.string.pay_buy_order_api);
		url += "?bookID="+book.getDomainID()+"&poNumber="+orderId;
		
		HttpConnectionUtils connection = new HttpConnectionUtils(this, payOrderSucListener, payErrListener);
		if(connection.isConnect()){
			if(progressDialog == null){
				progressDialog = LoadingDialogUtil.createSquareDialog(this, "完成付款...");
			}else{
				progressDialog.setMessage("完成付款...");
			}
			
			progressDialog.show();
			connection.get(url);
		}else{
			progressDialog.dismiss();
			Toast.makeText(this, R.string.connection_close, Toast.LENGTH_SHORT).show();
		}
		
	}
	
	// Only a "200" code counts as paid and leads to buySuc; any other code just shows the server
	// message.
	private HttpSucListener<JSONObject> payOrderSucListener = new HttpSucListener<JSONObject>(this) {
		public void onResponse(JSONObject response) {
			super.onResponse(response);
			try {
				String code = (String) response.get("code");
				if ("200".equals(code)) {
					buySuc();
					
				} else {
					Toast.makeText(BuyBookActivity.this, response.getString("code_msg"), Toast.LENGTH_SHORT).show();
				}
				progressDialog.dismiss();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		};
	};
	
	private HttpErrListener payErrListener = new HttpErrListener(this){
		public void onErrorResponse(VolleyError error) {
			progressDialog.dismiss();
			Toast.makeText(BuyBookActivity.this, "哇哦,购买失败了.", Toast.LENGTH_SHORT).show();
			super.onErrorResponse(error);
		};
	};
	
	
	// Records the purchase locally and refreshes the catalogue through broadcasts. A book purchase
	// marks every locally listed chapter of the book as bought for this user, while a chapter
	// purchase marks only the current one. In both cases only the current chapter is then
	// downloaded.
	private void buySuc(){
		
		UserChapterService ucService = new UserChapterService(this);
		
		// 如果是整本书的购买,需要更新数据库里面章节的购买字段,同时更新界面
		if(!isChapterBuy){
			BookChapterService bcService = new BookChapterService(this);
			List<Chapter> items = bcService.listBookChapter(book.getDomainID());
			for(Chapter item: items){
				UserChapter uc = ucService.queryUserChapter(userName, item.getModuleID());
				// 本用户没有记录的章节（如别的账号下载的目录）只通知目录
				if (uc != null) {
					uc.setBuy(1);
					ucService.update(uc);
				}
				
				// The broadcast goes out for every chapter, including those with no record for
				// this user, with isDownloadView true so the catalogue shows them as downloadable.
				Intent intent = new Intent("reflesh.catelogue.broadcast.action");
				intent.putExtra("chapterID", item.getModuleID());
				intent.putExtra("isDownloadView", true);
				sendBroadcast(intent);
			}
			buybookButton.setVisibility(View.GONE);
			bookDownload.setVisibility(View.VISIBLE);
			
		}else{
			// This branch expects the current chapter to have a record for this user, since
			// loadChapterInfo read the same record.
			UserChapter uc = ucService.queryUserChapter(userName, chapter.getModuleID());
			uc.setBuy(1);
			ucService.update(uc);
			
			Intent intent = new Intent("reflesh.catelogue.broadcast.action");
			intent.putExtra("chapterID", chapter.getModuleID());
			intent.putExtra("isDownloadView", true);
			sendBroadcast(intent);
		}
		// Both purchase kinds go on to download just the chapter that was opened.
		autoDownload();
	}
	
	private void loaddownloadUrl(){
		String url = this.getResources().getString(R.string.chapter_download_api)
				+"?bookID="+book.getDomainID()
				+"&chapterID="+chapter.getModuleID();
		// No error listener is passed, so a failed request here gives the user no message.
		HttpConnectionUtils connection = new HttpConnectionUtils(this, suclistener, null);
		if(connection.isConnect()){
			connection.get(url);
		}else{
			Toast.makeText(this, R.string.connection_close, Toast.LENGTH_SHORT).show();
		}
	}
	
	private HttpSucListener<JSONObject> suclistener = new HttpSucListener<JSONObject>(this) {
		public void onResponse(JSONObject response) {
			super.onResponse(response);
			try {
				String code = (String) response.get("code");
				if ("200".equals(code)) {
					JSONObject obj = response.getJSONObject("info");
					JSONArray jsonArray = null;
					// A null download list or version is left as null, so download may receive a
					// null array.
					if(!obj.isNull("downloadUrlList")){
						jsonArray = obj.getJSONArray("downloadUrlList");
					}
					if(!obj.isNull("version")){
						version = obj.getString("version");
					}
					// Once URLs arrive, the buttons give way to the progress text, which
					// downloading then updates.
					buychapterButton.setVisibility(View.GONE);
					chapterDownloadButton.setVisibility(View.GONE);
					chapterDownloadProgress.setVisibility(View.VISIBLE);
					download(jsonArray);
				} else {
					Toast.makeText(BuyBookActivity.this, response.getString("code_msg"), Toast.LENGTH_SHORT).show();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		};
	};
	
	// Progress and results come back as messages on mHandler, handled by downloading, downloadsuc
	// and downloadfail.
	private void download(JSONArray items){
		HttpDownloadUtils downloadUtil = new HttpDownloadUtils(this, mHandler);
		downloadUtil.download(book.getDomainName(), items, true, false, false);
	}
	
	// Tells the catalogue that the chapter is downloaded (isDownloadView false), marks the record
	// bought and downloaded with the fetched version, then opens the reading screen.
	private void downloadsuc(Message msg){
		Intent intent = new Intent("reflesh.catelogue.broadcast.action");
		intent.putExtra("chapterID", chapter.getModuleID());
		intent.putExtra("isDownloadView", false);
		sendBroadcast(intent);
		chapterDownloadProgress.setText("下载完成");
		
		// 更新数据库信息
		UserChapterService ucService = new UserChapterService(this);
		UserChapter uc = ucService.queryUserChapter(userName, chapter.getModuleID());
		uc.setBuy(1);
		uc.setDownload(1);
		uc.setVersion(version);
		ucService.update(uc);
		skipWebView();
	}
	
	// schedule is cut to an int and index is zero-based: schedule 57.9, index 1, length 3 gives
	// "57%  ( 2/3 )".
	private void downloading(Message msg){
		Bundle bundle = msg.getData();
		double schedule = bundle.getDouble("schedule");
		int index = bundle.getInt("index");
		int length = bundle.getInt("length");
		
		int progress = (int)schedule;
		chapterDownloadProgress.setText(String.valueOf(progress)+"%  ( " +(index+1)+"/"+length+" )");
	}
	
	// Brings the download button back so the user can try again.
	private void downloadfail(){
		chapterDownloadProgress.setVisibility(View.GONE);
		chapterDownloadButton.setVisibility(View.VISIBLE);
	}
	
	// Opens the first section of this chapter, or none if none is stored, and finishes this screen
	// so Back does not return to it.
	private void skipWebView(){
		// 跳转至书本界面
		Intent intent = new Intent(BuyBookActivity.this, BookSectionActivity.class);
		Section bookSection = loadChapterFirstSection();
		Bundle mBundle = new Bundle();
		mBundle.putSerializable("book", book);
		mBundle.putSerializable("chapter", chapter);
		mBundle.putSerializable("section", bookSection);
		mBundle.putString("userName", userName);
		intent.putExtras(mBundle);
		
		startActivity(intent);		
		overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left_fade);
		finish();
		
	}
	
	
	/***
	 * 获取章节第一节的信息
	 * 
	 * @return
	 */
	private Section loadChapterFirstSection(){
		ChapterSectionService csService = new ChapterSectionService(this);
		List<Section> list = csService.listBookSection(chapter.getModuleID());
		
		// An empty section list yields null rather than an index error, and the reading screen
		// then gets a null section.
		if(list.size() == 0){
			return null;
		}else{
			 return list.get(0);
		}
	}
	
	/***
	 * 加载前一章或后一章
	 * @param command
	 */
	private void loadChapterView(int command){
		
		// Runs only when checkBrotherChapter finds the neighbour exists; otherwise it has already
		// shown a toast and nothing else happens.
		if(!checkBrotherChapter(command)){
			ChapterSectionService service = new ChapterSectionService(this);
			Section section = null;
			Intent intent = new Intent(this, BookSectionActivity.class);
			Bundle mBundle = new Bundle();
			
			switch (command) {
			case UP:
				List<Section> items = service.listBookSection(upChapter.getModuleID());
				// 本机没有这章的小节时不带小节，与loadChapterFirstSection一样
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
			default:
				break;
			}
			
			mBundle.putSerializable("book", book);
			mBundle.putSerializable("section", section);
			mBundle.putString("userName", userName);
			intent.putExtras(mBundle);
			startActivity(intent);
			finish();
			
			// The transition is applied after startActivity and finish so it matches the
			// direction: sliding in from the left for UP and from the right for NEXT.
			switch (command) {
			case UP:
				overridePendingTransition(R.anim.in_from_left,R.anim.out_to_right_fade);
				break;
			case NEXT:
				overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left_fade);
				break;
			default:
				break;
			}
		}
	}
	
	
	/***
	 * 检查是否可以翻至前一章或后一章
	 * @param command
	 * @return
	 */
	private boolean checkBrotherChapter(int command){
		// Returns true when the move is blocked, i.e. there is no neighbour in that direction, and
		// shows a centred toast in that case; an unknown command returns false.
		boolean invalid = false;
		String remind = null;
		switch (command) {
		case UP:
			if(upChapter == null){
				remind = "已经是第一章了,无法前翻了。";
				invalid = true;
			}
			break;
		case NEXT:
			if(nextChapter == null){
				remind = "已经是最后一章了,无法后翻了。";
				invalid = true;
			}
			break;
		default:
			break;
		}
		
		
		if(invalid){
			Toast toast = Toast.makeText(this, remind, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		return invalid;
	}
	
	// Every touch goes to the gesture detector before normal dispatch, so a swipe is seen even
	// when it starts on a button, and the event is still passed on unchanged.
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		mGesture.onTouchEvent(event);
		return super.dispatchTouchEvent(event);
	}
	
	private class GestureListener extends GestureDetector.SimpleOnGestureListener{
		
		/**
		 * Uses only horizontal distance in pixels: from x 100 to x 400 gives 300, above 250, so a
		 * right swipe opens the previous chapter, and -300 opens the next one. Shorter flings do
		 * nothing, yet the method returns true in every case.
		 */
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			float x = e2.getX() - e1.getX();
			//如果操作距离超出了250
			if (x > 250){
				// 向右滑动：显示前一章
				loadChapterView(UP);
			}
			else if (x < -250){
				// 向左滑动：显示后一章
				loadChapterView(NEXT);
			}
			return true;
		}
	}
}
