/*
 * Lets the signed-in user edit a nickname and a signature and replace the avatar, keeping the
 * form, the local user record and the server in step. A click on the avatar passes a
 * storage-permission check and a chooser dialog, then opens either an album picker or the camera.
 * onActivityResult sends the result through processAlbumImage to a crop step and then to
 * uploadUserIcon. A successful upload or save writes the user through saveUserToDb and posts a
 * UserOptionBuilder on the app event bus, and the subscriber registered in onCreate then refreshes
 * the form. initViews must set rootView before any ViewCache lookup.
 */
package com.lormevio.accounting.jz;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.functions.Consumer;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.event.UserOptionBuilder;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.UploadHeadImgData;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.ImageUtil;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.PicassoTransforms;
import com.lormevio.accounting.util.ToastCompat;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.zfdang.multiple_images_selector.ImagesSelectorActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UserCenterActivity extends BaseActivity implements View.OnClickListener {

    /**
     * onRequestPermissionsResult matches this request code; any other code is passed on to the
     * superclass.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;
    /**
     * Request code for the album picker started from the chooser dialog; onActivityResult uses it
     * to tell the picker's result apart from the camera and crop results.
     */
    private static final int ALBUM_REQUEST_CODE = 4705;
    private View rootView;
    /**
     * showImageChooserDialog creates this on first use and reuses it afterwards, so the dialog's
     * click listeners are registered only once.
     */
    private Dialog imageChooserDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
        initViews();
        // The form is filled only after initViews has set rootView. Every ViewCache lookup
        // in the filler is made against rootView.
        fillUserInfo();

        // Listens for user-change events, which come from this screen's own saves and uploads as
        // well as from anywhere else that posts a UserOptionBuilder; the subscription is handed to
        // addSubscription.
        addSubscription(JZApp.getEBus().toObservable(UserOptionBuilder.class).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                onUserOptionChanged((UserOptionBuilder) o);
            }

            public void onUserOptionChanged(UserOptionBuilder o) {
                // The URL is rebuilt from the current user rather than read from the event, so it
                // is the same URL that showUserIcon will load.
                String url = AppUtils.toHttpUrl(JZApp.getCurrentUser().getIcon());
                // Picasso's invalidate(Uri) is invoked with the new icon URL before the form is reloaded.
                // The intent is that the reload below fetches the updated avatar and not the one
                // already cached for that URL.
                Picasso.with(getApplicationContext()).invalidate(Uri.parse(url));
                fillUserInfo();
            }
        }));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels Picasso requests tagged with this activity's class, such as the avatar preview
        // loaded in uploadUserIcon.
        Picasso.with(this).cancelTag(this.getClass());

    }

    private void initViews() {
        rootView = findViewById(R.id.user_center);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // When the status bar is tinted, the toolbar is padded down by the status bar height so
        // its content is not drawn under the bar.
        if (isStatusBarTintEnabled()) {
            int statusBarheight = AppUtils.getStatusBarHeight(this);
            toolbar.setPadding(0, statusBarheight, 0, 0);
        }

        // All four clickable views send their clicks to onClick, which dispatches on the view id.
        ViewCache.findCachedView(rootView, R.id.user_image).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.signature_container).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.save_user_info).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.self_signature_upload).setOnClickListener(this);
        EditText selfSignatureEdit = (EditText) ViewCache.findCachedView(rootView, R.id.self_signature);
        final TextView selfSignatureLeftLen = (TextView) ViewCache.findCachedView(rootView, R.id.self_signature_left_len);
        // Keeps the signature to at most 20 characters and shows how many characters remain.
        selfSignatureEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Text over the limit is cut back to 20 characters. The delete changes the
                // Editable again, so this method runs once more with length 20 and then shows 0.
                // Example: pasting 25 characters deletes the last 5, while typing 12 characters
                // shows 8.
                if (s.length() > 20) {
                    s.delete(20, s.length());
                } else {
                    selfSignatureLeftLen.setText(String.valueOf((20 - s.length())));
                }
            }
        });
    }

    private void fillUserInfo() {
        // Only non-empty stored values overwrite the fields, so an empty stored nickname or
        // signature leaves whatever the field already shows. The cursor is moved to the end of
        // each filled field.
        EditText realNameEdit = (EditText) ViewCache.findCachedView(rootView, R.id.real_name);
        EditText signatureEdit = (EditText) ViewCache.findCachedView(rootView, R.id.self_signature);
        User user = JZApp.getCurrentUser();
        if (!TextUtils.isEmpty(user.getRealName())) {
            // The nickname is passed through AppUtils.filterValidChars before it is shown, while
            // the signature is shown exactly as stored.
            realNameEdit.setText(AppUtils.filterValidChars(user.getRealName()));
            realNameEdit.setSelection(realNameEdit.length());
        }

        if (!TextUtils.isEmpty(user.getUserSignature())) {
            String signature = user.getUserSignature();
            signatureEdit.setText(signature);
            signatureEdit.setSelection(signature.length());
        }
        showUserIcon(user);
    }

    @Override
    public void onClick(View view) {
        // from_album and take_picture are views inside the chooser dialog, whose listeners are set
        // to this activity in showImageChooserDialog.
        switch (view.getId()) {
            case R.id.user_image:
                pickImageFromAlbum();
                break;
            case R.id.signature_container:
                // A tap anywhere in the signature row focuses the edit box and opens the keyboard
                // after a delay.
                EditText signatureEdit = (EditText) ViewCache.findCachedView(rootView, R.id.self_signature);
                signatureEdit.requestFocus();
                AppUtils.showKeyboardDelayed(signatureEdit);
                break;
            case R.id.save_user_info:
                saveUserInfo();
                break;
            case R.id.self_signature_upload:
                uploadSignature();
                EventTracker.onEvent(asContext(), "signature_push", "个性签名推送按钮");
                break;
            case R.id.from_album:
                // Starts the picker for a single image, with its camera entry hidden and nothing
                // preselected; the chosen path comes back under selector_results in
                // onActivityResult.
                Intent intent = new Intent(this, ImagesSelectorActivity.class);
                intent.putExtra("selector_max_image_number", 1);// max select image amount
                intent.putExtra("selector_min_image_size", 10000); // min select image size
                intent.putExtra("selector_show_camera", false);// show camera or not
                ArrayList<String> selected = null; // current selected list
                intent.putStringArrayListExtra("selector_initial_selected_list", selected);
                //start result activity
                startActivityForResult(intent, ALBUM_REQUEST_CODE);
                // The chooser is dismissed after the launch so it is no longer on screen when the
                // user returns.
                dismissImageChooserDialog();
                break;
            case R.id.take_picture:
                // The camera result comes back with ImageUtil.REQUEST_CAMERA and is handled in
                // onActivityResult.
                ImageUtil.captureImage(this);
                dismissImageChooserDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Sends the current nickname and signature to the server without changing the local user
     * record; saveUserInfo does the local save separately. Both fields must be non-empty, with the
     * signature checked first, or only a toast is shown.
     */
    private void uploadSignature() {
        EditText signatureEdit = (EditText) ViewCache.findCachedView(rootView, R.id.self_signature);
        EditText realNameEdit = (EditText) ViewCache.findCachedView(rootView, R.id.real_name);
        String realName = realNameEdit.getText().toString();
        String signature = signatureEdit.getText().toString();
        if (TextUtils.isEmpty(signature)) {
            showToast("签名不可为空！");
            return;
        }
        if (TextUtils.isEmpty(realName)) {
            showToast("请填写昵称");
            return;
        }
        String userId = JZApp.getCurrentUser().getUserId();
        // The response decides the toast: success, or failure with the server's code and
        // description. A thrown error shows a plain failure toast and is logged.
        addSubscription(JZApp.getJzNetApi().pushUserSignature(realName, signature, userId).compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onSignatureUploaded((ApiResponse) o);
                    }

                    public void onSignatureUploaded(ApiResponse response) throws Exception {
                        if (response.isSuccess()) {
                            showToast("上传成功！");
                        } else {
                            showToast("上传失败->" + "code=" + response.getCode() + "; desc=" + response.getDesc());
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onSignatureUploadError((Throwable) o);
                    }

                    public void onSignatureUploadError(Throwable e) throws Exception {
                        showToast("上传失败");
                        logger.d("uploadSignature failed!", e);
                    }
                }));
    }

    /**
     * Writes only the fields that differ from the stored user and then leaves the screen.
     * TextUtils.equals treats null and an empty string as different, so a user with no stored
     * signature and an empty field still counts as a change and is saved. With no changes the
     * activity finishes at once; otherwise saveUserToDb finishes it after the write.
     */
    private void saveUserInfo() {
        TextView realNameTv = (TextView) ViewCache.findCachedView(rootView, R.id.real_name);
        TextView signatureTv = (TextView) ViewCache.findCachedView(rootView, R.id.self_signature);
        User user = JZApp.getCurrentUser();
        boolean save = false;
        if (!TextUtils.equals(signatureTv.getText().toString(), user.getUserSignature())) {
            user.setUserSignature(signatureTv.getText().toString());
            save = true;
        }
        if (!TextUtils.equals(realNameTv.getText().toString(), user.getRealName())) {
            user.setRealName(realNameTv.getText().toString());
            save = true;
        }
        if (save) {
            saveUserToDb(user);
        } else {
            finish();
        }
    }

    private void showUserIcon(User user) {
        final JZImageView userImage = (JZImageView) ViewCache.findCachedView(rootView, R.id.user_image);
        // The default avatar drawable is shown when there is no icon, and also while the remote
        // icon loads.
        if (!TextUtils.isEmpty(user.getIcon())) {
            final String url = AppUtils.toHttpUrl(user.getIcon());
            userImage.setImageResource(R.drawable.ic_touxiang);
            // Picasso's blocking get() is wrapped in an Observable composed with
            // JZApp.workerIOThreadChange. The success consumer sets the circle-cropped bitmap and
            // a stroke in the headline colour. An IOException from the load goes to onError and is
            // only logged, which leaves the default avatar in place.
            addSubscription(Observable.create(new ObservableOnSubscribe<Bitmap>() {
                @Override
                public void subscribe(ObservableEmitter<Bitmap> emitter) {
                    try {
                        emitter.onNext(Picasso.with(getApplicationContext()).load(Uri.parse(url)).transform(new PicassoTransforms.CircleTransformation()).
                                tag(getClass()).get());
                        emitter.onComplete();
                    } catch (IOException e) {
                        emitter.onError(e);
                    }
                }
            }).compose(JZApp.workerIOThreadChange()).subscribe(
                    new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            onBitmapLoaded((Bitmap) o);
                        }

                        public void onBitmapLoaded(Bitmap bitmap) throws Exception {
                            userImage.setImageBitmap(bitmap);
                            userImage.setStroke(ContextCompat.getColor(getApplicationContext(), R.color.headline));
                        }
                    }, new Consumer() {
                        @Override
                        public void accept(Object o) throws Exception {
                            logger.d("load userImage failed!", (Throwable) o);
                        }
                    }));
        } else {
            userImage.setImageResource(R.drawable.ic_touxiang);
        }
    }

    private void pickImageFromAlbum() {
        // The runtime check applies only above Android 5.1 (API 22). If no rationale is needed,
        // the method requests the permission and returns, leaving onRequestPermissionsResult to
        // open the chooser. If a rationale should be shown, a toast explains the need, the request
        // is made, and execution falls through to open the chooser straight away.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1 && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
                return;
            } else {
                ToastCompat.makeText(this, "取消读取存储卡权限将无法选择相册中的图片", Toast.LENGTH_LONG).show();
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
            }
        }
        showImageChooserDialog();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // An empty grantResults array, which the system delivers when the request is
            // interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showImageChooserDialog();
            } else {
                // A denial explains the need with a toast and does not request the permission again.
                ToastCompat.makeText(this, "取消读取存储卡权限将无法选择相册中的图片", Toast.LENGTH_LONG).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showImageChooserDialog() {
        // Built only once: the dialog uses style dialog2 and the head-image chooser layout, and
        // its two buttons send their clicks to onClick.
        if (imageChooserDialog == null) {
            imageChooserDialog = new Dialog(this, R.style.dialog2);
            imageChooserDialog.setContentView(R.layout.view_head_image_chooser);

            //为确保在不同屏幕下弹出框宽度一致，采用宽度乘以固定比例方式
            Display d = this.getWindowManager().getDefaultDisplay();
            Window window = imageChooserDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                // The width is 80% of the display width, truncated to an int; on a display 1080
                // pixels wide the dialog is 864 pixels wide.
                lp.width = (int) (d.getWidth() * 0.8); //设置宽度
                window.setAttributes(lp);
            }

            imageChooserDialog.findViewById(R.id.from_album).setOnClickListener(this);
            imageChooserDialog.findViewById(R.id.take_picture).setOnClickListener(this);
        }
        // The isShowing check keeps a second tap from calling show on a dialog that is already on
        // screen.
        if (!imageChooserDialog.isShowing()) {
            imageChooserDialog.show();
        }
    }

    /**
     * Does nothing if the dialog was never created or is already hidden.
     */
    private void dismissImageChooserDialog() {
        if (imageChooserDialog != null && imageChooserDialog.isShowing()) {
            imageChooserDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //图片裁剪后存储位置
        File destFile = new File(Environment.getExternalStorageDirectory(), "tmp_croped.jpg");
        // Results that are cancelled or failed are ignored for every request code. The crop output
        // is the fixed file tmp_croped.jpg in external storage, the same path that
        // processAlbumImage passes to the cropper.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ALBUM_REQUEST_CODE) {
                //用户选择的图片，从相册选择
                List<String> selectedList = data.getStringArrayListExtra("selector_results");
                // Only the first selected path is used, which matches the picker's one-image
                // limit; a missing list becomes an empty Optional.
                String path = selectedList == null ? null : selectedList.get(0);
                processAlbumImage(Observable.just(Optional.ofNullable(path)), requestCode);
            } else if (requestCode == ImageUtil.REQUEST_CAMERA) {
                // For the camera, ImageUtil.handleActivityResult supplies the captured file's path
                // as an Observable of Optional<String>, which then takes the same route as an
                // album path.
                Observable<Optional<String>> observable = ImageUtil.handleActivityResult(this, requestCode, resultCode, data);
                processAlbumImage(observable, requestCode);
            } else if (requestCode == ImageUtil.REQUEST_CROP) {
                // A null intent from the crop step is treated as a failed crop unless the crop
                // file was written.
                if (data != null || destFile.exists()) {
                    uploadUserIcon(destFile.getAbsolutePath());
                } else {
                    showToast("裁剪出错,请重试");
                }
            }
        }
    }

    /**
     * Copies the picked or captured image into the app's external cache as
     * camera/copyalbumimg.jpg, then asks ImageUtil.cropImage to crop that copy into
     * tmp_croped.jpg. An empty Optional or an empty path does nothing. The crop result later
     * reaches onActivityResult with ImageUtil.REQUEST_CROP, which uploads the cropped file.
     */
    private void processAlbumImage(Observable<Optional<String>> observable, final int requestCode) {
        final File destFile = new File(Environment.getExternalStorageDirectory(), "tmp_croped.jpg");
        observable.compose(JZApp.workerIOThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onAlbumImageLoaded((Optional<String>) o);
                    }

                    public void onAlbumImageLoaded(Optional<String> filePath) throws Exception {
                        String path = filePath.isPresent() ? filePath.get() : "";
                        if (!TextUtils.isEmpty(path)) {
                            final String copyImage = getExternalCacheDir() + File.separator + "camera/copyalbumimg.jpg";
                            // The camera subfolder may not exist yet, so its parent directories
                            // are created before the copy.
                            new File(copyImage).getParentFile().mkdirs();
                            AppUtils.copyFile(path, copyImage);
                            // cropImage reports whether a crop activity was started for the copy's
                            // URI, with its output going to the URI of destFile.
                            boolean needCroped = requestCode != ImageUtil.REQUEST_PICK
                                    ?
                                    ImageUtil.cropImage(UserCenterActivity.this,
                                            ImageUtil.getUriForFile(UserCenterActivity.this.asContext(), new File(copyImage)),
                                            ImageUtil.getUriForFile(UserCenterActivity.this.asContext(), destFile))
                                    :
                                    ImageUtil.cropImage(UserCenterActivity.this,
                                            ImageUtil.getUriForFile(UserCenterActivity.this.asContext(), new File(copyImage)),
                                            ImageUtil.getUriForFile(UserCenterActivity.this.asContext(), destFile));
                            // When no crop is started, the uncropped copy of the image is uploaded
                            // directly.
                            if (!needCroped) {
                                uploadUserIcon(copyImage);
                            }
                        }
                    }
                });
    }

    private void uploadUserIcon(String path) {

        // A missing file also reports length 0, so an absent image and an empty image both stop
        // here with a toast.
        final File imageFile = new File(path);
        if (imageFile.length() == 0) {
            ToastCompat.makeText(UserCenterActivity.this, "获取图片失败！", Toast.LENGTH_SHORT).show();
            return;
        }
        final JZImageView userImage = (JZImageView) ViewCache.findCachedView(rootView, R.id.user_image);
        // The preview is shown before the upload finishes. The file URI is invalidated and memory
        // caching is turned off because the same file paths are reused for every pick, so a cached
        // bitmap would show the previous avatar.
        Uri fileUri = ImageUtil.getUriForFile(asContext(), imageFile);
        Picasso.with(asContext()).invalidate(fileUri);
        Picasso.with(asContext())
                .load(fileUri)
                .tag(getClass())
                .memoryPolicy(MemoryPolicy.NO_CACHE, new MemoryPolicy[0])
                .placeholder(R.drawable.ic_touxiang)
                .transform(new PicassoTransforms.CircleTransformation())
                .fit().into(userImage);
        ToastCompat.makeText(getApplicationContext(), "上传图片中，头像需要一会才能生效，请耐心等待...", Toast.LENGTH_LONG).show();
        final User user = JZApp.getCurrentUser();
        // The multipart request sends the image as the icon part with a JPEG media type and the
        // user id as the cuserid field; the local path serves as the part's file name.
        MultipartBody.Part icon = MultipartBody.Part.createFormData("icon", path, RequestBody.create(MediaType.parse("image/jpeg"), imageFile));
        MultipartBody.Part userId = MultipartBody.Part.createFormData("cuserid", user.getUserId());

        //上传服务器
        showProgressDialog();
        JZApp.getJzNetApi().uploadIcon(icon, userId).compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onIconUploaded((ApiResponse<UploadHeadImgData>) o);
                    }

                    public void onIconUploaded(ApiResponse<UploadHeadImgData> response) throws Exception {
                        if (response.isSuccess()) {
                            //上传成功
                            user.setIcon(response.getResult().getIcon());
                            if (getApplicationContext() != null) {
                                imageFile.delete();
                                saveUserToDb(user);
                                JZApp.getEBus().post(new UserOptionBuilder(user));
                            }
                        } else {
                            logger.d("send userImage failed!" + response);
                        }
                        dismissProgressDialog();
                    }

                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onIconUploadError((Throwable) o);
                    }

                    public void onIconUploadError(Throwable e) throws Exception {
                        logger.d("send userImage failed!", e);
                        showToast("上传头像失败！" + e.getMessage());
                        dismissProgressDialog();
                    }
                });
    }

    /**
     * Writes the user record through DaoManager2's user DAO, subscribed on JZApp.workerScheduler.
     * When the save emits its Long result, a UserOptionBuilder event is posted and the activity
     * finishes.
     */
    private void saveUserToDb(final User user) {
        DaoManager2.getInstance().getUserDao().saveUserInfo(getApplicationContext(), user)
                .subscribeOn(JZApp.workerScheduler()).subscribe(new Consumer() {
            @Override
            public void accept(Object o) throws Exception {
                onUserSaved((Long) o);
            }

            public void onUserSaved(Long aLong) throws Exception {
                JZApp.getEBus().post(new UserOptionBuilder(user));
                UserCenterActivity.this.finish();
            }
        });
    }
}
