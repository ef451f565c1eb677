package app.mandarin;

import android.content.Context;

import app.core.AppBase;
import app.evriro.EvriRoLoader;
import app.evriro.EvriRoRule;
import com.lannora.dictroid.lang.zh.audio.ZhAudioPlugin;
import com.brisavik.soundboard.SoundboardPanel;
import tts.ZhAudioSource;

import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.TreeMap;

/** Base soundboard for Mandarin tone pairs. */
public abstract class AbstractPinyinDictionary extends SoundboardPanel {

  /** Tone pair data, loaded lazily */
  private Map index = null;
  
  /** Comparator ordering tone sandhi rules with the default rule first */
  private final Comparator typeOrder = new Comparator() {
    /**
     * Compares the two {@code EvriRoRule} instances.
     * 
     * @param t1
     *            one type
     * @param t2
     *            another type
     * @return a negative integer, zero, or a positive integer as the first
     *         argument is less than, equal to, or greater than the second.
     */
    public int compareTypes(EvriRoRule t1, EvriRoRule t2) {
      // during our first comparison step we will handle a few base cases
      if (t1 == t2) return 0; // same instance
      // Nulls sort before every rule, including DEFAULT, so a TreeMap using this comparator
      // accepts a null key.
      if (t1 == null) return -1; // smaller null before larger non-null
      if (t2 == null) return 1; // larger null after smaller non-null
      
      // if the tone sandhi type is the DEFAULT we place it at the top
      if (t1 == EvriRoRule.DEFAULT) return -1;
      // Two DEFAULT arguments never reach here because the same-instance check returns 0 first.
      if (t2 == EvriRoRule.DEFAULT) return 1;
      
      // otherwise we simply compare their ordinal values
      return t1.compareTo(t2);
    }
    
    @Override
    public int compare(Object obj1, Object obj2) {
      // Keys in a map sorted with this comparator must be EvriRoRule or null; any other type
      // throws ClassCastException.
      return compareTypes((EvriRoRule) obj1, (EvriRoRule) obj2);
    }
  };  
  
  /**
   * Ensure that the tone pair data is loaded.
   */
  private void ensureIndex() {
    if (index == null) {
      synchronized (this) {
        // Checked again inside the lock so a caller that waited does not reload data another
        // caller just stored; a null result is retried on the next call.
        if (index == null) {
          index = EvriRoLoader.loadTonePairs(context);
        }
      }
    }
  }  

  /**
   * @param context
   *    the context to use
   * @param preferredPluginClasses
   *    audio plugins to use
   */
  public AbstractPinyinDictionary(Context context, ZhAudioPlugin... preferredPluginClasses) {
    super(context, preferredPluginClasses);
  }

  @Override
  public int getMaxLevel() {
    ZhAudioSource si = getBillingManager();
    // Five levels only when the billing source exists and its plugin is available; otherwise one.
    return si != null && AppBase.getInstance().isPluginAvailable(si) 
        ? 5 : 1;
  }
  
  @Override
  public void initialize() {
    ensureIndex();    
  }

  @Override
  public MandarinLanguage getDictionary() {
    return MandarinLanguage.getInstance();
  }

  @Override
  public Map getEntries(EvriRoRule rule) {
    ensureIndex();
    // A null rule throws NullPointerException here.
    return rule.collectPairs(index);
  }

  @Override
  public Map getRangeEntries(int l, int h) {
    ensureIndex();
    // The key joins the two numbers' digits, e.g. l=2, h=3 gives "23".
    String key = String.valueOf(l) + String.valueOf(h);
    Map rv = (Map) index.get(key);
    // No pairs yields an immutable empty map; otherwise callers get a sorted copy and changes
    // never reach index.
    if (rv == null) return Collections.emptyMap();
    Map rv2 = new TreeMap<>(typeOrder);
        rv2.putAll(rv);
        return rv2;
  }

  @Override
  protected ZhAudioSource getBillingManager() {
    return ZhDictProvider.MEIQI_HSK2_5;
  }
}
