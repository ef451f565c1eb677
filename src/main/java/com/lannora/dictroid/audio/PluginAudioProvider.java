/*
 * Turns a list of audio plugins into sound factories, one per plugin that has an installed source,
 * kept in registration order. Lookups ask each factory in turn and take the first match.
 * getSoundAt maps a syllable to audio by trying a subclass hook, then the syllable's own sound,
 * its equivalent, a single English letter and alternate tones. If none of these match, it returns
 * a named item or a short silence. The audio format comes from the first factory, and release
 * empties the map, after which format lookups throw.
 */
package com.lannora.dictroid.audio;

import app.analytics.AnalyticsFacade;
import app.dict.words.SingleSyllable;
import app.dict.words.Variant;
import app.phonetic.EquivalentPhonetic;
import app.phonetic.Syllable;

import app.plugin.LocalPluginSource;
import app.plugin.PluginDirectory;
import app.plugin.PluginManifest;
import app.plugin.PluginSource;

import android.content.Context;
import android.util.Pair;

import audio.AudioItem;
import audio.AudioProvider;
import audio.NamedAudioItem;

import com.lannora.dictroid.audio.AudioUtil.SampleFrequency;
import com.lannora.dictroid.lang.zh.audio.ZhAudioPlugin;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.Language;
import com.lannora.dictroid.util.StorageManager;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads and looks up atomic sounds from plugins
 */
public abstract class PluginAudioProvider implements AudioProvider {
    private static final String logTag = "a";
    /**
     * A LinkedHashMap keeps plugin order, so earlier plugins win in getSound and canSpeak, and the
     * first one sets the output format.
     */
    protected final Map<ZhAudioPlugin, EeaAtomicSoundFactoryBase> factories;
    protected final Language language;
    private final int channelCount;
    protected final AacPacketDecoder.OutputFormatListener callback;
    protected final Context context;

    /**
     * Defaults to one channel and no decoder output-format listener.
     */
    public PluginAudioProvider(List<ZhAudioPlugin> plugins, Language language,
            Context context) {
        this(plugins, language, 1, null, context);
    }

    public PluginAudioProvider(List<ZhAudioPlugin> plugins, Language language,
            int channelCount, AacPacketDecoder.OutputFormatListener callback,
            Context context) {
        this.language = language;
        this.channelCount = channelCount;
        this.callback = callback;
        this.context = context;
        this.factories = new LinkedHashMap<>();
        for (ZhAudioPlugin plugin : plugins) {
            setPlugin(plugin);
        }
        // Plugins that were duplicates, had no source or failed to build a factory were skipped by
        // setPlugin, so this fires only when none was usable.
        if (this.factories.isEmpty())
            throw new IllegalArgumentException(
                    "Could not get any audio plugins from: " + plugins);
    }

    /**
     * Attempt to resolve a sound for the given syllable before the default
     * lookup
     * 
     * @param raw the raw sound descriptor of the syllable
     * @return null if processing is to continue, or the sound and the number
     *         of syllables it covers.
     */
    protected abstract Pair<AudioItem, Integer> resolveSound(final String raw,
            final SingleSyllable syllable, final SingleSyllable next);

    @Override
    public AudioOutputFormat getAudioSettings() {
        if (this.factories.isEmpty())
            throw new IllegalStateException("already torn down");
        // Uses only the first registered factory's format, so every later factory's audio is
        // played in that format.
        return this.factories.values().iterator().next().getMediaFormat();
    }

    @Override
    public boolean canSpeak(final String path) {
        for (EeaAtomicSoundFactoryBase factory : this.factories.values()) {
            if (null != factory.open(path))
                return true;
        }
        return false;
    }

