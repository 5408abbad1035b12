/*
 * Picasso Transformation implementations that reshape a loaded bitmap before display: a top-left
 * crop, a centred circular crop, a centred square crop with rounded corners, and rounded corners
 * on the whole image. Each transform returns its output and recycles the input when the output is
 * a different bitmap, as Picasso expects. Each key() folds the transform's parameters into a
 * string, so differently configured transforms are cached apart.
 */
package com.lormevio.accounting.util;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.squareup.picasso.Transformation;

public class PicassoTransforms {

    /**
     *  从左上角截取按目标尺寸比例算出的区域，源图不大于目标时原样返回
     */
    public static class ScaleTransformation implements Transformation {
        int targetWidth;
        int targetHeight;

        public ScaleTransformation(int width, int height) {
            this.targetHeight = height;
            this.targetWidth = width;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            int width = source.getWidth();
            int height = source.getHeight();
            // The larger ratio decides: for a 400x300 source and a 100x100 target the ratios are
            // 0.25 and 0.33, so scale is 0.33 and the kept region is 133x100.
            float scale = Math.max(targetWidth/(float)width, targetHeight/(float)height);
            // When either side of the source is already at or below its target, the region would
            // not be smaller than the source, so the input is passed through unchanged.
            if(scale >= 1)
                return source;

            // 如果生成了新图，回收源图像
            Bitmap scaleBitmap = Bitmap.createBitmap(source, 0, 0, (int)(width*scale), (int)(height*scale));
            if (scaleBitmap != source) {
                source.recycle();
            }

            return scaleBitmap;
        }

        @Override
        public String key() {
            return "scale" + targetWidth + "x" + targetHeight;
        }
    }

    /**
     * the output bitmap is circle
     *
     */
    public static class CircleTransformation implements Transformation {

        @Override
        public Bitmap transform(Bitmap source) {
            // Centres the largest square: a 300x200 source gives size 200, deltaX 50 and deltaY 0.
            int size = Math.min(source.getWidth(), source.getHeight());
            int deltaX = (source.getWidth() - size) / 2;
            int deltaY = (source.getHeight() - size) / 2;

            // getConfig can return null, in which case the output uses ARGB_8888.
            Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
            // get a square bitmap
            Bitmap squaredBitmap = Bitmap.createBitmap(source, deltaX, deltaY, size, size);
            if (squaredBitmap != source) {
                source.recycle();
            }

            // copy the square bitmap into the circle bitmap
            Bitmap result = Bitmap.createBitmap(size, size, config);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            // The shader maps the square's pixels to the same coordinates, so drawing a circle of
            // radius size/2 at (r, r) copies only the pixels inside it and leaves the corners of
            // the new bitmap unpainted.
            paint.setShader(new BitmapShader(squaredBitmap,
                    BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            float r = size / 2f;
            canvas.drawCircle(r, r, r, paint);

            // The square copy is only an intermediate and is released once it has been drawn into
            // result.
            squaredBitmap.recycle();
            return result;
        }

        @Override
        public String key() {
            return "circle";
        }
    }

    /**
     * the output bitmap is square
     *
     */
    public static class SquareTransformation implements Transformation {
        /**
         * Corner radius in pixels passed to drawRoundRect; the no-argument constructor uses 5.
         */
        float radius = 5;

        public SquareTransformation() {
            this(5);
        }

        public SquareTransformation(float radius) {
            this.radius = radius;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            int deltaX = (source.getWidth() - size) / 2;
            int deltaY = (source.getHeight() - size) / 2;

            Bitmap.Config config = source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888;
            // get a square bitmap
            Bitmap squaredBitmap = Bitmap.createBitmap(source, deltaX, deltaY, size, size);
            if (squaredBitmap != source) {
                source.recycle();
            }

            // copy the square bitmap into the rounded square bitmap
            Bitmap result = Bitmap.createBitmap(size, size, config);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            paint.setShader(new BitmapShader(squaredBitmap,
                    BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
            paint.setAntiAlias(true);
            canvas.drawRoundRect(new RectF(0,0,size,size), radius, radius, paint);

            squaredBitmap.recycle();
            return result;
        }

        @Override
        public String key() {
            // The radius is part of the key, so radius 5 and radius 10 versions of the same image
            // are cached separately.
            return "square" + radius;
        }
    }

    /**
     * the output bitmap has round corners
     *
     */
    public static class RoundCornerTransformation implements Transformation {
        float radius;

        public RoundCornerTransformation(float radius) {
            this.radius = radius;
        }

        @Override
        public Bitmap transform(Bitmap source) {
            Bitmap roundCornerBitmap = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                    source.getConfig() != null ? source.getConfig() : Bitmap.Config.ARGB_8888);
            if (roundCornerBitmap == null) {
                return source;
            }

            // draw the source bitmap with round corners
            Canvas canvas = new Canvas(roundCornerBitmap);
            Paint paint = new Paint();
            paint.setShader(new BitmapShader(source,
                    BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
            paint.setAntiAlias(true);

            canvas.drawRoundRect(new RectF(0,0,source.getWidth(),source.getHeight()),
                    radius, radius, paint);

            // There is no intermediate crop here, so the output is always a new bitmap and the
            // source can be recycled unconditionally.
            source.recycle();
            return roundCornerBitmap;
        }

        @Override
        public String key() {
            return "RoundCorner" + radius;
        }
    }
}
