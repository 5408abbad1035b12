package com.lormevio.accounting.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Layout of the main list that can be pulled down once the list is at its top. The content
 * follows the finger at half its distance; the listener hears the start, the distance pulled
 * and the release, which counts as done when pulled far enough.
 */
public class MainPullView extends FrameLayout {
    private final int touchSlop;
    private final float doneDistance;
    private float downY;
    private boolean pulling;
    private PullListener listener;

    public MainPullView(Context context) {
        this(context, null);
    }

    public MainPullView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // 80 dp, compared with the halved distance, so the finger must travel 160 dp for a done
        // release.
        doneDistance = 80 * context.getResources().getDisplayMetrics().density;
    }

    public void setPullListener(PullListener listener) {
        this.listener = listener;
    }

    private boolean contentAtTop() {
        for (int i = 0; i < getChildCount(); i++) {
            // canScrollVertically(-1) is true while a child can still scroll up, so a pull starts
            // only when every child is at its top.
            if (getChildAt(i).canScrollVertically(-1)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Pulling starts only on a downward move past the touch slop. downY moves to this
                // point so the content starts from 0 instead of jumping by the slop.
                if (ev.getY() - downY > touchSlop && contentAtTop()) {
                    pulling = true;
                    downY = ev.getY();
                    if (listener != null) {
                        listener.onPullStart();
                    }
                }
                break;
            default:
                break;
        }
        // Once true, the rest of the gesture goes to onTouchEvent instead of the children.
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!pulling) {
            // Touches that reach this view without a pull are not consumed.
            return false;
        }
        // Half the finger's travel, never negative: a finger 200 px below downY moves the content
        // 100 px, and moving above downY holds the content at 0.
        float distance = Math.max(0, event.getY() - downY) / 2;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                moveContent(distance);
                if (listener != null) {
                    listener.onPullProgress(distance);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pulling = false;
                for (int i = 0; i < getChildCount(); i++) {
                    // Children slide back over 200 ms whether or not the pull is done.
                    getChildAt(i).animate().translationY(0).setDuration(200).start();
                }
                if (listener != null) {
                    // Done only on ACTION_UP; a cancelled pull always reports false.
                    listener.onPullRelease(event.getActionMasked() == MotionEvent.ACTION_UP && distance >= doneDistance);
                }
                break;
            default:
                break;
        }
        return true;
    }

    private void moveContent(float distance) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.setTranslationY(distance);
        }
    }

    public interface PullListener {
        void onPullStart();

        void onPullProgress(float progress);

        void onPullRelease(boolean pullDone);
    }
}
