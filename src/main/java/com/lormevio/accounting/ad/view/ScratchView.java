/*
 * A scratch card: a mask bitmap scaled to the view is drawn over the background, and touch strokes
 * erase it with a CLEAR transfer mode once setCanScratch(true) is called. After each down and
 * move, checkFinish counts transparent mask pixels. When more than 40% of the view area is clear,
 * it marks the card finished, notifies the listener and fades the mask out over one second. state
 * (0 not started, 1 in progress, 2 finished) and alpha are shared by touch handling, drawing,
 * reset and setHasFinishScratch. The mask is first created in onSizeChanged, so reset rebuilds it
 * only after a size is known.
 */
package com.lormevio.accounting.ad.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

import com.lormevio.accounting.R;

/**
 * 刮刮卡
 */
public class ScratchView extends View {
	/**
	 * Erases the mask with CLEAR mode, leaving touched pixels fully transparent; onSizeChanged
	 * replaces its stroke width with h/6.
	 */
	private Paint scratchPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Draws both the mask bitmap and the centred white text, so its alpha fades the whole mask.
	 */
	private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Created in onSizeChanged at the view's size; null until a positive size is known.
	 */
	private Bitmap maskBitmap;
	private Canvas maskCanvas;
	private float lastX;
	private float lastY;
	/**
	 * 0 未开始
	 * 1 刮开中
	 * 2 已刮完
	 */
	private int state = 0;
	private boolean canScratch = false;
	private ScratchListener scratchListener;
	private String contentText;
	/**
	 * Mask opacity, with 255 fully opaque. At 0 onDraw skips the mask, and once state is 2 touches
	 * are no longer handled.
	 */
	private int alpha = 255;
	private Interpolator interpolator = new AccelerateInterpolator();
	/**
	 * Share of view pixels that must be transparent to finish: a 300 by 200 view needs more than
	 * 24000.
	 */
	private static final float FINISH_RATIO = 0.40f;
	private static final int ANIMATION_DURATION = 1000;


	public ScratchView(Context context) {
		super(context);
		init(context);
	}

