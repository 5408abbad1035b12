/*
 * Lets the user choose a wish image and returns the choice to the caller as a result extra before
 * finishing. The choice is either one of the built-in drawables shown in a two-column grid or a
 * gallery photo that is then cropped. Grid taps do not call the activity directly: the adapter
 * posts a NameTypeParam on the app event bus, and the subscription made in onCreate routes code 0
 * to the permission check and picker and code 1 to returnImagePath with the image name. The
 * picker's result comes back through onActivityResult. It copies the photo to the cache directory,
 * starts a crop sized to the window, and returns either the crop output or, if cropping cannot
 * start, the original path.
 */
package com.lormevio.accounting.jz.wish;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.event.NameTypeParam;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageUtil;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.PicassoTransforms;
import com.squareup.picasso.Picasso;

import java.io.File;

public class WishImageSelectActivity extends BaseActivity {

    /**
     * Key under which returnImagePath stores the result string. It holds either a file path or,
     * for a built-in image, an entry of the defWishImageName string array, so readers of the
     * result must handle both forms.
     */
    public static final String EXTRA_PARAM_IMAGE_PATH = "PARAM_IMAGE_PATH_OR_NAME";
    /**
     * Matched in onRequestPermissionsResult to tell this activity's storage request apart from
     * requests that are passed on to the base class.
     */
    private static final int REQUEST_CODE_STORAGE_PERMISSION = 0;

