/*
 * Shows one image full screen and lets the user return it, replace it from the album or camera, or
 * delete it; the outcome goes back to the caller as a result extra. The image comes either from a
 * data Uri on the intent, which hides the operation bar, or from an image name that ImageUtil
 * resolves to a Uri. handleIntent, or the saved bundle on recreation, fills the fields that
 * loadImage reads. A replacement is stored through the image upload DAO in saveImage, which swaps
 * imageName for the returned name and reloads. A TextParam event matching the current name also
 * triggers a reload.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.BottomDialog;
import com.lormevio.accounting.event.TextParam;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.ImageUtil;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.Optional;
import com.squareup.picasso.Picasso;
import com.zfdang.multiple_images_selector.ImagesSelectorActivity;

import java.io.IOException;
import java.util.List;

/**
 * Use the {@link AccountBigImageActivity#tryCreateView(Context, String, String)} factory method to
 * create an intent to create this activity.
 */
public class AccountBigImageActivity extends BaseActivity implements View.OnClickListener {
    private BottomDialog dialog;
    private ImageView imageView;

    private String imageName;

    private String chargeId;

    private String autoConfigId;

    private Uri imageUri;

    private boolean autoAccount;

    /**
     * True while saveImage's store is in flight; onClick refuses to return a result during that
     * time, because imageName still holds the old name.
     */
    private boolean saving;

    private static final String paramImageName = "PARAM_IMAGE_NAME";
    private static final String paramChargeId = "PARAM_CHARGE_ID";
    private static final String paramAutoAccountId = "PARAM_AUTO_ACCOUNT_ID";

    public static final String resultImageName = "RESULT_IMAGE_NAME";

    /**
     * Builds an intent for an image tied to a charge; the auto-account extra stays absent, so
     * handleIntent leaves autoAccount false.
     */
    public static Intent tryCreateView(Context context, String chargeId, String imageName) {
        Intent intent = new Intent(context, AccountBigImageActivity.class);
        intent.putExtra(paramImageName, imageName);
        intent.putExtra(paramChargeId, chargeId);
        return intent;
    }

