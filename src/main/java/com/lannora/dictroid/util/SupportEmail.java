/*
 * Builds and starts support email intents, choosing the recipient address from the constant that
 * the app edition maps to. sendEmail and sendEmailDirect go through buildEmailIntent. When debug
 * settings are on and setup info is wanted, it attaches a zipped setup-info file. Otherwise it
 * writes the environment info and any extra content into the body, then picks between a mailto
 * chooser and a ShareCompat send intent. sendEmailWithFile attaches a given file instead, and
 * addMenuItems adds feedback and support entries to a menu list.
 */
package com.lannora.dictroid.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.core.app.ShareCompat;

import com.lannora.lib.common.AppResources;

import app.analytics.AnalyticsFacade;
import app.menu.DataIntentItem;

import java.io.File;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Enumeration for different kinds of email support link targets.
 */
public enum SupportEmail {
    /**
     * Each constant holds the string resource of its support address. A labelResId of 0 makes the
     * builder methods return null and drops the support menu item.
     */
    HANPING(AppResources.StringRes.support_email_primary), GENERIC(AppResources.StringRes.support_email_generic);
    private static final String TAG =
            SupportEmail.class.getSimpleName();

    public static boolean sendEmail(String subject, String content, Context context) {
        return sendEmailInternal(subject, content, true, context);
    }

    private static boolean sendEmailInternal(String subject, String content, boolean includeSetup,
            Context context) {
        RatePrompter rp = RatePrompter.getInstance(context);
        // inApp stays null when there is no RatePrompter. Otherwise it is false only for a pro app
        // whose prompter flags have bit 4 set: flags 5 (5 & 4 = 4) gives false, while flags 3
        // gives true.
        Boolean inApp = rp == null ? null :
                !(AppEdition.isProApp(context) && (rp.getFlags() & 4) != 0);
        // skipDebugInfo is true unless debug settings are enabled, so the zip attachment path is
        // taken only with debug settings on.
        Intent intent = buildEmailIntent(!UserPreferences.getInstance(context).isDebugSettingsEnabled(), inApp, subject, content, includeSetup, context);
        // A failed start shows an error toast and returns false.
        boolean success = AppUtils.startActivitySafely(intent, context);
        if (!success) {
            Toaster.showResToast(context, AppResources.StringRes.error_with_message, "No app to send email");
        }
        return success;
    }

    public static boolean sendEmailWithFile(String subject, String content, File archiveFile, Activity activity) {
        Intent intent = createAttachmentIntent(subject, content, archiveFile, activity);
        if (intent == null) {
            return false;
        }
        boolean success = AppUtils.startActivitySafely(intent, activity);
        if (!success) {
            Toaster.showResToast(activity, AppResources.StringRes.error_with_message, "No app to send file by email");
        }
        return success;
    }

    /**
     * Sends without the setup information.
     *
     * @param subject
     * @param content
     */
    public static boolean sendEmailDirect(String subject, String content, Context context) {
        return sendEmailInternal(subject, content, false, context);
    }

    public static ShareCompat.IntentBuilder createEmailBuilder(
            Context context, String subject, String content) {
        Activity activity = AppUtils.requireActivity(context);
        int labelResId = detectType(activity).labelResId;
        if (labelResId == 0) {
            return null;
        }
        String address = context.getString(labelResId);
        String markedSubject = AppEdition.getTitle(context);
        // Unless the lowercased subject already contains the marker word checked here, the app
        // title is appended, e.g. "Bug" becomes "Bug (Title)".
        if (!subject.toLowerCase(Locale.US).contains("hanping")) {
            subject += " (" + markedSubject + ")";
        }
        // The message/rfc822 type marks the content as an email message for the share targets.
        return ShareCompat.IntentBuilder.from(activity).setType("message/rfc822")
                .setEmailTo(new String[]{address}).setSubject(subject).setText(content)
                .setChooserTitle(AppResources.StringRes.send_email_title);
    }

