package tts;

import android.app.Activity;
import android.content.Context;

import app.plugin.AddOn;

import billing.iab.BillingHelperBase;

import com.lannora.dictroid.lang.zh.audio.ZhAudioPlugin;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.StorageManager;

public class ZhAudioSource extends AddOn {
    private final String pinyin;
    /** The language whose syllables this voice speaks; lang is the same value. */
    public final Language language;
    public final Language lang;
    /**
     * Field initializers run after super(...) returns, so contentUri has already been set when the
     * plugin is built.
     */
    private final ZhAudioPlugin plugin = new ZhAudioPlugin(this.contentUri);

    public ZhAudioSource(Language language, String name, String pinyin, boolean enabled) {
        super(language.getStore().lookup(name, pinyin), enabled);
        this.pinyin = pinyin;
        this.language = language;
        this.lang = language;
    }

    public String getPinyin() {
        return this.pinyin;
    }

    @Override
    public ZhAudioPlugin getPlugin() {
        return this.plugin;
    }

    /** Unique key of this source among the add-ons: its plugin id. */
    public String getKey() {
        return this.pluginId;
    }

    /** Short text shown on the source's round icon. */
    public String getIconText() {
        return getPinyin();
    }

    public String getTitle(Context context) {
        return context.getString(getTitleMsgId(context));
    }

    public String getSubtitle(Context context) {
        return context.getString(getOneLinerMsgId(context));
    }

    public int getDetailsMessageResId(Context context) {
        return getDetailsMsgId(context);
    }

    /** Paid sources need a licence before they can be installed. */
    public boolean requiresLicense() {
        return isPaidAddOn();
    }

    public boolean isPurchasable(Context context) {
        return isBillingAvailable(context);
    }

    public boolean isInstalled(StorageManager storageManager) {
        return isPluginInstalled(storageManager);
    }

    public void startPurchase(BillingHelperBase billingHelper, Activity activity) {
        billingHelper.purchase(this, activity);
    }
}
