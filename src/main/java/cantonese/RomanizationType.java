package cantonese;

import android.content.Context;
import android.graphics.Typeface;

import app.core.Dictionary;
import app.core.ToneColors;
import app.phonetic.PhoneticType;
import app.phonetic.PhoneticUtils;

import com.lannora.lib.common.R;

import java.util.Comparator;

/**
 * Romanization systems of Cantonese.
 */
public enum RomanizationType implements PhoneticType {

   /** Jyutping with tone numbers */
   JYUTPING_NUMBERED(R.string.jyutping, "jyut6", "ping3"),
   /** Jyutping with superscript tone numbers */
   JYUTPING_SUPERSCRIPT(R.string.jyutping, "jyut⁶", "ping³"),
   /** Yale with tone numbers */
   YALE_NUMBERED(R.string.yale, "yut6", "ping3"),
   /** Yale with tone marks */
   YALE_MARKED(R.string.yale, "yuht", "ping");

   /** All systems, the default first */
   public static final PhoneticType[] DEFAULT = {JYUTPING_NUMBERED, JYUTPING_SUPERSCRIPT,
         YALE_NUMBERED, YALE_MARKED};

   private final int labelRes;
   private final String prefixSample;
   private final String suffixSample;

   RomanizationType(int labelRes, String prefixSample, String suffixSample) {
      this.labelRes = labelRes;
      this.prefixSample = prefixSample;
      this.suffixSample = suffixSample;
   }

   @Override
   public String getDisplayName(Context context) {
      return context.getString(labelRes);
   }

   @Override
   public Dictionary getLanguage() {
      return CantoneseLanguage.getInstance();
   }

   @Override
   public String getPrefix() {
      return prefixSample;
   }

   @Override
   public String getSuffix() {
      return suffixSample;
   }

   /**
    * The label is a fixed sample rendered in this system with the given tone colours.
    */
   @Override
   public CharSequence formatLabel(ToneColors toneColors, Context context) {
      return PhoneticUtils.buildDisplayText("jyut6 ping3", this, toneColors, context);
   }

   /**
    * Romanizations are shown in the text font.
    */
   @Override
   public Typeface getTypeface(Context context) {
      return null;
   }

   @Override
   public boolean usesTypeface() {
      return false;
   }

   @Override
   public Comparator getComparator() {
      return COMPARATOR;
   }

   @Override
   public Comparator getDefaultComparator() {
      return COMPARATOR;
   }
}
