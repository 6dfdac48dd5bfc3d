/*
 * Read-only list adapter for cart articles in a bill layout: each row shows the article title and
 * its count-with-price text in black. Row views are inflated once and reused, with their text
 * views cached in a ViewHolder kept in the view's tag.
 */
package com.fenvozo.ui.shop;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenvozo.R;
import com.fenvozo.model.Cart;
import com.fenvozo.model.CartArticle;

import java.util.List;

class BillCartContentsAdapter extends BaseAdapter {

    private BaseShopActivity activity;
    private LayoutInflater inflater;
    private List<CartArticle> articles;
    private BaseShopActivity.ApiCallbackWithErrorHandling<Cart> cartRefreshCallback;

    public BillCartContentsAdapter(BaseShopActivity activity, List<CartArticle> articles, BaseShopActivity.ApiCallbackWithErrorHandling<Cart> cartRefreshCallback) {
        this.activity = activity;
        // The list is kept by reference and shown as it stands, so changes to the cart need a new
        // adapter or a data-change notification to appear.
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
        // A null view means nothing to reuse: inflate a row and attach its holder; otherwise the
        // tag supplies the cached views without repeated lookups.
        if (view == null) {
            view = inflater.inflate(R.layout.tem_checkout_article_cart, viewGroup, false);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) view.findViewById(R.id.article_title);
            viewHolder.price = (TextView) view.findViewById(R.id.article_price);

            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }

        final CartArticle article = getItem(i);
        viewHolder.name.setText(article.title);
        viewHolder.price.setTextColor(Color.BLACK);
        // The article_price format receives the count first and the price second, so its
        // placeholders must follow that order.
        viewHolder.price.setText(activity.getResources().getString(R.string.article_price, article.count, article.price));

        return view;
    }

    private static class ViewHolder {
        public TextView name;
        public TextView price;
    }
}
