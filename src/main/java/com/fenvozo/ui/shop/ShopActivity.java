/*
 * Shows the shop catalogue as one list in which each category's name row is followed by that
 * category's articles; tapping an article opens its detail screen. Loading starts from onResume
 * when the shared session is still valid, or from onNewSession once the base class has obtained a
 * new one. A load fetches the catalogue into the adapter and, separately, the cart into the shared
 * state, then refreshes the view.
 */
package com.fenvozo.ui.shop;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvozo.R;
import com.fenvozo.api.Api;
import com.fenvozo.model.Article;
import com.fenvozo.model.Cart;
import com.fenvozo.model.Category;

import java.util.ArrayList;
import java.util.List;

/**
 * The shop list: each category's name as a header row followed by its articles. It is loaded once
 * a session exists.
 */
public class ShopActivity extends BaseShopActivity {

    /**
     * Holds the flattened rows; the list and the catalogue callback both use it.
     */
    private ShopListAdapter adapter;
    /**
     * Set when a load starts, so returning to this screen does not fetch again.
     */
    private boolean loaded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);

        adapter = new ShopListAdapter();
        ListView categoriesList = (ListView) findViewById(R.id.categories_list);
        categoriesList.setAdapter(adapter);
        // The adapter's rows mix two types, so the click handler checks which type was tapped.
        categoriesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Object item = parent.getItemAtPosition(position);
                // Header rows hold a Category and do nothing.
                if (item instanceof Article) {
                    startActivity(ArticleDetailActivity.createIntent(ShopActivity.this, (Article) item));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Without a valid session the base class renews it and onNewSession loads.
        if (ShoppingState.isSessionValid() && !loaded) {
            load();
        }
    }

    @Override
    protected void onNewSession() {
        // Called with a fresh session, so it loads whatever the flag says.
        load();
    }

    private void load() {
        loaded = true;
        // Both requests go out at once; either may answer first, and each callback touches only
        // its own part.
        Api.shopList(this, ShoppingState.session, new ApiCallbackWithErrorHandling<Category[]>() {
            @Override
            public void onResult(Category[] result) {
                adapter.setCategories(result);
            }
        });
        // The cart is fetched too so the basket banner shows its count.
        Api.showCart(this, ShoppingState.session, new ApiCallbackWithErrorHandling<Cart>() {
            @Override
            public void onResult(Cart result) {
                // Stored in the shared state so that other screens and the basket banner see the
                // same cart.
                ShoppingState.cart = result;
                refreshView();
            }
        });
    }

    /**
     * Rows are either a Category (header) or an Article.
     */
    private class ShopListAdapter extends BaseAdapter {

        private static final int TYPE_CATEGORY = 0;
        private static final int TYPE_ARTICLE = 1;

        private final List<Object> rows = new ArrayList<Object>();

        /**
         * Flattens the categories in order, so categories A (two articles) and B (one) give the
         * rows A, a1, a2, B, b1, five in all.
         */
        void setCategories(Category[] categories) {
            rows.clear();
            for (Category category : categories) {
                rows.add(category);
                rows.addAll(category.articles);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int i) {
            return rows.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The position doubles as the id; the ids carry no article identity.
            return i;
        }

        @Override
        public int getViewTypeCount() {
            // Two view types keep a recycled category row from being reused for an article and the
            // reverse.
            return 2;
        }

        @Override
        public int getItemViewType(int i) {
            // Must agree with getView's branch, since the list recycles views by this type.
            return rows.get(i) instanceof Category ? TYPE_CATEGORY : TYPE_ARTICLE;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = LayoutInflater.from(ShopActivity.this);
            Object item = rows.get(i);
            if (item instanceof Category) {
                if (view == null) {
                    view = inflater.inflate(R.layout.item_shop_category, viewGroup, false);
                }
                ((TextView) view.findViewById(R.id.category_name)).setText(((Category) item).article_category);
            } else {
                if (view == null) {
                    view = inflater.inflate(R.layout.item_article, viewGroup, false);
                }
                Article article = (Article) item;
                ((TextView) view.findViewById(R.id.article_title)).setText(article.title);
                ((TextView) view.findViewById(R.id.article_price)).setText("CHF " + article.price);
            }
            return view;
        }
    }
}
