/*
 * Shows one StrokeData on a host canvas in one of three modes: the plain outline, the outline with
 * a numbered overlay, or a stroke-by-stroke animation. The constructor builds the paints and
 * starts the chosen mode. startWithMode cancels any running animator, creates the
 * StrokeNumberOverlay or StrokeSequenceAnimator on first use, and starts its Animator after a
 * delay. The host calls drawFrame from its draw pass; drawFrame maps a 1024-unit square into the
 * view and picks what to draw by which animator is running. The abstract onComplete is the single
 * redraw and finish callback. The field state is shared by the animation listeners and drawFrame,
 * so a sequence that ends while nothing is being drawn pauses and resumes on the next draw.
 */
package app.stroke;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.Toast;

import com.lannora.dictroid.util.AppUtils;
import com.lannora.dictroid.util.FileLog;
import com.lannora.dictroid.util.TextHelper;
import com.lannora.dictroid.util.Toaster;
import com.lannora.lib.common.AppResources;

import app.analytics.AnalyticsFacade;
import app.core.ChinesePrefs;
import app.core.ChinesePrefs.StrokeMode;

/**
 * A Class for drawing animated strokes on a canvas.
 */
public abstract class AbstractStrokeAnimator {
    @SuppressWarnings("unused")
    private static final String TAG = "a";

    /**
     * Used to read preferences, show toasts and look up the PowerManager.
     */
    private final Context context;

    /**
     * Uptime at which a zero animator duration scale was first seen, or -1 if never. It is static,
     * so the analytics event is logged at most once per process across all instances.
     */
    private static long animationOffSince = -1;


    /**
     * Mode most recently applied; it is set by applyMode before any animator starts.
     */
    private ChinesePrefs.StrokeMode mode = null;


    /**
     * Created on the first NUMBERED start and reused after that.
     */
    private StrokeNumberOverlay numberedAnimator = null;


    /**
     * Created on the first ANIMATED start, so its end/cancel listener is attached exactly once.
     */
    private StrokeSequenceAnimator animatedSequence = null;


    /**
     * Animator of the active mode, or null after stopAnimation or in PLAIN mode. drawFrame
     * compares it by identity to decide what to draw.
     */
    private Animator currentAnimator = null;


    /**
     * Lifecycle flag written by the listeners and by drawFrame; onAnimationEnd acts only while it
     * is STARTED.
     */
    private AnimationState state = AnimationState.INIT;

    private Paint paintCache = null;

    /**
     * Uptime of the last drawFrame call, -1 before the first; a gap over 100 ms means the host is
     * not drawing.
     */
    private long lastDrawTime = -1;

    private final StrokeData strokeData;

    private final Paint strokePaint;

    /**
     * Used by the numbered overlay.
     */
    private final Paint fillPaint;

    /**
     * Static, so the power-save toast is shown once per power-save period across instances; it is
     * cleared as soon as power save is off.
     */
    private static boolean powerSaveNotified = false;

    /**
     * When false, the end of the sequence completes it at once; when true, the sequence loops and
     * pauses whenever drawing stops.
     */
    private static boolean pauseWhenSlow = false;

    /**
     * @param strokeData     word/character/radical stroke data
     * @param drawColorARGB  Color for animated strokes
     * @param initialDelayMs Time in milliseconds to wait before animating
     * @param context        Context
     */
    public AbstractStrokeAnimator(StrokeData strokeData, int drawColorARGB,
                                  long initialDelayMs, Context context) {
        // Takes the mode from the user's preferences.
        this(strokeData, drawColorARGB, ChinesePrefs.getInstance(context).getStrokeMode(),
             initialDelayMs, context);
    }

    public AbstractStrokeAnimator(StrokeData strokeData, int drawColorARGB, StrokeMode mode,
                                  long initialDelayMs, Context context) {
        super();
        this.context = context;
        this.strokeData = strokeData;
        strokePaint = StrokeSequenceAnimator.createStrokePaint(drawColorARGB);
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setAntiAlias(true);
        fillPaint.setColor(drawColorARGB);
        // Alpha 143 of 255 makes the overlay fill partly transparent.
        fillPaint.setAlpha(143);
        // Starts at once, so in PLAIN mode the subclass's onComplete is called during
        // construction; subclasses must tolerate this.
        applyMode(mode, initialDelayMs);
    }

    private static void warnIfAnimationsDisabled(Context context) {
        // Once the first detection is more than 60 s old, the check stops. Example: detected at
        // uptime 10,000 ms; at 75,000 ms the difference is 65,000, so it returns without a toast.
        if (animationOffSince > 0 && SystemClock.uptimeMillis() - animationOffSince > 60 * 1000)
            return;
        final float scale = AppUtils.getAnimatorDurationScale(context);
        // A scale of 0 means the system has animator durations turned off, so the animations would
        // finish instantly.
        if (scale != 0) return;
        if (animationOffSince < 0) {
            animationOffSince = SystemClock.uptimeMillis();
            AnalyticsFacade.logCategoryEvent(AnalyticsFacade.LogCategory.STROKE, "animationOff");
        }
        // Cancels any pending toast so that repeated calls replace the warning instead of queueing
        // it.
        Toaster.cancelPending();
        Toaster.showToastWithDuration(context, "Please check Developer Options:\n'Animation Duration Scale' is NOT 'off'",
                                      Toast.LENGTH_LONG);
    }

