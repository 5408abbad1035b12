/*
 * Shows either an animated GIF, decoded into a Movie, or a still Bitmap, loaded from a resource,
 * file path, URI or URL. Each loader sets one of the two fields, clears the other in most paths,
 * and calls requestLayout. onMeasure then sizes the view from the content's intrinsic size while
 * keeping its aspect ratio, and onLayout builds drawMatrix for the chosen ScaleType. While not
 * paused, onDraw advances the movie time from the uptime clock and posts the next frame as long as
 * the view is visible. Pausing, auto-stop and the two listener interfaces control and report
 * playback and loading.
 */
package com.lormevio.accounting.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Movie;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView.ScaleType;

import io.reactivex.SingleObserver;

import okhttp3.ResponseBody;

import com.lormevio.accounting.R;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.jz.JZApp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class XGifView extends View {

    private Movie movie;

    private Bitmap bitmap;
    private int movieTime;

    private long movieStartTime;

    private volatile boolean paused;

    private boolean isGif;
    private OnLoadListener loadListener;
    private OnFinishListener finishListener;
    private boolean autoStop;


    private static final int DEFAULT_DURATION = 1000;

    /**
     * -1 means no resource; loading with -1 leaves movie null.
     */
    private int resourceId = -1;

    private boolean visible = true;

    private static final ScaleType[] SCALE_TYPES = {
            ScaleType.MATRIX,
            ScaleType.FIT_XY,
            ScaleType.FIT_START,
            ScaleType.FIT_CENTER,
            ScaleType.FIT_END,
            ScaleType.CENTER,
            ScaleType.CENTER_CROP,
            ScaleType.CENTER_INSIDE
    };

    /**
     * The constructor overwrites this from the gifScaleType attribute, whose default index 0
     * selects MATRIX. FIT_START survives only for a negative index.
     */
    private ScaleType scaleType = ScaleType.FIT_START;


    /**
     * When true, onMeasure does not re-resolve the adjusted width or height against the measure
     * spec before comparing it.
     */
    private boolean skipRemeasure = false;
    private Matrix userMatrix = new Matrix();
    private Logger2 logger = new Logger2();
    /**
     * Integer.MAX_VALUE acts as no cap in resolveDimension.
     */
    private int maxWidth = Integer.MAX_VALUE;
    private int maxHeight = Integer.MAX_VALUE;
    private Matrix drawMatrix = new Matrix();

    public XGifView(Context context) {
        this(context, null);
    }

    public XGifView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XGifView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);

    }

    @SuppressLint("NewApi")
    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Forces a software layer on API 11 and later, so Movie.draw and the bitmap paths run
            // on a software canvas.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.XGifView, defStyle, 0);

        resourceId = a.getResourceId(R.styleable.XGifView_gifSrc, -1);
        paused = a.getBoolean(R.styleable.XGifView_gifPaused, false);
        int scaleTypeIndex = a.getInt(R.styleable.XGifView_gifScaleType, 0);
        autoStop = a.getBoolean(R.styleable.XGifView_gifAutoStop, false);
        isGif = a.getBoolean(R.styleable.XGifView_isGif, true);
        // The attribute value indexes SCALE_TYPES in declaration order, so 1 is FIT_XY and 7 is
        // CENTER_INSIDE.
        if (scaleTypeIndex >= 0) {
            scaleType = SCALE_TYPES[scaleTypeIndex];
        }
        a.recycle();

        setResourceId(resourceId);
        // True when the app targets API 17 or lower.
        skipRemeasure = context.getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public void setResourceId(int resId) {
        setResourceId(resId, null);
    }

    public void setResourceId(int resId, OnFinishListener finishListener) {
        // A null listener keeps any listener set earlier.
        if (finishListener != null) {
            this.finishListener = finishListener;
        }
        resourceId = resId;
        if (resourceId != -1) {
            if (isGif) {
                bitmap = null;
                movie = Movie.decodeStream(getResources().openRawResource(resourceId));
            } else {
                movie = null;
                bitmap = BitmapFactory.decodeResource(getContext().getResources(), resId);
            }
        } else movie = null;
        // Layout is requested because the measured size and drawMatrix depend on the new content's
        // size; onLayout recomputes the matrix.
        requestLayout();
    }

    public void setIsGif(boolean isGif) {
        this.isGif = isGif;
    }

    public void setResourceUri(Uri uriRes, OnLoadListener loadListener) {
        if (uriRes == null) return;
        // A "file" URI goes through the local decoders; every other scheme is passed as a URL
        // string to the network loader.
        if ("file".equals(uriRes.getScheme()))
            setMovieFile(uriRes.getPath(), loadListener);
        else {
            setResourceUrl(uriRes.toString(), loadListener);
        }
    }


    public void setResourceUrl(String url) {
        setResourceUrl(url, null);
    }

    public void setResourceUrl(String url, OnLoadListener loadListener) {
        // The listener is replaced even when the URL is empty and nothing is loaded.
        this.loadListener = loadListener;
        if (TextUtils.isEmpty(url)) return;

        // Only a URL ending in ".gif" decodes as a Movie; every other URL decodes as a Bitmap.
        isGif = url.endsWith(".gif");

        JZApp.getJzNetApi().fetchUrl(url).compose(JZApp.workerSIOThreadChange())
                .subscribe(new SingleObserver<ResponseBody>() {
                    @Override
                    public void onSuccess(ResponseBody body) {
                        InputStream inputStream = body.byteStream();
                        if (isGif) {
                            decodeMovieStream(inputStream);
                        } else {
                            movie = null;
                            bitmap = BitmapFactory.decodeStream(inputStream);
                        }
                        // Relayout refreshes the size and drawMatrix for the new content.
                        // invalidate then starts drawing, which for a movie begins the frame loop.
                        requestLayout();
                        if (XGifView.this.loadListener != null) {
                            XGifView.this.loadListener.onLoaded();
                        }
                        invalidate();
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (XGifView.this.loadListener != null) {
                            XGifView.this.loadListener.onFailed();
                        }
                        // A failure is reported to the listener and logged, and the current
                        // content is left unchanged.
                        logger.d("gif getImage falied ", e);
                    }

                    @Override
                    public void onSubscribe(io.reactivex.disposables.Disposable c) {

                    }
                });


    }

    /**
     * Decodes a GIF from the stream. On Samsung devices the whole stream is read
     * into memory first and decoded from the byte array.
     */
    private void decodeMovieStream(InputStream inputStream) {

        Movie decoded = null;
        bitmap = null;

        // On one manufacturer's builds, the whole stream is copied into memory in 1 KB reads and
        // decoded from the byte array instead of from the stream.
        if ("samsung".equals(Build.MANUFACTURER)) {
            ByteArrayOutputStream bytes = null;
            try {
                bytes = new ByteArrayOutputStream();
                int bufferSize = 1024;
                byte[] buffer = new byte[bufferSize];

                while (true) {
                    int len = inputStream.read(buffer, 0, buffer.length);
                    if (len == -1) {
                        break;
                    }
                    bytes.write(buffer, 0, len);
                }

                byte[] b = bytes.toByteArray();
                decoded = Movie.decodeByteArray(b, 0, b.length);
            } catch (Exception e) {
                logger.d("---", "samsung setResourceUrl failed!", e);
            } finally {
                AppUtils.closeQuietly(bytes);
                AppUtils.closeQuietly((Closeable) inputStream);
            }

        } else {
            BufferedInputStream bis = null;
            try {
                bis = new BufferedInputStream(inputStream, 1024 * 16);
                // Marking 16 KB lets the decoder reset to the start of the data as long as it has
                // read no further than that.
                bis.mark(1024 * 16);
                decoded = Movie.decodeStream(bis);
            } catch (Exception e) {
                logger.d("---", "setResourceUrl exception", e);
            } finally {
                AppUtils.closeQuietly((Closeable) bis);
            }
        }
        // A failed decode leaves decoded null, so movie becomes null. bitmap was already cleared,
        // and the view then shows nothing.
        movie = decoded;
    }

    public void setMovieFile(String path) {
        setMovieFile(path, null);
    }

    public void setMovieFile(String path, OnLoadListener loadListener) {
        this.loadListener = loadListener;
        if (!isGif) {
            bitmap = BitmapFactory.decodeFile(path);
            movie = null;
        } else {
            Movie decoded = null;
            // API 19 and later decode straight from the path. Older builds use either the
            // whole-file byte array branch or a marked buffered stream, as in decodeMovieStream.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                decoded = Movie.decodeFile(path);
            } else if ("samsung".equals(Build.MANUFACTURER)) {
                File file = new File(path);
                FileInputStream fis = null;
                try {
                    // The array is sized from file.length(), and the file is filled by a single
                    // read call.
                    byte[] b = new byte[(int) file.length()];
                    fis = new FileInputStream(file);
                    fis.read(b);
                    decoded = Movie.decodeByteArray(b, 0, b.length);
                } catch (Throwable e) {
                    logger.d("---", "samsung setMovieFile failed!", e);
                    if (XGifView.this.loadListener != null) {
                        XGifView.this.loadListener.onFailed();
                    }
                } finally {
                    AppUtils.closeQuietly((Closeable) fis);
                }
            } else {
                BufferedInputStream bis = null;
                try {
                    bis = new BufferedInputStream(new FileInputStream(path), 1024 * 16);
                    bis.mark(1024 * 16);
                    decoded = Movie.decodeStream(bis);
                } catch (Exception e) {
                    logger.d("---", "setMovieFile exception", e);
                    if (XGifView.this.loadListener != null) {
                        XGifView.this.loadListener.onFailed();
                    }
                } finally {
                    AppUtils.closeQuietly((Closeable) bis);
                }
            }
            movie = decoded;
            bitmap = null;
        }
        // This runs on every path, including after a decode failure was reported through onFailed
        // above.
        if (XGifView.this.loadListener != null) {
            XGifView.this.loadListener.onLoaded();
        }
        requestLayout();
    }

    public void setMovie(Movie movie) {
        // Marks the content as a GIF and shows the given movie; onDraw prefers movie over any
        // remaining bitmap.
        isGif = true;
        this.movie = movie;
        requestLayout();
    }

    public Movie getMovie() {
        return movie;
    }

    /**
     * Sets the frame to show. It only sticks while paused, because updateMovieTime overwrites
     * movieTime on each unpaused draw.
     */
    public void setMovieTime(int time) {
        movieTime = time;
        invalidate();
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
        // On resume without autoStop, the start time is back-dated by movieTime so playback
        // continues from the current frame. For example, with movieTime 300 at uptime 10000, the
        // start becomes 9700 and the next frame is at 300 ms. With autoStop, the start is reset to
        // 0, so updateMovieTime restarts the clock from frame 0.
        if (!paused) {
            if (autoStop) {
                movieStartTime = 0L;
            } else movieStartTime = SystemClock.uptimeMillis() - movieTime;
        }
        invalidate();
    }

    public void setAutoStop(boolean autoStop) {
        this.autoStop = autoStop;
        invalidate();
    }

    public boolean isPaused() {
        return this.paused;
    }

    public Pair<Integer, Integer> getResSize() {
        // Returns (-1, -1) when nothing is loaded, and the movie's size when both a movie and a
        // bitmap are present.
        if (movie == null && bitmap == null)
            return new Pair<>(-1, -1);
        if (movie != null) return new Pair<>(movie.width(), movie.height());
        return new Pair<>(bitmap.getWidth(), bitmap.getHeight());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int pWidth = MeasureSpec.getMode(widthMeasureSpec);
        int pHeight = MeasureSpec.getMode(heightMeasureSpec);
        boolean fixedW;
        boolean fixedH;
        float desireAspect = 0.0F;
        int dWidth = 0;
        int dHeight = 0;
        if (movie == null && bitmap == null) {
            fixedH = false;
            fixedW = false;
        } else {
            if (movie != null) {
                dWidth = movie.width();
                dHeight = movie.height();
            } else {
                dWidth = bitmap.getWidth();
                dHeight = bitmap.getHeight();
            }

            // Zero or negative intrinsic sizes are clamped to 1 so the aspect division below never
            // divides by zero.
            if (dWidth <= 0)
                dWidth = 1;
            if (dHeight <= 0)
                dHeight = 1;
            // fixedW and fixedH are true when that side is not EXACTLY, so its size may be
            // adjusted to keep the aspect ratio. With no content, both stay false.
            fixedW = pWidth != MeasureSpec.EXACTLY;
            fixedH = pHeight != MeasureSpec.EXACTLY;
            desireAspect = (float) dWidth / (float) dHeight;

        }
        int left = getPaddingLeft();
        int right = getPaddingRight();
        int top = getPaddingTop();
        int bottom = getPaddingBottom();
        int fWidth;
        int fHeight;
        if (fixedW || fixedH) {
            fWidth = dWidth + left + right;
            fWidth = resolveDimension(fWidth, maxWidth, widthMeasureSpec);
            fHeight = dHeight + top + bottom;
            fHeight = resolveDimension(fHeight, maxHeight, heightMeasureSpec);

            if (desireAspect != 0.0F) {
                // Compares the aspect ratio of the content box after resolving with the intrinsic
                // ratio, and adjusts a side only when they differ.
                float actualAspect = (float) (fWidth - left - right) / (float) (fHeight - top - bottom);
                if (Math.abs(actualAspect - desireAspect) > 1.0E-7D) {
                    boolean done = false;

                    if (fixedW) {
                        // Derives the width from the resolved height. The result is kept only if
                        // it does not exceed the width allowed for that side; otherwise the height
                        // is tried next.
                        int newWidth = (int) ((float) (fHeight - top - bottom) * desireAspect) + left + right;
                        if (!fixedH && !skipRemeasure) {
                            fWidth = resolveDimension(newWidth, maxWidth, widthMeasureSpec);
                        }
                        if (newWidth <= fWidth) {
                            fWidth = newWidth;
                            done = true;
                        }
                    }

                    // Example: a 200×100 GIF, width EXACTLY 300, height AT_MOST 500, no padding.
                    // The width resolves to 300 and the height to 100. The aspect ratio 3 differs
                    // from 2, so newHeight = 300 / 2 = 150. It is re-resolved against AT_MOST 500
                    // to 150 and kept, giving 300×150.
                    if (!done && fixedH) {
                        int newHeight = (int) ((float) (fWidth - left - right) / desireAspect) + top + bottom;
                        if (!fixedW && !skipRemeasure) {
                            fHeight = resolveDimension(newHeight, maxHeight, heightMeasureSpec);
                        }
                        if (newHeight <= fHeight) {
                            fHeight = newHeight;
                        }
                    }
                }
            }
        } else {
            // When both sides are EXACTLY, or nothing is loaded, the intrinsic size plus padding,
            // at least the suggested minimum, is resolved by the standard View helper.
            dWidth += left + right;
            dHeight += top + bottom;

            dWidth = Math.max(dWidth, getSuggestedMinimumWidth());
            dHeight = Math.max(dHeight, getSuggestedMinimumHeight());

            fWidth = resolveSizeAndState(dWidth, widthMeasureSpec, 0);
            fHeight = resolveSizeAndState(dHeight, heightMeasureSpec, 0);
        }
        setMeasuredDimension(fWidth, fHeight);
    }

    /**
     * AT_MOST takes the smallest of desired, spec and max; UNSPECIFIED takes the smaller of
     * desired and max; EXACTLY returns the spec size unchanged.
     */
    private int resolveDimension(int desired, int max, int requestDimension) {

        int mode = MeasureSpec.getMode(requestDimension);
        int spec = MeasureSpec.getSize(requestDimension);


        switch (mode) {
            case MeasureSpec.AT_MOST:
                return Math.min(Math.min(desired, spec), max);
            case MeasureSpec.UNSPECIFIED:
                return Math.min(desired, max);
            case MeasureSpec.EXACTLY:
                return spec;
            default:
                return desired;
        }

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The matrix depends on the view's final size, so it is rebuilt on every layout.
        // Visibility is refreshed here as well, because scheduleRedraw checks it.
        visible = (getVisibility() == VISIBLE);
        updateMatrix();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A movie wins over a bitmap. While unpaused, each draw advances the time and posts the
        // next frame, which keeps the animation running. A paused movie draws the frame at
        // movieTime once.
        if (movie != null) {
            if (!paused) {
                updateMovieTime();
                drawMovie(canvas);
                scheduleRedraw();
            } else {
                drawMovie(canvas);
            }
        } else if (bitmap != null) {
            drawBitmap(canvas);
        }
    }


    @SuppressLint("NewApi")
    private void scheduleRedraw() {
        // Frames are posted only while visible. Once the view is hidden, the loop stops until a
        // visibility callback calls this again.
        if (visible) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                postInvalidateOnAnimation();
            } else {
                invalidate();
            }
        }
    }


    private void updateMovieTime() {
        long now = SystemClock.uptimeMillis();

        // A start time of 0 means the clock is not running, so the first unpaused draw starts it
        // at the current uptime.
        if (movieStartTime == 0L) {
            movieStartTime = now;
        }
        int duration = movie.duration();

        // A movie reporting a duration of 0 plays over 1000 ms.
        if (duration == 0) {
            duration = DEFAULT_DURATION;
        }
        // With autoStop, once the elapsed time exceeds the duration, playback pauses on the frame
        // at duration, the clock resets and the finish listener is called. This happens on the
        // draw path.
        if (autoStop && duration - now + movieStartTime < 0L) {
            paused = true;
            movieTime = duration;
            movieStartTime = 0L;
            if (finishListener != null) {
                finishListener.onFinished();
            }
        } else {
            // The elapsed time wraps around the duration; for example, duration 800 and elapsed
            // 1900 give frame time 300.
            movieTime = (int) ((now - movieStartTime) % duration);
        }
    }

    private void updateMatrix() {

        if (movie == null && bitmap == null) {
            return;
        }
        int dwidth, dheight;
        if (movie != null) {
            dwidth = movie.width();
            dheight = movie.height();
        } else {
            dwidth = bitmap.getWidth();
            dheight = bitmap.getHeight();
        }

        int vwidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int vheight = getHeight() - getPaddingTop() - getPaddingBottom();
        // When the content box matches the intrinsic size, or a dimension is negative, no matrix
        // is needed and drawMatrix is set to null.
        boolean fits = (dwidth < 0 || vwidth == dwidth) && (dheight < 0 || vheight == dheight);

        RectF srcRect = new RectF(0, 0, dwidth, dheight);
        // The destination is the padded content box at the origin; drawing translates by the
        // left/top padding first.
        RectF dstRect = new RectF(0, 0, vwidth, vheight);

        if (fits) {
            drawMatrix = null;
            return;
        }

        if (drawMatrix == null) {
            drawMatrix = new Matrix();
        }

        // Each case ends in its own return. MATRIX reuses userMatrix, or null when it is the
        // identity, so the content is drawn unscaled.
        switch (scaleType) {
            case FIT_XY:
                drawMatrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
                return;
            case FIT_START:
                drawMatrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.START);
                return;
            case FIT_END:
                drawMatrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.END);
                return;
            case CENTER_INSIDE:
                drawMatrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER);
                return;
            case MATRIX:
                if (userMatrix.isIdentity()) {
                    drawMatrix = null;
                } else {
                    drawMatrix = userMatrix;
                }
                return;
            case CENTER:
                // Centers without scaling: 100×100 content in a 300×200 box is translated by (100,
                // 50), and larger content gets negative offsets.
                drawMatrix.setTranslate(Math.round((vwidth - dwidth) * 0.5F),
                        Math.round((vheight - dheight) * 0.5F));
                return;
            case FIT_CENTER:
            case CENTER_CROP: {

                float scale;
                float dx = 0, dy = 0;

                // Cross-multiplying compares the aspect ratios without division. For 200×100
                // content in a 300×300 box, 60000 > 30000, so the content is wider. FIT_CENTER
                // scales by 1.5 with dy 75. CENTER_CROP scales by 3 with dx −150, cropping the
                // sides.
                if (dwidth * vheight > vwidth * dheight) {
                    if (scaleType == ScaleType.CENTER_CROP) {
                        scale = (float) vheight / (float) dheight;
                        dx = (vwidth - dwidth * scale) * 0.5F;
                    } else {
                        scale = (float) vwidth / (float) dwidth;
                        dy = (vheight - dheight * scale) * 0.5F;
                    }
                } else {
                    if (scaleType == ScaleType.CENTER_CROP) {
                        scale = (float) vwidth / (float) dwidth;
                        dy = (vheight - dheight * scale) * 0.5F;
                    } else {
                        scale = (float) vheight / (float) dheight;
                        dx = (vwidth - dwidth * scale) * 0.5F;
                    }
                }

                drawMatrix.setScale(scale, scale);
                drawMatrix.postTranslate(Math.round(dx), Math.round(dy));
                return;
            }
            default:
                drawMatrix = null;
                return;
        }
    }

    private void drawMovie(Canvas canvas) {
        movie.setTime(movieTime);
        if (drawMatrix == null
                && getPaddingTop() == 0 && getPaddingLeft() == 0) {
            movie.draw(canvas, 0, 0);
        } else {
            int saveCount = canvas.getSaveCount();
            canvas.save();
            // Clips to the padded content box, then moves the origin to its top-left, so
            // drawMatrix maps the content into that box.
            canvas.clipRect(getPaddingLeft(), getPaddingTop(),
                    getRight() - getLeft() - getPaddingRight(),
                    getBottom() - getTop() - getPaddingBottom());
            canvas.translate(getPaddingLeft(), getPaddingTop());
            if (drawMatrix != null) {
                canvas.concat(drawMatrix);
            }
            movie.draw(canvas, 0, 0);
            // Restoring to the count saved before save() undoes the clip, translate and concat
            // together.
            canvas.restoreToCount(saveCount);
        }
    }

    private void drawBitmap(Canvas canvas) {
        if (drawMatrix == null
                && getPaddingTop() == 0 && getPaddingLeft() == 0) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        } else {
            int saveCount = canvas.getSaveCount();
            canvas.save();
            canvas.clipRect(getPaddingLeft(), getPaddingTop(),
                    getRight() - getLeft() - getPaddingRight(),
                    getBottom() - getTop() - getPaddingBottom());
            canvas.translate(getPaddingLeft(), getPaddingTop());
            if (drawMatrix != null) {
                canvas.concat(drawMatrix);
            }
            // userMatrix is applied on top of any drawMatrix already concatenated.
            canvas.drawBitmap(bitmap, userMatrix, null);
            canvas.restoreToCount(saveCount);
        }
    }


    @Override
    @SuppressLint("NewApi")
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // Each visibility callback updates the flag and calls scheduleRedraw, which restarts the
        // frame loop when the view becomes visible again.
        visible = screenState == SCREEN_STATE_ON;
        scheduleRedraw();
    }


    @Override
    @SuppressLint("NewApi")
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        visible = visibility == VISIBLE;
        scheduleRedraw();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        visible = visibility == VISIBLE;
        scheduleRedraw();
    }

    /**
     * Called from updateMovieTime when an auto-stopping movie passes its duration.
     */
    public interface OnFinishListener {
        void onFinished();
    }

    /**
     * onLoaded follows a successful URL load and ends every file load. onFailed reports a URL
     * request error, or a GIF file that failed to decode on API levels below 19.
     */
    public interface OnLoadListener {
        void onLoaded();

        void onFailed();

    }
}
