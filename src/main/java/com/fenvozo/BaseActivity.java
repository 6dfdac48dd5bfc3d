/*
 * Base for the app's tab screens: it wraps each subclass layout in a shared frame with a header
 * (title or search field) and a footer of tabs. Subclasses call setContentView, which builds the
 * frame and both bars, so getHeaderHolder, hideFooterTabs and showFooterTabs work only after it.
 * setSearchMode switches the header, handles the soft keyboard and then calls the subclass's
 * refreshView. Back leaves search mode before leaving the screen. The lifecycle overrides only add
 * verbose logs.
 */
package com.fenvozo;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fenvozo.ui.shop.ShopActivity;
import com.fenvozo.utils.ALog;
import com.fenvozo.utils.ViewUtils;

public abstract class BaseActivity extends FragmentActivity {
	

	// Tabs management and search are established here
	private HeaderHolder headerHolder;
	private ViewGroup layoutFooter;
	private CheckedTextView checkedMap;
	private CheckedTextView checkedCatalog;
	private CheckedTextView checkedFavorites;
	private CheckedTextView checkedAccount;
	private CheckedTextView checkedShop;
	private boolean searchMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ALog.v(this,"onCreate()");
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		ALog.v(this,"onRestart()");
	}

	@Override
	protected void onResume() {
		super.onResume();
		ALog.v(this,"onResume()");
	}

	@Override
	protected void onPause() {
		super.onPause();
		ALog.v(this,"onPause()");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ALog.v(this,"onDestroy()");
	}

	@Override
	public void onBackPressed() {
		// While searching, back only leaves search mode; a further press goes to the default
		// handling.
		if (searchMode) {
			setSearchMode(false);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void setContentView(int layoutResID) {
		// The given layout is not set directly. The shared base layout becomes the content, and
		// the subclass layout is inflated into its frame, which is cleared first so a repeated
		// call does not stack layouts.
		super.setContentView(R.layout.activity_base);
		
		FrameLayout frameContent = (FrameLayout) findViewById(R.id.layoutBaseFrame);
		frameContent.removeAllViews();
		
		LayoutInflater.from(this).inflate(layoutResID, frameContent);
		
		// Both inits look up views of activity_base, so they must run after it is set.
		initHeaderHolder();
		initFooterTabs();		
	}

	public boolean isSearchMode() {
		return searchMode;
	}

	public void setSearchMode(boolean isSearchMode) {
		
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		searchMode = isSearchMode;
		// Leaving search clears the typed text, drops focus and hides the keyboard. Entering it
		// focuses the field and asks for the keyboard.
		if (!searchMode) {
			headerHolder.autoCompleteSearch.setText("");
			headerHolder.autoCompleteSearch.clearFocus();
			inputMethodManager.hideSoftInputFromWindow(headerHolder.autoCompleteSearch.getWindowToken(), 0);
		} else {
			headerHolder.autoCompleteSearch.requestFocus();
			inputMethodManager.showSoftInput(headerHolder.autoCompleteSearch, 0);
		}
		headerHolder.refreshView(searchMode);
		// Every toggle ends in the subclass's refreshView; in AccountActivity that sends another
		// signup request.
		refreshView();
	}

	/**
	 * Subclasses update their content here; it also runs after each search-mode toggle.
	 */
	public abstract void refreshView();

	private void initHeaderHolder() {
		// Each new content view starts outside search mode.
		searchMode=false;
		headerHolder=new HeaderHolder();
		headerHolder.layout=(ViewGroup) findViewById(R.id.layoutBaseHeader);

		headerHolder.layoutTitle=(ViewGroup) findViewById(R.id.layoutBaseHeaderTitle);

		headerHolder.textViewTitle=(TextView) findViewById(R.id.textViewBaseHeaderTitle);

		headerHolder.buttonSearchShow=(ImageButton) findViewById(R.id.imageButtonBaseHeaderSearch);
		headerHolder.buttonSearchShow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSearchMode(true);
			}
		});

		headerHolder.layoutSearch=(ViewGroup) findViewById(R.id.layoutBaseHeaderSearch);

		headerHolder.autoCompleteSearch =(AutoCompleteTextView) findViewById(R.id.autoCompleteBaseHeaderSearch);

		headerHolder.textViewSearchHint=(TextView) findViewById(R.id.textViewBaseHeaderSearchHint);


		headerHolder.buttonSearchHide=(ImageButton) findViewById(R.id.imageButtonBaseHeaderSearchRemove);
		headerHolder.buttonSearchHide.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSearchMode(false);
			}
		});
		headerHolder.layout.setVisibility(View.VISIBLE);
		// Applies the non-search state: title shown, search bar gone.
		headerHolder.refreshView(searchMode);
	}

	/**
	 * Returns null until setContentView has run.
	 */
	protected HeaderHolder getHeaderHolder() {
		return headerHolder;
	}

	protected void hideFooterTabs() {
		layoutFooter.setVisibility(View.GONE);
	}

	protected void showFooterTabs() {
		layoutFooter.setVisibility(View.VISIBLE);
	}

	private void initFooterTabs() {
		layoutFooter=(ViewGroup) findViewById(R.id.layoutBaseFooter);
		checkedMap = ((CheckedTextView) findViewById(R.id.checkedFooterMap));
		checkedCatalog = ((CheckedTextView) findViewById(R.id.checkedFooterCatalog));
		checkedFavorites = ((CheckedTextView) findViewById(R.id.checkedFooterFavorites));
		checkedAccount = ((CheckedTextView) findViewById(R.id.checkedFooterAccount));
		checkedShop = ((CheckedTextView) findViewById(R.id.checkedFooterDvd));

		// All tabs are reset, then only the tab for this activity's type is checked. The catalog
		// tab covers three screens, and an activity of no listed type has no tab checked.
		checkedMap.setChecked(false);
		checkedCatalog.setChecked(false);
		checkedFavorites.setChecked(false);
		checkedAccount.setChecked(false);
		checkedShop.setChecked(false);

		checkedMap.setOnClickListener(footerTabListener);
		checkedCatalog.setOnClickListener(footerTabListener);
		checkedFavorites.setOnClickListener(footerTabListener);
		checkedAccount.setOnClickListener(footerTabListener);
		checkedShop.setOnClickListener(footerTabListener);

		if (this instanceof MapActivity) {
			checkedMap.setChecked(true);
		} else if (this instanceof CatalogActivity
				|| this instanceof RegionListActivity
				|| this instanceof ClipListActivity) {
			checkedCatalog.setChecked(true);
		} else if (this instanceof FavoritesActivity) {
			checkedFavorites.setChecked(true);
		} else if (this instanceof AccountActivity) { 
			checkedAccount.setChecked(true);
		} else if (this instanceof ShopActivity) {
			checkedShop.setChecked(true);
		}
	}
	
	/**
	 * Assigned during construction, so it exists before setContentView calls initFooterTabs.
	 */
	private View.OnClickListener footerTabListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			CheckedTextView tabView = (CheckedTextView) v;
			// A click on the checked tab, which is the current screen, does nothing, so that
			// screen is not started again.
			if (!tabView.isChecked()) {
				switch (tabView.getId()) {
				case R.id.checkedFooterMap:
					ViewUtils.startMapActivity(BaseActivity.this);
					break;
				case R.id.checkedFooterCatalog:
					ViewUtils.startCatalogActivity(BaseActivity.this);
					break;
				case R.id.checkedFooterFavorites:
					ViewUtils.startFavoritesActivity(BaseActivity.this);
					break;
				case R.id.checkedFooterDvd:
					ViewUtils.startShopActivity(BaseActivity.this);
					break;
				case R.id.checkedFooterAccount:
					ViewUtils.startAccountActivity(BaseActivity.this);
					break;
				}
			}
		}
	};

	/**
	 * Holds the header's views. Its private constructor lets only BaseActivity create it, in
	 * initHeaderHolder.
	 */
	protected static class HeaderHolder {

		ViewGroup layout;
		ViewGroup layoutTitle;
		public TextView textViewTitle;
		public ImageButton buttonSearchShow;
		ViewGroup layoutSearch;
		AutoCompleteTextView autoCompleteSearch;
		TextView textViewSearchHint;
		ImageButton buttonSearchHide;

		private HeaderHolder() {

		}

		protected void refreshView(boolean searchMode) {
			// GONE rather than INVISIBLE, so the hidden part takes no space and the visible one
			// fills the header.
			if (searchMode) {
				layoutTitle.setVisibility(View.GONE);
				layoutSearch.setVisibility(View.VISIBLE);
			} else {
				layoutTitle.setVisibility(View.VISIBLE);
				layoutSearch.setVisibility(View.GONE);
			}
		}

	}
}