    /**
     * Builds an intent for an auto-account image; a non-empty id makes autoAccount true, which
     * decides which id onSaveInstanceState keeps.
     */
    public static Intent createAutoAccountIntent(Context context, String autoAccountId, String imageName) {
        Intent intent = new Intent(context, AccountBigImageActivity.class);
        intent.putExtra(paramImageName, imageName);
        intent.putExtra(paramAutoAccountId, autoAccountId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_big_img);
        imageView = findViewById(R.id.image);
        findViewById(R.id.back).setOnClickListener(this);
        findViewById(R.id.image_change).setOnClickListener(this);
        findViewById(R.id.delete_container).setOnClickListener(this);
        findViewById(R.id.image_save).setOnClickListener(this);
        // On recreation the ids come back from the saved bundle, not the intent. imageUri is
        // restored only when it came from a data Uri; otherwise loadImage resolves it again
        // from imageName.
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        } else {
            chargeId = savedInstanceState.getString("mChargeId");
            imageName = savedInstanceState.getString("mImageName");
            autoConfigId = savedInstanceState.getString("mAutoConfigId");
            imageUri = savedInstanceState.getParcelable("mImageUri");
            if (imageUri != null) {
                findViewById(R.id.rl_operate).setVisibility(View.GONE);
            }
            loadImage();
        }
        // The subscription lives as long as the activity; onImageChanged decides whether an event
        // concerns this image.
        addSubscription(JZApp.getEBus().toObservable(TextParam.class).subscribe(this::onImageChanged));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
        super.onNewIntent(intent);
    }

    /**
     * With a data Uri the previous ids are kept and only the operation bar is hidden; otherwise
     * the ids and autoAccount are replaced from the extras, and imageUri stays null so loadImage
     * resolves it.
     */
    private void handleIntent(Intent intent) {
        imageUri = intent.getData();
        if (imageUri == null) {
            chargeId = intent.getStringExtra(paramChargeId);
            imageName = intent.getStringExtra(paramImageName);
            autoConfigId = intent.getStringExtra(paramAutoAccountId);
            autoAccount = !TextUtils.isEmpty(autoConfigId);
        } else {
            findViewById(R.id.rl_operate).setVisibility(View.GONE);
        }
        loadImage();
    }

    @Override
    public void onClick(View v) {
        // Returns the current imageName as RESULT_OK; while a replacement is still being stored it
        // only shows a toast.
        if (v.getId() == R.id.image_save) {
            if (saving) {
                showToast("保存图片中，请稍后...");
            } else {
                EventTracker.track(asContext(), "user_charge_download", "流水图片下载");
                Intent intent = new Intent();
                intent.putExtra(resultImageName, imageName);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        } else {
            // The album, camera and cancel ids belong to the bottom dialog, which
            // showPictureDialog wires to this same listener.
            switch (v.getId()) {
                case R.id.image_change:
                    showPictureDialog();
                    break;
                case R.id.delete_container: {
                    Intent intent = new Intent();
                    // Deletion is reported as RESULT_OK with a null name, so the caller tells it
                    // apart from a save by the null.
                    intent.putExtra(resultImageName, (String) null);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                    break;
                }
                case R.id.from_album: {
                    Intent intent = new Intent(this, ImagesSelectorActivity.class);
                    // max number of images to be selected
                    intent.putExtra("selector_max_image_number", 1);
                    // min size of image which will be shown
                    intent.putExtra("selector_min_image_size", 10000);
                    // show camera or not
                    intent.putExtra("selector_show_camera", false);
                    // no initially selected images
                    intent.putStringArrayListExtra("selector_initial_selected_list", null);
                    // start the selector
                    startActivityForResult(intent, requestCodeAlbum);
                    // Closes the bottom picker dialog.
                    dismissPictureDialog();
                    break;
                }
                case R.id.take_picture:
                    ImageUtil.captureImage(this);
                    dismissPictureDialog();
                    break;
                case R.id.cancel:
                    dismissPictureDialog();
                    break;
                case R.id.back:
                    finish();
                    break;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only one of the two ids is written, chosen by autoAccount; onCreate then restores the
        // other as null.
        if (autoAccount) {
            outState.putString("mAutoConfigId", autoConfigId);
        } else {
            outState.putString("mChargeId", chargeId);
        }
        outState.putString("mImageName", imageName);
        // A hidden operation bar means the image came from a data Uri, so only that Uri is saved;
        // a Uri resolved from imageName is looked up again after recreation.
        if (findViewById(R.id.rl_operate).getVisibility() == View.GONE) {
            outState.putParcelable("mImageUri", imageUri);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        dismissPictureDialog();
        // Cancels Picasso requests tagged with this class before the activity is destroyed.
        Picasso.with(this).cancelTag(getClass());
        super.onDestroy();
    }

    private static final int requestCodeAlbum = 4706;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == requestCodeAlbum) {
                // The selector allows one image, so only the first path is used; a null list
                // becomes an empty Optional, which saveImage turns into an error.
                final List<String> resultList = data.getStringArrayListExtra("selector_results");
                saveImage(Observable.just(Optional.ofNullable(resultList == null ? null : resultList.get(0))));
            } else if (requestCode == ImageUtil.REQUEST_CAMERA) {
                // If ImageUtil returns null here, saveImage returns without showing progress or
                // setting saving.
                final Observable<Optional<String>> observable = ImageUtil
                        .handleActivityResult(getApplicationContext(), requestCode, resultCode, data);
                saveImage(observable);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onImageChanged(TextParam event) {
        // A null text reloads unconditionally; otherwise the image reloads only when the current
        // name contains the text, e.g. text "abc" matches imageName "abc.webp".
        if (event.text == null ||
                imageName != null && imageName.contains(event.text)) {
            loadImage();
        }
    }

    private void saveImage(@Nullable Observable<Optional<String>> observable) {
        if (observable == null) {
            return;
        }
        showToast("存储图片中，请稍后...");
        showProgressDialog();
        saving = true;
        // An empty Optional throws inside flatMap, which sends it to the error handler below, so
        // saving is reset and the progress dialog closed.
        addSubscription(observable.flatMap(optional -> {
                    if (optional.isPresent()) {
                        String fileName = optional.get();
                        // Stores the picked file through the upload DAO, passing the current
                        // imageName along; the emitted value is the new name, to which the success
                        // handler appends the extension.
                        return DaoManager2.getInstance()
                                .getImageUploadDao()
                                .addImageUpload(asContext(), fileName, imageName, true, 0)
                                .toObservable();
                    } else{
                        throw new RuntimeException();
                    }
                })
                .compose(JZApp.workerIOThreadChange())
                .subscribe(newName -> {
                            // A result "x1" becomes "x1.webp"; clearing imageUri makes loadImage
                            // resolve the Uri from the new name instead of showing the old
                            // picture.
                            imageName = newName + ".webp";
                            imageUri = null;
                            loadImage();
                            saving = false;
                            dismissProgressDialog();
                        },
                        e -> {
                            saving = false;
                            dismissProgressDialog();
                            showToast("获取图片失败！");
                            new Logger2().error("获取图片失败！", e);
                        }));
    }

    private void loadImage() {
        // Picasso's get() blocks, so the load runs on the thread chosen by workerIOThreadChange
        // and the bitmap reaches the view in the success handler.
        addSubscription(Observable.create((ObservableOnSubscribe<Optional<Bitmap>>) emitter -> {
            try {
                // A Uri from the intent has priority. Otherwise the Uri is looked up from
                // imageName and cached until a newly saved image resets imageUri.
                if (imageUri == null) {
                    // The resolved Uri is cached in the field; the next loadImage call reuses it
                    // until saveImage clears it.
                    imageUri = ImageUtil.getImageUri(this, imageName);
                    if (imageUri != null) {
                        defaultTagLogger.debug("image url->%s", imageUri.toString());
                    }
                }
                emitter.onNext(Optional.ofNullable(Picasso.with(getApplicationContext())
                        .load(imageUri).get()));
                emitter.onComplete();
            } catch (IOException e) {
                emitter.onError(e);
            }
        }).compose(JZApp.workerIOThreadChange()).subscribe(optional -> {
            // An empty Optional, from a null bitmap, clears the image view.
            imageView.setImageBitmap(optional.isPresent() ? optional.get() : null);
            // Also closes the progress dialog that saveImage opened, once the new image is shown.
            dismissProgressDialog();
        }, e -> {
            defaultTagLogger.error("load image failed!", e);
            dismissProgressDialog();
        }));
    }

    private Logger2 defaultTagLogger = new Logger2();

    /**
     * Only dismisses the picture dialog when it is showing.
     */
    private void dismissPictureDialog() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void showPictureDialog() {
        // The dialog is built once and reused; its three buttons share this activity's onClick.
        if (dialog == null) {
            dialog = new BottomDialog(this);
            dialog.setContentView(R.layout.view_account_picture_taker);
            dialog.findViewById(R.id.from_album).setOnClickListener(this);
            dialog.findViewById(R.id.take_picture).setOnClickListener(this);
            dialog.findViewById(R.id.cancel).setOnClickListener(this);
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }
}
