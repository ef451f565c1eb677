/*
 * Static helpers for views and themes: reading one themed attribute at a time through
 * obtainStyledAttributes and recycling it, tinting drawables and icons, getting a Context from an
 * activity or fragment, dispatching clicks on links inside a TextView, and applying a shared
 * elevation. The standard elevation dimension is read once and cached in a static field, with -1
 * meaning not yet known or not usable. The class is abstract and has no instance state.
 */
package com.lannora.dictroid.ui;

import app.analytics.AnalyticsFacade;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.text.Layout;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.AttrRes;
import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.annotation.StyleRes;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.lib.common.AppResources;

public abstract class UiViewUtils {

  private static final String logTag = "x3";

  public static View.OnTouchListener createLinkTouchListener() {
    // The returned listener forwards each touch to handleLinkTouch, whose result decides whether
    // the event is consumed.
    return (v, event) -> handleLinkTouch(v, event);
  }

  /** Uses the content description as tooltip if the view has no tooltip yet. */
  public static View findViewWithTooltip(@IdRes int id, @NonNull Activity activity) {
    View view = activity.findViewById(id);
    if (view == null) return null;
    // From API 26 an existing tooltip is kept; before that, or when none is set, a non-blank
    // content description becomes the tooltip.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (!TextHelper.isBlank(view.getTooltipText())) return view;
    }
    CharSequence contentDescription = view.getContentDescription();
    if (!TextHelper.isBlank(contentDescription)) TooltipCompat.setTooltipText(view, contentDescription);
    return view;
  }

  @Nullable
  public static Context getContextOrNull(@Nullable Object activityOrFragment) {
    if (activityOrFragment == null) return null;
    Context co = toContext(activityOrFragment);
    // Logged when a non-null object yields no Context, either because its type is unsupported or
    // because a fragment returns null from getContext.
    if (co == null) AnalyticsFacade.logCategoryParams(AnalyticsFacade.LogCategory.PERMISSION, "activityOrFragmentHasNullContext",
        activityOrFragment.getClass().getName());
    return co;
  }

  @Nullable
  private static Context toContext(@NonNull Object ao) {
    if (ao instanceof Context) return (Context) ao;
    if (ao instanceof android.app.Fragment) return ((android.app.Fragment) ao).getContext();
    if (ao instanceof androidx.fragment.app.Fragment) return ((androidx.fragment.app.Fragment) ao).getContext();
    return null;
  }

  @StyleRes
  public static int getStyledResourceId(Context context, boolean getExampleStypeInsteadOfExampleTitle) {
    TypedArray typedArray = context.obtainStyledAttributes(new int[]{
        (getExampleStypeInsteadOfExampleTitle ? AppResources.attr.exampleTextAppearance : AppResources.attr.exampleTitleTextAppearance),
    });
    // Returns 0 when the theme does not define the chosen attribute.
    int textAppearanceId = typedArray.getResourceId(0, 0);
    typedArray.recycle();
    return textAppearanceId;
  }

  /**
   * Cache for the standard elevation; -1 means unknown, so the resource is read again on the next
   * call.
   */
  private static float standardElevation = -1;

  /** Returns the cached standard elevation, or a negative value if it is not available. */
  private static float getStandardElevation(Context context) {
    if (standardElevation < 0) {
      // A null context returns -1 without caching, so a later call with a context can still fill
      // the cache.
      if (context == null) {
        FileLog.warning(logTag, "context null");
        return -1f;
      }
      standardElevation = context.getResources().getDimension(AppResources.dimen.standardElevation);
      // A zero or negative dimension is not kept, and callers skip setting elevation.
      if (standardElevation <= 0) {
        FileLog.debug(logTag, "Not trusting standard elevation: " + standardElevation);
        standardElevation = -1;
      }
    }
    return standardElevation;
  }

  @ColorInt
  public static int getColorAttr(Context context, @AttrRes int attribute) {
    // Falls back to Color.GREEN when the theme lacks the attribute.
    return getColorAttrOrDefault(context, attribute, Color.GREEN);
  }

  @ColorInt
  public static int getColorAttrOrDefault(Context context, @AttrRes int attribute, @ColorInt int defaultColor) {
    TypedArray typedArray = context.obtainStyledAttributes(new int[]{
        attribute,
    });
    int textColor = typedArray.getColor(0, defaultColor);
    typedArray.recycle();
    return textColor;
  }

  public static float getFloatAttr(Context context, @AttrRes int attribute, float DEFAULT) {
    TypedArray typedArray = context.obtainStyledAttributes(new int[]{
        attribute,
    });
    float value = typedArray.getFloat(0, DEFAULT);
    typedArray.recycle();
    return value;
  }

  @ColorInt
  public static int getPrimaryTextColor(Context context) {
    return getColorAttr(context, android.R.attr.textColorPrimary);
  }

  /** Returns android.R.attr.textColorSecondary */
  @ColorInt
  public static int getSecondaryTextColor(Context context) {
    return getColorAttr(context, android.R.attr.textColorSecondary);
  }

  public static Drawable createSizedTintedDrawable(int size, float yOffset, @ColorInt int color, @DrawableRes int drawableId, Context context) {
    Drawable flagDrawable = getTintedDrawable(color, drawableId, context);
    // Square bounds moved down by yOffset, cut to an int: size 24 and yOffset 3.7 give (0, 3, 24,
    // 27).
    flagDrawable.setBounds(0, (int) yOffset, size, (int) yOffset + size);
    return flagDrawable;
  }

  public static Drawable getTintedDrawable(@ColorInt int color, @DrawableRes int drawableId, Context context) {
    // mutate gives the tinted copy its own state, so the tint does not reach other users of the
    // same drawable.
    Drawable tintedDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableId)).mutate();
    DrawableCompat.setTint(tintedDrawable, color);
    return tintedDrawable;
  }

  @RequiresApi(api = Build.VERSION_CODES.M)
  public static Icon createTintedIcon(Context context, int id, int color) {
    Icon icon = Icon.createWithResource(context, id);
    // Icon.setTint returns the icon, which is reassigned and returned.
    icon = icon.setTint(color);
    return icon;
  }

  public static boolean isNightMode(Context context) {
    // Masks uiMode to the night bits and compares with UI_MODE_NIGHT_YES.
    return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
  }

  public static boolean isActivityFinishedOrDestroyed(@Nullable Activity activity) {
    // A null activity counts as neither finished nor destroyed.
    if (activity == null) return false;
    if (activity.isFinishing()) return true;
    return activity.isDestroyed();
  }

  /** Dispatches clicks on ClickableSpans of a TextView; consumes the event if a link was hit. */
  private static boolean handleLinkTouch(@NonNull View v, MotionEvent event) {
    // Assumes a TextView; other views cause a ClassCastException.
    TextView widget = (TextView) v;
    CharSequence text = widget.getText();
    Spannable buffer = Spannable.Factory.getInstance().newSpannable(text);
    int action = event.getAction();
    // Only down and up are handled, and both are consumed over a link so the up event follows the
    // down.
    if (action == MotionEvent.ACTION_UP ||
        action == MotionEvent.ACTION_DOWN) {
      int x = (int) event.getX();
      int y = (int) event.getY();
      // Converts the touch point into layout coordinates: x 120 with left padding 16 and scrollX 0
      // gives 104.
      x -= widget.getTotalPaddingLeft();
      y -= widget.getTotalPaddingTop();
      x += widget.getScrollX();
      y += widget.getScrollY();
      Layout layout = widget.getLayout();
      int line = layout.getLineForVertical(y);
      int off = layout.getOffsetForHorizontal(line, x);
      ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);
      if (link.length != 0) {
        // Only the up event fires the first span found at that offset.
        if (action == MotionEvent.ACTION_UP) {
          link[0].onClick(widget);
        }
        return true;
      }
      return false;
    }
    return false;
  }

  public static void setStandardElevation(@NonNull View view) {
    if (view == null) {
      FileLog.warning(logTag, "view null");
      return;
    }
    float elevation = getStandardElevation(view.getContext());
    // A negative cached value means no usable elevation, so the view is left unchanged.
    if (elevation < 0) return;
    view.setElevation(elevation);
  }

  public static void setActionBarElevation(@NonNull ActionBar actionBar) {
    if (actionBar == null) {
      FileLog.warning(logTag, "actionBar null");
      return;
    }
    // Uses the action bar's themed context to read the same cached elevation.
    float elevation = getStandardElevation(actionBar.getThemedContext());
    if (elevation < 0) return;
    actionBar.setElevation(elevation);
  }

}
