/*
 * Keeps a local table of images waiting to be uploaded, keyed by a generated id and deduplicated
 * by a content signature plus type, with a reference count per row. addImageUpload copies (and if
 * needed shrinks or rotates) a picture into the app's "imageUpload" folder and reuses or creates
 * its row, while releaseImageRef and addImageRef move counts up or down. findPendingUpload picks
 * the next referenced row not yet uploaded, and getImageFile resolves an id back to a file. Both
 * addImageUpload and findPendingUpload hold the class lock. Ids may arrive as "date/id", with an
 * extension or with a "-thumb" suffix, and stripImageId reduces them to the bare row key.
 */
package com.lormevio.accounting.repository.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

import com.lormevio.accounting.db.ChargeImage;
import com.lormevio.accounting.db.DBHelper;
import com.lormevio.accounting.db.ImageUpload;
import com.lormevio.accounting.service.ImageUploadDao;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.DigestUtils;
import com.lormevio.accounting.util.ImageUtil;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.Optional;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.SelectArg;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class ImageUploadManager implements ImageUploadDao {

    @Override
    public Single<String> addImageUpload(Context context, String filePath, @Nullable String previousImageUrl, boolean hasThumb, int type) {

        final Context appContext = context.getApplicationContext();
        // The work runs when the Single is subscribed, so callers choose the thread; a missing
        // source file or a failed copy ends in onError, and the result is the id, prefixed with
        // "date/" when the row has a date.
        return Single.create(new SingleOnSubscribe<String>() {
            @Override
            public void subscribe(SingleEmitter<String> emitter) throws Exception {

                String sign = computeImageSign(filePath);
                if (sign == null) {
                    emitter.onError(new IllegalArgumentException("image file not found!"));
                    return;
                }

                ImageUpload uploadedImage;
                // The lock spans the lookup and the create or update, so two concurrent adds of
                // the same file cannot both miss the lookup and insert two rows for one signature.
                synchronized (ImageUploadManager.class) {
                    DBHelper dbHelper = DBHelper.getInstance(appContext);
                    //查找是否已存在
                    Dao<ImageUpload, String> imageUploadDao = dbHelper.getImageUploadDao();
                    uploadedImage = imageUploadDao.queryBuilder().where()
                                    .eq("sign", sign)
                                    .eq("type", type)
                                    .and(2)
                                    .queryForFirst();
                    if (uploadedImage != null) {
                        // The image the record already uses keeps its one reference.
                        if (!uploadedImage.getImageId().equals(stripImageId(previousImageUrl))) {
                            uploadedImage.setRefCount(uploadedImage.getRefCount() + 1);
                        }

                        // An earlier upload without a thumbnail is cleared as not uploaded, so it
                        // is queued again now that a thumbnail is wanted.
                        if (!uploadedImage.isHasThumb() && hasThumb) {
                            uploadedImage.setHasThumb(true);
                            uploadedImage.setHasUpload(false);
                        }

                        //检查文件是否存在，如果不在，则重新复制到缓存目录
                        Optional<File> file = getImageFile(appContext, uploadedImage.getImageId()).blockingGet();
                        File uploadFile = file.orNull();
                        if (uploadFile == null || !uploadFile.exists() || !uploadFile.isFile()) {
                            String imagePath = copyImageToUploadDir(appContext, filePath, uploadedImage.getImageId());
                            uploadedImage.setImagePath(imagePath);
                        }

                        imageUploadDao.update(uploadedImage);
                    } else {
                        // A new row gets a random UUID as id and file name stem, so ids never
                        // collide with the signature, which is only used for lookup.
                        String uniqueImageId = UUID.randomUUID().toString();
                        String imagePath = copyImageToUploadDir(appContext, filePath, uniqueImageId);
                        if (imagePath == null) {
                            emitter.onError(new RuntimeException("can't copy file to upload dir!!!"));
                            return;
                        }
                        uploadedImage = new ImageUpload(uniqueImageId);
                        // Only type 0 rows get a date, so only they come back as "date/id"; other
                        // types return the bare id.
                        if (type == 0) {
                            uploadedImage.setImageDate(DateUtils.getDateFormat().format(new Date()));
                        }
                        uploadedImage.setImageSign(sign);
                        uploadedImage.setImageType(type);
                        uploadedImage.setHasThumb(hasThumb);
                        uploadedImage.setImagePath(imagePath);

                        imageUploadDao.create(uploadedImage);
                    }

                    // When a record switches images, the image it used before loses one reference;
                    // reusing the same image leaves its count unchanged because it was not
                    // incremented above.
                    String oldImageId = stripImageId(previousImageUrl);
                    if (!TextUtils.isEmpty(oldImageId) && !oldImageId.equals(uploadedImage.getImageId())) {
                        //旧记录的引用计数减一
                        ImageUpload oldImage = imageUploadDao.queryForId(oldImageId);
                        if (oldImage != null) {
                            if (oldImage.getRefCount() >= 1) {
                                oldImage.setRefCount(oldImage.getRefCount() - 1);
                                imageUploadDao.update(oldImage);
                            }
                        }
                    }

                    //返回结果
                    String uploadedImageUrl;
                    if (!TextUtils.isEmpty(uploadedImage.getImageDate())) {
                        uploadedImageUrl = uploadedImage.getImageDate() + "/" + uploadedImage.getImageId();
                    } else {
                        uploadedImageUrl = uploadedImage.getImageId();
                    }
                    emitter.onSuccess(uploadedImageUrl);
                }
            }
        });
    }

    @Override
    public Single<Integer> releaseImageRef(Context context, final String imageId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                Dao<ImageUpload, String> dao = dbHelper.getImageUploadDao();
                // A record without an image (null id) has no row, as SQLite binds no null key.
                ImageUpload upload = imageId == null ? null : dao.queryForId(stripImageId(imageId));
                if (upload == null || upload.getRefCount() <= 0) {
                    emitter.onSuccess(0);
                    return;
                }
                upload.setRefCount(upload.getRefCount() - 1);
                emitter.onSuccess(dao.update(upload));
            }
        });
    }

    @Override
    public Single<Integer> addImageRef(Context context, final String imageId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                Dao<ImageUpload, String> dao = dbHelper.getImageUploadDao();
                ImageUpload upload = dao.queryForId(stripImageId(imageId));
                if (upload == null || upload.getRefCount() <= 0) {
                    emitter.onSuccess(0);
                    return;
                }
                upload.setRefCount(upload.getRefCount() + 1);
                emitter.onSuccess(dao.update(upload));
            }
        });
    }

    @Override
    public Single<Integer> saveUpload(Context context, final ImageUpload upload) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Integer>() {
            @Override
            public void subscribe(SingleEmitter<Integer> emitter) throws Exception {
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                Dao<ImageUpload, String> dao = dbHelper.getImageUploadDao();
                emitter.onSuccess(dao.update(upload));
            }
        });
    }

    @Override
    public Single<Optional<ImageUpload>> findPendingUpload(Context context, final Collection<String> excludedIds) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<ImageUpload>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<ImageUpload>> emitter) throws Exception {
                // The excluded ids are bound as arguments; an empty list leaves no row out.
                List<SelectArg> excludedArgs = new ArrayList<>();
                for (String id : excludedIds) {
                    excludedArgs.add(new SelectArg(SqlType.STRING, id));
                }
                // Shares the class lock with addImageUpload so a row being created or re-flagged is
                // seen only once it is complete.
                synchronized (ImageUploadManager.class) {
                    emitter.onSuccess(Optional.ofNullable(DBHelper.getInstance(appContext).getImageUploadDao().queryBuilder().where()
                            .ge("refcount", 1)//至少被引用了一次
                            .eq("hasUpload", false)
                            .notIn(ImageUpload.C_IMAGE_ID, excludedArgs).and(3)
                            .queryForFirst()));
                }
            }
        });
    }

    @Override
    public Single<Optional<File>> getImageFile(Context context, final String imageId) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Optional<File>>() {
            @Override
            public void subscribe(SingleEmitter<Optional<File>> emitter) throws Exception {
                String fileId = stripImageId(imageId);
                DBHelper dbHelper = DBHelper.getInstance(appContext);
                ImageUpload item = dbHelper.getImageUploadDao().queryForId(fileId);
                if (item != null) {
                    File file = new File(item.getImagePath());
                    if (file.exists() && file.isFile()) {
                        emitter.onSuccess(Optional.of(file));
                        return;
                    }
                }

                Logger2 logger = new Logger2();
                logger.d("getLocalImageById image path not found!->" + imageId);

                //尝试从缓存目录中获取图片信息
                File cachedUploadDir = new File(appContext.getFilesDir(), "imageUpload");
                if (cachedUploadDir.exists()) {
                    for (String name : cachedUploadDir.list()) {
                        if (name.startsWith(fileId + ".")) {//当前文件就是需要查找的图片
                            emitter.onSuccess(Optional.of(new File(cachedUploadDir, name)));
                            return;
                        }
                    }
                }

                //检查图片缓存目录
                File cacheDir = new File(appContext.getExternalCacheDir(), "cacheImages");
                if (cacheDir.exists()) {
                    for (String name : cacheDir.list()) {
                        if (name.startsWith(fileId + ".")) {
                            emitter.onSuccess(Optional.of(new File(cacheDir, name)));
                            return;
                        }
                    }
                }

                //都没找到
                emitter.onSuccess(Optional.empty());
            }
        });
    }

    /**
     * Returns the MD5 digest string followed by the SHA-256 one, or null when the path is not an
     * existing regular file; addImageUpload treats null as a missing image.
     */
    private static String computeImageSign(String imagePath) {
        File imageFile = new File(imagePath);
        if (imageFile.exists() && imageFile.isFile()) {
            String md5 = DigestUtils.hashFile(imageFile, "MD5");
            String sha = DigestUtils.hashFile(imageFile, "SHA-256");
            return md5 + sha;
        } else {
            return null;
        }
    }

    /**
     * Returns the path of the copy, named id plus the source extension; a null return only comes
     * from a failed plain copy.
     */
    private static String copyImageToUploadDir(Context context, String srcFile, String uniqueImageId) {
        // Starting the search one character before the end ignores a trailing dot, and requiring a
        // position above zero gives no extension for a dot at the start; "/p/a.jpg" gives ".jpg".
        int pathPos = srcFile.lastIndexOf('.', srcFile.length() - 2);
        String ext = pathPos > 0 ? srcFile.substring(pathPos) : "";

        String uploadPathName = uniqueImageId + ext;

        File cachedUploadDir = new File(context.getFilesDir(), "imageUpload");
        cachedUploadDir.mkdirs();
        File cachePath = new File(cachedUploadDir, uploadPathName);

        //first, read bounds and exif
        int maxDims = 1920 * 4 / 3;
        int inSampleSize = 1;
        int orientation = 0;
        BitmapFactory.Options options1 = new BitmapFactory.Options();
        options1.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(srcFile, options1);
        int realDims = Math.max(options1.outWidth, options1.outHeight);
        while (realDims / inSampleSize > maxDims) {
            inSampleSize *= 2;
        }
        orientation = ImageUtil.readPictureDegree(srcFile);

        Bitmap image;
        // A resized or rotated image is re-encoded as JPEG at quality 100 under the original
        // extension; an image needing neither is copied byte for byte, keeping its format.
        if (inSampleSize > 1 || orientation != 0) {
            //now, generate the rotated image
            BitmapFactory.Options options2 = new BitmapFactory.Options();
            options2.inSampleSize = inSampleSize;
            options2.inJustDecodeBounds = false;

            Bitmap originImage = BitmapFactory.decodeFile(srcFile, options2);
            if (orientation != 0) {
                Bitmap rotatedImage = ImageUtil.rotateBitmap(orientation, originImage);
                // rotateBitmap may return its input, and recycling that would destroy the image
                // still to be written.
                if (rotatedImage != originImage) {
                    originImage.recycle();
                }
                image = rotatedImage;
            } else {
                image = originImage;
            }

            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(cachePath);
                image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                AppUtils.closeQuietly(fos);
            }
            image.recycle();
            return cachePath.getPath();

        } else {
            //足够小，直接复制
            if (AppUtils.copyFile(srcFile, cachePath.getPath())) {
                return cachePath.getPath();
            } else {
                return null;
            }
        }
    }

    /**
     * Reduces any image key to the row id: "d/abc-thumb.jpg" loses "d/" at the slash, then ".jpg"
     * at the dot, then "-thumb", giving "abc"; null or empty keys come back unchanged.
     */
    private static String stripImageId(String key) {
        if (TextUtils.isEmpty(key)) {
            return key;
        }
        int slashPos = key.lastIndexOf('/');
        if (slashPos >= 0) {
            key = key.substring(slashPos + 1);
        }
        int pathPos = key.lastIndexOf('.', key.length() - 2);
        if (pathPos > 0) {
            key = key.substring(0, pathPos);
        }
        if (key.endsWith("-thumb")) {
            key = key.substring(0, key.length() - "-thumb".length());
        }
        return key;
    }

    @Override
    public Single<Boolean> addOldTypeImageToUpload(Context context, final ChargeImage image) {
        final Context appContext = context.getApplicationContext();
        return Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> emitter) throws Exception {
                File srcFile = findAccountImage(appContext, image.getImageName());
                if (srcFile == null) {
                    emitter.onSuccess(false);
                    return;
                }

                // Type 2 is kept and every other type becomes 0.
                int type = image.getImageType() == 2 ? 2 : 0;

                String uniqueImageId = stripImageId(image.getImageName());

                String imagePath = copyImageToUploadDir(appContext, srcFile.getAbsolutePath(), uniqueImageId);
                if (imagePath == null) {
                    emitter.onError(new RuntimeException("can't copy file to upload dir!!!"));
                    return;
                }
                ImageUpload uploadInfo = new ImageUpload(uniqueImageId);
                // The signature is taken from the copy, so a resized or rotated copy gets a
                // different signature from its source file.
                uploadInfo.setImageSign(computeImageSign(imagePath));
                uploadInfo.setImageType(type);
                uploadInfo.setHasThumb(true);
                uploadInfo.setImagePath(imagePath);
                // The date is the part of the old image id before its first slash, and is left
                // unset when there is no slash or it is the first character.
                int pos = image.getImageId().indexOf('/');
                if (pos > 0) {
                    uploadInfo.setImageDate(image.getImageId().substring(0, pos));
                }

                DBHelper.getInstance(appContext).getImageUploadDao().create(uploadInfo);

                emitter.onSuccess(true);
            }
        });
    }

    /**
     * Looks under the external pictures "accountImages" folder using only the part after the first
     * slash, then, for a ".webp" name, the same stem with ".jpg"; returns null for an empty name
     * or when neither exists.
     */
    private File findAccountImage(Context context, String imageName) {
        if (TextUtils.isEmpty(imageName)) {
            return null;
        }

        int p = imageName.indexOf('/');
        if (p > 0) {
            imageName = imageName.substring(p + 1);
        }

        File imageDir = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "accountImages");
        File imageFile = new File(imageDir, imageName);
        if (imageFile.exists() && imageFile.isFile()) {
            return imageFile;
        }

        if (imageName.endsWith(".webp")) {
            p = imageName.lastIndexOf(".");
            imageName = imageName.substring(0, p) + ".jpg";
            imageFile = new File(imageDir, imageName);
            if (imageFile.exists() && imageFile.isFile()) {
                return imageFile;
            }
        }

        return null;
    }

}
