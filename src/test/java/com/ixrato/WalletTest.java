/*
 * Checks the wallet screen against the backend: the balance it shows, the redeem dialog and its
 * field checks, the minimum of 100, and the registered shops list with its call button. shown
 * polls the balance text until it matches; submit fills in the MaterialDialog and presses its
 * positive button; shownRedeemCode waits for the AlertDialog reporting the code and strips its
 * fixed prefix. A new phone starts at 150.00, a redeem takes it to 0.00, and the minimum test
 * reaches exactly 100 through two referral credits of 50 posted straight to the backend. The
 * redeem dialog fills in the last name, mobile and email it accepted.
 */
package com.ixrato;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.ixrato.BackendCall.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The wallet balance, redeeming it through the dialog, and the registered shops. */
public class WalletTest extends AppTest {

    /** Waits for the wallet to show the balance the backend holds for this phone. */
    private static WalletActivity shown(WalletActivity wallet, String balance) {
        TextView text = wallet.findViewById(R.id.tvAvailWalletBalance);
        // The text must match in full, prefix included; for 150.00 that is "Wallet balance:
        // 150.00".
        waitUntil(() -> ("Wallet balance: " + balance).equals(text.getText().toString()));
        return wallet;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Fills the redeem dialog and taps its Redeem button. */
    private static void submit(MaterialDialog dialog, String name, String mobile, String email) {
        ((EditText) dialog.findViewById(R.id.et_name)).setText(name);
        ((EditText) dialog.findViewById(R.id.et_mobile)).setText(mobile);
        ((EditText) dialog.findViewById(R.id.et_email)).setText(email);
        // Validation runs on this press: a bad entry keeps the dialog open with an error on its
        // field, and a good one closes it.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** The redeem code the alert shows once the backend has answered. */
    private static String shownRedeemCode() {
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        String message = text(ShadowDialog.getLatestDialog(), android.R.id.message);
        // The message doubles as the failure text; the prefix is 20 characters, and everything
        // after it is the code.
        assertTrue(message, message.startsWith("Your redeem code is "));
        return message.substring("Your redeem code is ".length());
    }

    @Test
    public void redeemShowsBackendCodeThenOnlyToastsBelowMinimum() {
        String phone = BackendCall.newPhone("wallet-");
        ActivityController<WalletActivity> controller = Robolectric.buildActivity(WalletActivity.class).setup();
        WalletActivity wallet = shown(controller.get(), "150.00");
        wallet.findViewById(R.id.btnRedeem).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        submit(dialog, "Ravi", "9876543210", "ravi@mail.example");
        // A valid entry closes the dialog before the backend answers; the code then arrives in an
        // alert.
        assertFalse(dialog.isShowing());
        String code = shownRedeemCode();
        // get_transactions asks the backend for the transaction list, whose entry at index 0 must
        // name this redeem by its code.
        JSONObject backend = post("ServiceWallet", "action", "GET_WALLET_DETAILS", "get_transactions", "true",
                "phone_uuid", phone);
        assertEquals("0.00", backend.optString("wallet_amount"));
        assertEquals("redeem " + code, backend.optJSONArray("transactions").optJSONObject(0).optString("reason"));

        // back on the screen the balance is fetched again: below the minimum, only a toast
        controller.pause().resume();
        shown(wallet, "0.00").findViewById(R.id.btnRedeem).performClick();
        assertEquals("A minimum balance of 100 is needed to redeem.", ShadowToast.getTextOfLatestToast());
        // Below the minimum, only a toast appears: no new MaterialDialog opens, so the latest
        // dialog is still the earlier alert.
        assertFalse(ShadowDialog.getLatestDialog() instanceof MaterialDialog);

        // the next redeem's dialog is prefilled from this one
        BackendCall.newPhone("wallet-");
        shown(Robolectric.buildActivity(WalletActivity.class).setup().get(), "150.00").findViewById(R.id.btnRedeem).performClick();
        Dialog next = ShadowDialog.getLatestDialog();
        assertEquals("Ravi", text(next, R.id.et_name));
        assertEquals("9876543210", text(next, R.id.et_mobile));
        assertEquals("ravi@mail.example", text(next, R.id.et_email));
    }

    @Test
    public void dialogAtExactlyMinimumRefusesEachBadEntry() {
        String phone = BackendCall.newPhone("wallet-min-");
        // redeemed once (0), then credited by two referrals of 50: exactly the minimum of 100
        post("ServiceWallet", "action", "GENERATE_REDEEM_CODE", "customer_name", "Ravi",
                "mobile_no", "9876543210", "email", "ravi@mail.example", "phone_uuid", phone);
        String referralCode = post("ServiceRefer", "action", "GET_REFERRAL_CODE", "phone_uuid", phone)
                .optString("referral_code");
        for (int i = 0; i < 2; i++) {
            // Each pass uses a different friend id; two credits of 50 give 0 + 2 × 50 = 100,
            // exactly the minimum.
            post("ServiceRefer", "action", "MARK_REFERRAL_CODE_USED", "referral_code", referralCode,
                    "phone_uuid", phone + "-friend" + i);
        }
        shown(Robolectric.buildActivity(WalletActivity.class).setup().get(), "100.00").findViewById(R.id.btnRedeem).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        // Each row holds the name, mobile and email to enter, the field that must show the error,
        // and the error string. The mobile is refused with a leading 5, with nine digits, or with
        // a country code; the email is refused when empty or without an at sign.
        Object[][] refused = {
                {"", "9876543210", "ravi@mail.example", R.id.et_name, R.string.error_empty_name},
                {"Ravi", "", "ravi@mail.example", R.id.et_mobile, R.string.error_empty_mobile},
                {"Ravi", "5876543210", "ravi@mail.example", R.id.et_mobile, R.string.error_invalid_mobile},
                {"Ravi", "987654321", "ravi@mail.example", R.id.et_mobile, R.string.error_invalid_mobile},
                {"Ravi", "+919876543210", "ravi@mail.example", R.id.et_mobile, R.string.error_invalid_mobile},
                {"Ravi", "9876543210", "", R.id.et_email, R.string.error_invalid_email},
                {"Ravi", "9876543210", "ravi.mail.example", R.id.et_email, R.string.error_invalid_email},
        };
        for (Object[] entry : refused) {
            submit(dialog, (String) entry[0], (String) entry[1], (String) entry[2]);
            assertTrue(dialog.isShowing());
            EditText field = (EditText) dialog.findViewById((int) entry[3]);
            // getError returns a CharSequence that may be null; String.valueOf turns null into
            // "null", so a missing error fails as a plain mismatch.
            assertEquals(app.getString((int) entry[4]), String.valueOf(field.getError()));
        }

        // Ten digits starting with 6 are accepted, whereas the same length starting with 5 was
        // refused above.
        submit(dialog, "Ravi", "6000000000", "ravi@mail.example");
        assertFalse(dialog.isShowing());
        shownRedeemCode();
    }

    @Test
    public void registeredShopsListAndCallOne() {
        WalletActivity wallet = Robolectric.buildActivity(WalletActivity.class).setup().get();
        wallet.findViewById(R.id.tvRegisteredShops).performClick();
        Intent started = shadowOf(wallet).getNextStartedActivity();
        assertEquals(ShopListActivity.class.getName(), started.getComponent().getClassName());

        ShopListActivity shops = Robolectric.buildActivity(ShopListActivity.class, started).setup().get();
        ListView list = shops.findViewById(R.id.shopsListView);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getCount());
        // getView builds row 1, the second shop, straight from the adapter, without the list
        // laying it out.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("City Mobile Centre", ((TextView) row.findViewById(R.id.shop_name)).getText().toString());
        assertEquals("Station Road", ((TextView) row.findViewById(R.id.shop_addr)).getText().toString());

        // without CALL_PHONE the tap only asks for it; with it, the row's shop is called
        ShadowActivity shadowShops = shadowOf(shops);
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        // The row's button carries its own click listener, so tapping it in this detached row
        // still reaches the screen.
        row.findViewById(R.id.btnCall).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowShops.getNextStartedActivity().getAction());
        assertNull(shadowShops.getNextStartedActivity());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // Once granted, the tap places the call directly, with no permission result to deliver.
        row.findViewById(R.id.btnCall).performClick();
        Intent call = shadowShops.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call's data is a tel: URI carrying this row's shop number.
        assertEquals("tel:9876500012", call.getDataString());
    }
}
