package com.fenvozo;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.callback.BitmapAjaxCallback;
import com.fenvozo.ui.shop.ShoppingState;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import shopserver.ShopServer;

/**
 * Runs the app as Android would under Robolectric, for the tests and the start: the stand-in
 * server, a Google account on the device, activities started from each other, taps, and a text
 * print of what a screen shows.
 */
public class AppDriver {

    /** Starts the stand-in server at the address the setting gives, and a fresh app state. */
    public static void setUp(String deviceAccount) {
        ShopServer.start(URI.create(System.getProperty("fenvozo.server")).getPort());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // a new app process: no image loads left in flight from an earlier test
        BitmapAjaxCallback.clearCache();
        ReflectionHelpers.callStaticMethod(BitmapAjaxCallback.class, "clearTasks");
        ShoppingState.session = null;
        ShoppingState.cart = null;
        if (deviceAccount != null) {
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
                    .addAccount(new Account(deviceAccount, "com.google"));
        }
    }

    /** Runs the main looper until the condition holds; server answers arrive from other threads. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the given time pass on the main looper (delayed posts). */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The intent of the next activity the app started, or null. */
    public static Intent nextIntent() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the next activity the app asked for, as Android would, after the server answers. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow() {
        Intent[] next = new Intent[1];
        await(() -> (next[0] = nextIntent()) != null);
        try {
            Class<T> type = (Class<T>) Class.forName(next[0].getComponent().getClassName());
            return launch(type, next[0]);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static <T extends View> T view(Activity activity, int id) {
        return activity.findViewById(id);
    }

    public static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays a finger's tap on the view: a down, a move and an up. */
    public static void tap(View view) {
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Plays a tap on the row at the given position of a list (header rows count). */
    public static void clickRow(AdapterView<?> list, int position) {
        shadowOf(Looper.getMainLooper()).idle();
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The showing dialog, or null. */
    public static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    /** The list of the account dialog (ViewUtils.changeAccount). */
    public static ListView accounts() {
        return (ListView) ((ViewGroup) dialog().findViewById(android.R.id.custom)).getChildAt(0);
    }

    /** The texts a screen shows, top to bottom, list rows included, and its dialog. */
    public static String screen(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder text = new StringBuilder();
        print(activity.getWindow().getDecorView(), text);
        AlertDialog dialog = dialog();
        if (dialog != null) {
            text.append("[dialog] ");
            print(dialog.getWindow().getDecorView(), text);
        }
        return text.toString();
    }

    private static void print(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ListView) {
            ListAdapter adapter = ((ListView) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                text.append("  - ");
                print(adapter.getView(i, null, (ViewGroup) view), text);
                text.append("\n");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), text);
            }
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append(" | ");
        }
    }
}
