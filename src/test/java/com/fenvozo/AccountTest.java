/*
 * Robolectric tests of the account screen against the local test server: the subscription text and
 * renew button for accounts with and without subscriptions, choosing an account when none is set,
 * and the week and duration helpers. setUp registers one device account. The open helper sets the
 * signed-in account, starts the screen and keeps tapping renew until it starts an activity, so the
 * server's answer has arrived before the text is checked.
 */
package com.fenvozo;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.fenvozo.model.Article;
import com.fenvozo.utils.ViewUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import shopserver.ShopServer;

/**
 * Runs each test in a simulated Android environment.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * One day in milliseconds.
     */
    private static final long DAY = 86400000L;

    @Before
    public void setUp() {
        // Every test starts with a fresh server and cleared shop state, with this one account on
        // the device.
        AppDriver.setUp("start@gmail.com");
    }

    /** Opens the account screen of the given account; waits until the renew click works, returns its intent. */
    private AccountActivity open(String account, Intent[] renew) {
        // The account must be stored before launch, because the screen reads it when it starts.
        FenvozoApp.instance.getLocalData().setAuthGmailAccount(account);
        AccountActivity a = AppDriver.launch(AccountActivity.class, null);
        // Each pass taps renew again; the loop ends only when a tap has started an activity.
        AppDriver.await(() -> {
            a.findViewById(R.id.shopBt).performClick();
            return (renew[0] = AppDriver.nextIntent()) != null;
        });
        assertEquals(account, AppDriver.<TextView>view(a, R.id.mailAccount).getText().toString());
        return a;
    }

    private static String text(AccountActivity a) {
        return AppDriver.<TextView>view(a, R.id.validDateUntil).getText().toString();
    }

    private static int renewVisibility(AccountActivity a) {
        return a.findViewById(R.id.shopBt).getVisibility();
    }

    /** The list of accounts in the pick dialog (its custom view). */
    @Test
    public void accountShowsSubscriptionAndRenew() {
        // A one-element array lets open hand back the renew intent from inside its lambda.
        Intent[] renew = new Intent[1];
        AccountActivity a = open("start-none@gmail.com", renew);
        assertEquals("You have no subscription.", text(a));
        assertEquals(View.VISIBLE, renewVisibility(a));
        // Renewing opens the detail of one fixed subscription article, flagged as a subscription
        // purchase.
        assertEquals(com.fenvozo.ui.shop.ArticleDetailActivity.class.getName(), renew[0].getComponent().getClassName());
        assertEquals("bd1eb6c2-4f85-11e3-8abb-68b599c8d4c4", ((Article) renew[0].getSerializableExtra("article")).id);
        assertTrue(renew[0].getBooleanExtra("forAbo", false));

        // A subscription ending in 22 days hides the renew button.
        Date until = new Date(System.currentTimeMillis() + 22 * DAY);
        ShopServer.addSubscription("start@gmail.com", until);
        a = open("start@gmail.com", renew);
        assertEquals("Valid until " + new SimpleDateFormat("dd.MM.yyyy").format(until), text(a));
        assertEquals(View.INVISIBLE, renewVisibility(a));

        // A second subscription, added last, that ends sooner (20 days) makes renewal visible
        // again.
        ShopServer.addSubscription("start@gmail.com", new Date(System.currentTimeMillis() + 20 * DAY));
        a = open("start@gmail.com", renew);
        assertEquals(View.VISIBLE, renewVisibility(a));
    }

    @Test
    public void noAccountAsksForOne() {
        // No account is stored, so the screen asks for one.
        AccountActivity a = AppDriver.launch(AccountActivity.class, null);
        assertTrue(AppDriver.screen(a).contains("Please select a Google account."));
        AppDriver.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.idleFor(0);
        // Picking the first account in the dialog's list stores it and shows it on the screen.
        AppDriver.clickRow(AppDriver.accounts(), 0);
        assertEquals("start@gmail.com", AppDriver.<TextView>view(a, R.id.mailAccount).getText().toString());
    }

    @Test
    public void weeksAndDuration() {
        Date now = new Date();
        // Whole weeks rounded toward zero: 13 days gives 1, 6 days gives 0, and minus 8 days gives
        // -1 rather than -2.
        assertEquals(1, AccountActivity.getDeltaInWeeks(new Date(now.getTime() + 13 * DAY), now));
        assertEquals(0, AccountActivity.getDeltaInWeeks(new Date(now.getTime() + 6 * DAY), now));
        assertEquals(2, AccountActivity.getDeltaInWeeks(new Date(now.getTime() + 14 * DAY), now));
        assertEquals(-1, AccountActivity.getDeltaInWeeks(new Date(now.getTime() - 8 * DAY), now));
        // 3640 days is exactly 520 weeks.
        assertEquals(520, AccountActivity.getDeltaInWeeks(new Date(now.getTime() + 3640 * DAY), now));
        // Seconds are shown as minutes, then remaining seconds: 125 gives 2 and 5, and 3600 gives
        // 60 and 0, with no hour unit.
        assertEquals("2\" 5'", ViewUtils.formatDuration(125));
        assertEquals("0\" 59'", ViewUtils.formatDuration(59));
        assertEquals("60\" 0'", ViewUtils.formatDuration(3600));
    }
}
