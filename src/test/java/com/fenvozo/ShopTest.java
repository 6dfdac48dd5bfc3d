/*
 * Runs the shop screens against ShopServer: the category list, article detail, cart, checkout and
 * account, plus Api error delivery. Each test signs in its own account. buy opens an article
 * detail and presses purchase once ShoppingState has a valid session, and fill completes the
 * checkout form and confirms. ShoppingState holds the session and cart that the screens update and
 * the assertions read.
 */
package com.fenvozo;

import static com.fenvozo.AppDriver.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenvozo.api.Api;
import com.fenvozo.api.ApiCallback;
import com.fenvozo.model.Article;
import com.fenvozo.model.Session;
import com.fenvozo.ui.shop.*;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import shopserver.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /**
     * Article ids in the server's data. ABO is the subscription, and ALPS and LAKES are the DVDs
     * priced CHF 24.90 and CHF 19.50.
     */
    static final String ABO = "bd1eb6c2-4f85-11e3-8abb-68b599c8d4c4",
            ALPS = "5f0c7a10-4f86-11e3-8abb-68b599c8d4c4", LAKES = "6a7d2e44-4f86-11e3-8abb-68b599c8d4c4";

    /** Each test its own account: a cart is the account's and outlives the test. */
    private static int tests;
    /**
     * The static counter gives shop1, shop2 and so on, because JUnit makes a new instance for each
     * test.
     */
    private final String account = "shop" + (++tests) + "@gmail.com";

    @Before
    public void setUp() {
        AppDriver.setUp(account);
        FenvozoApp.instance.getLocalData().setAuthGmailAccount(account);
    }

    @Test
    public void shopListsCategoriesAndOpensArticle() {
        ShopActivity shop = launch(ShopActivity.class, new Intent());
        ListView list = view(shop, R.id.categories_list);
        // Five categories load and a cart exists. While that cart is empty the basket banner is
        // gone.
        await(() -> list.getAdapter().getCount() == 5 && ShoppingState.cart != null);
        assertEquals(View.GONE, view(shop, R.id.basket_banner).getVisibility());
        assertTrue(screen(shop).matches("(?s).*ABO \\|.*Jahresabo HD-Clips.*DVD \\|.*DVD Wallis.*CHF 19.5 .*"));
        clickRow(list, 3);
        assertTrue(screen(follow()).contains(
                "DVD Wallis und Berner Oberland | Gletscher, Paesse und Bergdoerfer | CHF 24.9 | Sechzig"));
    }

    @Test // also checkout's abo path
    public void purchaseOpensCartOrForAboCheckoutThenAccount() {
        // A DVD purchase lands in the cart. The abo purchase goes straight to checkout without the
        // success flag, and the cart then counts two articles.
        buy(LAKES, false);
        assertEquals(LAKES, ShoppingState.cart.articles.get(0).id);
        buy(ABO, true);
        CheckoutActivity checkout = follow();
        assertFalse(checkout.getIntent().getBooleanExtra("showSuccess", true));
        assertEquals(2, ShoppingState.getArticleCount());
        int orders = ShopServer.orders().size();
        // Confirming adds one order on the server and leads to the account screen.
        fill(checkout, "Bern", true);
        await(() -> ShopServer.orders().size() == orders + 1);
        assertTrue(follow() instanceof AccountActivity);
    }

    @Test // also a server error as a toast
    public void cartRemovesCountsTotalsAndBannerOpensIt() {
        buy(ALPS, false);
        buy(ALPS, false);
        CartActivity cart = buy(LAKES, false);
        ListView list = view(cart, R.id.articles_list);
        // The total is 2 × 24.90 + 19.50 = 69.30. Removing row 1 drops one ALPS and leaves 24.90 +
        // 19.50 = 44.40.
        assertTrue(screen(cart).matches("(?s).*Basket \\| 3 \\|.*3 articles.*2 × CHF 24.90.*1 × CHF 19.50.*Total: CHF 69.30.*"));
        list.getAdapter().getView(1, null, list).findViewById(R.id.article_remove).performClick();
        await(() -> ShoppingState.getArticleCount() == 2);
        assertTrue(screen(cart).matches("(?s).*Basket \\| 2 \\|.*2 articles.*1 × CHF 24.90.*Total: CHF 44.40.*"));
        click(cart, R.id.actionBt);
        // The action button shows the shipping dialog, and continue finishes the cart screen.
        assertTrue(screen(cart).contains("[dialog] Shipping info | Shipping within"));
        click(cart, R.id.button_continue);
        assertTrue(cart.isFinishing());

        ShopActivity shop = launch(ShopActivity.class, new Intent());
        assertEquals("2", ((TextView) view(shop, R.id.basket_article_count)).getText().toString());
        assertEquals(View.VISIBLE, view(shop, R.id.basket_banner).getVisibility());
        click(shop, R.id.basket_banner);
        cart = follow();
        list = view(cart, R.id.articles_list);
        // This row view is built while LAKES is still in the cart. Clicking it after both removals
        // asks the server to remove an article it no longer has, and that error comes back as a
        // toast.
        View stale = list.getAdapter().getView(2, null, list);
        for (int n = 1; n >= 0; n--) {
            // left copies n because the lambda needs an effectively final value. The loop waits
            // for counts 1 and then 0.
            int left = n;
            list.getAdapter().getView(1, null, list).findViewById(R.id.article_remove).performClick();
            await(() -> ShoppingState.getArticleCount() == left);
        }
        assertTrue(screen(cart).contains("0 articles"));
        assertFalse(view(cart, R.id.button_confirm).isEnabled());
        stale.findViewById(R.id.article_remove).performClick();
        await(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("article not in cart " + LAKES, ShadowToast.getTextOfLatestToast());
    }

    @Test // checkout of a cart that the Account tab's new sign-in keeps
    public void checkoutRefusesIncompleteFormThenOrdersAndShowsBill() {
        buy(ALPS, false);
        // From the cart, the Account footer tab and then the DVD tab. The new session keeps the
        // cart, so the shop shows two articles.
        click(buy(LAKES, false), R.id.checkedFooterAccount);
        Session before = ShoppingState.session;
        click(follow(), R.id.checkedFooterDvd);
        await(() -> ShoppingState.session != before);
        ShopActivity shop = follow();
        await(() -> "2".equals(((TextView) view(shop, R.id.basket_article_count)).getText().toString()));
        click(shop, R.id.basket_banner);
        CartActivity cart = follow();
        assertTrue(screen(cart).matches("(?s).*2 articles.*DVD Wallis.*DVD Seen.*Total: CHF 44.40.*"));
        click(cart, R.id.button_confirm);
        CheckoutActivity checkout = follow();
        int orders = ShopServer.orders().size();
        // An empty city is refused with the fill-in message. Unchecked terms are refused with the
        // terms message.
        fill(checkout, "", true);
        assertTrue(screen(checkout).contains("[dialog] Please fill in every field."));
        fill(checkout, "Bern", false);
        assertTrue(screen(checkout).contains("[dialog] Please accept the terms"));
        // 300 ms of wall time pass to show the refused attempts sent no order.
        long end = System.currentTimeMillis() + 300;
        await(() -> System.currentTimeMillis() > end);
        assertEquals(orders, ShopServer.orders().size());
        fill(checkout, "Bern", true);
        await(() -> ShopServer.orders().size() == orders + 1);
        JSONObject order = ShopServer.orders().get(orders);
        // The order holds the account, the city and 24.90 + 19.50 = 44.4.
        assertEquals(account + " Bern 44.4", order.optString("account") + " " + order.optString("city")
                + " " + order.optDouble("total_price"));
        // After the order the cart empties, and the screen shows the address, order date and
        // invoice lines with no basket banner.
        await(() -> ShoppingState.getArticleCount() == 0);
        assertTrue(screen(checkout).matches("(?s).*Mr X.*\n.*\n.* Bern\nSwitzerland \\|.*" + order.optString("date")
                + " \\|.*Invoice \\|.*1 × CHF 24.90.*DVD Seen.*1 × CHF 19.50.*Total: CHF 44.40.*"));
        assertEquals(View.GONE, view(checkout, R.id.basket_banner).getVisibility());
    }

    @Test // Api errors; code 1 renews the session
    public void errorsAnswerLaterAndStaleSessionIsRenewed() {
        String[] got = new String[1];
        ApiCallback callback = new ApiCallback() {
            public void onResult(Object result) {}

            public void onError(int code, String message) {
                // Records the error code and whether onError ran on the main looper.
                got[0] = code + " " + (Looper.myLooper() == Looper.getMainLooper());
            }
        };
        Api.signup(RuntimeEnvironment.getApplication(), null, callback);
        // Still null right after the call, so the error is delivered later and not during signup.
        assertNull(got[0]);
        await(() -> got[0] != null);
        // signup with null data gives code 2, and a session with the unknown id gone gives code 1,
        // both on the main looper.
        assertEquals("2 true", got[0]);
        Session stale = new Session();
        stale.session_id = "gone";
        got[0] = null;
        Api.showCart(RuntimeEnvironment.getApplication(), stale, callback);
        await(() -> got[0] != null);
        assertEquals("1 true", got[0]);

        ShoppingState.setSession(stale);
        // With the stale session set, the purchase leads to a new session, which is then valid.
        buy(ALPS, true);
        await(() -> ShoppingState.session != stale);
        assertTrue(ShoppingState.isSessionValid());
    }

    /** Opens the article as the shop does and taps purchase; for the cart, follows to it. */
    private static CartActivity buy(String id, boolean abo) {
        Article article = new Article();
        article.id = id;
        Activity detail = launch(ArticleDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ArticleDetailActivity.class).putExtra("article", article).putExtra("forAbo", abo));
        // Purchase waits for a valid session. For the abo the follow is left to the caller, since
        // checkout opens next.
        await(ShoppingState::isSessionValid);
        click(detail, R.id.button_buy);
        return abo ? null : follow();
    }

    private static void fill(Activity c, String city, boolean terms) {
        ((RadioGroup) view(c, R.id.radio_group_salutation)).check(R.id.radio_mister);
        // First name, last name, address and zip each get X plus the field's resource id.
        // Salutation is always mister, while city and terms come from the arguments.
        for (int f : new int[] {R.id.edit_first_name, R.id.edit_last_name, R.id.edit_address_, R.id.edit_zip_code})
            ((TextView) view(c, f)).setText("X" + f);
        ((TextView) view(c, R.id.edit_city)).setText(city);
        ((CheckBox) view(c, R.id.cgv)).setChecked(terms);
        click(c, R.id.button_confirm);
    }
}