    private static Intent createEmailIntent(String subject, String content, Context context) {
        int labelResId = detectType(context).labelResId;
        if (labelResId == 0) {
            return null;
        }
        String address = context.getString(labelResId);
        // A mailto SENDTO uri is set, and the address is also given as EXTRA_EMAIL.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts(
                "mailto", address, null));
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{address});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, content);
        return emailIntent;
    }

    public static SupportEmail detectType(Context context) {
        AppEdition edition = AppEdition.fromContext(context);
        return edition == null ? GENERIC : edition.getBrand();
    }

    final int labelResId;

    private SupportEmail(int labelResId) {
        this.labelResId = labelResId;
    }

    public static Intent createAttachmentIntent(String subject, String content, File attachmentFile, Context context) {
        ShareCompat.IntentBuilder builder =
                createEmailBuilder(context, subject, content);
        // If no content uri can be made, a warning is logged and a toast shown, and the intent is
        // still returned, just without the attachment.
        Uri contentUri = FileUris.getUriForFile(attachmentFile, context);
        if (contentUri == null) {
            FileLog.warning(TAG, "Unable get content uri for file: " + attachmentFile);
            Toaster.showToast(context, "Unable to add email attachment");
        } else {
            builder.addStream(contentUri);
        }
        return builder.getIntent();
    }

    private static Intent buildEmailIntent(boolean skipDebugInfo, Boolean inApp, String subject, String debugContent, boolean includeInfo,
            Context context) {
        if (subject == null) {
            subject = AppEdition.getTitle(context);
        }
        String message = "Please enter comments/bugs here:\n\n\n";
        Intent shareIntent = null;
        if (!skipDebugInfo && includeInfo) {
            // This attachment branch runs only with debug settings on and setup info requested. If
            // no zip file is written, it falls through to the text body below.
            File diagnosticZipFile = AnalyticsFacade.writeSetupInfoFile(inApp, debugContent, context);

            if (diagnosticZipFile != null) {
                shareIntent = createAttachmentIntent(subject, message, diagnosticZipFile, context);
            }
        }
        if (shareIntent == null) {
            Map systemInfo = AnalyticsFacade.collectEnvironmentInfo(inApp, context);

            // sendEmailDirect passes includeInfo as false, so its body omits the setup map.
            if (includeInfo) {
                message += "\nInformation about your setup (feel free to remove items you " +
                        "do not wish to include):\n\n" + systemInfo.toString();
            }
            // if there is some debug content, include it as well
            if (!TextHelper.isBlank(debugContent)) {
                message += "\n\n" + debugContent;
            }
            shareIntent = createChooserIntent(subject, message, context);
        }
        return shareIntent;
    }

    static Intent createChooserIntent(String subject, String message, Context context) {
        // Uses a chooser around the mailto intent when some app can handle it; otherwise the
        // ShareCompat send intent is used.
        Intent emailIntent = createEmailIntent(subject, message, context);
        if (AppUtils.isIntentResolvable(emailIntent, context)) {
            return Intent.createChooser(emailIntent, context.getString(AppResources.StringRes.send_email_title));
        } else {
            return createEmailBuilder(context, subject, message).getIntent();
        }
    }

    public static Intent createSupportIntent(Context context) {
        // Only packages whose name contains the marker word get a follow intent; all others get
        // null.
        if (!context.getPackageName().contains("hanping")) {
            return null;
        }
        return AppUtils.createTwitterFollowIntent(context.getString(AppResources.StringRes.follow_screen_name),
                context.getString(AppResources.StringRes.follow_user_id), context);
    }

    public void addMenuItems(Collection menuItems, Activity activity) {
        menuItems.add(new DataIntentItem(AppResources.StringRes.feedback_title, AppResources.StringRes.feedback_summary, activity));
        // The feedback item is always added; the support item only when this constant has an
        // address resource.
        if (labelResId != 0) {
            menuItems.add(new DataIntentItem(AppResources.StringRes.support_title, labelResId,
                    activity) {
                @Override
                public void onClick(View v) {
                    String appName = AppEdition.getTitle(activity);
                    // The subject names the app when its title is known, e.g. "Support request for
                    // X"; null content means no debug text is added.
                    String message = TextHelper.isBlank(appName) ? "Support request" : "Support request for " + appName;
                    sendEmail(message, null, activity);
                }
            });
        }
    }
}
