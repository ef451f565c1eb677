package tts;

import app.plugin.AddOn;

import com.lannora.dictroid.lang.zh.audio.ZhAudioPlugin;
import com.lannora.dictroid.util.Language;

public class ZhAudioSource extends AddOn {
    private final String pinyin;
    /**
     * Field initializers run after super(...) returns, so contentUri has already been set when the
     * plugin is built.
     */
    private final ZhAudioPlugin plugin = new ZhAudioPlugin(this.contentUri);

    public ZhAudioSource(Language language, String name, String pinyin, boolean enabled) {
        super(language.getStore().lookup(name, pinyin), enabled);
        this.pinyin = pinyin;
    }

    public String getPinyin() {
        return this.pinyin;
    }

    @Override
    public ZhAudioPlugin getPlugin() {
        return this.plugin;
    }
}
