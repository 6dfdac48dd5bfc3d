/*
 * Base for shop screens: it wraps each subclass layout in a shared shell with the shop header and
 * a basket banner, and keeps the shared shop session current. On every resume it requests a new
 * session through signup when ShoppingState reports the current one invalid, then redraws the
 * banner count. Its ApiCallbackWithErrorHandling routes API errors: the invalid-session code
 * triggers the same renewal, other codes appear as a toast.
 */
package com.fenvozo.ui.shop;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fenvozo.BaseActivity;
import com.fenvozo.R;
import com.fenvozo.FenvozoApp;
import com.fenvozo.api.Api;
import com.fenvozo.api.ApiCallback;
import com.fenvozo.model.Session;

public class BaseShopActivity extends BaseActivity implements View.OnClickListener {

    /**
     * One hour in milliseconds, 3600000.
     */
    static final long MAX_SESSION_LIFE = 1000 * 60 * 60; // 1 hour

    private View basketBannerView;
    private TextView basketArticleCount;

    @Override
    protected void onResume() {
        super.onResume();
        if (!ShoppingState.isSessionValid()) {
            refreshSession();
        }
        // Runs immediately with the current state; a session renewal finishing later does not
        // redraw the banner, but subclasses can react in onNewSession.
        refreshView();
    }

    @Override
    public void setContentView(int layoutResID) {
        // The shared shell is inflated first and the requested layout goes into its content frame;
        // the banner fields are looked up here, so refreshView and onClick rely on setContentView
        // having run.
        super.setContentView(R.layout.activity_shop_base);

        FrameLayout contentFrame = (FrameLayout) findViewById(R.id.shop_content_frame);
        LayoutInflater.from(this).inflate(layoutResID, contentFrame);

        getHeaderHolder().textViewTitle.setText(R.string.shop_title);
        getHeaderHolder().buttonSearchShow.setVisibility(View.INVISIBLE);

        basketBannerView = findViewById(R.id.basket_banner);
        basketBannerView.setOnClickListener(this);
        basketArticleCount = (TextView) findViewById(R.id.basket_article_count);
    }

    /**
     * Hook run after a renewed session has been stored in ShoppingState; the default does nothing.
     */
    protected void onNewSession() {}

    private void refreshSession() {
        Api.signup(this, FenvozoApp.instance.getLocalData().getAuthGmailAccount(), new ApiCallbackWithErrorHandling<Session>() {
            @Override
            public void onResult(Session result) {
                ShoppingState.setSession(result);
                onNewSession();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // On the cart screen itself the banner does nothing, so a second cart screen is not
        // stacked.
        if (v == basketBannerView && !(this instanceof CartActivity)) {
            startActivity(new Intent(this, CartActivity.class));
        }
    }

    @Override
    public void refreshView() {
        int count = ShoppingState.getArticleCount();
        // An empty cart hides the banner entirely; any other count shows it with that number.
        basketBannerView.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
        basketArticleCount.setText(String.valueOf(count));
    }

    /**
     * Subclasses supply only onResult; onError is final so every shop call shares this handling,
     * and a renewal does not repeat the call that failed.
     */
    protected abstract class ApiCallbackWithErrorHandling<T> implements ApiCallback<T> {
        @Override
        public final void onError(int code, String message) {
            if (code == Api.SESSION_INVALID) {
                refreshSession();
            } else {
                Toast.makeText(BaseShopActivity.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

}
