/*
 * Keeps the chosen account name in the "local_data" preferences and lists the device's Google
 * accounts through AccountManager. isGerman is static and needs no instance; the list screens use
 * it to pick title columns.
 */
package com.fenvozo.db;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The stored Google account, the device's Google accounts and the device language.
 */
public class LocalData {

    private static final String PREFS = "local_data";
    private static final String KEY_AUTH_GMAIL_ACCOUNT = "auth_gmail_account";

    private final Context context;
    private final SharedPreferences prefs;

    public LocalData(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static boolean isGerman() {
        // Only the language is compared, so any German locale, regional variants included, counts
        // as German.
        return Locale.getDefault().getLanguage().equals(Locale.GERMAN.getLanguage());
    }

    public String getAuthGmailAccount() {
        // Null until an account has been stored.
        return prefs.getString(KEY_AUTH_GMAIL_ACCOUNT, null);
    }

    public void setAuthGmailAccount(String account) {
        // commit writes synchronously, so the account is saved before the method returns.
        prefs.edit().putString(KEY_AUTH_GMAIL_ACCOUNT, account).commit();
    }

    public List<String> getAvailableAccounts() {
        List<String> names = new ArrayList<String>();
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            names.add(account.name);
        }
        return names;
    }
}
