package com.fenvozo;

import android.app.Activity;
import android.os.Bundle;

import com.fenvozo.db.LocalData;
import com.fenvozo.utils.ViewUtils;

/**
 * Launcher. A stored account the device still has goes on to the ads, otherwise one is picked.
 */
public class MainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		LocalData localData = FenvozoApp.instance.getLocalData();
		String account = localData.getAuthGmailAccount();
		if (account != null && localData.getAvailableAccounts().contains(account)) {
			ViewUtils.startAds(this);
		} else {
			// A pick stores the account and opens the map; Cancel closes the app.
			ViewUtils.changeAccount(this, true);
		}
	}
}
