/*
 * Collects the buyer's salutation, name, address, country and payment method, checks them and the
 * terms box, then sends the order with the shop session. onCreate picks the cart, fills both
 * spinners and wires the terms and confirm buttons. confirm builds a string map, and the success
 * callback hands that map to showBill, which prints it as the bill's header above the ordered
 * lines and total. A successful order replaces the shared cart with an empty one in either flow.
 */
package com.fenvozo.ui.shop;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenvozo.R;
import com.fenvozo.api.Api;
import com.fenvozo.model.Cart;
import com.fenvozo.utils.ViewUtils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The order form. A confirmed order empties the cart and shows the bill, or in the subscription
 * flow (showSuccess false) goes on to the account screen.
 */
public class CheckoutActivity extends BaseShopActivity {

    /**
     * Region codes in spinner order; onCreate turns each into a country name in the device's
     * default locale, so an English device shows "Germany" for "DE".
     */
    private static final String[] COUNTRIES = {"CH", "LI", "DE", "AT", "FR", "IT"};

    /**
     * The cart being ordered; showBill lists its lines after the shared cart has been replaced, so
     * the bill still shows what was bought.
     */
    private Cart cart;
    /**
     * True unless the intent says otherwise; false skips the bill and goes to the account screen.
     */
    private boolean showSuccess;

    private RadioGroup salutation;
    private EditText firstName;
    private EditText lastName;
    private EditText address;
    private EditText zip;
    private EditText city;
    private Spinner country;
    private Spinner payment;
    private CheckBox cgv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_checkout);

        // The subscription flow passes no cart; it is then the current one.
        cart = (Cart) getIntent().getSerializableExtra("cart");
        // Fallback order: the intent's cart, then the shared cart, then an empty cart, so this
        // field is never null.
        if (cart == null) {
            cart = ShoppingState.cart != null ? ShoppingState.cart : new Cart();
        }
        // A missing extra means the normal shop flow, which shows the bill.
        showSuccess = getIntent().getBooleanExtra("showSuccess", true);

        salutation = (RadioGroup) findViewById(R.id.radio_group_salutation);
        firstName = (EditText) findViewById(R.id.edit_first_name);
        lastName = (EditText) findViewById(R.id.edit_last_name);
        address = (EditText) findViewById(R.id.edit_address_);
        zip = (EditText) findViewById(R.id.edit_zip_code);
        city = (EditText) findViewById(R.id.edit_city);
        country = (Spinner) findViewById(R.id.spinner_country);
        payment = (Spinner) findViewById(R.id.spinner_payment);
        cgv = (CheckBox) findViewById(R.id.cgv);

        String[] countryNames = new String[COUNTRIES.length];
        for (int i = 0; i < COUNTRIES.length; i++) {
            // The order sends this display name, not the code, because confirm reads the selected
            // item.
            countryNames[i] = new Locale("", COUNTRIES[i]).getDisplayCountry();
        }
        country.setAdapter(createSpinnerAdapter(countryNames));
        // Three payment choices from string resources; their text is sent as the order's payment
        // value.
        payment.setAdapter(createSpinnerAdapter(new String[] {
                getString(R.string.pay1), getString(R.string.pay2), getString(R.string.pay3)}));

        // Shows the terms text in a dialog; it does not tick the checkbox.
        findViewById(R.id.cgvBt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(CheckoutActivity.this)
                        .setTitle(R.string.cgv_title)
                        .setMessage(R.string.cgv)
                        .setPositiveButton(R.string.ok, null)
                        .show();
            }
        });
        findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirm();
            }
        });
    }

    /**
     * Both spinners share this adapter setup, with the platform's closed and drop-down row
     * layouts.
     */
    private ArrayAdapter<String> createSpinnerAdapter(String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /**
     * Trimming makes a field holding only spaces count as empty in confirm.
     */
    private static String text(EditText editText) {
        return editText.getText().toString().trim();
    }

    private void showAlert(int messageId) {
        new AlertDialog.Builder(this)
                .setMessage(messageId)
                .setPositiveButton(R.string.close_bt, null)
                .show();
    }

    /**
     * Shows one alert at a time: missing fields are reported before the unticked terms box, and
     * nothing is sent until both pass.
     */
    private void confirm() {
        // -1 means no salutation button is checked.
        int salutationId = salutation.getCheckedRadioButtonId();
        if (salutationId == -1 || text(firstName).isEmpty() || text(lastName).isEmpty()
                || text(address).isEmpty() || text(zip).isEmpty() || text(city).isEmpty()) {
            showAlert(R.string.error_form_checkout);
            return;
        }
        if (!cgv.isChecked()) {
            showAlert(R.string.alert_cgv);
            return;
        }

        final Map<String, String> order = new HashMap<String, String>();
        // Any checked button other than radio_mister maps to the Mrs string.
        order.put("salutation", getString(salutationId == R.id.radio_mister ? R.string.salutation_mr : R.string.salutation_mrs));
        order.put("first_name", text(firstName));
        order.put("last_name", text(lastName));
        order.put("address", text(address));
        order.put("zip", text(zip));
        order.put("city", text(city));
        order.put("country", String.valueOf(country.getSelectedItem()));
        order.put("payment", String.valueOf(payment.getSelectedItem()));

        // The map is final so the callback can pass it to showBill after the server answers.
        Api.placeOrder(this, ShoppingState.session, order, new ApiCallbackWithErrorHandling<JSONObject>() {
            @Override
            public void onResult(JSONObject result) {
                // The server emptied the cart with the order.
                ShoppingState.cart = new Cart();
                // In the shop flow the bill replaces the form on this same screen.
                if (showSuccess) {
                    showBill(order, result);
                    refreshView();
                } else {
                    // Refreshes before leaving, so this screen reflects the now empty cart.
                    refreshView();
                    ViewUtils.startAccountActivity(CheckoutActivity.this);
                }
            }
        });
    }

    /**
     * Rebuilds this screen as the bill: a header with the address block, order date and payment,
     * then one row per cart line, then the total.
     */
    private void showBill(Map<String, String> order, JSONObject result) {
        // The base classes wrap the bill in a fresh frame, so refreshView must follow.
        setContentView(R.layout.activity_shop_cart_success);

        ListView articles = (ListView) findViewById(R.id.articles_list);
        LayoutInflater inflater = LayoutInflater.from(this);

        // Inflated against the list without attaching, so the list's layout parameters apply when
        // it is added as a header.
        View header = inflater.inflate(R.layout.activity_shop_cart_success_header, articles, false);
        ((TextView) header.findViewById(R.id.invoice_bill_to)).setText(
                order.get("salutation") + " " + order.get("first_name") + " " + order.get("last_name") + "\n"
                + order.get("address") + "\n"
                + order.get("zip") + " " + order.get("city") + "\n"
                + order.get("country"));
        ((TextView) header.findViewById(R.id.invoice_order_date)).setText(result.optString("date"));
        ((TextView) header.findViewById(R.id.invoice_payment_method)).setText(order.get("payment"));
        // The header takes no data and cannot be selected.
        articles.addHeaderView(header, null, false);

        View footer = inflater.inflate(R.layout.activity_shop_cart_success_footer, articles, false);
        // The server's total wins; if the reply lacks total_price, the cart's own total is shown
        // instead.
        double total = result.optDouble("total_price", cart.total_price);
        ((TextView) footer.findViewById(R.id.invoice_total)).setText(getString(R.string.total_price, total));
        articles.addFooterView(footer, null, false);

        // The lines come from the cart field, not the just emptied shared cart.
        articles.setAdapter(new BillCartContentsAdapter(this, cart.articles, null));
    }
}