	public ScratchView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public ScratchView(Context context, @Nullable AttributeSet attrs,
					   int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	private void init(Context context) {
		float density = context.getResources().getDisplayMetrics().density;
		scratchPaint.setStyle(Paint.Style.STROKE);
		scratchPaint.setStrokeWidth(15 * density);
		scratchPaint.setStrokeCap(Paint.Cap.ROUND);
		scratchPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(16 * density);
		textPaint.setColor(Color.WHITE);
	}

	/**
	 * 重置，重新开始刮一次
	 */
	public void reset() {
		state = 0;
		alpha = 255;
		if (maskBitmap != null) {
			maskBitmap.recycle();
			// Only a mask that already exists is rebuilt, since createMaskBitmap needs the view's
			// current size.
			maskBitmap = createMaskBitmap();
			maskCanvas = new Canvas(maskBitmap);
		}
	}

	public void setHasFinishScratch(boolean finish) {
		if (finish) {
			// Marks the card finished with no fade and no listener call.
			state = 2;
			alpha = 0;
			invalidate();
		} else {
			reset();
		}
	}

	public void setScratchOkListener(ScratchListener l) {
		this.scratchListener = l;
	}

	private Bitmap createMaskBitmap() {
		Bitmap mask = BitmapFactory.decodeResource(getResources(), R.drawable.bg_scratch_mask);
		Bitmap scaledMask = Bitmap.createScaledBitmap(mask, getWidth(), getHeight(), true);
		// Recycles the decoded source only when scaling produced a separate bitmap.
		if (mask != scaledMask) {
			mask.recycle();
		}
		return scaledMask;
	}

	/**
	 * 设置刮开之前遮罩上显示的文本内容
	 */
	public void setContentText(String text) {
		this.contentText = text;
	}

	/**
	 * 是否可以刮
	 */
	public void setCanScratch(boolean can) {
		canScratch = can;
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		//如果设置了背景，则按背景图高宽比设置高度
		Drawable background = getBackground();
		// Width comes from the spec for AT_MOST and EXACTLY and from the background for
		// UNSPECIFIED. Height is exact when given, otherwise scaled by the background's aspect
		// ratio, so a 600 by 300 background at width 1080 gives height 540.
		if (background != null) {
			if (background.getIntrinsicWidth() != -1 &&
					background.getIntrinsicHeight() != -1) {
				int ow = background.getIntrinsicWidth();
				int oh = background.getIntrinsicHeight();
				int w = 0;
				int mode = MeasureSpec.getMode(widthMeasureSpec);
				int sw = MeasureSpec.getSize(widthMeasureSpec);
				switch (mode) {
					case MeasureSpec.AT_MOST: {
						w = sw;
						break;
					}
					case MeasureSpec.EXACTLY: {
						w = sw;
						break;
					}
					case MeasureSpec.UNSPECIFIED: {
						w = ow;
						break;
					}
				}
				int h = 0;
				int heightMode = MeasureSpec.getMode(heightMeasureSpec);
				switch (heightMode) {
					case MeasureSpec.EXACTLY: {
						h = MeasureSpec.getSize(heightMeasureSpec);
						break;
					} default:
						h = (int) (((float) oh / (float) ow) * w);

				}
			setMeasuredDimension(w, h);
			}else{
				super.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);

		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Skips zero sizes, since a bitmap cannot be scaled to them.
		if (w <= 0 || h <= 0) {
			return;
		}
		if (maskBitmap != null) {
			// Rescales the existing mask so that scratched areas keep their proportions.
			Bitmap scaledMask = Bitmap.createScaledBitmap(maskBitmap, w, h, true);
			if (maskBitmap != scaledMask) {
				maskBitmap.recycle();
				maskBitmap = scaledMask;
				maskCanvas = new Canvas(maskBitmap);
			}
		} else {
			maskBitmap = createMaskBitmap();
			maskCanvas = new Canvas(maskBitmap);
		}
		// Stroke width follows the height with integer division, so h 120 gives 20 pixels.
		scratchPaint.setStrokeWidth(h/6);

	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing to draw once the fade has finished or before a mask exists.
		if(alpha == 0 || maskBitmap == null || maskBitmap.isRecycled()){
			return;
		}
		textPaint.setAlpha(alpha);
		canvas.drawBitmap(maskBitmap, 0, 0, textPaint);
		if (state == 0 && !TextUtils.isEmpty(contentText)) {
			Paint.FontMetrics fm = textPaint.getFontMetrics();
			float x = (getWidth() / 2);
			// Centres the text box vertically: with height 200, top -40 and bottom 10, y is 115,
			// so the text spans 75 to 125.
			float y = (getHeight() - fm.bottom + fm.top) / 2 - fm.top;
			canvas.drawText(contentText, x, y, textPaint);
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes touches without drawing while scratching is off or before the mask exists.
		if (!canScratch || maskBitmap == null) {
			return true;
		}
		// A finished, fully faded card stops taking touches so they reach other views.
		if(state == 2 && alpha == 0){
			return false;
		}
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()){
			case MotionEvent.ACTION_DOWN:{
				// A tap draws a filled dot whose diameter is the stroke width, since a line needs
				// two points; the style is switched back for later moves.
				scratchPaint.setStyle(Paint.Style.FILL);
				maskCanvas.drawCircle(x, y, scratchPaint.getStrokeWidth()/2, scratchPaint);
				scratchPaint.setStyle(Paint.Style.STROKE);
				lastX = x;
				lastY = y;
				if(state != 2){
					checkFinish();
				}
				// Keeps parents such as a scrolling AdView from taking the drag; released on up or
				// cancel.
				getParent().requestDisallowInterceptTouchEvent(true);
				postInvalidate();
				return true;
			}
			case MotionEvent.ACTION_MOVE: {
			    maskCanvas.drawLine(lastX, lastY, x, y, scratchPaint);
				lastX = x;
				lastY = y;
				// Moves during the fade still erase but skip the check, so the listener runs once
				// per scratch.
				if(state != 2){
					checkFinish();
				}
				postInvalidate();
				return true;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL: {
				getParent().requestDisallowInterceptTouchEvent(false);
				break;
			}
			default:{
				break;
			}
		}
		return true;
	}

	private void checkFinish() {
		// Counts every transparent mask pixel on each down and move, which scans the full bitmap.
		float clearedArea = getMaskArea();
		float finishArea = getWidth() * getHeight() * FINISH_RATIO;
		state = (clearedArea>finishArea)? 2 :1;
		if(state == 2){
			if (scratchListener != null){
				scratchListener.onScratchFinished();
			}
			//动画给用户过渡
			final long startTime  = System.currentTimeMillis();
			// Reposts itself until one second has passed. alpha is 255 times one minus the
			// accelerated ratio, so at 500 ms the ratio 0.5 becomes 0.25 and alpha becomes 191.
			post(new Runnable() {
				@Override
				public void run() {
					long cur = System.currentTimeMillis();
					if (cur - startTime >= ANIMATION_DURATION){
						alpha = 0;
					}else{
						float ratio = (cur - startTime)/(float)ANIMATION_DURATION;
						float y = interpolator.getInterpolation(ratio);
						alpha = (int) (255*(1-y));
						post(this);
					}
					postInvalidate();
				}
			});
		}
	}

	//获取遮罩的透明面积
	private float getMaskArea() {
		if(maskBitmap == null){
			return 0;
		}
		int w = maskBitmap.getWidth();
		int h = maskBitmap.getHeight();
		int[] line = new int[w];
		int transparentCount = 0;
		for (int i = 0; i < h; i++) {
			// Reads one row at a time into a reused buffer; cleared pixels equal
			// Color.TRANSPARENT, which is zero.
			maskBitmap.getPixels(line, 0, w, 0, i, w, 1);
			for (int color : line) {
				if (color == Color.TRANSPARENT) {
					transparentCount++;
				}
			}
		}
		return transparentCount;
	}

	/**
	 * Called when more than 40% of the card has been cleared.
	 */
	public interface ScratchListener {
		void onScratchFinished();
	}
}