    public static Intent newIntent(Context context) {
        return new Intent(context, WishImageSelectActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wish_image_select);
        initViews();
        // The bus subscription is registered through addSubscription. Events other than
        // NameTypeParam, and codes other than 0 and 1, are ignored.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof NameTypeParam) {
                    NameTypeParam param = ((NameTypeParam) o);
                    if (param.code == 0) {
                        checkStoragePermissionAndPick();
                    } else if (param.code == 1) {
                        returnImagePath(param.name);
                    }
                }
            }
        }));
    }

    @Override
    protected boolean isSkinEnabled() {
        return false;
    }

    // 初始化标题栏和图片列表
    private void initViews() {
        Toolbar mToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        RecyclerView imageList = findViewById(R.id.image_list);
        imageList.setLayoutManager(new GridLayoutManager(this, 2));
        // Each item gets 10dp of horizontal and 8dp of vertical space on every side, so
        // neighbouring cells end up 20dp apart across and 16dp apart down.
        final int horizontalOffset = AppUtils.dpToPx(this, 10);
        final int verticalOffset = AppUtils.dpToPx(this, 8);
        imageList.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
                rect.left = horizontalOffset;
                rect.top = verticalOffset;
                rect.right = horizontalOffset;
                rect.bottom = verticalOffset;
            }
        });
        imageList.setAdapter(new ImageAdapter(this));
    }

    private void checkStoragePermissionAndPick() {
        // Below Android M, or when read access is already granted, the picker opens at once.
        // Otherwise both read and write storage are requested under
        // REQUEST_CODE_STORAGE_PERMISSION, first showing the rationale dialog if the system asks
        // for one. The outcome arrives in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                new TwoButtonDialog(this).setMessage("请授予读取存储卡权限，不然无法读取相册图片").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ActivityCompat.requestPermissions(WishImageSelectActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE_PERMISSION);
                    }
                }).show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE_STORAGE_PERMISSION);
            }
        } else {
            ImageUtil.pickImage(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_CODE_STORAGE_PERMISSION) {
            // Only the first result, read storage, decides whether the picker opens. On denial the
            // request flow runs again only when the system asks for a rationale, which shows the
            // rationale dialog.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ImageUtil.pickImage(this);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                checkStoragePermissionAndPick();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The crop output file is built for every result. The pick branch hands its Uri to the
        // cropper, and the crop branch checks it, so both branches depend on this single name.
        final File cropFile = new File(Environment.getExternalStorageDirectory(), "wish_image_croped.jpg");
        // 529: 选择图片的结果, 530: 裁剪图片的结果
        if (requestCode == ImageUtil.REQUEST_PICK && resultCode == RESULT_OK) {
            // The picked path is resolved into an Optional and handled on the threads chosen by
            // workerIOThreadChange.
            Observable<Optional<String>> flowable = ImageUtil.handleActivityResult(this, requestCode, resultCode, data);
            flowable.compose(JZApp.workerIOThreadChange())
                    .subscribe(new Consumer<Optional<String>>() {
                        @Override
                        public void accept(Optional<String> stringOptional) throws Exception {
                            // An absent Optional and an empty path both stop here without a
                            // result, which leaves the activity open.
                            String path = "";
                            if (stringOptional.isPresent()) {
                                path = stringOptional.get();
                            }
                            if (TextUtils.isEmpty(path)) {
                                return;
                            }
                            final File file = new File(path);
                            // GIF files are refused by extension after lower-casing, so "A.GIF" is
                            // rejected too.
                            if (file.getName().toLowerCase().endsWith(".gif")) {
                                showToast("不能选择gif图片哦");
                                return;
                            }

                            // The crop is sized to the full window width and a third of its
                            // height; for example, a 1080x1920 decor view gives 1080x640.
                            final int width = getWindow().getDecorView().getWidth();
                            final int height = getWindow().getDecorView().getHeight() / 3;

                            // 先把选中的图片复制到缓存目录，再对副本进行裁剪
                            String cachePath = getExternalCacheDir() + File.separator + "camera/copyalbumimg.jpg";
                            AppUtils.copyFile(path, cachePath);

                            Uri cacheUri = ImageUtil.getUriForFile(asContext(), new File(cachePath));
                            Uri cropUri = ImageUtil.getUriForFile(asContext(), cropFile);
                            // The copy in the cache directory is what gets cropped. If cropImage
                            // reports false, the uncropped original path is returned instead.
                            if (!ImageUtil.cropImage(WishImageSelectActivity.this,
                                    cacheUri, cropUri, width, height)) {
                                returnImagePath(path);
                            }
                        }
                    });

        } else if (requestCode == ImageUtil.REQUEST_CROP && resultCode == RESULT_OK) {
            // The crop result prefers the path of the Uri in the returned Intent. With no Uri, or
            // with no Intent but an existing crop file, it falls back to the crop file. Only a
            // missing Intent together with a missing file shows the retry toast.
            if (data != null) {
                if (data.getData() != null) {
                    returnImagePath(data.getData().getPath());

                } else {
                    returnImagePath(cropFile.getPath());
                }

            } else if (cropFile.exists()) {
                returnImagePath(cropFile.getPath());
            } else {
                showToast("裁剪出错,请重试");
            }
        }
    }

    /**
     * Every exit that carries a choice goes through here: the path or name is put under
     * EXTRA_PARAM_IMAGE_PATH, the result is set to RESULT_OK and the activity finishes.
     */
    private void returnImagePath(String imagePath) {
        final Intent intent = new Intent();
        intent.putExtra(EXTRA_PARAM_IMAGE_PATH, imagePath);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Grid adapter whose item count comes from the defWishImageName array, while images come from
     * defaultImageIds at the same index. The name array therefore must not have more entries than
     * the six drawables, or loading an image goes past the end of defaultImageIds.
     */
    private static class ImageAdapter extends RecyclerView.Adapter {

        private Context context;
        private int itemSize;
        private String[] imageNames;

        private int[] defaultImageIds = new int[]{R.drawable.wish_image_def,
                R.drawable.wish_image_def_one, R.drawable.wish_image_def_two,
                R.drawable.wish_image_def_three, R.drawable.wish_image_def_four,
                R.drawable.wish_image_def_five};

        ImageAdapter(Context context) {
            this.context = context;
            // 25dp converted to pixels, passed to RoundCornerTransformation for every cell.
            itemSize = AppUtils.dpToPx(context, 25);
            imageNames = this.context.getResources().getStringArray(R.array.defWishImageName);
            notifyDataSetChanged();

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateViewHolder(parent, viewType);
        }


        @Override
        public int getItemCount() {
            return imageNames.length;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindViewHolder(((ImageViewHolder) holder), position);
        }

        public ImageViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.view_wish_image_list_item, parent, false);
            return new ImageViewHolder(itemView);
        }

        public void bindViewHolder(ImageViewHolder holder, final int position) {
            // The holder's adapter position is read once at bind time; both the image index and
            // the click listener use that captured value.
            final int adapterPosition = holder.getAdapterPosition();
            // Only the first cell shows the add overlay, and it still loads defaultImageIds[0]
            // underneath.
            holder.addImageView.setVisibility(adapterPosition == 0 ? View.VISIBLE : View.GONE);
            Picasso.with(context)
                    .load(defaultImageIds[adapterPosition])
                    .transform(new PicassoTransforms.RoundCornerTransformation(itemSize))
                    .into(holder.imageView);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cell 0 asks for a gallery pick with an empty name. Any other cell sends its
                    // own entry from defWishImageName; for example, cell 2 sends imageNames[2].
                    if (adapterPosition == 0) {
                        JZApp.getEBus().post(new NameTypeParam(0, ""));

                    } else {
                        JZApp.getEBus().post(new NameTypeParam(1, imageNames[adapterPosition]));
                    }
                }
            });
        }

        static class ImageViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            JZImageView addImageView;

            ImageViewHolder(View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.image);
                addImageView = itemView.findViewById(R.id.add_image);
            }
        }
    }
}
