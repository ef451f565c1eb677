/*
 * Copies resource ids from the R class of this package into nested classes grouped by resource
 * kind, so the library's classes can refer to AppResources names instead of R. Every field is a
 * static final int, or for ColorPicker an int array, assigned once from one R field when its
 * nested class is initialised. The nested classes don't refer to each other; each is only a holder
 * of constants. A renamed or deleted resource makes the matching line here fail to compile.
 */
package com.lannora.lib.common;

/**
 * The resource ids of the common library, under the names its classes use. Each points at R.
 */
public final class AppResources {

    /**
     * Holds theme attribute ids from R.attr; the names match R exactly, so renaming an attribute
     * in the resources needs the same change on both sides of the line.
     */
    public static final class attr {
        public static final int exampleTextAppearance = R.attr.exampleTextAppearance;
        public static final int exampleTitleTextAppearance = R.attr.exampleTitleTextAppearance;
    }

    /**
     * Also holds R.attr ids, like attr above, but as a separate class, so an attribute is found
     * only under the class that declares it.
     */
    public static final class AttrRes {
        public static final int blueColor = R.attr.blueColor;
        public static final int redColor = R.attr.redColor;
    }

    /**
     * Color resource ids from R.color, each of which names a color value.
     */
    public static final class Colors {
        public static final int accent = R.color.accent;
    }

    /**
     * Dimension ids from R.dimen; the class name differs from Dimen below only in case, and Java
     * treats the two as distinct classes.
     */
    public static final class dimen {
        public static final int standardElevation = R.dimen.standardElevation;
    }

    /**
     * Dimension ids for the color picker, each named exactly as in R.dimen; these are ids, and the
     * pixel sizes come only from resolving them through Resources.
     */
    public static final class Dimen {
        public static final int color_picker_pointer_fill_radius = R.dimen.color_picker_pointer_fill_radius;
        public static final int color_picker_pointer_radius = R.dimen.color_picker_pointer_radius;
        public static final int color_picker_radius = R.dimen.color_picker_radius;
        public static final int color_picker_ring_width = R.dimen.color_picker_ring_width;
    }

    /**
     * Drawable ids from R.drawable under the same name as in R.
     */
    public static final class Drawable {
        public static final int tab_background = R.drawable.tab_background;
    }

    /**
     * Drawable ids renamed to camel case, so linkIcon reads R.drawable.link_icon; a caller
     * searching R names finds the snake case form only on the right side.
     */
    public static final class DrawableRes {
        public static final int linkIcon = R.drawable.link_icon;
        public static final int tagIcon = R.drawable.tag_icon;
        public static final int tintableIcon = R.drawable.tintable_icon;
    }

    /**
     * Despite the class name these are plain R.drawable ids, named exactly as in R.
     */
    public static final class ExtraRes {
        public static final int cantodict = R.drawable.cantodict;
        public static final int hanping_chinese = R.drawable.hanping_chinese;
        public static final int hanping_chinese_lite = R.drawable.hanping_chinese_lite;
    }

    /**
     * View ids from R.id, each with the same name as in R; a view looked up with one of these must
     * carry that id in its layout.
     */
    public static final class IdRes {
        public static final int color_picker = R.id.color_picker;
        public static final int color_picker_layout = R.id.color_picker_layout;
        public static final int done_button = R.id.done_button;
        public static final int otherAppsContainer = R.id.otherAppsContainer;
        public static final int otherAppsSection = R.id.otherAppsSection;
        public static final int padding_container = R.id.padding_container;
        public static final int presets_button = R.id.presets_button;
        public static final int reset_button = R.id.reset_button;
        public static final int saturation_bar = R.id.saturation_bar;
        public static final int share_button = R.id.share_button;
        public static final int toolbar = R.id.toolbar;
        public static final int top_space = R.id.top_space;
        public static final int value_bar = R.id.value_bar;
    }

    /**
     * Layout ids from R.layout under the same name as in R.
     */
    public static final class Layout {
        public static final int color_picker_activity = R.layout.color_picker_activity;
    }

    /**
     * Layout ids renamed to camel case, so checkboxWidget reads R.layout.checkbox_widget.
     */
    public static final class LayoutRes {
        public static final int checkboxWidget = R.layout.checkbox_widget;
    }

