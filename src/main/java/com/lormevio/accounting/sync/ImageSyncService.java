/*
 * Compresses pending images to WebP and uploads them, with an optional 120x120 thumbnail, and
 * turns legacy ChargeImage rows into upload records. Both jobs arrive as intents through the
 * static starters and run one at a time on the IntentService worker thread, where the DAO lookups
 * and the upload request block through blockingGet. The upload loop asks ImageUploadDao for the
 * next pending record, excluding ids it already skipped, and on success saves the record with
 * hasUpload set and its path pointed at the WebP copy. The upgrade job ends by starting the upload
 * job.
 */
package com.lormevio.accounting.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.annotation.Nullable;

import io.reactivex.Flowable;
import io.reactivex.functions.Function;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.lormevio.accounting.db.ChargeImage;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ImageUpload;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.TextParam;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.ImageUploadDao;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.Optional;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.reactivestreams.Publisher;

public class ImageSyncService extends IntentService {

    /**
     * Intent actions matched in onHandleIntent; an intent with any other action does nothing.
     */
    private static final String uploadImageAction = "ACTION_UPLOAD_IMAGE";

    private static final String upgradeOldChargeImgAction = "ACTION_UPGRADE_OLD_CHARGE_IMG";

    private Logger2 logger = new Logger2();

    public ImageSyncService() {
        super("ImageSyncService");
    }

    /**
     * Returns without starting the service for an unregistered user; the check runs on the
     * caller's thread.
     */
    public static void startUploadImage(Context context) {
        User user = JZApp.getCurrentUser();
        if (!user.isUserRegistered()) {
            return;
        }
        Intent intent = new Intent(context, ImageSyncService.class);
        intent.setAction(uploadImageAction);
        context.startService(intent);
    }

    /**
     * Has no registration check of its own; the upload it triggers at the end goes through
     * startUploadImage, which has one.
     */
    public static void startUpgradeOldChargeImg(Context context) {
        Intent intent = new Intent(context, ImageSyncService.class);
        intent.setAction(upgradeOldChargeImgAction);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any exception, including the one a null intent would cause, is logged here instead of
        // escaping onHandleIntent, where it would crash the process.
        try {
            String action = intent.getAction();
            if (uploadImageAction.equals(action)) {
                uploadPendingImages();
            } else if (upgradeOldChargeImgAction.equals(action)) {
                upgradeOldChargeImages();
            }
        } catch (Exception e) {
            logger.error("ImageSyncService cracked with uncaught exception", e);
        }
    }

    /**
     * Runs at most 20 rounds per start. A pending record whose source file is missing or fails to
     * save is skipped for the rest of this start, not marked uploaded, so the other pending records
     * still get their rounds and the skipped one is tried again on a later start.
     */
    private void uploadPendingImages() {
        ImageUploadDao imgUpDao = DaoManager2.getInstance().getImageUploadDao();
        //拿到准备上传的图片信息
        int safeLoopTime = 0, maxSafeLoopTime = 20;  //最多同时上传或者获取20张图片
        // Compressed copies go to the external cache dir, not next to the source; after a
        // successful upload the record's imagePath points at this copy.
        File imgDir = new File(getExternalCacheDir(), "cacheImages");
        Set<String> skippedIds = new HashSet<>();
        // Each round handles at most one record; an upload that returns false or throws is not
        // added to skippedIds, so it still uses up a round.
        for (; safeLoopTime < maxSafeLoopTime; safeLoopTime++) {
            Optional<ImageUpload> optPending = imgUpDao.findPendingUpload(this, skippedIds).blockingGet();
            if (!optPending.isPresent()) {
                // Stale files are only cleared once nothing is pending and nothing was skipped, so
                // a source image waiting for upload is not removed here.
                if (skippedIds.isEmpty()) {
                    deleteStaleImageFiles();
                }
                break;
            }
            ImageUpload imageUpload = optPending.get();
            //拿到准备上传的图片文件
            File imgFile = imgUpDao.getImageFile(this, imageUpload.getImageId()).blockingGet().orNull();
            if (imgFile == null || !imgFile.exists() || !imgFile.isFile()) {
                //图片文件拿不到无法上传
                skippedIds.add(imageUpload.getImageId());
                continue;
            }
            //压缩图片
            Bitmap origBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            // Named after the image id, so a retry overwrites the earlier copy rather than adding
            // a new file.
            File cacheImgFile = new File(imgDir, imageUpload.getImageId() + ".webp");
            if (origBitmap == null || !saveWebpImage(origBitmap, cacheImgFile)) {
                skippedIds.add(imageUpload.getImageId());
                continue;
            }
            File cacheThumbFile = null;
            //根据是否需要生成缩略图
            if (imageUpload.isHasThumb()) {
                // Scaled to exactly 120x120 whatever the aspect ratio, with filtering. When the
                // source is already that size, createScaledBitmap returns the same instance, so
                // the original is not recycled here and origBitmap ends up as the same object,
                // recycled once below.
                Bitmap thumbBitmap = Bitmap.createScaledBitmap(origBitmap, 120, 120, true);
                if (thumbBitmap != origBitmap) {
                    //缩放后得到新的 Bitmap 时回收原图
                    origBitmap.recycle();
                    origBitmap = null;
                }
                cacheThumbFile = new File(imgDir, imageUpload.getImageId() + "-thumb.webp");
                //不论是否保存成功都需要将 Bitmap 回收
                saveWebpImage(thumbBitmap, cacheThumbFile);
                // From here origBitmap holds the thumbnail, so the single recycle below frees it
                // whether or not scaling made a new bitmap.
                origBitmap = thumbBitmap;
            }
            //最后放置回收
            if (origBitmap != null) {
                origBitmap.recycle();
            }

            try {
                //上传图片，并且更新上传信息
                if (uploadImage(imageUpload, cacheImgFile, cacheThumbFile)) {
                    imageUpload.setHasUpload(true);
                    imageUpload.setImagePath(cacheImgFile.getAbsolutePath());
                    // saveUpload is subscribed without waiting for it, and the source is deleted
                    // right after, so the record now refers only to the cached WebP copy.
                    imgUpDao.saveUpload(this, imageUpload).subscribe();
                    //删除源文件
                    imgFile.delete();
                    logger.info("upload image %s ok", cacheImgFile.getName());
                    //发送消息
                    JZApp.getEBus().post(new TextParam(imageUpload.getImageId()));
                }
            } catch (Exception e) {
                logger.error("upload image failed!->imagePath=" + cacheImgFile.getAbsolutePath(), e);
            }
        }
    }

