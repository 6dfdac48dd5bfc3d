/*
 * Editable list adapter for cart articles: each row shows the title and count-with-price text and,
 * when a refresh callback is given, a working remove button. Removing calls the removal API under
 * the shared session and, on success, refetches the cart and hands it to the refresh callback so
 * the owning screen can rebuild. Row views are reused, with their views cached in a ViewHolder
 * kept in the view's tag.
 */
package com.fenvozo.ui.shop;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenvozo.R;
import com.fenvozo.api.Api;
import com.fenvozo.model.Cart;
import com.fenvozo.model.CartArticle;

import java.util.List;

class CartContentsAdapter extends BaseAdapter {

    private BaseShopActivity activity;
    private LayoutInflater inflater;
    private List<CartArticle> articles;
    /**
     * Null makes the adapter read-only: every row hides its remove button.
     */
    private BaseShopActivity.ApiCallbackWithErrorHandling<Cart> cartRefreshCallback;

    public CartContentsAdapter(BaseShopActivity activity, List<CartArticle> articles, BaseShopActivity.ApiCallbackWithErrorHandling<Cart> cartRefreshCallback) {
        this.activity = activity;
        this.articles = articles;
        this.cartRefreshCallback = cartRefreshCallback;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return articles.size();
    }

    @Override
    public CartArticle getItem(int i) {
        return articles.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        if (view == null) {
            // Inflated against the parent without attaching, so the list's layout parameters apply
            // while the list itself adds the row.
            view = inflater.inflate(R.layout.item_checkout_article, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) view.findViewById(R.id.article_title);
            viewHolder.price = (TextView) view.findViewById(R.id.article_price);
            viewHolder.remove = (ImageButton) view.findViewById(R.id.article_remove);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        // Final so the click listener below captures the article bound to this row.
        final CartArticle article = getItem(i);
        viewHolder.name.setText(article.title);
        viewHolder.price.setText(activity.getResources().getString(R.string.article_price, article.count, article.price));

        // The callback is fixed for the adapter's lifetime, so every row takes the same branch.
        if (cartRefreshCallback == null) {
            viewHolder.remove.setVisibility(View.GONE);
        } else {
            // The listener is replaced on every bind, so a reused row removes the article it
            // currently shows, not one bound earlier.
            viewHolder.remove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The callback is an inner class of BaseShopActivity and needs an enclosing
                    // instance, hence activity.new; its errors renew the session or show a toast.
                    Api.removeFromCart(activity, ShoppingState.session, article, activity.new ApiCallbackWithErrorHandling<Void>() {
                        @Override
                        public void onResult(Void result) {
                            // The removal returns no cart, so the current cart is fetched
                            // separately; that result and its errors go to the owner's callback.
                            Api.showCart(activity, ShoppingState.session, cartRefreshCallback);
                        }
                    });
                }
            });
        }

        return view;
    }

    private static class ViewHolder {
        public TextView name;
        public TextView price;
        public ImageButton remove;
    }
}
