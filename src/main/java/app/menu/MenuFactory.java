/*
 * Builds the standard entries of an app menu into a caller's list: about, version, optional
 * promotion, brand settings, newsletter signup and a help row. Each factory method returns a
 * ListItem or returns null when its feature is unavailable, and callers add only non-null results.
 * Most items are anonymous SummaryItem or TitledItem subclasses that hold the Activity and read
 * strings and app state when bound. The debug item keeps its own tap counter in instance fields,
 * so one instance must stay in the list for its taps to accumulate.
 */
package app.menu;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;

import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.AppStoreLauncher;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.BuildConfigReader;
import com.lannora.dictroid.util.DictionaryItem;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.NewsletterSubscriber;
import com.lannora.dictroid.util.RatePrompter;
import com.lannora.dictroid.util.SupportEmail;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;
import com.lannora.dictroid.util.UserPreferences;
import com.lannora.lib.common.R;

import java.util.Collection;
import java.util.List;

import com.google.android.gms.common.GoogleApiAvailability;

public abstract class MenuFactory {
    
    /**
     * Used as the log tag for FileLog messages from this class.
     */
    private static final String tag = "f";

    public static void addDefaultItems(int newsletterRequestCode, List<ListItem> result,
            Activity context) {
        addItems(null, newsletterRequestCode, result, context);
    }

    /**
     * @param promoItem
     *            item to promote, or null for default
     */
    public static void addItems(ListItem promoItem, int newsletterRequestCode,
            List<ListItem> result, Activity context) {
        // Order of addition sets the menu order: about, version, promo, settings, newsletter, then
        // help. A caller-supplied promo item is always added, while the default one is added only
        // if non-null.
        result.add(createAboutItem(context));
        result.add(createVersionItem(context));
        if (promoItem == null) {
            promoItem = createPromoItem(context);
            if (promoItem != null) result.add(promoItem);
        } else {
            result.add(promoItem);
        }
        addSettingsItems(result, context);
        ListItem newsletterItem = createNewsletterItem(newsletterRequestCode, context);
        if (newsletterItem != null) result.add(newsletterItem);
        ListItem helpItem = createHelpItem(context);
        if (helpItem != null) result.add(helpItem);
    }

    /**
     * Adds whatever items the edition's brand supplies. It returns without adding anything if
     * either the edition or its brand is null.
     */
    public static void addSettingsItems(Collection<ListItem> result, Activity context) {
        AppEdition app = AppEdition.fromContext(context);
        if (app == null) return;
        final SupportEmail brand = app.getBrand();
        if (brand == null) return;
        brand.addMenuItems(result, context);
    }

    /**
     * Builds a row where seven taps, each within 3000 ms of the one before, toggle the debug
     * settings preference. activationCallback runs after the toggle and may be null.
     */
    public static ListItem createDebugItem(final Runnable activationCallback, final Activity context) {
        return new SummaryItem(LayoutInflater.from(context)) {

            private long lastTapTime = -1;
            private int tapCount = -1;
            // Cached preference value, re-read at each reset so the toast text names the state the
            // next toggle will produce.
            private boolean debugEnabled = UserPreferences.getInstance(context)
                    .isDebugSettingsEnabled();

            @Override
            public boolean isClickable() {
                return true;
            }

            @Override
            public CharSequence getSummary() {
                return context.getString(R.string.tap_for_debug_prompt_pref);
            }

            @Override
            public CharSequence getTitle() {
                return AppEdition.getFullName(context);
            }

            @Override
            public void onClick(View v) {
                long currentTime = SystemClock.uptimeMillis();
                boolean conseceutive = currentTime - lastTapTime <= 3000;
                // A gap over 3000 ms starts a new sequence. For example, taps at 0, 1000, 2000 and
                // 5500 ms leave tapCount at 1 after the last tap.
                if (!conseceutive) {
                    tapCount = 0;
                    debugEnabled = UserPreferences.getInstance(context)
                            .isDebugSettingsEnabled();
                }
                tapCount++;
                lastTapTime = currentTime;
                int remaining = 7 - tapCount;
                if (remaining > 0) {
                    // Toasts appear only once four or fewer taps remain, which is taps three
                    // through six of a run.
                    if (remaining <= 4)
                        Toaster.showToast(context,
                                "You are now " + remaining + " steps from Debug "
                                        + (debugEnabled ? "disabled" : "enabled"));
                } else {
                    Toaster.showToast(context,
                            "Debug settings " + (debugEnabled ? "disabled" : "enabled") + "!");
                    // Only the seventh tap toggles the setting. Further quick taps give remaining
                    // below zero and only repeat the toast, because debugEnabled is not re-read
                    // until a reset.
                    if (remaining == 0) {
                        UserPreferences.getInstance(context).setDebugSettingsEnabled(!debugEnabled);
                        if (activationCallback != null) activationCallback.run();
                    }
                }
            }
        };
    }