    /**
     * Removes each file under filesDir/imageUpload last modified more than two days before now: at
     * noon on the 10th the cutoff is noon on the 8th. A file that cannot be deleted now is
     * scheduled for deletion when the VM exits.
     */
    private void deleteStaleImageFiles() {
        //删除在本地缓存2天以上的图片文件
        File imgUploadDir = new File(getFilesDir(), "imageUpload");
        if (!imgUploadDir.exists()) {
            return;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -2);
        long targetTime = calendar.getTimeInMillis();
        for (File staleFile : imgUploadDir.listFiles()) {
            if (staleFile.lastModified() < targetTime) {
                if (!staleFile.delete()) {
                    staleFile.deleteOnExit();
                }
            }
        }
    }

    /**
     * Sends the WebP copy and, when it exists, the thumbnail as multipart parts. The signature and
     * name fields include the thumb name even when no thumb part is sent: for image id abc and
     * type 2 the hashed string is the user id, then abc.webp, abc-thumb.webp, 2 and the salt.
     * Returns the response's success flag; a transport error is thrown out of blockingGet to the
     * caller.
     */
    private boolean uploadImage(ImageUpload upload, File imgFile, @Nullable File thumbFile) {
        //签名规则：uid + imageName + thumbName + imageType + 签名盐
        String cuserid = JZApp.getCurrentUser().getUserId();
        String imageName = upload.getImageId() + ".webp";
        String thumbName = upload.getImageId() + "-thumb.webp";
        String imageType = String.valueOf(upload.getImageType());
        MediaType imgMedia = MediaType.parse("image/webp");
        String signMd5 = AppUtils.md5(cuserid + imageName
                + thumbName + imageType + "YOUR_SIGN_SALT", false);
        MultipartBody.Part imgPart = MultipartBody.Part.createFormData("imageName", imageName,
                RequestBody.create(imgMedia, imgFile));
        MultipartBody.Part thumbPart = null;
        if (thumbFile != null && thumbFile.exists() && thumbFile.isFile()) {
            thumbPart = MultipartBody.Part.createFormData("thumbName", thumbName,
                    RequestBody.create(imgMedia, thumbFile));
        }

        return JZApp.getJzNetApi()
                .syncImage(imageName, thumbName, imageType, signMd5,
                        upload.getImageDate(), imgPart, thumbPart).blockingGet().isSuccess();
    }

    /**
     * Writes the bitmap as WebP at quality 75 after creating the parent directories. Only an
     * IOException from opening or flushing the stream gives false; the stream is closed on both
     * paths.
     */
    private boolean saveWebpImage(Bitmap bitmap, File cacheFile) {
        FileOutputStream fos = null;
        try {
            cacheFile.getParentFile().mkdirs();
            fos = new FileOutputStream(cacheFile);
            bitmap.compress(Bitmap.CompressFormat.WEBP, 75, fos);
            fos.flush();
            return true;
        } catch (IOException e) {
            logger.error("saveWebpImg failed", e);
            return false;
        } finally {
            AppUtils.closeQuietly(fos);
        }
    }

    /**
     * Runs every legacy ChargeImage through addOldTypeImageToUpload and blocks until done. An error is
     * logged and turned into false, so the upload below still starts.
     */
    private void upgradeOldChargeImages() {
        try {
            DBHelper dbHelper = DBHelper.getInstance(this);
            List<ChargeImage> oldImages = dbHelper.getChargeImageDao().queryForAll();
            if (oldImages.size() > 0) {
                final ImageUploadDao imageUploadDao = DaoManager2.getInstance().getImageUploadDao();
                // flatMap merges the per-image results; the first error ends the stream, and
                // onErrorResumeNext replaces the rest with a single false, so images not yet
                // handled by then are not queued in this run.
                Flowable.fromIterable(oldImages)
                        .flatMap(new Function<ChargeImage, Publisher<? extends Boolean>>() {
                            @Override
                            public Publisher<? extends Boolean> apply(ChargeImage image)
                                    throws Exception {
                                return imageUploadDao.addOldTypeImageToUpload(ImageSyncService.this, image)
                                        .toFlowable();
                            }
                        })
                        .onErrorResumeNext(new Function<Throwable, Publisher<? extends Boolean>>() {
                            @Override
                            public Publisher<? extends Boolean> apply(Throwable throwable)
                                    throws Exception {
                                logger.error("addOldTypeImageToUpload failed!", throwable);
                                return Flowable.just(false);
                            }
                        })
                        .subscribe();
                // Only reached when legacy rows exist; an empty table neither queues nor starts an
                // upload.
                startUploadImage(this);
            }
        } catch (Exception e) {
            logger.error("upgradeOldChargeImg failed!", e);
        }
    }
}
