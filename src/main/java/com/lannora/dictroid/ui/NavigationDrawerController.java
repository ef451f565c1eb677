/*
 * Wires a drawer layout and its navigation view so an activity can hand opening, closing, back
 * handling and menu selection to one object. It also fills the drawer header with icons for other
 * app editions. Menu selections and taps on installed-edition icons don't act at once: they store
 * a Runnable in pendingCloseAction and close the drawer. The drawer listener runs that Runnable
 * when the close finishes, and clears it if the drawer opens again. Either an
 * ActionBarDrawerToggle or a plain listener is installed, chosen by enableToggle, and both forward
 * state changes to the overridable onDrawerStateChanged.
 */
package com.lannora.dictroid.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.analytics.AnalyticsFacade;

import com.lannora.dictroid.util.AppEdition;
import com.lannora.dictroid.util.AppLog;
import com.lannora.dictroid.util.AppStoreLauncher;
import com.lannora.dictroid.util.AppUtils;
import com.lannora.lib.common.AppResources;
import com.google.android.material.navigation.NavigationView;

import com.lannora.dictroid.util.BitmapFiles;

import androidx.collection.SimpleArrayMap;

/**
 * Small, opinionated wrapper for a DrawerLayout + NavigationView (and optional
 * toggle). Keeps drawer-specific UI logic in one place so Activities can delegate
 * open/close, item selection and small header behavior.
 */
