/*
 * Shows the signed-in account's subscription state and offers renewal. onCreate places the layout
 * inside BaseActivity's frame and calls refreshView. refreshView asks for an account if none is
 * stored, then calls Api.signup. The returned Session is stored in ShoppingState, and a nested
 * Api.shopList call finds the subscription article, keeps it in abo, and shows or hides the shop
 * button. onRenewClick reads abo, so it does nothing until that second callback has found the
 * article.
 */
package com.fenvozo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.fenvozo.api.Api;
import com.fenvozo.api.ApiCallback;
import com.fenvozo.db.adapters.ClipCursorAdapter;
import com.fenvozo.model.Article;
import com.fenvozo.model.Category;
import com.fenvozo.model.Session;
import com.fenvozo.ui.shop.ArticleDetailActivity;
import com.fenvozo.ui.shop.ShoppingState;
import com.fenvozo.utils.ALog;
import com.fenvozo.utils.ViewUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class AccountActivity extends BaseActivity {

	/**
	 * Computed in int arithmetic: 1000*60*60*24*7 = 604,800,000, which still fits below
	 * Integer.MAX_VALUE (2,147,483,647) before it is widened to long.
	 */
	public static final long MILLIS_PER_WEEK = 1000 * 60 * 60 * 24 * 7;

	private Article abo;

	/**
	 * Whole weeks between the dates, truncated toward zero by long division: 20 or 13 days give 1,
	 * and a date 3 days in the past gives 0 rather than -1.
	 */
	public static int getDeltaInWeeks(Date latterDate, Date earlierDate) {
		return (int)( (latterDate.getTime() - earlierDate.getTime()) / MILLIS_PER_WEEK);
	}

	public void onRenewClick(View v) {
		if (abo != null) {
			Intent intent = new Intent(this, ArticleDetailActivity.class);
			// The article travels as an Intent extra, so it must be Serializable or Parcelable.
			// The boolean extra forAbo is sent with it.
			intent.putExtra("article", abo);
			intent.putExtra("forAbo", true);
			startActivity(intent);
		}
	}


	private ClipCursorAdapter cursoradapter;
	private ListView listView;
	private Button buttonAccountSelect;
	private Button buttonAccountRegister;
	private Button goToShop;
	private TextView expirationDate;


	private TextView mailAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);

		mailAccount = (TextView) findViewById(R.id.mailAccount);

		refreshView();

		expirationDate = (TextView) findViewById(R.id.validDateUntil);
		goToShop = (Button) findViewById(R.id.shopBt);
		

		// Header views exist only after setContentView, so this must come after it. The search
		// button is hidden on this screen.
		getHeaderHolder().buttonSearchShow.setVisibility(View.INVISIBLE);
	}


	@Override
	public void refreshView() {

		String gmail = FenvozoApp.instance.getLocalData().getAuthGmailAccount();
		if (gmail == null) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.select_account);
			builder.setTitle(R.string.subscription);
			// Not cancelable, so a back press or a tap outside cannot dismiss it; only the button
			// closes it.
			builder.setCancelable(false);

			builder.setPositiveButton(R.string.close_bt, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					String selectedAccount = FenvozoApp.instance.getLocalData().getAuthGmailAccount();
					List<String> accounts = FenvozoApp.instance.getLocalData().getAvailableAccounts();
					// The account is read again when the button is pressed. If none is stored, or
					// it is no longer among the available accounts, changeAccount is called with
					// true; otherwise the dialog is only closed.
					if ( ! (selectedAccount != null
							&& accounts.contains(selectedAccount) ) ) {
						ViewUtils.changeAccount(AccountActivity.this, true);
					} else {
						dialog.cancel();
					}
				}
			});

			AlertDialog alert = builder.create();
			alert.show();
		}

		mailAccount.setText(FenvozoApp.instance.getLocalData().getAuthGmailAccount());


		Api.signup(this, FenvozoApp.instance.getLocalData().getAuthGmailAccount(),
				new ApiCallback<Session>() {

			@Override
			public void onResult(Session result) {
				ShoppingState.setSession(result);

				if (result.subscriptions.size() > 0) {
					//
					// User already has a subscription.
					//
					Session.Subscription subscription = result.subscriptions.get(result.subscriptions.size()-1);
					ALog.d("subscriptions " + subscription.valid_until);

					SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
					Date now = new Date();
					// Final because the nested shopList callback reads it. For example, 15 days
					// left gives 2 weeks, which keeps the shop button visible below, while 21 days
					// gives 3 and hides it.
					final int weeksLeft = getDeltaInWeeks(subscription.valid_until, now);
					
					expirationDate.setText(
							String.format(
									getResources().getString(R.string.expire_in),
									dateFormat.format(subscription.valid_until)));

					goToShop.setVisibility(View.VISIBLE);

					// The button was made visible just above, so the shop list is always fetched
					// here.
					if (goToShop.getVisibility() == View.VISIBLE) {
						Api.shopList(AccountActivity.this, ShoppingState.session, new ApiCallback<Category[]>() {
							@Override
							public void onResult(Category[] result) {

								for (Category cat : result) {
									ALog.d("article type " + cat.article_category);
									if (cat.article_category.equals("ABO")) {
										for (Article art : cat.articles) {
											// Only an article with this exact id inside an ABO
											// category is kept; if several match, the last one
											// seen wins.
											if (art.id.equals("bd1eb6c2-4f85-11e3-8abb-68b599c8d4c4"))  {
												abo = art;
												
												if (weeksLeft <= 2) {
													goToShop.setVisibility(View.VISIBLE);
												} else {
													goToShop.setVisibility(View.INVISIBLE);
												}
											}
										}
									}
								}
							}

							@Override public void onError(int code, String message) {}
						});
					}

				} else {
					// Without a subscription, finding the article switches the text to
					// no_subscription and shows the shop button. If the article is absent, the
					// view is left unchanged.
					Api.shopList(AccountActivity.this, ShoppingState.session, new ApiCallback<Category[]>() {
						@Override
						public void onResult(Category[] result) {
							for (Category cat : result) {
								if (cat.article_category.equals("ABO")) {
									for (Article art : cat.articles) {
										if (art.id.equals("bd1eb6c2-4f85-11e3-8abb-68b599c8d4c4"))  {
											abo = art;
											expirationDate.setText(R.string.no_subscription);
											goToShop.setVisibility(View.VISIBLE);
										}
									}
								}
							}
						}

						@Override public void onError(int code, String message) {}
					});
				}

			}

			@Override
			public void onError(int code, String message) {

			}
		});
	}
}
