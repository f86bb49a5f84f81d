/*
 * Clears local data. Tapping the button disables it and starts FileDeleteTask with the progress
 * view and the handler; the task's completion message re-enables the button. The handler also
 * removes the "first_pref" entry keyed by the player init edition, so the bundled player is
 * unpacked again on the next start.
 */
package com.vellaza.activity.space.setup;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.TextView;

import com.vellaza.R;
import com.vellaza.activity.base.BaseActivity;
import com.vellaza.activity.util.FileDeleteTask;
import com.vellaza.activity.util.VellaZaUtils;

/**
 * @ClassName: Setup
 * @Description: 设置：清除本地数据
 * 
 */
@SuppressLint("HandlerLeak")
public class Setup extends BaseActivity {

	// 本地数据清理完成，和FileDeleteTask发送的消息一致
	private static final int GO_FILE_DELETE = 4001;

	// 清除按钮
	private Button clearButton = null;

	// 清理进度
	private TextView progressView = null;

	// 清理完成
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Only GO_FILE_DELETE (4001) is handled. It must equal the code FileDeleteTask sends,
			// or the button stays disabled after the clearing ends.
			if (msg.what == GO_FILE_DELETE) {
				// 基本播放器随本地数据一起删除了，下次启动时重新解压
				getSharedPreferences("first_pref", Context.MODE_PRIVATE).edit()
						.remove(VellaZaUtils.playerInitEdition(Setup.this)).commit();
				progressView.setText("本地数据已清除");
				clearButton.setEnabled(true);
				showShortToast("本地数据已清除.");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		gestureDetector = new GestureDetector(this, onGestureListener);
		setContentView(R.layout.setup);
		initViews();
		initEvents();
	}

	@Override
	protected void initViews() {
		setTitle("设置");
		clearButton = (Button) findViewById(R.id.setup_clear);
		progressView = (TextView) findViewById(R.id.setup_clear_progress);
	}

	@Override
	protected void initEvents() {
		clearButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling the button stops a second delete task from starting while the first is
				// still running.
				clearButton.setEnabled(false);
				progressView.setText("正在清除本地数据...");
				new FileDeleteTask(Setup.this, progressView, handler).execute();
			}
		});
	}
}