public abstract class NavigationDrawerController implements NavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = "z1";
    protected final Activity activity;
    protected final DrawerLayout drawerLayout;
    protected NavigationView navigationView;
    /**
     * Null when the controller was built without a toggle; syncToggleState and
     * onConfigurationChanged check for that before using it.
     */
    private final ActionBarDrawerToggle drawerToggle;
    /**
     * Static, so once building the edition icons has run out of memory, every later controller in
     * the process hides the other-apps section instead of trying again.
     */
    private static boolean iconLoadFailed = false;

    /**
     * The two int arguments are view ids: the drawer layout is looked up in the activity, and the
     * navigation view inside that layout. With enableToggle the activity must also contain a
     * toolbar under the shared toolbar id, which hosts the toggle's indicator.
     */
    protected NavigationDrawerController(int drawerLayout, int navigationView,
            boolean enableToggle, final Activity activity) {
        this.activity = activity;
        this.drawerLayout = (DrawerLayout) activity.findViewById(drawerLayout);
        if (enableToggle) {
            final Toolbar toolbar = (Toolbar) activity
                    .findViewById(AppResources.IdRes.toolbar);
            drawerToggle = new ActionBarDrawerToggle(activity,
                    this.drawerLayout, toolbar,
                    AppResources.StringRes.drawerOpen,
                    AppResources.StringRes.drawerClose) {
                @Override
                public void onDrawerStateChanged(int newState) {
                    super.onDrawerStateChanged(newState);
                    NavigationDrawerController.this.onDrawerStateChanged(newState);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    // Reopening the drawer discards any action queued by an earlier tap, so a
                    // selection made before the user dragged the drawer back open does not fire on
                    // a later, unrelated close.
                    clearPendingCloseAction();
                }

                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                    // Refreshes the options menu now that the drawer no longer covers the content,
                    // then runs the queued action, if there is one.
                    activity.invalidateOptionsMenu();
                    runPendingCloseAction();
                }
            };
            // syncState matches the toggle's indicator to the drawer's current open or closed
            // state; slide animation is turned off so the indicator does not change shape while
            // the drawer is dragged.
            drawerToggle.syncState();
            drawerToggle.setDrawerSlideAnimationEnabled(false);
            this.drawerLayout.addDrawerListener(drawerToggle);
        } else {
            // Without a toggle, the same pending-action handling is installed through a plain
            // listener, but the options menu is not invalidated on close.
            drawerToggle = null;
            this.drawerLayout.addDrawerListener(
                    new DrawerLayout.SimpleDrawerListener() {
                        @Override
                        public void onDrawerStateChanged(int newState) {
                            NavigationDrawerController.this.onDrawerStateChanged(newState);
                        }

                        @Override
                        public void onDrawerOpened(View drawerView) {
                            clearPendingCloseAction();
                        }

                        @Override
                        public void onDrawerClosed(View drawerView) {
                            runPendingCloseAction();
                        }
                    });
        }
        this.navigationView = (NavigationView) this.drawerLayout
                .findViewById(navigationView);
        // Selections go through deferNavigation rather than straight to onNavigationItemSelected,
        // so the subclass handler runs only once the drawer has closed.
        this.navigationView.setNavigationItemSelectedListener(
                this::deferNavigation);
        // Expects the navigation view to have at least one header view, and that header to contain
        // an ImageView with android.R.id.icon.
        final View headerView = this.navigationView.getHeaderView(0);
        headerView.setOnClickListener(this::onHeaderClick);
        ImageView appIcon = (ImageView) headerView.findViewById(
                android.R.id.icon);
        // The main icon shows this edition's icon; a tap just closes the drawer and a long press
        // opens the app settings screen.
        appIcon.setImageResource(AppEdition.getIconResIdOrDefault(activity));
        appIcon.setOnClickListener(this::onDrawerIconClick);
        appIcon.setOnLongClickListener(this::onDrawerIconLongClick);
        populateAppIcons(AppEdition.getOtherEditions(activity), headerView);
    }

    /**
     * First filters the editions into visibleAppMap, keyed by edition with its ApplicationInfo as
     * value, or null when the edition is not installed. Then builds one image view per entry
     * inside the header's container. The section is hidden when nothing qualifies or when an
     * earlier attempt ran out of memory.
     */
    private void populateAppIcons(AppEdition[] otherEditions,
            View headerView) {
        View recommendedView = headerView.findViewById(
                AppResources.IdRes.otherAppsSection);
        // A previous out-of-memory failure disables the section for the whole process;
        // recommendedView may be absent from the header layout, and then there is nothing to hide.
        if (iconLoadFailed) {
            if (recommendedView == null) {
                return;
            }
            recommendedView.setVisibility(View.GONE);
            return;
        }
        AppStoreLauncher appStoreLauncher = AppStoreLauncher.getInstance(
                activity);
        SimpleArrayMap visibleAppMap = new SimpleArrayMap();
        PackageManager packageManager = activity.getPackageManager();
        ApplicationInfo appInfo;
        boolean appStoreAvailable;
        for (AppEdition otherEdition : otherEditions) {
            // Editions that need a newer platform level than the device runs are skipped, whether
            // or not they are installed.
            if (otherEdition.getMinSdk() > Build.VERSION.SDK_INT) {
                continue;
            }
            appInfo = AppUtils.getApplicationInfoOrNull(
                    otherEdition.packageName, packageManager);
            // Not installed: the edition is kept only if a store launcher exists and reports that
            // edition as available, so it can be offered for install.
            if (appInfo == null) {
                appStoreAvailable = appStoreLauncher != null
                        && appStoreLauncher.store.isEditionAvailable(otherEdition);
                if (!appStoreAvailable) {
                    continue;
                }
            }

            // skip the lite edition when the pro edition is installed
            if (otherEdition == AppEdition.HANPING_CHINESE_DICT_LITE &&
                    AppEdition.HANPING_CHINESE_DICT_PRO.isInstalled(
                            packageManager)) {
                continue;
            }
            // appInfo stays null for store-only editions; the second loop reads that null to
            // choose the install styling.
            visibleAppMap.put(otherEdition, appInfo);
        }
        if (visibleAppMap.isEmpty()) {
            if (recommendedView == null) {
                return;
            }
            recommendedView.setVisibility(View.GONE);
            return;
        }
        // Without a container the header has nowhere to put icons, and the section's visibility is
        // left as it was.
        ViewGroup iconContainer = (ViewGroup) headerView.findViewById(
                AppResources.IdRes.otherAppsContainer);
        if (iconContainer == null) {
            return;
        }
        // Icons are loaded from other packages and may be large, so the whole build is guarded
        // against OutOfMemoryError.
        try {
            final int bgRes = UiViewUtils.getStyledResourceId(
                    activity, true);
            final int padding = BitmapFiles.dpToPx(8,
                    activity);
            // make fixed width in pixels
            final int fixedWidth = BitmapFiles.dpToPx(64,
                    activity);
            final int fixedHeight = BitmapFiles.dpToPx(48,
                    activity);
            for (int i = 0; i < visibleAppMap.size(); i++) {
                AppEdition appEdition = (AppEdition) visibleAppMap.keyAt(i);
                PackageItemInfo itemInfo = (ApplicationInfo) visibleAppMap.valueAt(i);
                // A null ApplicationInfo marks an edition offered from the store rather than one
                // that is installed.
                boolean appInstalled = itemInfo != null;
                AppCompatImageView iconView = new AppCompatImageView(
                        activity);

                // load icon from package
                Drawable drawable = null;
                if (itemInfo != null) {
                    drawable = itemInfo.loadIcon(activity.getPackageManager());
                    if (drawable == null) {
                        AppLog.warning(TAG, "Unable to fetch icon from: " +
                                appEdition);
                    }
                }
                // Covers both store-only editions and installed packages whose icon could not be
                // loaded.
                if (drawable == null) {
                    // fall back to the edition's bundled icon
                    iconView.setImageResource(appEdition.iconResId);
                } else {
                    iconView.setImageDrawable(drawable);
                }

                // Zero means the styled background attribute did not resolve, so the view keeps
                // its default background.
                if (bgRes != 0) {
                    iconView.setBackgroundResource(bgRes);
                }
                iconView.setPadding(padding, padding, padding, padding);
                iconView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Installed state is checked again on each tap, since the user may have installed
                // the edition after the icon was built.
                iconView.setOnClickListener(v ->
                        onAppIconClick(appEdition, packageManager, iconView, v));
                iconView.setOnLongClickListener(v ->
                        onAppIconLongClick(appEdition, packageManager, iconView,
                                v));
                int params_width = fixedWidth;
                // Store-only icons are drawn at half opacity; the click handlers restore full
                // opacity once they find the edition installed.
                if (appInstalled) {
                    iconView.setContentDescription(
                            "Launch " + activity.getString(
                                    appEdition.shortNameResId));
                } else {
                    iconView.setContentDescription("Install " +
                            activity.getString(appEdition.shortNameResId));
                    iconView.setAlpha(0.5f);
                }
                iconContainer.addView(iconView,
                        new LinearLayout.LayoutParams(
                                params_width, fixedHeight)
                );
            }
            // If the header has no separate section view, the container itself is made visible
            // instead.
            if (iconContainer.getChildCount() > 0) {
                if (recommendedView == null) {
                    recommendedView = iconContainer;
                }
                recommendedView.setVisibility(View.VISIBLE);
            }
        } catch (OutOfMemoryError e) {
            // Records the failure statically so later controllers skip the attempt, removes any
            // icons already added, hides the section, then reports the error.
            iconLoadFailed = true;
            iconContainer.removeAllViews();
            iconContainer.setVisibility(View.GONE);
            if (recommendedView == null) {
                recommendedView = iconContainer;
            }
            recommendedView.setVisibility(View.GONE);
            AnalyticsFacade.logCategoryException(AnalyticsFacade.LogCategory.SYSTEM,
                    "drawerOtherIcon", e);
        }
    }

    private void startPlugin(final AppEdition appEdition) {
        Intent intent = createLaunchIntent(appEdition);
        AppUtils.startActivitySafely(intent, activity);
    }

    /**
     * Installed: the launch is queued until the drawer has closed. Not installed: the edition's
     * purchase dialog opens and the drawer stays open. Both cases log the same event name, told
     * apart by the label suffix.
     */
    private void onAppIconClick(AppEdition appEdition,
            PackageManager packageManager, AppCompatImageView iconView, View v) {
        boolean isInstalled = appEdition.isInstalled(packageManager);
        if (isInstalled) {
            iconView.setAlpha(1.0f);
            AnalyticsFacade.logEventWithLabel("nav_drawer_app_click",
                    appEdition.name());
            pendingCloseAction = () -> startPlugin(appEdition);
            drawerLayout.closeDrawers();
        } else {
            AnalyticsFacade.logEventWithLabel("nav_drawer_app_click",
                    appEdition.name() + " (not installed)");
            appEdition.showPurchaseDialog(true, activity);
        }
    }

    /**
     * A long press on an installed edition opens its system app details screen and returns whether
     * an activity started. For an edition that is not installed it returns false, so the long
     * press is not consumed.
     */
    private boolean onAppIconLongClick(AppEdition appEdition,
            PackageManager packageManager, AppCompatImageView iconView, View v) {
        boolean isInstalled = appEdition.isInstalled(packageManager);
        if (isInstalled) {
            iconView.setAlpha(1.0f);
            Intent intent = AppUtils.createAppDetailsIntent(
                    appEdition.packageName, activity);
            return AppUtils.startActivitySafely(intent, activity);
        } else {
            return false;
        }
    }

    private void runDeferredNavigation(MenuItem item) {
        NavigationDrawerController.this.onNavigationItemSelected(item);
    }

    /**
     * Each selection overwrites any action queued earlier, so only the latest tap before the close
     * runs, and the return value of onNavigationItemSelected is never used.
     */
    private boolean deferNavigation(MenuItem item) {
        // defer navigation until drawer close completes
        pendingCloseAction = () -> runDeferredNavigation(item);
        drawerLayout.closeDrawers();
        // leave the item unselected
        return false;
    }

    private void onHeaderClick(final View view) {
        // close drawer if open
        closeDrawer();
    }

    private void onDrawerIconClick(View view) {
        drawerLayout.closeDrawers();
    }

    /**
     * Returns whether the settings activity started, which decides whether the long press counts
     * as consumed.
     */
    private boolean onDrawerIconLongClick(View view) {
        final Intent intent = AppUtils.createAppSettingsIntent(activity);
        return AppUtils.startActivitySafely(intent, activity);
    }

    public void openDrawer() {
        if (drawerLayout == null) {
            return;
        }
        drawerLayout.openDrawer(GravityCompat.START);
    }

    public void syncToggleState() {
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
    }

    /**
     * Protected so subclasses can change how an edition is launched; startPlugin passes the result
     * to startActivitySafely.
     */
    protected Intent createLaunchIntent(final AppEdition appEdition) {
        return appEdition.getLaunchIntent(activity.getPackageManager());
    }

    /**
     * Checks and closes only the start-side drawer; the result tells handleBackPressed whether the
     * back press was used up.
     */
    public boolean closeDrawerIfOpen() {
        if (drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        }
        return false;
    }

    /**
     * Closes every drawer, unlike closeDrawerIfOpen, which targets only the start drawer.
     */
    public void closeDrawer() {
        if (drawerLayout == null) {
            return;
        }
        drawerLayout.closeDrawers();
    }

    public boolean handleBackPressed() {
        return closeDrawerIfOpen();
    }

    /**
     * Activities forward configuration changes here so the toggle can refresh its indicator;
     * without a toggle it does nothing.
     */
    public void onConfigurationChanged(final Configuration newConfig) {
        if (drawerToggle != null) {
            drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    // action to run once the drawer has closed
    private Runnable pendingCloseAction = null;

    // will be called when the drawer state changes (opening, closing, etc). May
    // be overridden in subclasses.
    public void onDrawerStateChanged(int newState) {
    }

    /**
     * The field is cleared before the action runs, so an action that queues a new one or closes
     * the drawer again is not run twice. An exception from the action is logged instead of
     * escaping the drawer callback.
     */
    public void runPendingCloseAction() {
        if (pendingCloseAction != null) {
            final Runnable toRun = pendingCloseAction;
            pendingCloseAction = null;
            try {
                toRun.run();
            } catch (Exception e) {
                AnalyticsFacade.logLegacyException(
                        "pendingDrawerCloseRunnableError", e);
            }
        }
    }

    public void clearPendingCloseAction() {
        this.pendingCloseAction = null;
    }
}