    public static final class StringRes {
        /**
         * Like every field in this file this holds a string resource id, not the text; the text
         * comes from resolving the id through Resources or a Context, which also picks the
         * translation for the current locale.
         */
        public static final int alreadyPurchased = R.string.alreadyPurchased;
        public static final int appSettings = R.string.appSettings;
        public static final int audioPluginInstalled = R.string.audioPluginInstalled;
        public static final int billingUnavailableMessage = R.string.billingUnavailableMessage;
        public static final int billingUnavailableTitle = R.string.billingUnavailableTitle;
        public static final int buy_button = R.string.buy_button;
        public static final int buyingAppsInChinaMessage = R.string.buyingAppsInChinaMessage;
        public static final int buyingAppsInChinaTitle = R.string.buyingAppsInChinaTitle;
        public static final int cantodict_pro_description = R.string.cantodict_pro_description;
        public static final int cantodict_pro_full_name = R.string.cantodict_pro_full_name;
        public static final int cantodict_pro_message = R.string.cantodict_pro_message;
        public static final int cantodict_pro_name = R.string.cantodict_pro_name;
        public static final int cantodict_pro_short_name = R.string.cantodict_pro_short_name;
        public static final int coloring_hanzi = R.string.coloring_hanzi;
        public static final int coloring_none = R.string.coloring_none;
        public static final int coloring_phonetic = R.string.coloring_phonetic;
        public static final int current_colors = R.string.current_colors;
        public static final int details = R.string.details;
        public static final int discard = R.string.discard;
        public static final int drawerClose = R.string.drawerClose;
        public static final int drawerOpen = R.string.drawerOpen;
        /**
         * Named like the R string it copies; whether the text takes format arguments is set in the
         * string resource, not here.
         */
        public static final int error_with_message = R.string.error_with_message;
        public static final int exit = R.string.exit;
        public static final int feedback_summary = R.string.feedback_summary;
        public static final int feedback_title = R.string.feedback_title;
        public static final int follow_screen_name = R.string.follow_screen_name;
        public static final int follow_user_id = R.string.follow_user_id;
        public static final int groupLabel = R.string.groupLabel;
        public static final int hanping_camera_description = R.string.hanping_camera_description;
        public static final int hanping_camera_full_name = R.string.hanping_camera_full_name;
        public static final int hanping_camera_message = R.string.hanping_camera_message;
        public static final int hanping_camera_name = R.string.hanping_camera_name;
        public static final int hanping_camera_short_name = R.string.hanping_camera_short_name;
        public static final int hanping_dict_lite_description = R.string.hanping_dict_lite_description;
        public static final int hanping_dict_lite_full_name = R.string.hanping_dict_lite_full_name;
        public static final int hanping_dict_lite_name = R.string.hanping_dict_lite_name;
        public static final int hanping_dict_lite_short_name = R.string.hanping_dict_lite_short_name;
        public static final int hanping_dict_pro_description = R.string.hanping_dict_pro_description;
        public static final int hanping_dict_pro_fallback_message = R.string.hanping_dict_pro_fallback_message;
        public static final int hanping_dict_pro_full_name = R.string.hanping_dict_pro_full_name;
        public static final int hanping_dict_pro_message = R.string.hanping_dict_pro_message;
        public static final int hanping_dict_pro_name = R.string.hanping_dict_pro_name;
        public static final int hanping_dict_pro_short_name = R.string.hanping_dict_pro_short_name;
        public static final int hanping_popup_description = R.string.hanping_popup_description;
        public static final int hanping_popup_full_name = R.string.hanping_popup_full_name;
        public static final int hanping_popup_message = R.string.hanping_popup_message;
        public static final int hanping_popup_name = R.string.hanping_popup_name;
        public static final int hanping_popup_short_name = R.string.hanping_popup_short_name;
        public static final int install_button = R.string.install_button;
        public static final int kind_dictionary = R.string.kind_dictionary;
        public static final int kind_stroke = R.string.kind_stroke;
        public static final int lang_cantonese = R.string.lang_cantonese;
        public static final int lang_english = R.string.lang_english;
        public static final int lang_mandarin = R.string.lang_mandarin;
        public static final int leaveRating = R.string.leaveRating;
        public static final int licenseNotVerifiedMessage = R.string.licenseNotVerifiedMessage;
        public static final int licenseRetryMessage = R.string.licenseRetryMessage;
        public static final int localLabel = R.string.localLabel;
        public static final int moreInfo = R.string.moreInfo;
        public static final int moreInfoPrompt = R.string.moreInfoPrompt;
        public static final int noConnection = R.string.noConnection;
        public static final int none = R.string.none;
        public static final int openSettingsButton = R.string.openSettingsButton;
        public static final int permissionAutoDeniedHint = R.string.permissionAutoDeniedHint;
        public static final int permissionDenied = R.string.permissionDenied;
        public static final int playStore = R.string.playStore;
        public static final int power_save_animation_warning = R.string.power_save_animation_warning;
        public static final int presets_title = R.string.presets_title;
        public static final int proceed = R.string.proceed;
        public static final int ratingPrompt = R.string.ratingPrompt;
        public static final int requiredPermissionDenied = R.string.requiredPermissionDenied;
        public static final int restoreFailed = R.string.restoreFailed;
        public static final int retryButton = R.string.retryButton;
        public static final int save = R.string.save;
        public static final int send_email_title = R.string.send_email_title;
        public static final int settings_colors = R.string.settings_colors;
        public static final int share_colors_subject = R.string.share_colors_subject;
        public static final int share_colors_text = R.string.share_colors_text;
        public static final int store_launch_failed = R.string.store_launch_failed;
        public static final int stroke_mode_animated = R.string.stroke_mode_animated;
        public static final int stroke_mode_numbered = R.string.stroke_mode_numbered;
        public static final int stroke_mode_plain = R.string.stroke_mode_plain;
        public static final int support_email_generic = R.string.support_email_generic;
        public static final int support_email_primary = R.string.support_email_primary;
        public static final int support_title = R.string.support_title;
        public static final int systemTtsMessage = R.string.systemTtsMessage;
        public static final int tryAgain = R.string.tryAgain;
        public static final int ttsDisabled = R.string.ttsDisabled;
        /**
         * Also a string resource id, so callers still resolve it to text before use.
         */
        public static final int ttsEnginePackage = R.string.ttsEnginePackage;
        public static final int ttsError = R.string.ttsError;
        public static final int ttsLangMissingData = R.string.ttsLangMissingData;
        public static final int ttsLangNotSupported = R.string.ttsLangNotSupported;
        public static final int ttsUnavailable = R.string.ttsUnavailable;
        public static final int unlicensedMessage = R.string.unlicensedMessage;
        public static final int unsaved_changes_message = R.string.unsaved_changes_message;
        public static final int unsaved_changes_title = R.string.unsaved_changes_title;
        public static final int video_launch_failed = R.string.video_launch_failed;
        public static final int voiceStrategyAlternate = R.string.voiceStrategyAlternate;
        public static final int voiceStrategySystemAsLastResort = R.string.voiceStrategySystemAsLastResort;
        public static final int volume_low = R.string.volume_low;
        public static final int volume_zero = R.string.volume_zero;
        public static final int watch_video = R.string.watch_video;
    }