    public static AboutItem createAboutItem(Activity context) {
        return new AboutItem(context);
    }

    public static ListItem createBuyAppsItem(Activity context) {
        // Returns null when the availability check returns 0, which is ConnectionResult.SUCCESS.
        // The row is offered only when that check reports another status.
        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == 0) return null;
        Uri uri = Uri.parse("https://dictionary.example/buying-apps-in-china");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        return new IntentItem(R.string.buy_purchased_apps_pref, R.string.buy_in_china_desc, intent,
                context);
    }

    public static ListItem createUriItem(DictionaryItem source, Activity context) {
        return new UriItem(source, context);
    }

    /**
     * Returns null and logs when NewsletterSubscriber finds no Google account or services.
     * Otherwise it returns a row whose tap passes the request code unchanged to pickAccount.
     */
    private static ListItem createNewsletterItem(final int newsletterRequestCode,
            final Activity context) {
        if (!NewsletterSubscriber.hasGoogleAccountAndServices(context)) {
            FileLog.info(tag, "Newsletter item unavailable (probably because no way to pick "
                    + "Google account)");
            return null;
        }
        return new TitledItem(R.string.signup_newsletter, R.string.signup_newsletter_desc, context) {

            @Override
            public boolean isClickable() {
                return true;
            }

            @Override
            public void onClick(View v) {
                NewsletterSubscriber.pickAccount(newsletterRequestCode, context);

            }
        };
    }

    public static ListItem createVersionItem(final Activity context) {
        return new SummaryItem(LayoutInflater.from(context)) {

            @Override
            public boolean isClickable() {
                return true;
            }

            @Override
            public CharSequence getSummary() {
                // Summary is the package's versionName, plus the installer's display name in
                // parentheses for non-Google stores. For example, "3.2" with label "Store" gives
                // "3.2 (Store)". The name is left off when there is no launcher, no store, the
                // store is GOOGLE, or the label is blank.
                String versionName = AppUtils.getOwnPackageInfo(context).versionName;
                CharSequence installerLabel = null;
                AppStoreLauncher appStoreLauncher = AppStoreLauncher.getInstance(context);
                AppStoreLauncher.AppStore installer = appStoreLauncher == null ? null : appStoreLauncher.store;
                if (installer != null && installer != AppStoreLauncher.AppStore.GOOGLE)
                    installerLabel = installer.getDisplayName(context);
                return TextHelper.isBlank(installerLabel) ? versionName
                        : versionName + " (" + installerLabel + ")";
            }

            @Override
            public CharSequence getTitle() {
                return context.getString(R.string.version_pref);
            }

            @Override
            public void onClick(View v) {
                AppUtils.showReleaseNotesDialog(context);
            }
        };
    }

    /**
     * Returns null when no support intent can be built. Otherwise it returns one row of three icon
     * views, each with its own click action and content description.
     */
    public static LayoutItem createHelpItem(final Activity context) {
        final Intent contactIntent = SupportEmail.createSupportIntent(context);
        if (contactIntent == null) return null;
        return new LayoutItem(R.layout.single_icon_row, LayoutInflater.from(context)) {

            private void bindContactItem(View item) {
                item.setContentDescription(context.getString(R.string.contact_prompt_pref));
                // The contact intent is built once when the item is created and reused on each
                // tap.
                item.setOnClickListener(v -> openIntent(contactIntent, context, v));
            }

            private void bindHelpItem(View item) {
                item.setContentDescription(context.getString(R.string.help_pref));
                item.setOnClickListener(v -> openFaq(context, v));
            }

            private void bindRateItem(View item) {
                item.setContentDescription(context.getString(R.string.rate_prompt_pref));
                item.setOnClickListener(v -> openRating(context, v));
            }

            private static void openRating(Activity context, View v) {
                AppUtils.openFacebookPageFromResources(R.string.rate_link_pref,
                        R.string.rate_facebook_page, context);
            }

            private static void openIntent(Intent intent, Activity context, View v) {
                AppUtils.startActivitySafely(intent, context);
            }

            private static void openFaq(Activity context, View v) {
                Intent intent = AppUtils.createYouTubeChannelIntent(
                        context.getString(R.string.how_to_video_channel_title_pref),
                        context.getString(R.string.how_to_video_channel_id_pref), context);
                AppUtils.startActivitySafely(intent, context);

            }

            @Override
            public boolean isClickable() {
                return false;
            }

            @Override
            public void bindView(View root) {
                // The views come from R.layout.single_icon_row and are looked up by id on each
                // bind, so recycled rows get fresh listeners.
                bindContactItem(root.findViewById(R.id.contact_item));
                bindRateItem(root.findViewById(R.id.rate_item));
                bindHelpItem(root.findViewById(R.id.faq_item));
            }

            @Override
            public void onClick(View v) {
            }
        };
    }

    public static ListItem createShareItem(final Activity context) {
        // Offered only when AppUtils.isChinaVpnBlocking is true; otherwise null.
        if (!AppUtils.isChinaVpnBlocking(context)) return null;
        return new SummaryItem(LayoutInflater.from(context)) {

            @Override
            public boolean isClickable() {
                return true;
            }

            @Override
            public CharSequence getSummary() {
                return context.getString(R.string.buy_in_china_desc);
            }

            @Override
            public CharSequence getTitle() {
                return context.getString(R.string.get_tunnel_pref);
            }

            @Override
            public void onClick(View v) {
                AppUtils.showExpressVpnDialog(context);
            }
        };
    }

    /**
     * Returns null if getting the launcher throws or gives null, if its store supports at most one
     * feature, or if there is no developer intent. Otherwise it returns an IntentItem that opens
     * the developer intent.
     */
    public static ListItem createPromoItem(final Activity context) {

        AppStoreLauncher appStoreLauncher = null;
        try {
            appStoreLauncher = AppStoreLauncher.getInstance(context);
            if (appStoreLauncher == null) return null;
        } catch (Exception e) {
            return null;
        }
        if (appStoreLauncher.store.getSupportedFeatures().size() <= 1) return null;
        Intent devIntent = appStoreLauncher.getDeveloperIntent();
        if (devIntent == null) return null;
        return new IntentItem(R.string.preferences_pref, R.string.preferences_desc,
                devIntent, context);
    }

    public static class AboutItem extends SummaryItem {

        private final Activity context;

        public AboutItem(Activity context) {
            super(LayoutInflater.from(context));
            this.context = context;
        }

        @Override
        public boolean isClickable() {
            return true;
        }

        @Override
        public CharSequence getSummary() {
            // The rating prompt replaces the default text only for the pro app, and only when the
            // prompter exists and its flags have the bit with value 4 set. Otherwise the summary
            // is the all-rights text formatted with the installer label.
            RatePrompter prompter = RatePrompter.getInstance(context);
            boolean ratePrompter = AppEdition.isProApp(context) && prompter != null
                    && ((prompter.getFlags() & 4) != 0);
            return ratePrompter ? context.getString(R.string.support_by_rating_prompt_pref)
                    : context.getString(R.string.all_rights_reserved_pref,
                            AppUtils.getInstallerLabel(context).toString());
        }

        @Override
        public CharSequence getTitle() {
            // Debug builds get " (debug)" appended to the full name. When the build config reader
            // is null, no suffix is added.
            String result = AppEdition.getFullName(context);
            BuildConfigReader buildConfig = BuildConfigReader.getInstance(context);
            String suffix = "";
            if (buildConfig != null) {
                if (buildConfig.isDebug()) suffix += "debug";
            }
            if (suffix.length() > 0) result += " (" + suffix + ")";
            return result;
        }

        @Override
        public void onClick(View v) {
            // A null settings intent makes the tap do nothing.
            Intent intent = AppUtils.createAppSettingsIntent(context);
            if (intent != null) AppUtils.startActivitySafely(intent, context);
        }
    }

    /**
     * Adapts a DictionaryItem into a row: the item's title and subtitle are shown, and its
     * listener or URIs are used on tap.
     */
    private static class UriItem extends SummaryItem {

        private final DictionaryItem source;

        private final Activity context;

        UriItem(DictionaryItem source, Activity context) {
            super(LayoutInflater.from(context));
            this.source = source;
            this.context = context;
        }

        @Override
        public boolean isClickable() {
            // Clickable if any of the four actions exists, even when only secondary or tertiary
            // URIs are set and only a long click would use them.
            return source.getClickListener() != null || source.getPrimaryUri() != null
                    || source.getSecondaryUri() != null || source.getTertiaryUri() != null;
        }

        @Override
        public CharSequence getSummary() {
            return source.getSubtitle();
        }

        @Override
        public CharSequence getTitle() {
            return source.getTitle();
        }

        @Override
        public void onClick(View v) {
            // A source click listener takes priority. Only without one is the primary URI opened,
            // and it may be null.
            View.OnClickListener clickListener = source.getClickListener();
            if (clickListener != null) {
                clickListener.onClick(v);
                return;
            } else {
                AppUtils.openUri(source.getPrimaryUri(), context);
            }
        }

        @Override
        public void onLongClick(View v) {
            Uri secondary = source.getSecondaryUri();
            // Long click opens the secondary URI, or the tertiary URI if there is no secondary.
            AppUtils.openUri(secondary != null ? secondary : source.getTertiaryUri(), context);
        }
    };
}
