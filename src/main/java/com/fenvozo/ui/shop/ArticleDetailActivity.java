/*
 * Shows one shop article passed as a serializable extra and lets the user add it to the cart. A
 * purchase adds the article under the shared shop session, refetches the cart into ShoppingState,
 * closes this screen and opens either checkout (when started with forAbo) or the cart screen. API
 * errors go through the base class handling, which renews an invalid session or shows a toast.
 */
package com.fenvozo.ui.shop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.fenvozo.R;
import com.fenvozo.api.Api;
import com.fenvozo.model.Article;
import com.fenvozo.model.Cart;
import com.fenvozo.utils.ALog;

public class ArticleDetailActivity extends BaseShopActivity {

    /**
     * createIntent stores only the article under this key; a caller wanting the checkout route
     * must add the boolean "forAbo" extra itself.
     */
    private static final String KEY_ARTICLE = "article";

    private Article article;

    private boolean isForAbo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_article_detail);


        Bundle args = getIntent().getExtras();
        // The intent must carry extras with an Article under this key, since the view setup below
        // dereferences it.
        article = (Article) args.getSerializable(KEY_ARTICLE);

        // Without the key isForAbo keeps its default of false.
        if (args.containsKey("forAbo")) {
            isForAbo = args.getBoolean("forAbo");
        }

        ImageView image = (ImageView) findViewById(R.id.article_image);
        TextView title = (TextView) findViewById(R.id.article_title);
        TextView abstract_ = (TextView) findViewById(R.id.article_abstract);
        TextView price = (TextView) findViewById(R.id.article_price);
        TextView description = (TextView) findViewById(R.id.article_description);

        title.setText(article.title);
        abstract_.setText(article.abstract_);
        price.setText("CHF " + article.price);
        description.setText(article.description);

        new AQuery(this).id(image).image(article.image_url);
    }

    public void onPurchaseClick(View v) {
        // The cart is refetched only after the add succeeds, so the cart stored afterwards
        // includes the new article.
        Api.addToCart(this, ShoppingState.session, article, new ApiCallbackWithErrorHandling<Void>() {
            @Override
            public void onResult(Void result) {
                refreshCart();
            }
        });
    }

    private void refreshCart() {
        Api.showCart(this, ShoppingState.session, new ApiCallbackWithErrorHandling<Cart>() {
            @Override
            public void onResult(Cart result) {
                ShoppingState.cart = result;
                // Finishing before starting the next screen drops this detail screen from the back
                // stack, so leaving cart or checkout skips over it.
                finish();
                if (isForAbo) {
                    ALog.d("calling for abo");
                    Intent intent = new Intent(ArticleDetailActivity.this, CheckoutActivity.class);
                    // Checkout is opened in the forAbo mode and told not to show its success
                    // message.
                    intent.putExtra("showSuccess", false);
                    intent.putExtra("forAbo", true);
                    startActivity(intent);
                } else {
                    Intent cartIntent = new Intent(ArticleDetailActivity.this, CartActivity.class);
                    startActivity(cartIntent);
                }
            }
        });
    }

    public static Intent createIntent(Activity activity, Article article) {
        Intent intent = new Intent(activity, ArticleDetailActivity.class);
        intent.putExtra(KEY_ARTICLE, article);

        return intent;
    }

}
