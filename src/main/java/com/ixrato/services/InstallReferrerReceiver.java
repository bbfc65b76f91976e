/*
 * Only two preference writes happen here: nothing parses the extra or makes a network call. A
 * later broadcast simply overwrites the stored code and sets the pending flag to true again.
 */
package com.ixrato.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.ixrato.SharedPreferencesHelper;
import com.ixrato.utils.JaloreConstants;

/**
 * Receives the store's INSTALL_REFERRER broadcast for a new install. Its "referrer" extra is the
 * referral code of the shared link (referrer=CODE); it is kept as AJ_REF_CODE_INSTALLED and marked
 * pending, so the next splash hands it to MarkReferralCodeUsageService.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferencesHelper.setSharedPreferenceString(context, JaloreConstants.KEY_REF_CODE_INSTALLED,
                intent.getStringExtra("referrer"));
        SharedPreferencesHelper.setSharedPreferenceBoolean(context, JaloreConstants.KEY_IS_REF_CODE_MARK_PENDING, true);
    }
}
