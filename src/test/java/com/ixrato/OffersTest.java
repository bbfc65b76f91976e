/*
 * Exercises the offers list, one offer's detail screen and its call button, checking both the
 * screens and the backend. loadedList waits for the RecyclerView adapter, checks the item count,
 * then measures and lays out the list at a fixed 480 by 1600, because RecyclerView creates its
 * child views only during layout; without that step getChildAt(0) would be null. offerViews posts
 * LOG_OFFER_VIEW for offer 1 under a given phone id and returns view_count, which lets the test
 * read the counter before the detail screen logs its own view and again after.
 */
package com.ixrato;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import static com.ixrato.BackendCall.post;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The offers list, one offer's details with its logged view, and calling the shop. */
public class OffersTest extends AppTest {

    /** The offers list once its adapter is set and laid out. */
    private static RecyclerView loadedList(Activity activity, int count) {
        RecyclerView list = activity.findViewById(R.id.offerListView);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(count, list.getAdapter().getItemCount());
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    /**
     * Each call logs a view under the phone it is given and returns the total. The test always
     * passes the same other phone id, so its repeated polls add at most one view between them; for
     * example, if viewsBefore reads 5, the wait ends at 6 only once the detail screen has logged
     * its view.
     */
    private static int offerViews(String phone) {
        return post("ServiceOffer", "action", "LOG_OFFER_VIEW", "offer_id", "1",
                "phone_uuid", phone).optInt("view_count");
    }

    @Test
    public void offerOpensDetailsLogsViewAndCallsShop() {
        // A fresh phone id for this run, so the detail screen's view counts as a new one.
        BackendCall.newPhone("offer-");
        String otherPhone = "offer-other-" + System.nanoTime();
        int viewsBefore = offerViews(otherPhone);

        OffersActivity offers = Robolectric.buildActivity(OffersActivity.class).setup().get();
        // The full list holds 4 offers, and the first row is tapped below.
        RecyclerView list = loadedList(offers, 4);
        assertEquals("10% off on groceries", ((TextView) list.getChildAt(0)).getText().toString());
        list.getChildAt(0).performClick();
        Intent started = shadowOf(offers).getNextStartedActivity();
        assertEquals(OfferDetailsActivity.class.getName(), started.getComponent().getClassName());

        // CALL_PHONE is denied before the detail is built, so the first tap on the call button
        // must ask for it.
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        OfferDetailsActivity detail = Robolectric.buildActivity(OfferDetailsActivity.class, started).setup().get();
        assertEquals("Sharma General Store", detail.getTitle().toString());
        assertEquals("10% off on groceries", ((TextView) detail.findViewById(R.id.offer_title)).getText().toString());
        assertEquals("On bills above 500, till Sunday.", ((TextView) detail.findViewById(R.id.offer_desc)).getText().toString());
        // The address view joins the contact label, the shop name and its place, separated by
        // newlines.
        assertEquals("Contact: \nSharma General Store\nMain Bazaar",
                ((TextView) detail.findViewById(R.id.offer_address)).getText().toString());
        // the view is counted once for this phone
        waitUntil(() -> offerViews(otherPhone) == viewsBefore + 1);

        // without CALL_PHONE the tap asks for it; once granted the shop is called
        ShadowActivity shadowDetail = shadowOf(detail);
        detail.findViewById(R.id.btnCall).performClick();
        // The first started activity is the system's permission request; the second read returning
        // null shows that the tap placed no call.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowDetail.getNextStartedActivity().getAction());
        assertNull(shadowDetail.getNextStartedActivity());
        ShadowActivity.PermissionsRequest request = shadowDetail.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        // The permission result is delivered by hand, with the request's own code and permissions
        // and a granted result, as the system would; the activity then places the call.
        detail.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowDetail.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The call's data is a tel: URI carrying the shop's number.
        assertEquals("tel:9876500011", call.getDataString());
    }

    @Test
    public void shopIdExtraListsOnlyThatShopsOffers() {
        // EXTRA_SHOP_ID set to 2 narrows the list to that shop's single offer.
        OffersActivity offers = Robolectric.buildActivity(OffersActivity.class,
                new Intent(app, OffersActivity.class).putExtra(OffersActivity.EXTRA_SHOP_ID, "2")).setup().get();
        RecyclerView list = loadedList(offers, 1);
        assertEquals("Free screen guard", ((TextView) list.getChildAt(0)).getText().toString());
    }
}
