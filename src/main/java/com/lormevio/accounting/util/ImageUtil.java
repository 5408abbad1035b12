/*
 * Static helpers for the app's image handling: they resolve an image id to a local file or a
 * remote sync URL, launch the gallery, camera and crop intents, turn their results into file
 * paths, and correct rotation. Camera capture relies on shared static state. createTempImageFile
 * records the new file's path in lastPhotoPath, and handleActivityResult hands that path back for
 * REQUEST_CAMERA, so the capture must come before the result call within the same process. Remote
 * URLs built here under /image/sync/ are the ones CacheDownloader.load resolves to real addresses.
 */
package com.lormevio.accounting.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.widget.Toast;

import com.lormevio.accounting.R;
import com.lormevio.accounting.service.DaoManager2;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.IOException;

public class ImageUtil {
    public static final int MAX_IMAGE_SIZE = 2560;
    public static final int THUMB_SIZE = 120;
    public static final int JPEG_QUALITY = 75;
    public static final String MIME_IMAGE_ANY = "image/*";
    public static final String THUMB_SUFFIX = "-thumb";
    public static final String WEBP_EXTENSION = ".webp";

    /**
     * Three consecutive request codes (528, 529, 530) let onActivityResult tell pick, camera and
     * crop results apart. handleActivityResult acts only on the first two.
     */
    public static final int REQUEST_CAMERA = 528;
    public static final int REQUEST_PICK = REQUEST_CAMERA + 1;
    public static final int REQUEST_CROP = REQUEST_PICK + 1;

    public static final String UPLOAD_DIR_NAME = "imageUpload";
    public static final String CACHE_DIR_NAME = "cacheImages";

    /**
     * Prefers an existing regular file that the upload DAO knows for this id, and blocks until the
     * DAO answers. Any DAO failure is swallowed and the remote sync URL is used instead, so the
     * result is never null.
     */
    public static Uri getImageUri(@NonNull Context context, String imageId) {
        Uri uri = null;
        try {
            File file = DaoManager2.getInstance().getImageUploadDao()
                    .getImageFile(context, imageId).blockingGet().orNull();
            if (file != null && file.exists() && file.isFile()) {
                uri = Uri.fromFile(file);
            }
        } catch (Exception ignored) {
        }
        if (uri == null) {
            uri = Uri.parse(AppConstants.getHttpDomain() + "/image/sync/" + imageId);
        }
        return uri;
    }


    /**
     * Uses the same lookup as getImageUri, through getCachedFile. The remote URL still begins with
     * /image/sync/, so CacheDownloader.load looks up wish/ followed by imageId as the id.
     */
    public static Uri getWishImageUri(@NonNull Context context, String imageId) {
        File file = getCachedFile(context, imageId);
        if (file != null){
            return Uri.fromFile(file);
        }
        return Uri.parse(AppConstants.getHttpDomain() + "/image/sync/wish/" + imageId);
    }

