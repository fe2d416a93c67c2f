package com.mirevo.bw.b;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.mirevo.bw.b.model.PublicData;
import com.mirevo.bw.b.model.ShopInfoModel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** Helpers for driving the app's screens as the system would: started activities, clicks, dialogs, toasts. */
public abstract class AppTestBase extends ServerTestBase {

	/** Waits for the next activity started, checks its class, and creates and resumes it from its intent. */
	protected static <T extends Activity> T next(Class<T> cls) throws InterruptedException {
		Intent intent = nextIntent();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	protected static Intent nextIntent() throws InterruptedException {
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	protected static <T extends Activity> T start(Class<T> cls) {
		return Robolectric.buildActivity(cls).setup().get();
	}

	/** A user with a shop, logged in with the cookie saved as LoginActivity saves it; a start after the guide. */
	protected static ShopInfoModel savedLogin() throws Exception {
		ShopInfoModel shop = loginWithShop();
		prefs("cookie").edit().putString("Cookie", PublicData.app_cookie).commit();
		prefs("app").edit().putBoolean("IsUsed", true).commit();
		return shop;
	}

	protected static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	protected static void click(View v) {
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void click(Activity a, int id) {
		click(a.findViewById(id));
	}

	protected static boolean shown(Activity a, int id) {
		return a.findViewById(id).isShown();
	}

	protected static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	protected static String string(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** Waits for a showing dialog whose title or message is the given text. */
	protected static AlertDialog dialog(String text) throws InterruptedException {
		AlertDialog[] found = new AlertDialog[1];
		waitFor(() -> {
			for (Dialog d : ShadowDialog.getShownDialogs()) {
				if (d instanceof AlertDialog && d.isShowing()
						&& (text.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))
								|| text.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))) {
					found[0] = (AlertDialog) d;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** The texts of the text views and buttons on screen in the activity's window, title bar included. */
	protected static List<String> visibleTexts(Activity a) {
		List<String> texts = new ArrayList<String>();
		collect(a.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0
				&& v.getGlobalVisibleRect(new Rect())) {
			texts.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), texts);
			}
		}
	}

	protected static void press(AlertDialog dialog, int which) {
		click(dialog.getButton(which));
	}

	/** Taps the first item of the items list and answers its panel with the given button. */
	protected static void itemPanel(ItemsActivity items, int button) throws Exception {
		ListView list = items.findViewById(R.id.items_list);
		waitFor(() -> list.getChildCount() > 1 && ((GridView) list.getChildAt(1).findViewById(R.id.items_items_item)).getChildCount() > 0);
		click(((GridView) list.getChildAt(1).findViewById(R.id.items_items_item)).getChildAt(0));
		press(ShadowAlertDialog.getLatestAlertDialog(), button);
	}
}
