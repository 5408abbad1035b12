/*
 * Shows a list of strings one at a time in a TextSwitcher, sliding each new line up from below
 * while the old one leaves upward. A Handler message loop drives the rotation. MSG_NEXT advances
 * index, shows the next string and re-posts itself after scrollInterval; MSG_STOP removes the
 * pending MSG_NEXT. The overridden setText colours a 【…】 prefix differently from the rest of the
 * string. Clicks on either child view report the list position of the string on screen to an
 * OnItemClickListener.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.lormevio.accounting.R;
import com.g.a.SkinManager;
import com.g.a.SkinResources;

import java.util.ArrayList;
import java.util.List;

public class AutoScrollTextView extends TextSwitcher implements ViewSwitcher.ViewFactory {
    private Context context;
    private Handler handler;
    private List<String> texts;
    private int index = -1;
    private static final int MSG_NEXT = 1001;
    private static final int MSG_STOP = 1002;
    private int scrollInterval;
    private int animDuration;

    private float textSize;
    private int textPadding;

    public AutoScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Reads the text size (default 12sp), padding, interval (default 4000 ms) and animation
        // duration (default 400 ms). This must happen before initSwitcher, which builds the
        // animations from animDuration.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AutoScrollTextView);
        textSize = typedArray.getDimension(R.styleable.AutoScrollTextView_scrollTextSize, TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                context.getResources().getDisplayMetrics()));
        textPadding = (int) typedArray.getDimension(R.styleable.AutoScrollTextView_scrollTextPadding, 20);
        scrollInterval = typedArray.getInteger(R.styleable.AutoScrollTextView_scrollInterval, 4000);
        animDuration = typedArray.getInteger(R.styleable.AutoScrollTextView_scrollAnimDuration, 400);
        typedArray.recycle();
        initSwitcher();
    }

    public AutoScrollTextView(Context context) {
        // With null attrs no attribute values are found, so every default in the other constructor
        // applies.
        this(context, null);
        this.context = context;
    }

    private void initSwitcher() {
        texts = new ArrayList<>();
        // A Handler created without a Looper binds to the current thread's looper, so this view
        // must be built on the UI thread for setText to run there.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_NEXT:
                        // With an empty list the loop keeps re-posting without changing the text,
                        // so a list set later appears on the next tick.
                        if (texts.size() > 0) {
                            index++;
                            // index only grows, and the modulo wraps it: with 3 items, index
                            // 0,1,2,3 shows items 0,1,2,0.
                            setText(texts.get(index % texts.size()));
                        }
                        handler.sendEmptyMessageDelayed(MSG_NEXT, scrollInterval);
                        break;
                    case MSG_STOP:
                        // Each MSG_NEXT re-posts only when it is handled, so removing the queued
                        // one ends the chain.
                        handler.removeMessages(MSG_NEXT);
                        break;
                }
            }
        };
        // The factory supplies the switcher's two child TextViews through makeView.
        setFactory(this);
        // The offsets are absolute pixels: new text enters from 300px below and old text leaves
        // 300px upward.
        TranslateAnimation inAnim = new TranslateAnimation(0.0f, 0.0f, 300f, 0.0f);
        inAnim.setDuration(animDuration);
        inAnim.setInterpolator(new DecelerateInterpolator());

        TranslateAnimation outAnim = new TranslateAnimation(0.0f, 0.0f, 0.0f, -300.0f);
        outAnim.setDuration(animDuration);
        outAnim.setInterpolator(new AccelerateInterpolator());

        setInAnimation(inAnim);
        setOutAnimation(outAnim);
    }

    public void setTextList(List<String> list) {
        texts.clear();
        texts.addAll(list);
        // Does not start scrolling. The reset to -1 makes the next MSG_NEXT show item 0 and
        // disables clicks until then.
        index = -1;
    }

    public void startScroll() {
        handler.sendEmptyMessage(MSG_NEXT);
    }

    public void stopScroll() {
        handler.sendEmptyMessage(MSG_STOP);
    }

    @Override
    public View makeView() {
        TextView t = new TextView(context);
        t.setGravity(Gravity.CENTER_VERTICAL);
        t.setMaxLines(1);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        t.setClickable(true);
        t.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // index -1 means no list item has been shown yet. Otherwise the handler's modulo
                // gives the item on screen.
                if (onItemClickListener != null && texts.size() > 0 && index != -1) {
                    onItemClickListener.onItemClick(index % texts.size());
                }
            }
        });
        return t;
    }

    @Override
    public void setText(CharSequence text) {
        TextView nextView = (TextView) getNextView();
        // Once an item has been shown, the argument is replaced by the list item for index, so
        // outside setText calls redisplay the current item rather than their own text. With one
        // item, entry 0 is used directly.
        if (index != -1) {
            if (texts.size() < 2) {
                text = texts.get(0);
            } else {
                text = texts.get(index % texts.size());
            }
        }
        SkinResources resources = SkinManager.getInstance().getResources();
        int grayText = resources.getColor("skin_color_text_third");
        int colorText = resources.getColor("skin_color_text_primary");
        // For "【ab】cd", "】" is at 3, so characters 0..4 get the third text colour and 4..6 the
        // primary colour. Without "】", indexOf gives -1, the prefix span is empty and the whole
        // text is primary.
        if (!TextUtils.isEmpty(text) && text.toString().startsWith("【")) {
            SpannableString spannable = new SpannableString(text);
            int colorEndIdx = text.toString().indexOf("】");
            ForegroundColorSpan prefixSpan = new ForegroundColorSpan(grayText);
            ForegroundColorSpan restSpan = new ForegroundColorSpan(colorText);
            spannable.setSpan(prefixSpan, 0, colorEndIdx + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(restSpan, colorEndIdx + 1, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            nextView.setText(spannable);
        } else {
            nextView.setTextColor(colorText);
            nextView.setText(text);
        }
        // Swaps to the view just filled, running the in and out animations.
        showNext();
    }

    private OnItemClickListener onItemClickListener;

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

}
