/*
 * Builds the billing helper and shows the two purchase-related alert dialogs. createHelper either
 * returns the fallback helper from BillingHelperBase.create or a BillingHelper bound to the
 * application context, and it returns null when no key string is available. Both dialogs are
 * cancelable and are shown at once on the given Activity. Their "more info" buttons open the same
 * buying-guide page through AppUtils.openUri, and the confirmation dialog offers its proceed
 * button only when a Runnable is supplied.
 */
package com.lannora.billing.google;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import billing.iab.BillingHelperBase;
import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.lib.common.R;

public abstract class BillingDialogs {
    private static final String TAG = "h";
    
    public static BillingHelperBase createHelper(Context ctx) {
        // When isNotSpecialDevice reports false, the helper comes from BillingHelperBase.create
        // with the caller's context unchanged, so no key lookup happens.
        if (!AppUtils.isNotSpecialDevice(ctx)) {
            // billing requires GPS which not all devices have
            FileLog.info(TAG, "using dummy helper because GPS unavailable");
            return BillingHelperBase.create(ctx);
        }
        ctx = AppUtils.getApplicationContextSafe(ctx);
        // The string from getCurrentDataSourceName is what gets passed as the public key; a null
        // result means no helper at all, so callers must handle null.
        String publicKey = AppUtils.getCurrentDataSourceName(ctx);
        if (publicKey == null) return null;
        return new BillingHelper(ctx, publicKey);
    }
    
    public static void showChinaPurchaseWarning(final Activity act) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle(R.string.title_no_billing_china);
        builder.setCancelable(true);
        builder.setMessage(R.string.message_no_billing_china);
        builder.setPositiveButton(R.string.more_info, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openBuyingGuide(act, dialog, which);
            }});
        // The neutral button has no listener, so pressing it only dismisses the dialog.
        builder.setNeutralButton(android.R.string.cancel, null);
        builder.show();
    }
    
    public static void showPurchaseConfirmation(final Activity act, final Runnable runOnConfirm) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setIcon(AppEdition.HANPING_CHINESE_DICT_PRO.iconResId);
        builder.setTitle(R.string.pro_purchase_title);
        builder.setCancelable(true);
        builder.setMessage(R.string.pro_purchase_message);
        // With a null Runnable the dialog has no proceed button, leaving only "more info" plus
        // back or outside-touch cancel.
        if (runOnConfirm != null)
            builder.setNeutralButton(R.string.pro_purchase_proceed, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    runOnConfirm(runOnConfirm, dialog, which);
                }});
        
        builder.setPositiveButton(R.string.more_info, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openBuyingGuideFromNeutral(act, dialog, which);
            }});
        builder.show();
    }

    private static void openBuyingGuide(Activity act, DialogInterface dialog,
            int which) {
        AppUtils.openUri(Uri.parse("https://dictionary.example/buying-apps-in-china"), act);
    }

    private static void runOnConfirm(final Runnable runOnConfirm,
            DialogInterface dialog, int which) {
        runOnConfirm.run();
    }

    private static void openBuyingGuideFromNeutral(Activity act,
            DialogInterface dialog, int which) {
        AppUtils.openUri(Uri.parse("https://dictionary.example/buying-apps-in-china"), act);
    }
}
