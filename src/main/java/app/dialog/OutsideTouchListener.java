package app.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/** An interceptor for touch events to invoke the touch-outside-to-close behavior
 * of the {@link Dialog}, no matter where the dialog is located on the screen. */
public class OutsideTouchListener implements View.OnTouchListener {

	/**
	 * Offsets come from viewRect and are added to the content view's bounds, so the dialog box is
	 * tested in the same coordinates as the event.
	 */
	private final Dialog dialog;
	private final int offsetX, offsetY, touchSlop;

	public OutsideTouchListener(Dialog dialog, Rect viewRect) {
		this.dialog = dialog;
		offsetX = viewRect.left;
		offsetY = viewRect.top;
		touchSlop = ViewConfiguration.get(dialog.getContext()).getScaledWindowTouchSlop();
	}

	@Override public boolean onTouch(View v, MotionEvent event) {
		View content = v.findViewById(android.R.id.content);
		int left = offsetX + content.getLeft(),
			right = left + content.getWidth(),
			top = offsetY + content.getTop(),
			bottom = top + content.getHeight();
		RectF dialogRect = new RectF(left, top, right, bottom);
		// A touch inside the dialog returns false, so the touch is not consumed here and the
		// dialog handles it as usual.
		if(dialogRect.contains(event.getX(), event.getY())) return false;

		//touch was outside the dialog, simulate touch-outside-to-close
		MotionEvent outsideEvent = MotionEvent.obtain(event);
		if(event.getAction() == MotionEvent.ACTION_UP)
			outsideEvent.setAction(MotionEvent.ACTION_OUTSIDE);
		// Below API 28 the event becomes an ACTION_DOWN placed one pixel past the window touch
		// slop, so the dialog's out-of-bounds test sees a touch outside it.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
			outsideEvent.setAction(MotionEvent.ACTION_DOWN);
			outsideEvent.setLocation(-touchSlop-1, -touchSlop-1);
		}
		v.performClick();
		return dialog.onTouchEvent(outsideEvent);
	}
}