    /**
     * Returns null and never throws when the DAO has no file, the file is missing or is a
     * directory, or the lookup fails.
     */
    public static File getCachedFile(@NonNull Context context, String imageId) {
        try {
            File file = DaoManager2.getInstance().getImageUploadDao()
                    .getImageFile(context, imageId).blockingGet().orNull();
            if (file != null && file.exists() && file.isFile()) {
                return file;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    public static String getThumbPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        // The suffix goes before the last dot anywhere in the path. photo.jpg becomes
        // photo-thumb.jpg, a path with no dot gets the suffix appended, and a null or empty path
        // gives null.
        int dotIndex = path.lastIndexOf(".");
        if (dotIndex == -1) {
            return path + THUMB_SUFFIX;
        }
        return path.substring(0, dotIndex) + THUMB_SUFFIX + path.substring(dotIndex);
    }

    public static void pickImage(Activity activity) {
        try {
            // Opens a chooser over the gallery pick intent. The result arrives with REQUEST_PICK,
            // and a failure to start only shows a toast.
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            activity.startActivityForResult(Intent.createChooser(intent, "选择图片"), REQUEST_PICK);
        } catch (Exception e) {
            ToastCompat.makeText(activity.getApplicationContext(), "无法打开相册", Toast.LENGTH_SHORT).show();
        }
    }

    public static void pickImage(Fragment fragment) {
        try {
            Intent intent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            intent.setType("image/*");
            fragment.startActivityForResult(Intent.createChooser(intent, "选择图片"), REQUEST_PICK);
        } catch (Exception e) {
            // The toast is skipped when the fragment is detached and has no context.
            if (fragment.getContext() != null) {
                ToastCompat.makeText(fragment.getContext().getApplicationContext(), "无法打开相册", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public static void captureImage(Activity activity) {
        try {
            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The camera writes into the temp file named by EXTRA_OUTPUT instead of returning the
            // image, which is why its path is remembered in lastPhotoPath. Catching Throwable
            // turns any failure while creating the file or launching into a toast.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, createTempImageUri(activity.getApplicationContext()));
            activity.startActivityForResult(cameraIntent, REQUEST_CAMERA);
        } catch (Throwable e) {
            ToastCompat.makeText(activity.getApplicationContext(), "无法打开相机", Toast.LENGTH_SHORT).show();
        }
    }

    public static void captureImage(Fragment fragment) {
        try {
            Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            // A detached fragment makes getContext() null here. The exception that follows lands
            // in the catch, which then skips the toast for the same reason.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, createTempImageUri(fragment.getContext().getApplicationContext()));
            fragment.startActivityForResult(cameraIntent, REQUEST_CAMERA);
        } catch (Throwable e) {
            if (fragment.getContext() != null) {
                ToastCompat.makeText(fragment.getContext().getApplicationContext(), "无法打开相机", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The Optional lets the Observable carry a missing path. Results that are not OK, and any
     * other request code including REQUEST_CROP, give Optional.empty().
     */
    public static io.reactivex.Observable<Optional<String>> handleActivityResult(Context context, int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_PICK || requestCode == REQUEST_CAMERA) {
                if (requestCode == REQUEST_PICK) {
                    return io.reactivex.Observable.just(Optional.ofNullable(getPathFromIntent(context, data)));
                } else {
                    return io.reactivex.Observable.just(Optional.ofNullable(getCapturedPath(context, data)));
                }
            }
        }
        return io.reactivex.Observable.just(Optional.empty());
    }

    public static boolean cropImage(Activity activity, Uri input, Uri output) {
        // Defaults to a 250 by 250 square output.
        return cropImage(activity, input, output, 250, 250);
    }

    public static boolean cropImage(Activity activity, Uri input, Uri output, int width, int height) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(input, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        // The aspect ratio is given as the output width and height, so equal values give a square
        // crop. The cropped image is written to output and reported with REQUEST_CROP.
        intent.putExtra("aspectX", width);
        intent.putExtra("aspectY", height);
        intent.putExtra("outputX", width);
        intent.putExtra("outputY", height);
        intent.putExtra("scale", true);
        intent.putExtra("scale", true);
        intent.putExtra("scaleUpIfNeeded", true);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);

        try {
            activity.startActivityForResult(intent, REQUEST_CROP);
            return true;
        } catch (Exception ignored) {

        }
        // Reached when no activity accepts the intent or launching fails in some other way.
        return false;
    }

    /**
     * A per-process counter that produces tmp0.jpg, tmp1.jpg and so on. It restarts at 0 with the
     * process, so an older file with the same name is overwritten.
     */
    private static int photoCounter = 0;

    public static File createTempImageFile(Context context) {
        // File joins this child name, leading slash included, under the external cache directory's
        // camera folder.
        File file = new File(context.getExternalCacheDir(), "/camera/tmp" + (photoCounter++) + ".jpg");
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        // getCapturedPath depends on this side effect.
        lastPhotoPath = file.getPath();
        return file;
    }

    /**
     * create input temp file uri for camera
     *
     * @return Uri
     */
    public static Uri createTempImageUri(Context context) {
        String authorities = context.getString(R.string.provider_authority);
        File file = createTempImageFile(context);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Uri uri;
            try {
                uri = FileProvider.getUriForFile(context, authorities, file);
            } catch (Throwable e) {
                uri = Uri.fromFile(file);
            }
            return uri;
        } else {
            return Uri.fromFile(file);
        }
    }

    public static Uri getUriForFile(Context context, File file) {
        String authorities = context.getString(R.string.provider_authority);
        // Follows the same rule as createTempImageUri, but for an existing file and without
        // creating one.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            Uri uri;
            try {
                uri = FileProvider.getUriForFile(context, authorities, file);
            } catch (Throwable e) {
                uri = Uri.fromFile(file);
            }
            return uri;
        } else {
            return Uri.fromFile(file);
        }
    }

    public static String getPathFromIntent(Context context, Intent data) {
        Uri uri = data.getData();
        if (uri == null) return null;

        // File URIs are checked by a bounds-only decode and returned as their path. A failure
        // shows a toast and gives null.
        if (uri.toString().startsWith("file:///")) {
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                // inJustDecodeBounds reads only the header, so no pixel memory is allocated.
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(uri.getPath(), opts);
                return uri.getPath();
            } catch (Exception e) {
                ToastCompat.makeText(context.getApplicationContext(),
                        "无法读取该文件夹图片，请选择其他图片",
                        Toast.LENGTH_SHORT).show();
            }
            return null;
        }

        String[] filePathColumn = {MediaStore.Images.Media.DATA};
        // loadInBackground runs the MediaStore query synchronously on the calling thread.
        Cursor cursor = new CursorLoader(context,
                uri, filePathColumn, null, null, null).loadInBackground();

        if (cursor == null) return null;
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        // A missing DATA column or an empty cursor gives null. The cursor is closed on every path
        // where one was returned.
        if (column_index < 0 || !cursor.moveToFirst()) {
            cursor.close();
            return null;
        }
        String imagePath = cursor.getString(column_index);
        cursor.close();
        return imagePath;
    }


    public static String getLastPhotoPath() {
        return lastPhotoPath;
    }

    /**
     * Null until the first temp file is created, and lost when the process restarts.
     */
    private static String lastPhotoPath;

    public static String getCapturedPath(Context context, Intent data) {
        // Ignores both arguments and returns the path recorded by the most recent
        // createTempImageFile call.
        return getLastPhotoPath();
    }

    public static Bitmap rotateBitmap(int angle, Bitmap bitmapSrc) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Returns a new bitmap and does not recycle bitmapSrc, so the caller owns both. Passing
        // true filters the rotated pixels.
        return Bitmap.createBitmap(bitmapSrc, 0, 0, bitmapSrc.getWidth(), bitmapSrc.getHeight(), matrix, true);
    }

    public static int readPictureDegree(String path) {
        int degree = 0;
        try {
            ExifInterface exifInterface = new ExifInterface(path);
            int orientation = exifInterface.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            // Maps the EXIF orientation tag to 0, 90, 180 or 270. Mirrored, transposed or missing
            // orientations fall through to 0, and an unreadable file is logged and also gives 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    degree = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    degree = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    degree = 270;
                    break;
            }
        } catch (IOException e) {
            new Logger2().error("readPictureDegree failed", e);
        }
        return degree;
    }

    /**
     * Rotates landscape bitmaps by 90 degrees so they come out taller than wide. Square and
     * portrait bitmaps pass through unchanged.
     */
    public static class RotateTransformation  implements Transformation {

        @Override public Bitmap transform(Bitmap source) {
            if (source.getWidth() > source.getHeight()){
                Matrix matrix = new Matrix();
                matrix.postRotate(90);
                Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                        matrix, true);
                // Picasso expects the source to be recycled when a different bitmap is returned.
                // createBitmap can hand back the same instance, and that one must not be recycled.
                if (rotated != source) {
                    source.recycle();
                }
                return rotated;
            }
            return source;
        }

        @Override public String key() {
            // Picasso uses this as part of its cache key.
            return "rotate";
        }
    }

}