    /**
     * Launcher icon ids from R.mipmap, named exactly as in R.
     */
    public static final class MipmapRes {
        public static final int cantodict_pro_icon = R.mipmap.cantodict_pro_icon;
        public static final int hanping_camera_icon = R.mipmap.hanping_camera_icon;
        public static final int hanping_dict_lite_icon = R.mipmap.hanping_dict_lite_icon;
        public static final int hanping_dict_pro_icon = R.mipmap.hanping_dict_pro_icon;
        public static final int hanping_popup_icon = R.mipmap.hanping_popup_icon;
    }

    /**
     * Style ids from R.style, named exactly as in R.
     */
    public static final class Style {
        public static final int alertDialogTheme = R.style.alertDialogTheme;
    }

    /**
     * Styleable attribute arrays and their indexes, copied from R.styleable.
     */
    public static final class Styleable {
        /**
         * The array reference is shared with R, not copied, so a write into this array is also
         * seen through R.styleable.ColorPicker.
         */
        public static final int[] ColorPicker = R.styleable.ColorPicker;
        /**
         * Each ColorPicker_ constant is a position in the TypedArray obtained with the ColorPicker
         * array, used with the TypedArray getters to read one attribute.
         */
        public static final int ColorPicker_centerTextColor = R.styleable.ColorPicker_centerTextColor;
        public static final int ColorPicker_pointerFillRadius = R.styleable.ColorPicker_pointerFillRadius;
        public static final int ColorPicker_pointerRadius = R.styleable.ColorPicker_pointerRadius;
        public static final int ColorPicker_radius = R.styleable.ColorPicker_radius;
        public static final int ColorPicker_ringWidth = R.styleable.ColorPicker_ringWidth;
    }

    /**
     * The notification icons of the editions.
     */
    public static final class ThemeRes {
        /**
         * These are R.drawable ids, not R.style ids, even though the class name says Theme.
         */
        public static final int camera_theme = R.drawable.camera_theme;
        public static final int default_theme = R.drawable.default_theme;
        public static final int popup_theme = R.drawable.popup_theme;
    }
}
