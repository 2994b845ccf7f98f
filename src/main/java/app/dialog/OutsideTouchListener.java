/*
 * Touch listener for a dialog's window. Touches on the content area pass through; touches outside
 * it are copied and handed to the dialog's onTouchEvent, and that call's result is returned.
 */
package app.dialog;

import android.app.Dialog;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public final class OutsideTouchListener implements View.OnTouchListener {
    public final int left;
    public final Dialog mOwnerDialog;
    public final int top;
    public final int touchSlop;

    public OutsideTouchListener(Dialog ownerDialog, Rect outset) {
        mOwnerDialog = ownerDialog;
        left = outset.left;
        top = outset.top;
        touchSlop = ViewConfiguration.get(ownerDialog.getContext()).getScaledWindowTouchSlop();
    }

    @Override
    public boolean onTouch(View view, MotionEvent ev) {
        View view2 = view.findViewById(android.R.id.content);
        int x = left + view2.getLeft();
        int y = top + view2.getTop();
        // The content box is the content view's bounds shifted by the outset; for example outset
        // left 24 and content width 300 give x from 24 to 324. Touches inside it return false, so
        // the views handle them.
        if (new RectF(x, y, view2.getWidth() + x, view2.getHeight() + y).contains(ev.getX(), ev.getY())) {
            return false;
        }
        MotionEvent obtain = MotionEvent.obtain(ev);
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            obtain.setAction(MotionEvent.ACTION_OUTSIDE);
        }
        // Before Android P the copy becomes a down event placed one pixel past the touch slop
        // above and left of the origin, for example (-9, -9) for a slop of 8, so it falls outside
        // the window even after the slop margin.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            obtain.setAction(MotionEvent.ACTION_DOWN);
            obtain.setLocation(-touchSlop - 1, -touchSlop - 1);
        }
        view.performClick();
        return mOwnerDialog.onTouchEvent(obtain);
    }
}