    /**
     * Returns the sound plus how many syllables it covers, which is 1 for every atomic sound and
     * possibly more for a run of silenced syllables.
     */
    @Override
    public Pair<AudioItem, Integer> getSoundAt(
            final List syllables, int startIndex) {
        SingleSyllable syllable = (SingleSyllable) syllables.get(startIndex);
        SingleSyllable next = null;
        if (startIndex + 1 < syllables.size()) {
            next = (SingleSyllable) syllables.get(startIndex + 1);
        }
        // A syllable with no tone skips every atomic lookup and goes straight to the named-item or
        // silence fallback.
        final Syllable phonetic = syllable.getTone();
        if (phonetic != null) {
            String raw = phonetic.getRaw();
            // The subclass hook runs first and may cover several syllables at once, e.g. using the
            // following syllable.
            Pair<AudioItem, Integer> resolved = resolveSound(raw, syllable,
                    next);
            if (resolved != null)
                return resolved;
            AudioItem sound = getSound(raw);
            /* fall back to the equivalent syllable, then to a single english letter */
            if (sound == null && phonetic instanceof EquivalentPhonetic) {
                // After this lookup, raw holds the equivalent's descriptor, so the letter check
                // and the alternate-tone attempts below work on the equivalent rather than the
                // original.
                final Syllable eq = ((EquivalentPhonetic) phonetic)
                        .getEquivalent();
                if (eq != null) {
                    raw = eq.getRaw();
                    sound = getSound(raw);
                }
                // A one-character descriptor that is a letter, e.g. "B", is looked up as
                // "english/b".
                if (sound == null && raw != null && raw.length() == 1) {
                    final char ch = raw.charAt(0);
                    if (Character.isLetter(ch)) {
                        sound = getSound(
                                "english/" + Character.toLowerCase(ch));
                    }
                }
            }
            if (sound != null)
                return Pair.create(sound, 1);
            // The base class returns null, so this step only does something in subclasses that
            // override alternateTones.
            Collection<Integer> altTones = alternateTones(syllable);
            if (altTones != null) {
                // Each candidate swaps the final character of raw for the tone digit, e.g. "ma3"
                // with tone 2 becomes "ma2". The first hit is reported to analytics and returned.
                for (int altTone : altTones) {
                    // replace last char (tone number)
                    sound = getSound(raw.substring(0, raw.length() - 1) + altTone);
                    if (sound != null) {
                        AnalyticsFacade.legacyEventBuilder(
                                AnalyticsFacade.LogCategory.AUDIO,
                                "altAtomicSound").putString("langCode", language.getLowerName())
                                .putString("syllable", raw).putNumber("altTone", altTone).send();
                        return Pair.create(sound, 1);
                    }
                }
            }
        }
        /* no atomic sound: return the characters or a short silence */
        final AudioOutputFormat settings = getAudioSettings();
        // A plain syllable, neither ambiguous nor annotated, becomes an item named after its
        // traditional characters, or its simplified ones if there are none.
        final Variant variant = syllable.getVariant();
        if (!variant.isAmbiguous() && !variant.hasAnnotation()) {
            /* name the item after the syllable's characters */
            String chars = syllable.getTraditional();
            if (chars == null)
                chars = syllable.getSimplified();
            return Pair.create((AudioItem) new NamedAudioItem(chars, settings),
                    1);
        } else {
            // Consumes the following run of ambiguous or annotated syllables so one silence covers
            // them all. For example, with [ambiguous, annotated, plain] at index 0, the annotated
            // one is absorbed, the plain one stops the loop, and skip is 2.
            int skip = 1;
            if (next != null) {
                Variant nextVar = next.getVariant();
                while (nextVar.isAmbiguous() || nextVar.hasAnnotation()) {
                    ++startIndex;
                    ++skip;
                    // Stops at the end of the list so the lookahead never reads past the last
                    // syllable.
                    if (startIndex + 1 >= syllables.size())
                        break;
                    nextVar = ((SingleSyllable) syllables.get(startIndex + 1)).getVariant();
                }
            }
            // The 200 ms silence comes from a cache in the sample frequency, so repeated calls
            // share one instance.
            return Pair.create((AudioItem) settings.getShortSource(), skip);
        }
    }

    /**
     * Register a plugin for which audio should be provided
     */
    @Override
    public void setPlugin(ZhAudioPlugin plugin) {
        // A plugin that is already registered keeps its existing factory.
        if (this.factories.containsKey(plugin)) {
            FileLog.warning(logTag,
                    "ignoring plugin that is already registered: " + plugin);
            return;
        }
        final EeaAtomicSoundFactoryBase factory;
        try {
            // A failure to build a factory is reported with the plugin's path key, and that plugin
            // is left out instead of stopping registration of the others.
            factory = createFactory(plugin, channelCount, callback, context);
        } catch (Exception e) {
            AnalyticsFacade.logExceptionWithDetails("createAtomicSoundFactoryInstance", e,
                    plugin.getPathKey());
            return;
        }
        // A null factory means the plugin has no installed source, so it is skipped without
        // logging.
        if (factory == null)
            return;
        this.factories.put(plugin, factory);
    }

    /**
     * Picks the factory type from how the plugin is installed. Bundled local plugins read from
     * assets and directory installs read from a file. Any other source type throws, and setPlugin
     * catches that.
     */
    private static EeaAtomicSoundFactoryBase createFactory(ZhAudioPlugin plugin,
            int channelCount, AacPacketDecoder.OutputFormatListener callback,
            Context context) {
        final StorageManager storage = StorageManager.getInstance(context);
        final PluginSource source = plugin.getSource(storage);
        if (source == null)
            return null;
        // A source without a manifest, or a manifest missing sampleFrequency or listing an
        // unsupported rate, throws here, which drops the plugin in setPlugin.
        final PluginManifest manifest = source.getManifest();
        if (manifest == null)
            throw new IllegalStateException(
                    "Unable to find manifest for plugin installation: "
                            + plugin);
        final SampleFrequency sampleFreq = SampleFrequency
                .fromManifest(manifest);
        if (sampleFreq == null)
            throw new IllegalStateException(
                    "Unable to get sampleFreq from manifest for plugin: "
                            + plugin);
        if (source instanceof LocalPluginSource) {
            return new AssetSoundFactory(plugin, sampleFreq, channelCount,
                    callback, context);
        } else if (source instanceof PluginDirectory) {
            return new FileSoundFactory(plugin, sampleFreq, channelCount,
                    callback, context);
        }
        throw new IllegalStateException("Unexpected installation type: "
                + source.getClass());
    }

    /**
     * Get the sound resource specified by the given path from the first
     * factory that has it
     * 
     * @param path
     *            the path
     * @return the sound resource, or null
     */
    @Override
    public AudioItem getSound(String path) {
        // Factories are tried in registration order, so if two plugins have the same path, the
        // earlier plugin's sound is used.
        for (EeaAtomicSoundFactoryBase factory : this.factories.values()) {
            AudioItem sound = factory.open(path);
            if (sound != null)
                return sound;
        }
        return null;
    }

    /**
     * Get a list of alternate tones that could replace the current tone OR null
     * 
     * @return collection of alternate tones, or null
     */
    protected Collection<Integer> alternateTones(
            SingleSyllable syllable) {
        // Subclasses return tone numbers to try in order, and null turns off the alternate-tone
        // step.
        return null;
    }

    /**
     * Releases each factory and then clears the map, so later getAudioSettings calls throw
     * "already torn down" and lookups find nothing.
     */
    public void release() {
        for (EeaAtomicSoundFactoryBase factory : this.factories.values()) {
            factory.release();
        }
        this.factories.clear();
    }
}
