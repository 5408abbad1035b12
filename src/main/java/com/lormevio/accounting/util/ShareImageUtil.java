/*
 * Renders account screens into shareable images and saves them. The two capture methods create
 * every adapter row off-screen, measure each at the list's width, and stack the rows into one
 * bitmap that is shrunk to fit a memory budget. The two builders compose a caller-supplied bitmap
 * with a background, avatar or header art, skinned text, a QR code and a caption. The static scale
 * links these steps: loadScaledBitmap rewrites it on each call and both builders multiply their dp
 * sizes by it, so the order of calls inside a builder decides which ratio applies. saveBitmap
 * writes a finished bitmap as JPEG and announces it to the gallery.
 */
package com.lormevio.accounting.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.g.a.SkinManager;
import com.g.a.SkinResources;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

/**
 * All members are static; the only state kept between calls is scale.
 */
public class ShareImageUtil {

    /**
     * Ratio of target image width to source layout width, shared by the builders. buildReportShare
     * sets it from the lv and fl widths, and every loadScaledBitmap call resets it to 1 or to its
     * own width ratio, so its value depends on which of these ran last.
     */
    private static float scale;

    /**
     * 截屏ListView
     */
    public static Bitmap captureListView(ListView listView, Context context) {
        // Builds a fresh view for each adapter position, so the whole list is drawn, not just the
        // rows on screen. Starting at getHeaderViewsCount() leaves header positions out; the
        // context argument is not read.
        ListAdapter adapter = listView.getAdapter();
        int itemsHeight = 0;
        int listViewWidth = listView.getWidth();
        final int adapterCount = adapter.getCount();
        List<View> list = new ArrayList<>(adapterCount);

        for (int i = listView.getHeaderViewsCount(); i < adapterCount; i++) {
            // Passing null as convertView makes the adapter create a new view instead of recycling
            // one, so each entry in list stays a distinct view until drawing.
            View view = adapter.getView(i, null, listView);
            // Width is fixed to the list's width and height is unconstrained, so each row reports
            // its natural height; itemsHeight sums these into the full image height.
            view.measure(View.MeasureSpec.makeMeasureSpec(listViewWidth, View.MeasureSpec.EXACTLY), View
                    .MeasureSpec
                    .makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            list.add(view);
            itemsHeight += view.getMeasuredHeight();
        }

        // 根据当前最大可用内存计算缩放比例
        float imgMemLimit = (float) (Runtime.getRuntime().maxMemory() * 0.3);
        // ARGB_8888 stores 4 bytes per pixel, so this is the byte size of a full-resolution image,
        // compared against a budget of 30% of the heap limit.
        long imgMem = (long) (listViewWidth * itemsHeight * 4);
        float imgScale = 1;

        if (imgMem > imgMemLimit) {
            // Dividing both sides by the square root of the overflow ratio cuts the pixel count by
            // the ratio itself. Example: a 256 MB heap gives a budget of about 80.5 MB; a 1080 x
            // 40000 list needs 172.8 MB, a ratio of about 2.146, so imgScale is about 1.465 and
            // the bitmap becomes about 737 x 27305, close to the budget.
            imgScale = (float) Math.sqrt(imgMem / imgMemLimit);
        }

        Bitmap bitmap = Bitmap.createBitmap((int) (listViewWidth / imgScale), (int) (itemsHeight / imgScale),
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.save();
        Matrix matrix = new Matrix();
        // Rows are laid out and drawn in full-size coordinates; this matrix shrinks every draw by
        // 1/imgScale so they land inside the smaller bitmap.
        matrix.postScale(1 / imgScale, 1 / imgScale);
        canvas.setMatrix(matrix);

        int totalHeight = 0;

        for (int i = 0; i < list.size(); i++) {
            View view = list.get(i);
            int height = view.getMeasuredHeight();
            // Layout must follow measure and come before draw; without it the view has zero size
            // and draws nothing.
            view.layout(0, 0, listViewWidth, height);
            canvas.save();
            // Each row is shifted down by the total height of the rows above it; save and restore
            // keep the shift from adding up into the next row.
            canvas.translate(0, totalHeight);
            view.draw(canvas);
            canvas.restore();
            totalHeight += height;
        }

        // Pops the save taken before the scale matrix was set.
        canvas.restore();

        return bitmap;
    }

    /**
     * 截屏RecyclerView
     */
    public static Bitmap captureRecyclerView(RecyclerView recyclerView, int firstTopVisibleItemPosition) {
        // Same approach as captureListView for a RecyclerView: rows from
        // firstTopVisibleItemPosition to the end are created off-screen, so earlier positions are
        // left out of the image. Each row gets its own new view holder rather than a recycled one.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        int itemsHeight = 0;
        int listViewWidth = recyclerView.getWidth();
        final int adapterCount = adapter.getItemCount();
        List<RecyclerView.ViewHolder> list = new ArrayList<>();

        for (int i = firstTopVisibleItemPosition; i < adapterCount; i++) {
            int viewType = adapter.getItemViewType(i);
            RecyclerView.ViewHolder viewHolder = adapter.createViewHolder(recyclerView, viewType);

            list.add(viewHolder);
            // Binding fills the holder with position i's data before measuring, so the measured
            // height matches the content.
            adapter.bindViewHolder(viewHolder, i);
            viewHolder.itemView.measure(View.MeasureSpec.makeMeasureSpec(listViewWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            itemsHeight += viewHolder.itemView.getMeasuredHeight();
        }

        // 根据当前最大可用内存计算缩放比例
        float imgMemLimit = (float) (Runtime.getRuntime().maxMemory() * 0.3);
        long imgMem = (long) (listViewWidth * itemsHeight * 4);
        float imgScale = 1;

        // Same square-root shrink as in captureListView, keeping the capture within 30% of the
        // heap limit.
        if (imgMem > imgMemLimit) {
            imgScale = (float) Math.sqrt(imgMem / imgMemLimit);
        }

        Bitmap bitmap = Bitmap.createBitmap((int) (listViewWidth / imgScale), (int) (itemsHeight / imgScale),
                Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.save();
        Matrix matrix = new Matrix();
        matrix.postScale(1 / imgScale, 1 / imgScale);
        canvas.setMatrix(matrix);

        int totalHeight = 0;

        for (int i = firstTopVisibleItemPosition; i < adapterCount; i++) {
            // Holders were stored in position order starting at firstTopVisibleItemPosition, so
            // subtracting it gives the list index. The height used is the one measured in the
            // first loop; this second bind is not followed by a new measure.
            RecyclerView.ViewHolder viewHolder = list.get(i - firstTopVisibleItemPosition);
            adapter.bindViewHolder(viewHolder, i);

            int height = viewHolder.itemView.getMeasuredHeight();
            viewHolder.itemView.layout(0, 0, listViewWidth, height);
            canvas.save();
            canvas.translate(0, totalHeight);
            viewHolder.itemView.draw(canvas);
            canvas.restore();
            totalHeight += height;
        }

        canvas.restore();
        return bitmap;
    }

    /**
     * 构建报表图片
     *
     * @param selItem 为1、2时，wv分别向右偏移宽度的1/3、2/3绘制
     * @param hasData 为true时在筛选栏中间绘制userName，否则绘制年月或合计
     */
    public static Bitmap buildReportShare(BaseActivity activity, Bitmap lv, View fl, View wv, int selItem,
                                          boolean hasData, int[] monthDate, String userName) {

        // Stacks, top to bottom: a title band with avatar, name and tagline, the filter bar, the
        // fl view, the lv bitmap with wv drawn over it, then the QR code and a caption. The output
        // is exactly as wide as lv.
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Path path = new Path();
        User user = JZApp.getCurrentUser();
        Bitmap icon = null;
        String realName = "";

        // Only registered users supply a name and avatar; others get an empty name and the default
        // avatar. TextUtils.isEmpty also catches null, so drawText always receives a string.
        if (user.isUserRegistered()) {
            realName = user.getRealName();
            if (TextUtils.isEmpty(realName)) {
                realName = "";
            }
            // loadBitmap returns null on any failure, which the next check turns into the default
            // avatar.
            icon = loadBitmap(user.getIcon(), activity);
        }

        if (icon == null) {
            icon = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_touxiang);
        }

        int screenWidth = lv.getWidth(); // 使用缓存在lv的宽度作为目标视图的宽度
        int fullWidth = fl.getWidth();
        // Example: lv 1080 wide and fl 720 wide give scale 1.5, so the dp sizes below are enlarged
        // by half to match the lv bitmap.
        scale = (float) screenWidth / fullWidth;

        // These four sizes are taken while scale still holds the lv/fl ratio.
        int titleHeight = (int) (AppUtils.dpToPx(activity, 80) * scale);
        int filterHeight = (int) (AppUtils.dpToPx(activity, 35) * scale);
        int lvTopMargin = (int) (AppUtils.dpToPx(activity, 50) * scale);
        int wvTopMargin = (int) (AppUtils.dpToPx(activity, 87) * scale);

        // A width of 0 makes loadScaledBitmap set scale back to 1, so every later use of scale in
        // this method, the background branch included, reads 1 while the four sizes above keep the
        // ratio. Moving this call changes the layout.
        Bitmap logoBmp = loadScaledBitmap(activity, 0, R.drawable.qr_code_only);

        // Total height is the sum of the bands drawn below; wvTopMargin is added here but used as
        // no offset, so it leaves room under the QR code for the caption.
        int bitmapHeight = (int) (titleHeight + filterHeight + fl.getHeight() * scale + lv.getHeight() + lvTopMargin +
                wvTopMargin + logoBmp.getHeight());

        Bitmap bitmap = Bitmap.createBitmap(screenWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        Drawable bg = activity.getBackgroundDrawable();

        // A drawable without an intrinsic width, such as a plain colour, reports -1 and gets a
        // white background instead; any other drawable is cast to BitmapDrawable.
        if (bg.getIntrinsicWidth() != -1) {
            Bitmap decodeBmp = ((BitmapDrawable) bg).getBitmap();
            Bitmap resizedBmp = null;
            Matrix matrix = new Matrix();

            if (scale != 1.0f) {
                matrix.postScale(scale, scale);
                // 重新构造一个压缩了之后的位图对象
                resizedBmp = Bitmap.createBitmap(decodeBmp, 0, 0, decodeBmp.getWidth(), decodeBmp.getHeight(), matrix,
                        false);
            } else {
                // With scale at 1 the background is stretched to the image width instead. Example:
                // a 720 wide background for a 1080 wide image gives ratio 1.5.
                if (decodeBmp.getWidth() != screenWidth) {
                    float ratio = (float) screenWidth / decodeBmp.getWidth();
                    matrix.postScale(ratio, ratio);
                    // 重新构造一个压缩了之后的位图对象
                    resizedBmp = Bitmap.createBitmap(decodeBmp, 0, 0, decodeBmp.getWidth(), decodeBmp.getHeight(),
                            matrix, false);
                } else {
                    resizedBmp = decodeBmp;
                }
            }

            c.drawBitmap(resizedBmp, 0, 0, null);
            // The area below the background is filled with the background's bottom-right pixel
            // colour so the join does not show.
            int bottomColor = resizedBmp.getPixel(resizedBmp.getWidth() - 1, resizedBmp.getHeight() - 1);
            paint.setColor(bottomColor);
            c.drawRect(0, resizedBmp.getHeight(), resizedBmp.getWidth(), bitmapHeight, paint);
        } else {
            c.drawColor(Color.WHITE);
        }

        SkinResources resources = SkinManager.getInstance().getResources();
        int colorTextMain = resources.getColor("skin_color_text_primary");
        int colorTextSec = resources.getColor("skin_color_text_second");
        int colorTextDis = resources.getColor("skin_color_divider");
        int colorTextSelect = resources.getColor("skin_color_form_month_pick_view_text_sel");
        int bgColor = resources.getColor("skin_color_bg_white");

        // The skin lookup returns -1 when it has no value, which here selects the app's own colour
        // resource; all five colours follow this rule.
        if (colorTextMain == -1) {
            colorTextMain = ContextCompat.getColor(activity, R.color.skin_color_text_primary);
        }

        if (colorTextSec == -1) {
            colorTextSec = ContextCompat.getColor(activity, R.color.skin_color_text_second);
        }

        if (colorTextDis == -1) {
            colorTextDis = ContextCompat.getColor(activity, R.color.skin_color_divider);
        }

        if (colorTextSelect == -1) {
            colorTextSelect = ContextCompat.getColor(activity, R.color.skin_color_form_month_pick_view_text_sel);
        }

        if (bgColor == -1) {
            bgColor = ContextCompat.getColor(activity, R.color.skin_color_bg_white);
        }

        // 画图标和昵称
        paint.setColor(bgColor);
        // One rect fills both the title band and the filter bar under it.
        c.drawRect(new RectF(0, 0, screenWidth, titleHeight + filterHeight), paint);

        float left = AppUtils.dpToPx(activity, 40.3f) * scale;
        float top = AppUtils.dpToPx(activity, 20.5f) * scale;
        float size = AppUtils.dpToPx(activity, 39.5f) * scale;
        float round = size;
        // The shader paints the avatar: the matrix scales its width to size and moves it to (left,
        // top), lining the bitmap up with the rect below. A square rect with corner radius size/2
        // is a circle, giving a round avatar; CLAMP repeats edge pixels if the scaled icon is
        // shorter than size.
        BitmapShader shader = new BitmapShader(icon, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix m = new Matrix();
        float iconScale = size / icon.getWidth();
        m.postScale(iconScale, iconScale);
        m.postTranslate(left, top);
        shader.setLocalMatrix(m);
        // This colour is ignored while the shader is set and is then used by the circle outline
        // once the shader is cleared.
        paint.setColor(colorTextDis);
        paint.setShader(shader);
        c.drawRoundRect(new RectF(left, top, left + size, top + size), round / 2, round / 2, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        c.drawCircle(left + round / 2, top + round / 2, round / 2, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(AppUtils.dpToPx(activity, 14.0f) * scale);
        paint.setColor(colorTextMain);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float textX = left + size + AppUtils.dpToPx(activity, 14.3f) * scale;
        // Baseline is one 14 dp text height (ascent plus descent) below the avatar top, that
        // height also multiplied by scale.
        float textY = top + (Math.abs(fontMetrics.ascent) + fontMetrics.descent) * scale;
        c.drawText(realName, textX, textY, paint);

        paint.setTextSize(AppUtils.dpToPx(activity, 12.0f) * scale);
        paint.setColor(colorTextSec);
        // The second line sits 3 dp below the first and reuses the 14 dp metrics read above, not
        // 12 dp ones.
        c.drawText("有鱼记账报表分享", textX, textY + AppUtils.dpToPx(activity, 3f) * scale +
                        (Math.abs(fontMetrics.ascent) + fontMetrics.descent) * scale,
                paint);

        // 单月，合计，流水区域
        c.save();
        // Filter bar: the origin moves to the bottom of the title band and a divider runs along
        // its top.
        int top1 = (int) (0 + titleHeight);
        c.translate(0, top1);
        paint.setColor(colorTextDis);
        c.drawLine(0, 0, screenWidth, 0, paint);

        if (hasData) {
            paint.setColor(colorTextMain);
            paint.setTextSize(AppUtils.dpToPx(activity, 13.0f) * scale);
            Paint.FontMetrics fontMetrics1 = paint.getFontMetrics();
            float textWidth = paint.measureText(userName);
            // Centred horizontally; vertically, half the bar height plus half of ascent minus
            // descent puts the text's visual middle on the bar's middle.
            c.drawText(userName, screenWidth / 2 - textWidth * scale / 2,
                    filterHeight / 2f + (Math.abs(fontMetrics1.ascent) - fontMetrics1.descent) / 2, paint);
        } else {
            String strMonthList;
            // monthDate picks the label: first entry -1 gives the total label, second entry 0
            // gives the first entry with the year suffix, otherwise the second entry with the
            // month suffix. Example: {-1, 4} gives "合计", {Y, 0} gives Y + "年", {Y, 4} gives "4月".
            if (monthDate[0] == -1) {
                strMonthList = "合计";
            } else if (monthDate[1] == 0) {
                strMonthList = monthDate[0] + "年";
            } else {
                strMonthList = monthDate[1] + "月";
            }

            // Draws a small upward triangle whose base, 2 x trangleHeight wide, sits centred on
            // the bar's bottom edge, then a vertical line from its tip up another trangleHeight;
            // the label's baseline is 2 dp above that line's top.
            int trangleHeight = (int) (AppUtils.dpToPx(activity, 5) * scale);
            path.reset();
            path.moveTo(screenWidth / 2, filterHeight);
            path.lineTo(screenWidth / 2 + trangleHeight, filterHeight);
            path.lineTo(screenWidth / 2, filterHeight - trangleHeight);
            path.lineTo(screenWidth / 2 - trangleHeight, filterHeight);
            path.close(); // 封闭
            paint.setColor(colorTextSelect);
            c.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            c.drawLine(screenWidth / 2, filterHeight - trangleHeight + 1, screenWidth / 2, filterHeight - trangleHeight
                    * 2, paint);

            // Style must return to FILL, since the line above left it on STROKE and the text would
            // otherwise be drawn as outlines.
            paint.setStyle(Paint.Style.FILL);
            paint.setTextSize(AppUtils.dpToPx(activity, 12.0f) * scale);
            float textWidth = paint.measureText(strMonthList);
            c.drawText(strMonthList, screenWidth / 2 - textWidth * scale / 2, filterHeight - trangleHeight * 2 -
                            AppUtils.dpToPx(activity, 2f) * scale,
                    paint);
        }

        c.restore();

        c.save();
        // fl is drawn at its own size from the bottom of the filter bar; the divider is drawn
        // after it so it stays visible over fl's top edge.
        int top2 = (int) (top1 + filterHeight);
        c.translate(0, top2);
        paint.setColor(colorTextDis);
        fl.draw(c);
        c.drawLine(0, 0, screenWidth, 0, paint);
        c.restore();
        c.save();
        // fl's height is multiplied by scale here just as in bitmapHeight, so this offset matches
        // the space reserved for it.
        int top3 = (int) (top2 + fl.getHeight() * scale);
        c.translate(0, top3);
        // wv is drawn over the lv bitmap from the same origin; selItem 1 or 2 moves it right by
        // one or two thirds of the width, any other value leaves it at the left.
        c.drawBitmap(lv, 0, 0, null);

        if (selItem == 1) {
            c.translate(screenWidth * 1.0f / 3, 0);
        } else if (selItem == 2) {
            c.translate(screenWidth * 2.0f / 3, 0);
        }

        wv.draw(c);
        c.restore();

        // 二维码和下载有鱼记账
        c.save();
        // QR code is centred horizontally, lvTopMargin below the lv bitmap.
        int top4 = (int) (top3 + lv.getHeight() + lvTopMargin);
        c.translate(0, top4);
        c.drawBitmap(logoBmp, (screenWidth - logoBmp.getWidth()) / 2, 0, null);
        c.restore();

        c.save();
        // Caption is centred 10 dp under the QR code, with its baseline half a text height into
        // that band.
        float top5 = top4 + logoBmp.getHeight() + AppUtils.dpToPx(activity, 10f) * scale;
        c.translate(0, top5);
        paint.setTextSize(AppUtils.dpToPx(activity, 14.0f) * scale);
        fontMetrics = paint.getFontMetrics();
        String description = "有鱼记账，帮你打理好你的小家";
        paint.setColor(colorTextMain);
        c.drawText(description, screenWidth / 2 - paint.measureText(description) * scale / 2, (Math.abs(fontMetrics
                .ascent) + fontMetrics.descent) / 2, paint);

        c.restore();

        return bitmap;
    }

    /**
     * Fetches the avatar synchronously through Picasso, so it blocks the calling thread. Relative
     * paths get the HTTP domain prefixed; values starting with "http" are used as given. A null
     * argument or any load failure is swallowed and yields null.
     */
    private static Bitmap loadBitmap(String resourceID, Context context) {

        Bitmap bitmap = null;
        try {
            String imgUrl = resourceID;
            if (!imgUrl.startsWith("http")) {
                imgUrl = AppConstants.getHttpDomain() + imgUrl;
            }

            bitmap = Picasso.with(context).load(imgUrl).get();
        } catch (Exception e) {
            ;
        }

        return bitmap;
    }

    /**
     * 构建日历图片，money需包含3项，否则返回null
     */
    public static Bitmap buildCalendarPoster(BaseActivity activity, Bitmap an, Calendar curData, List<String>
            money, int sumIn) {

        // Needs exactly three money strings: index 0 income, 1 expense, 2 balance, as the drawing
        // below places them. The output width is an's width, and an is recycled before returning,
        // so callers must not use it afterwards.
        if (money == null || money.size() != 3) return null;

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        int bitmapWidth = an.getWidth();
        int[] nameIDArray = new int[]{R.drawable.riqi_pic_02, R.drawable.riqi_pic_03, R.drawable.riqi_pic_01};
        Random rx = new Random();
        // nextInt(3) returns 0 to 2, so the index is always valid and one of the three header
        // images is picked at random; bgID's first value is only a default.
        int idx = rx.nextInt(3);
        int bgID = R.drawable.riqi_pic_02;
        if (idx < nameIDArray.length) {
            bgID = nameIDArray[idx];
        }
        // This call sets scale to an's width over the header's width so the header fills the image
        // width; the QR call that follows passes 0 and sets scale back to 1, and that 1 is what
        // the dp sizes below are multiplied by.
        Bitmap headerBmp = loadScaledBitmap(activity, bitmapWidth, bgID);
        Bitmap logoBmp = loadScaledBitmap(activity, 0, R.drawable.qr_code_only);
        float headerRatio = 129;
        float headBottomGap = 29;
        // 117 * 10 is the integer 1170, and dividing by 30f gives 39, so the footer gap is 39 dp.
        float foobtomGap = 117 * 10 / 30f;

        float infoHeight = AppUtils.dpToPx(activity, headerRatio) * scale;
        float hbGap = AppUtils.dpToPx(activity, headBottomGap) * scale;
        float fbGap = AppUtils.dpToPx(activity, foobtomGap) * scale;
        // Height is header + info band + an + QR code + both gaps; the caption under the QR code
        // falls inside fbGap.
        float bitmapHeight = headerBmp.getHeight() + infoHeight + an.getHeight() + logoBmp.getHeight() + hbGap + fbGap;

        Bitmap bitmap = Bitmap.createBitmap(bitmapWidth, (int) (bitmapHeight), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        Drawable bg = activity.getBackgroundDrawable();
        // Background handling matches buildReportShare: scale the bitmap background, or stretch it
        // to the width, then fill below it with its bottom-right pixel colour. Here resizedBmp
        // starts as the source, so an equal width reuses it directly.
        if (bg.getIntrinsicWidth() != -1) {
            Bitmap decodeBmp = ((BitmapDrawable) bg).getBitmap();
            Bitmap resizedBmp = decodeBmp;
            Matrix matrix = new Matrix();

            if (scale != 1.0f) {
                matrix.postScale(scale, scale);
                // 重新构造一个压缩了之后的位图对象
                resizedBmp = Bitmap.createBitmap(decodeBmp, 0, 0, decodeBmp.getWidth(), decodeBmp.getHeight(), matrix,
                        false);
            } else {
                if (decodeBmp.getWidth() != bitmapWidth) {
                    float ratio = ((float) bitmapWidth / decodeBmp.getWidth());
                    matrix.postScale(ratio, ratio);
                    resizedBmp = Bitmap.createBitmap(decodeBmp, 0, 0, decodeBmp.getWidth(), decodeBmp.getHeight(),
                            matrix, false);
                }
            }

            c.drawBitmap(resizedBmp, 0, 0, null);
            int bottomColor = resizedBmp.getPixel(resizedBmp.getWidth() - 1, resizedBmp.getHeight() - 1);
            paint.setColor(bottomColor);
            c.drawRect(0, resizedBmp.getHeight(), resizedBmp.getWidth(), bitmapHeight, paint);
        } else {
            c.drawColor(Color.WHITE);
        }

        c.drawBitmap(headerBmp, 0, 0, null);
        c.save();
        // Info band starts at the header's bottom. Name and entry count are right-aligned hMargin
        // from the edge, each line one text height plus a small gap below the previous baseline.
        int infoTop = (int) (0 + headerBmp.getHeight());
        c.translate(0, infoTop);
        SkinResources resources = SkinManager.getInstance().getResources();
        int colorTextMain = resources.getColor("skin_color_text_primary");
        int colorTextSec = resources.getColor("skin_color_text_second");
        int colorTextDis = resources.getColor("skin_color_divider");
        int colorTextSelect = resources.getColor("skin_color_bg_dialog");
        if (colorTextMain == -1) {
            colorTextMain = ContextCompat.getColor(activity, R.color.skin_color_text_primary);
        }
        if (colorTextSec == -1) {
            colorTextSec = ContextCompat.getColor(activity, R.color.skin_color_text_second);
        }
        if (colorTextDis == -1) {
            colorTextDis = ContextCompat.getColor(activity, R.color.skin_color_divider);
        }
        if (colorTextSelect == -1) {
            colorTextSelect = ContextCompat.getColor(activity, R.color.skin_color_bg_dialog);
        }

        paint.setColor(colorTextSec);
        paint.setTextSize(AppUtils.dpToPx(activity, 12) * scale);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        float hMargin = AppUtils.dpToPx(activity, 15f) * scale;
        String realName = JZApp.getCurrentUser().getRealName();
        if (TextUtils.isEmpty(realName)) {
            realName = "";
        }
        float textY = AppUtils.dpToPx(activity, 10f) * scale + Math.abs(fontMetrics.ascent) + fontMetrics.descent;
        c.drawText(realName, bitmapWidth - paint.measureText(realName) - hMargin, textY, paint);
        textY += AppUtils.dpToPx(activity, 3.6f) * scale + Math.abs(fontMetrics.ascent) + fontMetrics.descent;
        String strSum = "共记录" + sumIn + "条流水";
        c.drawText(strSum, bitmapWidth - paint.measureText(strSum) - hMargin, textY, paint);

        paint.setColor(colorTextMain);
        paint.setTextSize(AppUtils.dpToPx(activity, 16f) * scale);
        paint.setFakeBoldText(true);
        fontMetrics = paint.getFontMetrics();
        textY += AppUtils.dpToPx(activity, 22.4f) * scale + Math.abs(fontMetrics.ascent) + fontMetrics.descent;
        // Amounts share one baseline: expense left-aligned, income centred on centerX, balance
        // right-aligned; the labels below use the same three alignments so each sits under its
        // amount.
        c.drawText(money.get(1), hMargin, textY, paint); // 支出金额
        // bitmapWidth / 2 is integer division, so an odd width rounds the centre down.
        float centerX = bitmapWidth / 2;
        c.drawText(money.get(0), centerX - paint.measureText(money.get(0)) / 2, textY,
                paint);   // 收入金额
        c.drawText(money.get(2), bitmapWidth - hMargin - paint.measureText(money.get(2)), textY,
                paint);   // 结余金额

        paint.setColor(colorTextSec);
        paint.setTextSize(AppUtils.dpToPx(activity, 12f) * scale);
        paint.setFakeBoldText(false);
        fontMetrics = paint.getFontMetrics();
        textY += AppUtils.dpToPx(activity, 3.6f) * scale + Math.abs(fontMetrics.ascent) + fontMetrics.descent;
        String desTextA = "支出";
        c.drawText(desTextA, hMargin, textY, paint);
        String desTextB = "收入";
        c.drawText(desTextB, centerX - paint.measureText(desTextB) / 2, textY, paint);
        String desTextC = "结余";
        c.drawText(desTextC, bitmapWidth - hMargin - paint.measureText(desTextC), textY, paint);

        c.restore();

        // 日历组件
        c.save();
        float calenderLayoutHeight = AppUtils.dpToPx(activity, 100f) * scale;
        // Moves the date box up so it straddles the header's bottom edge: with scale 1 and a 100
        // dp box, half lies over the header and half over the info band. It is drawn after the
        // info band, so it covers that part of it.
        float calendarTranslateY = headerBmp.getHeight() - calenderLayoutHeight * scale / 2;
        c.translate(0, calendarTranslateY);
        // The shadow applies only to the box fill and is cleared before the text so the text has
        // no shadow.
        paint.setShadowLayer(AppUtils.dpToPx(activity, 3f) * scale, 0, 0, colorTextDis);
        paint.setColor(colorTextSelect);
        c.drawRect(hMargin, 0, hMargin + calenderLayoutHeight, calenderLayoutHeight, paint);

        int calYear = curData.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, hence +1; month and day are zero-padded to two digits, so
        // MONTH 2 gives "03" and day 7 gives "07".
        int calMonth = curData.get(Calendar.MONTH) + 1;
        int calWeek = curData.get(Calendar.DAY_OF_WEEK);
        int calDay = curData.get(Calendar.DAY_OF_MONTH);

        String ymStr = calYear + "." + (calMonth > 9 ? String.valueOf(calMonth) : "0" + calMonth);
        String weekStr = weekdayName(calWeek);
        String dayStr = calDay > 9 ? String.valueOf(calDay) : "0" + calDay;

        paint.setShadowLayer(0, 0, 0, 0);
        // The box spans hMargin to hMargin plus its side, so this x is its centre; each text below
        // is centred on it.
        float calenderHorMargin = calenderLayoutHeight / 2 + hMargin;
        paint.setColor(colorTextMain);
        paint.setTextSize(AppUtils.dpToPx(activity, 16f) * scale);
        float calenderY = AppUtils.dpToPx(activity, 9f) * scale;
        fontMetrics = paint.getFontMetrics();
        calenderY += Math.abs(fontMetrics.ascent) + fontMetrics.descent;
        c.drawText(ymStr, calenderHorMargin - paint.measureText(ymStr) / 2, calenderY, paint);

        calenderY = AppUtils.dpToPx(activity, 69f) * scale + Math.abs(fontMetrics.ascent) + fontMetrics.descent;
        c.drawText(weekStr, calenderHorMargin - paint.measureText(weekStr) / 2, calenderY, paint);

        paint.setTextSize(AppUtils.dpToPx(activity, 30f) * scale);
        paint.setFakeBoldText(true);
        fontMetrics = paint.getFontMetrics();
        calenderY = AppUtils.dpToPx(activity, 30f) * scale + Math.abs(fontMetrics.ascent) + fontMetrics.descent;
        c.drawText(dayStr, calenderHorMargin - paint.measureText(dayStr) / 2, calenderY, paint);
        paint.setFakeBoldText(false);

        c.restore();

        // 日历截图部分
        c.save();
        // an goes directly under the info band, with a divider along its top.
        int headTop = (int) (infoTop + infoHeight);
        c.translate(0, headTop);
        c.drawBitmap(an, 0, 0, null);
        paint.setColor(colorTextDis);
        c.drawLine(0, 0, bitmapWidth, 0, paint);
        c.restore();

        // 二维码和下载有鱼记账
        c.save();
        int footTop = (int) (headTop + an.getHeight() + hbGap);
        // an's height was read just above; after this recycle its pixels are freed and it is not
        // drawn again.
        an.recycle();
        c.translate(0, footTop);
        c.drawBitmap(logoBmp, (bitmapWidth - logoBmp.getWidth()) / 2, 0, null);
        c.restore();

        c.save();
        int desTop = (int) (footTop + logoBmp.getHeight() + AppUtils.dpToPx(activity, 10f) * scale);
        c.translate(0, desTop);
        paint.setColor(colorTextSec);
        paint.setTextSize(AppUtils.dpToPx(activity, 12f) * scale);
        fontMetrics = paint.getFontMetrics();
        String qrWordName = "长按识别图中二维码,下载有鱼记账";
        // A baseline of ascent minus descent keeps the caption just inside the top of the footer
        // band.
        c.drawText(qrWordName, centerX - paint.measureText(qrWordName) / 2, Math.abs(fontMetrics.ascent) - fontMetrics
                .descent, paint);
        c.restore();

        return bitmap;
    }

    /**
     * 加载资源图片，screenWidth不为0时按其缩放，并记录缩放比例
     */
    private static Bitmap loadScaledBitmap(Context context, int screenWidth, int resourceID) {
        // Loads a bitmap resource; when screenWidth is non-zero and differs from the image width
        // it scales the image to that width and records the ratio in scale, otherwise scale
        // becomes 1 and the decoded bitmap itself is returned. Example: a 750 wide image with
        // screenWidth 1080 sets scale to 1.44 and returns a 1080 wide copy. The cast requires a
        // bitmap resource.
        Drawable drawable = context.getApplicationContext().getResources().getDrawable(resourceID);
        Bitmap decodeBmp = ((BitmapDrawable) drawable).getBitmap();
        Bitmap resizedBmp = null;
        // Reset first so a ratio left by an earlier call never carries into this one.
        scale = 1;
        if (screenWidth != 0) {
            float ratio = (float) screenWidth / decodeBmp.getWidth();
            if (ratio != 1) {
                scale = ratio;
            }
        }
        // A recycled source cannot be drawn or copied, so null is returned; scale has already been
        // set by this point.
        if (decodeBmp.isRecycled()) {
            return null;
        }
        Matrix matrix = new Matrix();
        if (scale != 1.0f) {
            matrix.postScale(scale, scale);
            // 重新构造一个压缩了之后的位图对象
            resizedBmp = Bitmap.createBitmap(decodeBmp, 0, 0, decodeBmp.getWidth(), decodeBmp.getHeight(), matrix,
                    false);
            // The source is left intact because it may be shared through the resource cache. When
            // the scale is 1, the source itself is returned.
        } else {
            resizedBmp = decodeBmp;
        }
        return resizedBmp;
    }

    /**
     * Returns two labels: the year as a string, then "MM/dd" followed by three spaces and the
     * weekday name. DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so every case is
     * covered.
     */
    private static List<String> buildDateLabels(Calendar curData) {

        List<String> labels = new ArrayList<>();

        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd");
        String md = dateFormat.format(curData.getTime());
        labels.add(String.valueOf(curData.get(Calendar.YEAR)));

        String weekStr = null;
        switch (curData.get(Calendar.DAY_OF_WEEK)) {
            case 1:
                weekStr = "星期天";
                break;
            case 2:
                weekStr = "星期一";
                break;
            case 3:
                weekStr = "星期二";
                break;
            case 4:
                weekStr = "星期三";
                break;
            case 5:
                weekStr = "星期四";
                break;
            case 6:
                weekStr = "星期五";
                break;
            case 7:
                weekStr = "星期六";
                break;
        }

        labels.add(md + "   " + weekStr);

        return labels;
    }

    /**
     * Writes bmp as JPEG at quality 90 into the app's external cache directory under fileName,
     * replacing any file of that name, then adds it to the media store and asks the media scanner
     * to index it. The path is returned even when compression or registration failed; those errors
     * are only printed.
     */
    public static String saveBitmap(Context context, String fileName, Bitmap bmp) {
        File imgFile = new File(context.getExternalCacheDir(), fileName);
        if (imgFile.exists()) {
            imgFile.delete();
        }
        // Creates the cache directory if needed so the output stream can be opened.
        if (!imgFile.getParentFile().exists()) {
            imgFile.getParentFile().mkdirs();
        }

        FileOutputStream fo = null;
        try {
            fo = new FileOutputStream(imgFile);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, fo);
            fo.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the stream whether or not compression threw.
            AppUtils.closeQuietly(fo);
        }

        String filePath = imgFile.getAbsolutePath();
        try {
            // insertImage adds the file to the system image gallery with fileName as its title.
            MediaStore.Images.Media.insertImage(context.getContentResolver(), filePath, fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        // 最后通知图库更新
        context.sendBroadcast(new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath)));

        return filePath;
    }

    /**
     * 转换view为bitmap
     */
    private static Bitmap viewToBitmap(View view, int width, int height) {
        // Lays the view out at the given size and returns its drawing cache; that bitmap belongs
        // to the view's cache, so it is replaced when the cache is rebuilt or destroyed.
        view.layout(0, 0, width, height);
        view.buildDrawingCache();
        return view.getDrawingCache();
    }

    /**
     * Maps a Calendar DAY_OF_WEEK value to its weekday name; any value outside SUNDAY to SATURDAY
     * gives an empty string.
     */
    private static String weekdayName(int weekday) {
        switch (weekday) {
            case java.util.Calendar.SUNDAY:
                return "星期天";
            case java.util.Calendar.MONDAY:
                return "星期一";
            case java.util.Calendar.TUESDAY:
                return "星期二";
            case java.util.Calendar.WEDNESDAY:
                return "星期三";
            case java.util.Calendar.THURSDAY:
                return "星期四";
            case java.util.Calendar.FRIDAY:
                return "星期五";
            case java.util.Calendar.SATURDAY:
                return "星期六";
        }
        return "";
    }
}
