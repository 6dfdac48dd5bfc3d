/*
 * Static helpers for an Android app that switch between its top-level screens, format a duration,
 * and let the user pick an account from a list dialog. Each start method launches its target with
 * FLAG_ACTIVITY_CLEAR_TOP and then finishes the calling activity unless that caller is a
 * MapActivity. changeAccount reads the available accounts from the app's local data and shows them
 * through showDialogListView. When a different account is picked, it stores it and either opens
 * the map or refreshes the account screen.
 */
package com.fenvozo.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenvozo.AccountActivity;
import com.fenvozo.CatalogActivity;
import com.fenvozo.FavoritesActivity;
import com.fenvozo.MainActivity;
import com.fenvozo.MainActivityAds;
import com.fenvozo.MapActivity;
import com.fenvozo.R;
import com.fenvozo.FenvozoApp;
import com.fenvozo.ui.shop.ShopActivity;

import java.util.List;

public class ViewUtils {

    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes any activities above an existing instance of the target in
     * the task. The caller is then finished so it does not remain behind the new screen, except a
     * MapActivity, which is kept.
     */
    public static void startMapActivity(Activity activity) {
        Intent intent = new Intent(activity, MapActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        if (!(activity instanceof MapActivity)) {
            activity.finish();
        }
    }
    /**
     * Follows the same pattern as the other start methods; its finish check also tests for
     * MapActivity, not for the ads activity itself.
     */
    public static void startAds(Activity activity) {
        Intent intent = new Intent(activity, MainActivityAds.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        if (!(activity instanceof MapActivity)) {
            activity.finish();
        }
    }
    public static void startCatalogActivity(Activity activity) {
        Intent intent = new Intent(activity, CatalogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        if (!(activity instanceof MapActivity)) {
            activity.finish();
        }
    }
    public static void startFavoritesActivity(Activity activity) {
        Intent intent = new Intent(activity, FavoritesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        if (!(activity instanceof MapActivity)) {
            activity.finish();
        }
    }
    public static void startAccountActivity(Activity activity) {
        Intent intent = new Intent(activity, AccountActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        if (!(activity instanceof MapActivity)) {
            activity.finish();
        }
    }
    public static void startShopActivity(Activity activity) {
        Intent intent = new Intent(activity, ShopActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        if (!(activity instanceof MapActivity)) {
            activity.finish();
        }
    }

    /**
     * Uses integer division and remainder without zero padding, so 125 gives minutes 2 and seconds
     * 5, returned as 2" 5'.
     */
    public static String formatDuration(int durationInSeconds) {
        int minutes = durationInSeconds / 60;
        int seconds = durationInSeconds % 60;
        return minutes + "\" " + seconds + "'";
    }

    /**
     * onCancelFinishActivity is handed to the dialog; when true, cancelling the picker finishes
     * activityContext instead of only closing the dialog.
     */
    public static void changeAccount(Activity activityContext, boolean onCancelFinishActivity) {

        List<String> accounts = FenvozoApp.instance.getLocalData().getAvailableAccounts();

        // The array keeps the list's order, so a clicked row's position indexes straight back into
        // accounts.
        showDialogListView(activityContext, activityContext.getString(R.string.select_account), accounts.toArray(new String[0]), new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

                String selectedAccount = accounts.get(position);

                // Nothing changes when the picked account equals the stored one; a missing stored
                // account always counts as a change.
                if (FenvozoApp.instance.getLocalData().getAuthGmailAccount() == null ||
                        !FenvozoApp.instance.getLocalData().getAuthGmailAccount().equals(selectedAccount)) {

                    FenvozoApp.instance.getLocalData().setAuthGmailAccount(selectedAccount);

                    // From any activity other than these two, the new account is stored without
                    // navigating or refreshing.
                    if (activityContext instanceof MainActivity) {
                        startMapActivity(activityContext);
                    } else if (activityContext instanceof AccountActivity) {
                        ((AccountActivity)activityContext).refreshView();
                    }
                }
            }
        }, onCancelFinishActivity);
    }

    public static AlertDialog showDialogListView(final Activity activityContext, String title,
                                                 String[] itemValues, final AdapterView.OnItemClickListener onItemClickListener,
                                                 final boolean finishActivity) {
        ListAdapter adapter = new ArrayAdapter<String>(activityContext,
                android.R.layout.simple_list_item_1, itemValues);
        ListView listView = new ListView(activityContext);
        listView.setAdapter(adapter);
        listView.setBackgroundColor(activityContext.getResources().getColor(R.color.colorBgApp));

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activityContext);
        dialogBuilder.setTitle(title);
        dialogBuilder.setView(listView);

        // Back press, outside touch and the Cancel button all end up here, since the button calls
        // cancel, so every cancel path follows the finishActivity choice.
        dialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (finishActivity) {
                    activityContext.finish();
                } else {
                    dialog.dismiss();
                }
            }
        });
        dialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = dialogBuilder.create();

        // This listener is installed after create() because it needs the dialog in order to
        // dismiss it. The caller's listener runs first. dismiss does not fire the cancel listener,
        // so a selection never finishes the activity.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                onItemClickListener.onItemClick(adapterView, view, position, id);
                dialog.dismiss();
            }
        });
        dialog.show();

        // The dialog is returned already showing, so callers can dismiss it themselves.
        return dialog;
    }
}
