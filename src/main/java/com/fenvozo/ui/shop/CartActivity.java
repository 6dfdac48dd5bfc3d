/*
 * Cart screen: lists the articles of ShoppingState.cart under a header with their count, shows the
 * total, and enables the confirm button only when the cart has articles. Each row can remove its
 * article; the removal callback stores the refetched cart and reruns initViews, which redraws
 * every view from the new state. Checkout passes the cart and the forAbo flag on to
 * CheckoutActivity.
 */
package com.fenvozo.ui.shop;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvozo.R;
import com.fenvozo.model.Cart;

public class CartActivity extends BaseShopActivity {


    protected ListView articles;
    protected TextView count;
    protected Button nextStep;
    protected TextView total;
    protected TextView shopTxt;
    private boolean isForAbo = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_cart);

        // This count view belongs to the banner in the base shell, which refreshView also writes.
        shopTxt =  (TextView) findViewById(R.id.basket_article_count);
        nextStep = (Button) findViewById(R.id.button_confirm);
        total = (TextView) findViewById(R.id.articles_total);
        articles = (ListView) findViewById(R.id.articles_list);

        View header = LayoutInflater.from(this).inflate(R.layout.item_checkout_article_header, null);
        count = (TextView) header.findViewById(R.id.article_count);
        // The header is added before setAdapter in initViews; older Android releases throw if
        // addHeaderView comes after setAdapter.
        articles.addHeaderView(header);

        // Defaults to false when the extra is absent, and is forwarded unchanged to checkout.
        isForAbo = getIntent().getBooleanExtra("forAbo", false);

        initViews();
    }


    protected void refreshBt() {
    }

    /**
     * Requires ShoppingState.cart to be non-null, since its total and article list are
     * dereferenced below.
     */
    protected void initViews() {
        shopTxt.setText(String.valueOf(ShoppingState.getArticleCount()));
        count.setText(getResources().getString(R.string.article_count, ShoppingState.getArticleCount()));
        // With zero articles the confirm button is disabled, so checkout cannot start from an
        // empty cart.
        if (ShoppingState.getArticleCount() == 0) {
            nextStep.setEnabled(false);
        } else {
            nextStep.setEnabled(true);
        }
        total.setText(getResources().getString(R.string.total_price, ShoppingState.cart.total_price));
        // A new adapter is built on each call, so after a removal the list is rebound to the
        // refetched cart rather than the old article list.
        articles.setAdapter(new CartContentsAdapter(this, ShoppingState.cart.articles, new ApiCallbackWithErrorHandling<Cart>() {
                    @Override
                    public void onResult(Cart result) {
                        ShoppingState.cart = result;
                        initViews();
                    }
                }
        ));
    }

    public void onInfoClick(View view) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Shipping info");
        builder.setMessage(R.string.info_shipping);
        builder.show();
    }

    public void onContinueClick(View v) {
        // Only closes the cart, returning to the shop screen below it.
        finish();
    }

    public void onCheckoutClick(View v) {
        Intent intent = new Intent(this, CheckoutActivity.class);
        intent.putExtra("cart", ShoppingState.cart);
        intent.putExtra("forAbo", isForAbo);
        startActivity(intent);
    }



}
