package com.fenvozo.ui.shop;

import com.fenvozo.model.Cart;
import com.fenvozo.model.Session;

/**
 * The shop's session and cart, shared by every screen.
 */
public class ShoppingState {

    public static Session session;
    public static Cart cart;
    private static long sessionTime;

    public static void setSession(Session newSession) {
        session = newSession;
        sessionTime = System.currentTimeMillis();
    }

    /** A session younger than BaseShopActivity.MAX_SESSION_LIFE. */
    public static boolean isSessionValid() {
        return session != null && System.currentTimeMillis() - sessionTime < BaseShopActivity.MAX_SESSION_LIFE;
    }

    /** The articles in the cart, counting each article's count; 0 without a cart. */
    public static int getArticleCount() {
        int count = 0;
        if (cart != null) {
            for (int i = 0; i < cart.articles.size(); i++) {
                count += cart.articles.get(i).count;
            }
        }
        return count;
    }
}
