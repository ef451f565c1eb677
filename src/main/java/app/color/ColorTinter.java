/*
 * Recolors ARGB colors that match one configured opaque color. The app-context constructor reads
 * the enabled flag and three colors from preferences, defaulting to false and 0, and reads the
 * display density. alphaForRatio turns a ratio into a blend fraction that grows with the logarithm
 * of the density-scaled ratio. applyTint blends toward the target color and may add a faint tint.
 * tintIfEnabled applies this only when tinting is on and the color matches.
 */
package app.color;

import resources.BooleanSettings;
import app.ui.color.ThemeColors;
import app.res.PreferenceKeys;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

public class ColorTinter {

  /**
   * Math.round(255 * 0.02) is round(5.1), so 5. This fixed alpha keeps the tint overlay faint
   * however large the ratio is.
   */
  private static final int DEFAULT_ALPHA_STEP = (int) Math.round(255 * 0.02);

  private final boolean enabled;

  private final int targetColor;

  private final int tintColor;

  private final int opaqueColor;

  private final float density;

  public ColorTinter(final Context context) {
    this(BooleanSettings.getBoolean(context, PreferenceKeys.ENABLED, false),
        ThemeColors.resolveColorOrDefault(context,
            PreferenceKeys.TARGET_COLOR, 0),
        ThemeColors.resolveColorOrDefault(context,
            PreferenceKeys.TINT_COLOR, 0),
        ThemeColors.resolveColorOrDefault(context,
            PreferenceKeys.OPAQUE_COLOR, 0
        ),
            context.getResources().getDisplayMetrics().density);
  }

  public ColorTinter(final boolean enabled,
      final int targetColor,
      final int tintColor,
      final int opaqueColor,
      final float density) {
    this.enabled = enabled;
    this.targetColor = targetColor;
    this.tintColor = tintColor;
    this.opaqueColor = opaqueColor;
    this.density = density;
  }

  private boolean isOpaqueMatch(final int candidateColor) {
    // The candidate's alpha is forced to 255 before comparing, so only its RGB has to match. For
    // example, 0x80112233 matches an opaqueColor of 0xFF112233.
    return ColorUtils.setAlphaComponent(candidateColor, 255) == opaqueColor;
  }

  public float alphaForRatio(final float ratio) {
    // A non-positive density or ratio gives 0, which also avoids dividing by zero.
    if (density <= 0.0f || ratio <= 0.0f) {
      return 0.0f;
    }
    final float densityScaledRatio = ratio / density;
    // For density 2 and ratio 2 the scaled ratio is 1. log1p(1) is about 0.693, times 4.5 plus 2
    // gives 5.12, and dividing by 100 gives about 0.051.
    final float alphaRatio = ((float) Math.log1p(densityScaledRatio) * 4.5f + 2.0f) / 100.0f;
    return Math.min(alphaRatio, 1.0f);
  }

  public int applyTint(final int baseColor, final float ratio) {
    final float alphaRatio = alphaForRatio(ratio);
    final int baseAlpha = Color.alpha(baseColor);
    // The base is blended while opaque, and its own alpha is put back at the end. This keeps
    // translucency from changing the blend.
    int result = ThemeColors.blendColors(ColorUtils.setAlphaComponent(baseColor, 255), targetColor, alphaRatio);
    // The tint is composited only when some blend happened and a nonzero tint color is set.
    if (alphaRatio > 0.0f && tintColor != 0) {
      result = ThemeColors.compositeColors(result, ColorUtils.setAlphaComponent(tintColor, DEFAULT_ALPHA_STEP));
    }
    return ColorUtils.setAlphaComponent(result, baseAlpha);
  }

  public int tintIfEnabled(final int baseColor, final float ratio) {
    if (enabled && isOpaqueMatch(baseColor)) {
      return applyTint(baseColor, ratio);
    }
    return baseColor;
  }

  public boolean isEnabled() {
    return enabled;
  }

}
