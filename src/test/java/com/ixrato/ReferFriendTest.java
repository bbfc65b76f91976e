/*
 * Follows a referral from the owner's share to the friend's install. The owner's screen shares a
 * store link carrying the code, installWithReferrer delivers that code as the store's
 * INSTALL_REFERRER broadcast, splashServiceStart launches the splash, which asks for
 * MarkReferralCodeUsageService, and runService runs that service until it stops. markPending reads
 * the AJ_IS_REF_CODE_MARK_PENDING flag, which decides whether a later splash sends the code again.
 * Order matters: the receiver must store the code before the splash reads it, and the service must
 * finish before the flag and the owner's wallet are checked.
 */
package com.ixrato;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.ixrato.services.InstallReferrerReceiver;
import com.ixrato.services.MarkReferralCodeUsageService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import static com.ixrato.BackendCall.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sharing this phone's referral code, and a new install reporting the code it came with. */
public class ReferFriendTest extends AppTest {

    /** The store's part: the INSTALL_REFERRER broadcast, to the receiver the manifest names for it. */
    private void installWithReferrer(String referrer) {
        // setPackage limits resolution to this app. The query only proves that the manifest maps
        // the action to InstallReferrerReceiver, so the receiver is then invoked directly.
        Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", referrer);
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(broadcast, 0);
        assertEquals(InstallReferrerReceiver.class.getName(), receivers.get(0).activityInfo.name);
        new InstallReferrerReceiver().onReceive(app, broadcast);
    }

    /** Starts the splash as the launcher does; the service start it asks for, if any. */
    private Intent splashServiceStart() {
        // Granting READ_PHONE_STATE first lets the splash get past the permission request instead
        // of stopping to ask.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Returns null when the splash started no service, which the tests use to show that the
        // code is not sent again.
        return shadowOf(app).getNextStartedService();
    }

    /** Runs MarkReferralCodeUsageService as the host would and waits until it has stopped itself. */
    private static void runService(Intent start) {
        ServiceController<MarkReferralCodeUsageService> service =
                Robolectric.buildService(MarkReferralCodeUsageService.class, start).create().startCommand(0, 1);
        waitUntil(() -> shadowOf(service.get()).isStoppedBySelf());
    }

    private boolean markPending() {
        return SharedPreferencesHelper.getSharedPreferenceBoolean(app, "AJ_IS_REF_CODE_MARK_PENDING", false);
    }

    @Test
    public void sharedCodeReachesNewInstallAndCreditsItsOwner() {
        String owner = BackendCall.newPhone("refer-owner-");
        ActivityController<ReferFriendActivity> controller =
                Robolectric.buildActivity(ReferFriendActivity.class).create().start().postCreate(null);
        ReferFriendActivity refer = controller.get();
        // no code yet: the button does nothing
        refer.findViewById(R.id.btnRefer).performClick();
        assertNull(shadowOf(refer).getNextStartedActivity());

        controller.resume().visible();
        // After resume the test waits for the latest dialog to close, which it takes as the sign
        // that the code has been loaded.
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        refer.findViewById(R.id.btnRefer).performClick();
        Intent chooser = shadowOf(refer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        String text = chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT);
        // The link is cut from the share text at its https start. It must equal the store link
        // with referrer set to the code that the backend returns for the owner's phone.
        String link = text.substring(text.indexOf("https://"));
        String code = post("ServiceRefer", "action", "GET_REFERRAL_CODE", "phone_uuid", owner)
                .optString("referral_code");
        assertEquals("https://play.google.com/store/apps/details?id=com.ixrato&referrer=" + code, link);

        // a friend's phone installs from the link: the store hands it the code
        BackendCall.newPhone("refer-friend-");
        // The referrer query parameter of the shared link is exactly what the store would hand the
        // new install.
        installWithReferrer(Uri.parse(link).getQueryParameter("referrer"));
        Intent start = splashServiceStart();
        assertEquals(MarkReferralCodeUsageService.class.getName(), start.getComponent().getClassName());
        // The splash passes the stored code to the service in the REFERRAL_CODE extra.
        assertEquals(code, start.getStringExtra("REFERRAL_CODE"));
        runService(start);
        assertFalse(markPending());
        // 200.00 is the 150.00 a new phone starts with in WalletTest plus one referral credit of
        // 50.
        assertEquals("200.00", post("ServiceWallet", "action", "GET_WALLET_DETAILS", "phone_uuid", owner)
                .optString("wallet_amount"));

        // reported once: the next start does not send it again
        assertNull(splashServiceStart());
    }

    @Test
    public void refusedCodeStaysPendingForTheNextStart() {
        BackendCall.newPhone("refer-unknown-");
        // A code the backend does not know, so the mark is refused.
        installWithReferrer("ZZ0000");
        runService(splashServiceStart());
        // After a refused mark the flag stays set, and the next splash sends the same code again.
        assertTrue(markPending());
        assertEquals("ZZ0000", splashServiceStart().getStringExtra("REFERRAL_CODE"));
    }
}
