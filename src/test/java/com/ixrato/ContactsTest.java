/*
 * Checks the contacts screens. Each card on ContactsActivity opens ContactsListActivity for a
 * category id from 1 to 4, and its rows must match what the backend returns when asked directly
 * for that phone and id. A tap on a row shows a confirm dialog and then dials: at once if
 * CALL_PHONE is granted, otherwise after the permission request's result. An unknown category
 * makes the list show the backend's message and finish.
 */
package com.ixrato;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ContactsTest extends AppTest {

    /** Each card lists its category's contacts from the backend; a tap confirms, then dials. */
    @Test
    public void cardsListTheirCategoryAndATapDials() throws Exception {
        ContactsActivity contacts = Robolectric.buildActivity(ContactsActivity.class).setup().get();
        // cards, labels and contact_id i + 1 are matched by index, so card 0 is category 1.
        int[] cards = {R.id.school_cardview, R.id.college_cardview, R.id.hospital_cardview, R.id.transport_cardview};
        String[] labels = {"Schools", "Colleges", "Hospitals", "Transport"};
        ContactsListActivity list = null;
        ListView rows = null;
        for (int i = 0; i < cards.length; i++) {
            contacts.findViewById(cards[i]).performClick();
            list = Robolectric.buildActivity(ContactsListActivity.class,
                    shadowOf(contacts).getNextStartedActivity()).setup().get();
            assertEquals(labels[i], text(list.findViewById(android.R.id.content), R.id.contactlist_headertv));
            // The expected rows are fetched with the same phone_uuid the app sends, since the
            // backend keeps its state per phone.
            JSONArray expected = BackendCall.post("webservices/getContacts.php",
                    "phone_uuid", PHONE_UUID, "contact_id", String.valueOf(i + 1)).getJSONArray("contacts");
            // shown is a fixed local for the lambda; rows keeps the last category's list for the
            // call checks below.
            ListView shown = rows = list.findViewById(R.id.contacts_listview);
            waitUntil(() -> shown.getAdapter() != null);
            assertEquals(expected.length(), shown.getAdapter().getCount());
            for (int j = 0; j < expected.length(); j++) {
                JSONObject c = expected.getJSONObject(j);
                // Rows are built straight from the adapter, so no layout pass is needed.
                View row = shown.getAdapter().getView(j, null, shown);
                assertEquals(c.getString("name"), text(row, R.id.contact_name));
                // The address line joins address, city and pincode, each separated by a comma and
                // a space.
                assertEquals(c.getString("address") + ", " + c.getString("city") + ", " + c.getString("pincode"),
                        text(row, R.id.contact_address));
                assertEquals(c.getString("mobile"), text(row, R.id.contact_mobile));
            }
        }
        assertTrue(Net.askedOverHttps("app.citydirectory.example/webservices/getContacts.php"));

        // with CALL_PHONE granted the confirmed tap dials
        ShadowActivity shadow = shadowOf(list);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        tapAndConfirm(rows);
        Intent call = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:9876514001", call.getDataString());

        // without it, it asks; a refusal only says so, a grant dials
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        tapAndConfirm(rows);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.CALL_PHONE, request.requestedPermissions[0]);
        // Clears any leftover start, so a null next start proves that the refusal dialed nothing.
        shadow.clearNextStartedActivities();
        list.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(null, shadow.getNextStartedActivity());
        assertEquals("Permission to make calls was denied.", ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // A granted result dials the same number as the direct path.
        list.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:9876514001", shadow.getNextStartedActivity().getDataString());
    }

    @Test
    public void unknownCategoryShowsTheBackendsMessageAndGoesBack() {
        Intent intent = new Intent(app, ContactsListActivity.class)
                .putExtra("AJ_CONTACT_ID", "9").putExtra("AJ_CONTACT_LABEL", "Shopping");
        ContactsListActivity list = Robolectric.buildActivity(ContactsListActivity.class, intent).setup().get();
        // isFinishing turns true once the app has handled the error answer.
        waitUntil(list::isFinishing);
        assertEquals("unknown contact_id 9", ShadowToast.getTextOfLatestToast());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void tapAndConfirm(ListView rows) {
        // Builds row 0 afresh and clicks it; this works only if getView attaches the click
        // handler.
        rows.getAdapter().getView(0, null, rows).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to call 9876514001?", text(dialog.getWindow().getDecorView(), android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the OK click posted before the caller reads the started intent or the
        // permission request.
        ShadowLooper.idleMainLooper();
    }
}