    /**
     * Height in pixels of the drawing area; drawFrame fits the 1024-unit square inside it.
     */
    public abstract int getHeight();

    public abstract int getWidth();

    /**
     * Called whenever a new frame should be drawn and when an animation finishes.
     */
    protected abstract void onComplete();

    private void startWithMode(StrokeMode mode, long delayMillis) {
        // Cancelling fires the listener's onAnimationCancel, which stops the old run from
        // completing or restarting.
        if (currentAnimator != null) {
            currentAnimator.cancel();
            currentAnimator = null;
            state = AnimationState.CANCELED;
        }
        switch (mode) {
            case PLAIN:
                // PLAIN has no animator, so currentAnimator stays null and drawFrame draws the
                // full outline; onComplete only requests that redraw.
                onComplete();
                break;
            case NUMBERED:
                if (numberedAnimator == null) {
                    numberedAnimator = new StrokeNumberOverlay(strokeData, fillPaint) {
                        @Override
                        protected void invalidate() {
                            AbstractStrokeAnimator.this.onComplete();
                        }
                    };
                }
                currentAnimator = numberedAnimator.getAnimator();
                currentAnimator.setStartDelay(delayMillis);
                // Only logs and toasts; the animation still starts in power-save mode.
                checkPowerSave(context);
                currentAnimator.start();
                state = AnimationState.STARTED;
                break;
            case ANIMATED:
                if (animatedSequence == null) {
                    // Checked only when the sequence is first built.
                    warnIfAnimationsDisabled(context);
                    animatedSequence = new StrokeSequenceAnimator(strokeData, strokePaint) {
                        @Override
                        protected void onComplete() {
                            AbstractStrokeAnimator.this.onComplete();
                        }
                    };
                    animatedSequence.getAnimatorSet().addListener(new AnimatorListenerAdapter() {
                        private boolean cancelled;

                        @Override
                        public void onAnimationStart(Animator animation) {
                            cancelled = false;
                        }

                        @Override
                        public void onAnimationEnd(final Animator animation) {
                            // Android calls onAnimationEnd after onAnimationCancel, so a cancelled
                            // run must neither complete nor restart.
                            if (cancelled) return;
                            if (state != AnimationState.STARTED) return;
                            if (!pauseWhenSlow) {
                                // Marking CANCELED lets drawFrame fall through to the full outline
                                // once currentAnimator is no longer started.
                                state = AnimationState.CANCELED;
                                onComplete();
                                return;
                            }
                            // More than 100 ms without drawFrame means the host is not drawing, so
                            // looping is pointless; drawFrame restarts the animation from PAUSED.
                            if (SystemClock.uptimeMillis() - lastDrawTime > 100) {
                                FileLog.debug(TAG, "Long time since last onDraw() so pausing: "
                                        + TextHelper.codePointToString(strokeData.size));
                                // Permit the drawFrame() method to restart
                                state = AnimationState.PAUSED;
                                return;
                            }
                            // restart the animation after a short pause
                            AppUtils.getMainHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Checked again because stopAnimation or a mode change may run
                                    // during the 300 ms wait.
                                    if (state != AnimationState.STARTED) return;
                                    FileLog.debug(TAG, "Starting animation from within "
                                            + "onAnimationEnd: "
                                            + TextHelper.codePointToString(strokeData.size));
                                    animation.start();
                                }
                            }, 300);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {
                            cancelled = true;
                            AbstractStrokeAnimator.this.state = AnimationState.CANCELED;
                        }
                    });
                }
                currentAnimator = animatedSequence.getAnimatorSet();
                currentAnimator.setStartDelay(delayMillis);
                checkPowerSave(context);
                currentAnimator.start();
                state = AnimationState.STARTED;
                break;
            default:
        }
    }

    private void applyMode(StrokeMode mode, long delayMillis) {
        // mode is recorded first so drawFrame and syncWithSettings see the new mode.
        this.mode = mode;
        startWithMode(mode, delayMillis);
    }

    private static void checkPowerSave(Context context) {
        final PowerManager powerManager = context.getSystemService(PowerManager.class);
        // A missing PowerManager is treated as not in power save.
        if (powerManager == null || !powerManager.isPowerSaveMode()) {
            powerSaveNotified = false;
            return;
        }
        FileLog.debug(TAG, "not animating because in power-save mode");
        if (!powerSaveNotified) {
            Toaster.showResToast(context, AppResources.StringRes.power_save_animation_warning);
            powerSaveNotified = true;
        }
    }

    public enum AnimationState {
        /**
         * INIT before any start; STARTED while running or waiting out the start delay; PAUSED
         * while waiting for the next drawFrame to restart; CANCELED once ended or stopped.
         */
        INIT, STARTED, PAUSED, CANCELED;
    }

    /**
     * Switches to the animated mode, or from it back to the mode set in the
     * user preferences.
     */
    public void syncWithSettings() {
        // Any non-animated mode switches to animation with no delay.
        if (mode != StrokeMode.ANIMATED) {
            applyMode(StrokeMode.ANIMATED, 0);
            return;
        }
        final StrokeMode settingsMode = ChinesePrefs.getInstance(context).getStrokeMode();
        if (settingsMode == StrokeMode.PLAIN) {
            applyMode(StrokeMode.PLAIN, 0);
            return;
        }
        if (settingsMode == StrokeMode.NUMBERED) {
            applyMode(StrokeMode.NUMBERED, 0);
            return;
        }
        // The preference is also ANIMATED, so the animation is restarted.
        startAnimation(0);
    }

    /**
     * Get the currently set stroke animation mode.
     *
     * @return The current {@link StrokeMode}.
     */
    public StrokeMode getMode() {
        return mode;
    }

    /**
     * Stop animation immediately. This will reset the state of the animation so
     * that a call to {@link #drawFrame(android.graphics.Canvas)} will draw the radical in
     * full. This can be called even if the animation is pending due to it being
     * delayed when created.
     */
    public void stopAnimation() {
        // With currentAnimator null, drawFrame takes its else branch: the full outline, plus the
        // numbers when the mode is NUMBERED.
        if (currentAnimator != null) {
            currentAnimator.cancel();
            currentAnimator = null;
        }
        state = AnimationState.CANCELED;
    }

    /**
     * Draws the current frame.
     *
     * @param canvas Host view canvas
     */
    public void drawFrame(Canvas canvas) {
        // Recorded before anything else so the listener's 100 ms check sees that the host is
        // drawing.
        lastDrawTime = SystemClock.uptimeMillis();
        if (state == AnimationState.PAUSED) {
            if (currentAnimator != null) {
                FileLog.debug(TAG, "resuming paused animation: "
                        + TextHelper.codePointToString(strokeData.size));
                checkPowerSave(context);
                currentAnimator.start();
                state = AnimationState.STARTED;
            } else {
                // No animator to resume, so the full outline is drawn instead.
                state = AnimationState.CANCELED;
            }
        }

        canvas.save();
        final int canvasWidth = getWidth();
        final int canvasHeight = getHeight();
        // Fits the largest centred square. Example: 800×600 gives minDimen 600, a shift of 100 in
        // x and a scale of 600/1024 ≈ 0.586.
        final int minDimen = Math.min(canvasWidth, canvasHeight);

        /*
         * Animation are drawn in a 1024x1024 square. So offset/scale the canvas
         * so that these coordinates work.
         */
        if (minDimen < canvasWidth)
            canvas.translate((canvasWidth - minDimen) / 2, 0);

        if (minDimen < canvasHeight)
            canvas.translate(0, (canvasHeight - minDimen) / 2);

        // scale to fit 1024 square
        final float scale = minDimen / 1024.0f;
        canvas.scale(scale, scale);

        // Now that canvas is adjusted, determine the correct alpha and stuff.
        if (currentAnimator != null && currentAnimator.isStarted()) {
            if (numberedAnimator != null && currentAnimator == numberedAnimator.getAnimator()) {
                // The numbered overlay is drawn over the fully opaque outline.
                strokePaint.setAlpha(255);
                strokeData.draw(strokePaint, canvas);
                numberedAnimator.draw(canvas);
            } else if (animatedSequence != null
                    && currentAnimator == animatedSequence.getAnimatorSet()) {
                // The sequence sets its own per-stroke alpha.
                animatedSequence.draw(canvas);
            }
        } else {
            strokePaint.setAlpha(255);
            // Alpha is reset because the sequence may have left it at half.
            strokeData.draw(strokePaint, canvas);
            if (mode == StrokeMode.NUMBERED && numberedAnimator != null)
                numberedAnimator.draw(canvas);
        }
        // Balances the save above so the host's canvas transform is unchanged.
        canvas.restore();
    }

    /**
     * Restarts the current animation, or starts the animated mode if there is none.
     *
     * @param delayMillis Time in milliseconds to wait before animating
     */
    public void startAnimation(long delayMillis) {
        if (currentAnimator == null) {
            // Nothing is running, so this enters ANIMATED mode.
            applyMode(StrokeMode.ANIMATED, delayMillis);
            return;
        }
        // Cancel first so start replays from the beginning; this works for the numbered animator
        // as well as the sequence.
        currentAnimator.cancel();
        currentAnimator.setStartDelay(delayMillis);
        checkPowerSave(context);
        currentAnimator.start();
        state = AnimationState.STARTED;
    }
}
