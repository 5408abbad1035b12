/*
 * Draws a horizontal gradient bar that is split into segments at fractional breakpoints. Each
 * segment gets a dashed tick, a percentage and a label, and a face drawable sits at the current
 * progress. initView sets defaults of four breakpoints, three faces and three labels;
 * setProgressStyle can replace any of them, and setProgress moves the face. The gradient shader
 * depends on the view width, so it is built in onSizeChanged and again whenever the style changes.
 * onDraw then paints the bar, ticks, texts and face in that order with one shared Paint, resetting
 * its shader, style, alignment and path effect between steps.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PathEffect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;

public class AnalyseTypeProgressView extends View {

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float[] positions;//渐变色的点位
    private int[] colors;//渐变色

    private float progress = 0.3f;

    private Shader gradient;
    private Drawable[] faces;//face的drawable
    private String[] labels;//label
    private int strokeWidth;
    private int tickLength;
    private int secondaryTextColor;
    private PathEffect dashEffect;
    //第一个点位文字是否居右显示
    private boolean firstTextGravityRight = false;

    public AnalyseTypeProgressView(Context context) {
        super(context);
        initView(context, null);
    }

    public AnalyseTypeProgressView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public AnalyseTypeProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context, attrs);
    }

    private void initView(Context context, @Nullable AttributeSet attrs) {
        float density = context.getResources().getDisplayMetrics().density;
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setTextSize(12 * density);
        positions = new float[]{0f, 0.2f, 0.7f, 1f};
        // The two middle stops pass the end colours and the breakpoints 0.2 and 0.7 to
        // AppUtils.blendColors, so colors holds one entry per entry in positions, as
        // LinearGradient requires arrays of equal length.
        colors = new int[]{0xFFFFE956, AppUtils.blendColors(0xFFFFE956, 0xFFFF9900, positions[1]),
                AppUtils.blendColors(0xFFFFE956, 0xFFFF9900, positions[2]), 0xFFFF9900};
        faces = new Drawable[]{context.getResources().getDrawable(R.drawable.ic_face_kewu1),
                context.getResources().getDrawable(R.drawable.ic_face_kewu2),
                context.getResources().getDrawable(R.drawable.ic_face_kewu3)};
        labels = new String[]{"注意", "警惕", "高度警惕"};
        strokeWidth = (int) (8 * density);
        tickLength = (int) (18 * density);
        secondaryTextColor = context.getResources().getColor(R.color.skin_color_text_second);
        dashEffect = new DashPathEffect(new float[]{2 * density, 2 * density}, 0f);
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private void updateShader() {
        // At width 0, before the first layout, the shader is left as it is; onSizeChanged calls
        // this again once a real width exists.
        if (getWidth() == 0) {
            return;
        }
        gradient = new LinearGradient(0, 0, getWidth(), 0, colors, positions, Shader.TileMode.CLAMP);
    }

    /**
     * A null argument keeps the current array, so callers can swap only some parts. Afterwards
     * positions and colors must match in length, and there must be exactly one more position than
     * faces and labels, that is one face and one label per segment (defaults: 4 positions, 3
     * faces, 3 labels). Otherwise IllegalArgumentException is thrown.
     */
    public void setProgressStyle(float[] positions, int[] colors, Drawable[] faces, String[] labels) {
        if (positions != null) {
            this.positions = positions;
        }
        if (colors != null) {
            this.colors = colors;
        }
        if (faces != null) {
            this.faces = faces;
        }
        if (labels != null) {
            this.labels = labels;
        }
        if (this.positions.length != this.colors.length || this.faces.length != this.labels.length || this.positions.length != this.faces.length + 1) {
            throw new IllegalArgumentException();
        }
        updateShader();
        invalidate();
    }

    public void setFirstTextGravityRight(boolean firstTextGravityRight) {
        this.firstTextGravityRight = firstTextGravityRight;
    }

    /**
     * Uses the same 0..1 scale as positions and is not clamped here.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateShader();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        // Half a stroke is kept free at each end because the round caps reach strokeWidth/2 past
        // the line ends. contentWidth is the span between the cap centres, and every position is
        // mapped onto it: width 308 and stroke 8 give a line from 4 to 304 with contentWidth 300.
        int paddingLeft = strokeWidth / 2;
        int paddingRight = strokeWidth / 2;
        int contentWidth = width - strokeWidth;
        //画线
        paint.setShader(gradient);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setStrokeCap(Paint.Cap.ROUND);
        canvas.drawLine(paddingLeft, height / 2, width - paddingRight, height / 2, paint);
        // Dropping the shader makes the ticks and texts use the plain secondary text colour
        // instead of the gradient.
        paint.setShader(null);
        paint.setColor(secondaryTextColor);
        paint.setStrokeWidth(2);
        //画刻度
        float tickTop = -strokeWidth / 2 - tickLength / 2 + height / 2;
        float tickBtm = tickTop + tickLength;
        int showLeftIndex = -1;
        // Starts at 1, so no tick is drawn at the bar start. Each pass draws the tick at
        // positions[i] and the label of the segment running from positions[i-1] to positions[i].
        for (int i = 1; i < positions.length; i++) {
            //判断当前progress在哪个点位
            if (showLeftIndex == -1 && positions[i] >= progress) {
                showLeftIndex = i - 1;
            }
            // The dash applies only to the tick line; it is removed before the text so glyphs are
            // not dashed.
            paint.setPathEffect(dashEffect);
            paint.setStyle(Paint.Style.STROKE);
            int centerPos = (int) (positions[i] * contentWidth + paddingLeft);
            canvas.drawLine(centerPos, tickTop, centerPos, tickBtm, paint);
            paint.setPathEffect(null);
            paint.setStyle(Paint.Style.FILL);
            //画提示信息
            String tipText;
            int showTipY;
            // The last breakpoint is the bar end and gets no percentage. The others show the
            // truncated percentage, e.g. 0.2 gives "20%" and 0.705 gives "70%", placed one text
            // size above the tick top.
            if (i != positions.length - 1) {
                paint.setTextAlign(Paint.Align.CENTER);
                tipText = ((int) (positions[i] * 100)) + "%";
                showTipY = (int) (tickTop - paint.getTextSize());
                canvas.drawText(tipText, centerPos, showTipY, paint);
            }
            //画标签文字
            int labelY = (int) (tickLength + height / 2 + paint.getTextSize());
            String label = labels[i - 1];
            // The first label is left-aligned at the bar start, or, with firstTextGravityRight,
            // right-aligned to end at its own tick. The last label is right-aligned to the bar
            // end, and middle labels are centred between their segment's two breakpoints.
            if (i == 1) {
                if (firstTextGravityRight) {
                    paint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(label, positions[i] * contentWidth + paddingLeft, labelY, paint);
                } else {
                    paint.setTextAlign(Paint.Align.LEFT);
                    canvas.drawText(label, paddingLeft, labelY, paint);
                }
            } else if (i == positions.length - 1) {
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(label, width - paddingRight, labelY, paint);
            } else {
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(label, (int) ((positions[i] + positions[i - 1]) * contentWidth / 2), labelY, paint);
            }
        }
        //画face
        Drawable face = faces[showLeftIndex];
        // With contentWidth 300, paddingLeft 4 and progress 0.3 this gives x = 94.
        final int progressX = (int) (paddingLeft + contentWidth * progress);
        int faceWidth = face.getIntrinsicWidth();
        int faceHeight = face.getIntrinsicHeight();
        int sideW = faceWidth / 2;
        int sideH = faceHeight / 2;
        int showFaceX = progressX;
        // Clamps the face centre so the drawable stays fully inside the view horizontally: a face
        // 40 wide with progressX 10 is centred at 20, giving bounds 0..40. Vertically it is
        // centred on the middle at its intrinsic size.
        if (showFaceX < sideW) {
            showFaceX = sideW;
        } else if (showFaceX > width - sideW) {
            showFaceX = width - sideW;
        }
        face.setBounds(showFaceX - sideW, height / 2 - sideH, showFaceX + sideW, height / 2 + sideH);
        face.draw(canvas);
    }

}
