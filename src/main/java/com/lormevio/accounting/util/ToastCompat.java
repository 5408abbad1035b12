/*
 * Wraps a platform Toast. When the context is an Activity with notifications disabled, it shows
 * the toast's view in its own window through the WindowManager instead of calling Toast.show. That
 * window is removed by a delayed runnable on the app's UI handler, by cancel, or when the window
 * stops being visible. A static reference to the last instance shown this way lets each show
 * dismiss the previous one first.
 */
package com.lormevio.accounting.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.support.annotation.StringRes;
import android.support.v4.app.NotificationManagerCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.lormevio.accounting.jz.JZApp;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 注意，该toast在dismiss键盘后一定调用
 * 解决在有键盘时会盖在键盘上的问题
 */
public class ToastCompat
{
	/**
	 * Set only when show adds a custom window, and cleared by cancel.
	 */
	private static ToastCompat shownToast;

	private Toast toast;
	private WindowManager.LayoutParams layoutParams;
	private FrameLayout container;
	private Runnable hideRunnable;
    private boolean useNativeToast = false;

	private ToastCompat(Context context, CharSequence text, int duration)
	{
		this.toast = Toast.makeText(context.getApplicationContext(), text, duration);
        // Non-activity contexts and apps with notifications enabled use the native toast, and the
        // constructor returns before building any window objects.
        this.useNativeToast = !(context instanceof Activity) || NotificationManagerCompat.from(context).areNotificationsEnabled();
        if(useNativeToast)
            return;

		this.container = new FrameLayout(context) {
            /**
             * 监听visible的变化，一旦变化就cancel掉
             * 防止visible的时候进入后台
             */
            @Override
            protected void onWindowVisibilityChanged(int visibility) {
                super.onWindowVisibilityChanged(visibility);
                if(visibility != FrameLayout.VISIBLE)
                    cancel();
            }

        };
		this.container.addView(this.toast.getView(), LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		layoutParams = new WindowManager.LayoutParams();
		layoutParams.height = LayoutParams.WRAP_CONTENT;
		layoutParams.width = LayoutParams.WRAP_CONTENT;
		layoutParams.format = PixelFormat.TRANSLUCENT;
		layoutParams.windowAnimations = -1;
		// The window neither takes focus nor receives touches, so input keeps going to the windows
		// beneath it.
		layoutParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
		layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
		// Offset in pixels up from the bottom edge, given the BOTTOM gravity.
		layoutParams.y = 200;

		hideRunnable = new Runnable() {
			@Override
			public void run() {
				cancel();
			}
		};
	}

	public void cancel() {
		// Does nothing in native mode or after a first cancel, because this method nulls container
		// and hideRunnable at its end.
		if (!useNativeToast && hideRunnable != null && this.container != null) {
			JZApp.getDefaultUIHandler().removeCallbacks(hideRunnable);

			WindowManager windowManager = (WindowManager) this.container
					.getContext().getSystemService(Context.WINDOW_SERVICE);
			// getParent is null when the container was never added, so removeView is tried only
			// for a window that was shown.
			if (windowManager != null && this.container.getParent() != null) {
				try {
					windowManager.removeView(this.container);
				} catch (Throwable e) {
					Log.e("ToastCompat", "Cancel toast failed!", e);
				}
			}
			
			this.container = null;
			this.hideRunnable = null;
			this.layoutParams = null;
            shownToast = null;
		}
	}

	public void show() {
        if(shownToast != null)
            shownToast.cancel();

        if(useNativeToast) {
            toast.show();
            return;
        }

		WindowManager windowManager = (WindowManager) this.container.getContext()
				.getSystemService(Context.WINDOW_SERVICE);
		if (windowManager == null)
			return;
		
		try {
			windowManager.addView(this.container, this.layoutParams);
			int delay = 0;
			// LENGTH_SHORT gives 2000 ms; any other duration, including LENGTH_LONG, gives 3000
			// ms.
			if(this.toast.getDuration() == Toast.LENGTH_SHORT)
				delay = 2000;
			else
				delay = 3000;

			JZApp.getDefaultUIHandler().postDelayed(hideRunnable, delay);
            shownToast = this;
		} catch (Throwable e) {
			Log.e("ToastCompat", "show Toast failed!", e);
		}
	}

	public void setText(CharSequence s) {
        toast.setText(s);
	}

	public void setText(@StringRes int resId) {
        setText(JZApp.getAppContext().getResources().getString(resId));
	}

	public void setGravity(int gravity, int xOffset, int yOffset) {
        if(useNativeToast)
            toast.setGravity(gravity, xOffset, yOffset);
        else {
            // In custom mode these values take effect when show adds the window with layoutParams.
            this.layoutParams.gravity = gravity;
            this.layoutParams.x = xOffset;
            this.layoutParams.y = yOffset;
        }
	}

	public View getView() {
		return toast.getView();
	}

	public void setDuration(int duration) {
		toast.setDuration(duration);
	}

	/**
	 * 注意只能在有焦点的activity中按键盘才能弹出
	 */
	public static ToastCompat makeText(Context context, CharSequence text,
			int duration) {
		return new ToastCompat(context, text, duration);
	}

	/**
	 * 注意只能在有焦点的activity中按键盘才能弹出
	 */
	public static ToastCompat makeText(Context context, @StringRes int resId,
			int duration) throws Resources.NotFoundException {
		return makeText(context, context.getResources().getText(resId),
				duration);
	}

    /**
     * The toast is shown at 0, 3000, 6000 ms and so on until ms has elapsed; with ms 7000 it is
     * shown three times, then at 7000 both the toast and the repeating timer are cancelled.
     */
    public static void showForDuration(final Toast toast, int ms) {
        final Timer showTimer = new Timer();
        // 定时器，每3秒执行一次
        showTimer.schedule(new TimerTask() {
            public void run()
            {
                toast.show();
            }
        },  0,  3000);

        Timer stopTimer = new Timer();
        stopTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                toast.cancel();
                showTimer.cancel();
            }
        }, ms);
    }

}
