/*
 * Renders a circular budget gauge. When progress is strictly between 0 and 1, it draws a white
 * disc with a ring, two scrolling wave layers filling the part below a level set by progress, and
 * an optional translucent shadow ring. At 0, and at 1 and above, setProgress instead sets a fixed
 * image resource. onSizeChanged builds a wave outline two widths wide and derives the scroll
 * speeds from the width. drawWave recomputes the wave offsets from elapsed time after each frame
 * and requests the next frame while showAnim is on.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;

import com.lormevio.accounting.R;
import com.g.a.SkinResources;

public class BudgetProgressView extends JZImageView {

    /**
     * Milliseconds for the front wave (wave 1) to shift one view width; the back wave uses the
     * short period and so moves twice as fast.
     */
    private static final int WAVE_PERIOD_LONG = 1800;//动画时长
    private static final int WAVE_PERIOD_SHORT = 900;//动画时长
    private float progress;//进度
    private float ringWidth;//阴影宽度
    private float strokeWidth;//外框宽度
    private boolean showAnim;//动画开关
    private boolean showShadow;//阴影开关
    private int shadowColor;//阴影颜色
    private int backWaveColor;//背景波浪颜色
    private int waveColor;//波浪颜色
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);//画笔
    private int wave1Offset;//波浪1偏移量
    private int wave2Offset;//波浪2偏移量
    private float speed1;//波浪1速度
    private float speed2;//波浪2速度
    private Path wavePath = new Path();//波浪路径
    /**
     * The wave phase is measured from this moment, set in initView.
     */
    private long startTime = 0;//开始时间

    public BudgetProgressView(Context context) {
        super(context);
        initView(context, null);
    }

    public BudgetProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public BudgetProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        // Canvas.clipPath, which drawWave uses, is not supported under hardware acceleration
        // before API 18, so on API 11–17 this view draws in a software layer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            setLayerType(LAYER_TYPE_SOFTWARE, paint);
        }
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BudgetProgressView);
        float density = context.getResources().getDisplayMetrics().density;
        shadowColor = typedArray.getColor(R.styleable.BudgetProgressView_bpShadowColor, 0x56ffffff);
        showShadow = typedArray.getBoolean(R.styleable.BudgetProgressView_bpShowShadow, true);
        ringWidth = typedArray.getDimension(R.styleable.BudgetProgressView_bpRingWidth, 3.5f * density);
        // Defaults to half a dp; drawWave strokes the ring at twice this width.
        strokeWidth = typedArray.getDimension(R.styleable.BudgetProgressView_bpStrokeWidth, density / 2);
        waveColor = typedArray.getColor(R.styleable.BudgetProgressView_bpWaveColor, 0xff00d6bb);
        backWaveColor = typedArray.getColor(R.styleable.BudgetProgressView_bpBackWaveColor, 0x4c00d6bb);
        progress = typedArray.getFloat(R.styleable.BudgetProgressView_bpProgress, 0.5f);
        showAnim = typedArray.getBoolean(R.styleable.BudgetProgressView_bpShowAnim, true);
        startTime = System.currentTimeMillis();
        typedArray.recycle();
    }

    @Override
    public void onSkinChanged(SkinResources resources) {
        int color = resources.getColor("skin_color_budget_progress_view_shadow");
        // A result of -1 leaves the current shadow colour in place.
        if (color != -1) {
            shadowColor = color;
            invalidate();
        }
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
        // Exactly 0 and values of 1 or more show fixed images. Anything else passes resource 0,
        // and onDraw draws waves only when progress is above 0 and below 1.
        if (progress == 0) {
            resetImage();
            setImageResource(R.drawable.bg_wave_zero);
        } else if (progress >= 1.0f) {
            resetImage();
            setImageResource(R.drawable.bg_wave_over);
        } else {
            resetImage();
            setImageResource(0);
        }
    }

    public void setShowShadow(boolean showShadow) {
        this.showShadow = showShadow;
    }

    public boolean isShowAnim() {
        return showAnim;
    }

    public void setShowAnim(boolean showAnim) {
        if (this.showAnim != showAnim) {
            // Invalidating restarts the frame loop, which drawWave stops re-posting once showAnim
            // is false.
            this.showAnim = showAnim;
            postInvalidate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        wavePath.reset();
        // Starts below the view bottom, rises to mid-height, then draws two identical S-shaped
        // humps, each one width long and swinging 0.1h about the middle, before closing back down
        // at 2w. Because the shape repeats every w, shifting it by any offset below w still covers
        // the visible width seamlessly.
        wavePath.moveTo(0f, h * 2f);
        wavePath.lineTo(0f, h * 0.5f);
        wavePath.cubicTo(w * 0.5f, h * 0.4f, w * 0.5f, h * 0.6f, w, h * .5f);
        wavePath.cubicTo(w * 1.5f, h * 0.4f, w * 1.5f, h * 0.6f, w * 2, h * .5f);
        wavePath.lineTo(w * 2, h * 2f);
        wavePath.close();
        // Pixels per millisecond, so each wave moves exactly one width per period.
        speed1 = w / (float) WAVE_PERIOD_LONG;
        speed2 = w / (float) WAVE_PERIOD_SHORT;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (progress > 0 && progress < 1) {
            drawWave(canvas);
            if (showShadow) {
                float cx = getWidth() / 2f;
                float cy = getHeight() / 2f;
                paint.setStyle(Paint.Style.STROKE);
                // A stroke of twice ringWidth, centred on a radius ringWidth inside the edge,
                // covers the outer 2·ringWidth band out to the view edge.
                paint.setStrokeWidth(ringWidth * 2f);
                paint.setColor(shadowColor);
                canvas.drawCircle(cx, cy, Math.min(cx, cy) - ringWidth, paint);
            }
        }
    }

    private void drawWave(Canvas canvas) {
        int width = getWidth();
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // When the shadow ring is on, the disc shrinks by 2·ringWidth so it sits inside the ring.
        float radius = Math.min(cx, cy) - (showShadow ? ringWidth * 2f : 0);
        float h = getHeight() - (showShadow ? ringWidth * 2f : 0) - strokeWidth * 2f;
        // A larger progress moves the level down. For example, height 100, ringWidth 5,
        // strokeWidth 1 and shadow on give h = 88; progress 0.25 then gives topY = 1 + 5 + 22 =
        // 28.
        float topY = strokeWidth + (showShadow ? ringWidth : 0) + h * progress;
        paint.setColor(0xffffffff);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, radius, paint);
        paint.setColor(waveColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth * 2f);
        canvas.drawCircle(cx, cy, radius, paint);
        canvas.save();
        // Shifts everything by topY - cy, moving the path's mid-height line from cy to topY; in
        // the example the shift is -22, so 50 becomes 28.
        canvas.translate(0, -cy + topY);
        //前排波浪
        canvas.save();
        int offset1 = wave1Offset % width;
        canvas.translate(-offset1, 0);
        canvas.clipPath(wavePath);
        paint.setColor(waveColor);
        paint.setStyle(Paint.Style.FILL);
        // The circle is drawn at cx+offset1 and cy+cy-topY so that, after both translations, it
        // lands back at (cx, cy). Only the clip outline moves, cutting the disc down to the part
        // below the wave.
        canvas.drawCircle(cx + offset1, cy + cy - topY, radius, paint);
        canvas.restore();
        //后排波浪
        canvas.save();
        int offset2 = wave2Offset % width;
        canvas.translate(-offset2, 0);
        canvas.clipPath(wavePath);
        // The back wave is painted after the front one and defaults to a translucent colour, so
        // both layers show.
        paint.setColor(backWaveColor);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx + offset2, cy + cy - topY, radius, paint);
        canvas.restore();
        canvas.restore();
        if (showAnim) {
            long delta = System.currentTimeMillis() - startTime;
            // Offsets are computed after drawing and used on the next frame. With w=300 and 2700
            // ms elapsed, wave 1 gets (2700 % 1800)·300/1800 = 150 and wave 2 gets 2700 % 900 = 0.
            wave1Offset = (int) (delta % WAVE_PERIOD_LONG * speed1);
            wave2Offset = (int) (delta % WAVE_PERIOD_SHORT * speed2);
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

}
