/*
 * Walks the app from its launcher entry under Robolectric against the test backend. Each screen is
 * built from the intent the previous one started. The main looper is driven until that screen
 * starts another or SETTLE_MILLIS passes, and the visible text of each screen is printed. The
 * backend is stopped even when a step throws.
 */
package com.vellaza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.vellaza.backend.BackendServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * 启动程序（README的启动命令，平常的测试不运行它）：mvn -q test -Dtest=StartApp
 * 启动后台替身，在Robolectric中从启动页（清单中的LAUNCHER）打开应用，跟随它打开的界面，
 * 打印到达的每个界面和界面上的文字。
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	// 一个界面停留这么久没有打开新界面，就算到达
	private static final long SETTLE_MILLIS = 8000;

	@Test
	@SuppressWarnings("unchecked")
	public void start() throws Exception {
		BackendServer backend = TestSupport.startBackend();
		try {
			Context context = RuntimeEnvironment.getApplication();
			Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			Activity activity = null;
			while (intent != null) {
				// This relies on the started intent naming its component explicitly, since the
				// class is loaded by that name.
				activity = Robolectric.buildActivity(
						(Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent)
						.setup().get();
				intent = null;
				long end = System.currentTimeMillis() + SETTLE_MILLIS;
				// Each round moves the looper clock 100 ms but sleeps only 20 ms, so the 8 s
				// wall-clock window covers at most about 40 s of app time (400 rounds).
				while (intent == null && System.currentTimeMillis() < end) {
					shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
					Thread.sleep(20);
					intent = shadowOf(activity).getNextStartedActivity();
				}
				System.out.println("界面: " + activity.getClass().getName());
				print(activity.getWindow().getDecorView());
			}
			System.out.println("到达: " + activity.getClass().getName());
		} finally {
			backend.stop();
		}
	}

	// 打印看得见的文字
	private static void print(View view) {
		// A hidden group is skipped whole, including its children.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
