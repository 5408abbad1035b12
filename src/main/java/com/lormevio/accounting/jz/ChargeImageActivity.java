/*
 * Shows a swipeable full-screen gallery of images tied to bookkeeping records and lets the user
 * save the shown image to the device photo album. onCreate picks one of two modes. Given a charge
 * id, it queries the current user's charges for a book off the main thread and pages to the
 * matching charge. Otherwise it reads an image list, a detail object, an amount and a name from
 * the intent and opens at a given position. sourceType is fixed in onCreate from the detail's
 * runtime class and then decides how titles and save metadata are read. ParcelableParam events
 * from the app bus either open a save dialog or refresh the title.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ChargeImageAdapter;
import com.lormevio.accounting.dialog.BottomDialog;
import com.lormevio.accounting.event.ChargeEvent;
import com.lormevio.accounting.event.ParcelableParam;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.LoanOwed;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageUtil;
import com.lormevio.accounting.util.StatusBarUtil;
import com.squareup.picasso.Picasso;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ChargeImageActivity extends BaseActivity {

    /**
     * Intent extra keys written by the static factories and read back in onCreate, so a key
     * changed in one place must change in both.
     */
    private static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";
    private static final String EXTRA_BOOKS_ID = "PARAM_BOOKS_ID";
    private static final String EXTRA_UIS = "PARAM_UIS";
    private static final String EXTRA_DETAIL = "PARAM_DETAIL";
    private static final String EXTRA_MONEY = "PARAM_MONEY";
    private static final String EXTRA_BILL_NAME = "PARAM_BILL_NAME";
    private static final String EXTRA_CUR_POS = "PARAM_CUR_POS";

    /**
     * Set once in onCreate; true selects the database-query mode and false the intent-list mode.
     */
    private boolean hasChargeId;
    private int sourceType;   // 0表示来自记账描述，1表示来自债务，2表示来自支出
    private ViewPager pager;
    private ChargeImageAdapter pagerAdapter;
    private Toolbar toolbar;
    private ArrayList<Parcelable> uis; //图片列表
    private Parcelable detail; //详细信息
    /**
     * Only filled and forwarded to the adapter in the intent-list mode; they stay 0 and null in
     * charge-id mode.
     */
    private double money;
    private String billName;
    /**
     * Reused bitmap one status bar high, created lazily from the pager's width and recycled in
     * onDestroy.
     */
    private Bitmap screenshot;

    @Override
    protected boolean isSkinEnabled() {
        // Returns false for the base activity's skin flag; the toolbar and navigation icon here
        // are tinted white by hand in initViews.
        return false;
    }

    /**
     * Only the charge id is set, so onCreate queries the charge list with a null book id.
     */
    public static Intent createIntentFromItem(Context context, ChargeItemData item) {
        Intent intent = new Intent(context, ChargeImageActivity.class);
        intent.putExtra(EXTRA_CHARGE_ID, item.getChargeId());
        return intent;
    }

    /**
     * curPos picks the first page shown; the class of detail (ExpenseCharge or LoanOwed) picks
     * sourceType in onCreate, and any other class leaves it at 0.
     */
    public static Intent createIntentFromImages(Context context, ArrayList<UserImages> images, int curPos, Parcelable detail,
                                                Double money, String billName) {
        Intent intent = new Intent(context, ChargeImageActivity.class);
        intent.putExtra(EXTRA_UIS, images);
        intent.putExtra(EXTRA_DETAIL, detail);
        intent.putParcelableArrayListExtra(EXTRA_UIS, images);
        intent.putExtra(EXTRA_CUR_POS, curPos);
        intent.putExtra(EXTRA_BILL_NAME, billName);
        intent.putExtra(EXTRA_MONEY, money);
        return intent;
    }

    /***
     * 创建查看流水图片的intent
     *
     * @param context 当前context
     * @param chargeId chargeId
     * @param bookId 账本id
     * @return intent
     */
    public static Intent tryCreateView(Context context, String chargeId, String bookId) {
        Intent intent = new Intent(context, ChargeImageActivity.class);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        intent.putExtra(EXTRA_BOOKS_ID, bookId);
        return intent;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charge_image);
        String chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
        // An absent or empty charge id selects the intent-list branch.
        hasChargeId = !TextUtils.isEmpty(chargeId);
        if (hasChargeId) {
            sourceType = 0;
            // detail is still null here, so initViews sets no title; the title is set once the
            // query result arrives.
            initViews();
            // booksId is null here unless tryCreateView supplied EXTRA_BOOKS_ID.
            loadChargeImages(chargeId, getIntent().getStringExtra(EXTRA_BOOKS_ID));
        } else {
            detail = getIntent().getParcelableExtra(EXTRA_DETAIL);
            uis = getIntent().getParcelableArrayListExtra(EXTRA_UIS);
            money = getIntent().getDoubleExtra(EXTRA_MONEY, 0);
            billName = getIntent().getStringExtra(EXTRA_BILL_NAME);
            // Any other detail class keeps the default 0, so titles and saving then treat the
            // pages as UserCharge objects.
            if (detail instanceof ExpenseCharge) {
                sourceType = 2;
            } else if (detail instanceof LoanOwed) {
                sourceType = 1;
            }
            // This must run before refreshTitle and setItems, because it creates pager, toolbar
            // and pagerAdapter.
            initViews();
            // Defaults to the first page when the extra is absent.
            int curPos = getIntent().getIntExtra(EXTRA_CUR_POS, 0);
            refreshTitle();
            pagerAdapter.setItems(uis);
            pagerAdapter.setDetailData(detail, money, billName);
            pager.setCurrentItem(curPos);
        }
        // ChargeEvent objects are ignored. A ParcelableParam with selected true asks to save its
        // parcelable; otherwise the title and toolbar visibility are recomputed.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (!(o instanceof ChargeEvent)) {
                    if (o instanceof ParcelableParam) {
                        ParcelableParam param = ((ParcelableParam) o);
                        if (param.selected) {
                            showSaveDialog(param.parcelable);
                        } else {
                            refreshTitle();
                        }
                    }
                }
            }
        }));
    }

    /**
     * Binds the views and, for debt and expense sources, sets the title from the detail's date. It
     * then tints the navigation icon white and wires the page listener and the download button.
     */
    private void initViews() {
        pager = (ViewPager) findViewById(R.id.pager);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (detail != null) {
            if (sourceType == 1) {
                LoanOwed loanOwed = (LoanOwed) detail;
                toolbar.setTitle(loanOwed == null ? "" : DateFormat.getDateInstance().format(loanOwed.getLoanOwedDate()));
            } else if (sourceType == 2) {
                ExpenseCharge expenseCharge = (ExpenseCharge) detail;
                toolbar.setTitle(expenseCharge == null ? "" : DateFormat.getDateInstance().format(expenseCharge.getPayDate()));
            }
        }
        setSupportActionBar(toolbar);
        // mutate() gives this drawable its own state, so the white filter does not leak into other
        // users of the same icon.
        Drawable navigationIcon = toolbar.getNavigationIcon().mutate();
        navigationIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        toolbar.setNavigationIcon(navigationIcon);
        toolbar.setTitleTextColor(Color.WHITE);
        pagerAdapter = new ChargeImageAdapter(this);
        pager.setAdapter(pagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                refreshTitle();
                // e.g. with 5 items, selecting position 4 shows the last-image toast.
                if (position == pagerAdapter.getCount() - 1) {
                    showToast("已经是最后一张咯");
                }
            }
        });
        StatusBarUtil.setStatusBarDarkMode(this.getWindow(), false);
        findViewById(R.id.download_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves the page currently shown, through the same sourceType-driven extraction
                // the dialog uses.
                Parcelable parcelable = pagerAdapter.getItem(pager.getCurrentItem());
                saveImage(parcelable);
            }
        });
    }

    /**
     * Both buttons dismiss the sheet; save first starts the asynchronous album write, which
     * reports through its own toast.
     */
    private void showSaveDialog(final Parcelable parcelable) {
        final BottomDialog dialog = new BottomDialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.view_save_to_album);
        dialog.findViewById(R.id.save_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveImage(parcelable);
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.cancel_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Charges carry their own URL, date and memo. Debt and expense images supply only the URL and
     * take date and memo from the shared detail object, so every image of one debt gets the same
     * title.
     */
    private void saveImage(Parcelable parcelable) {
        String imageUrl = null;
        Date date = null;
        String memo = null;
        if (sourceType == 0) {
            UserCharge charge = (UserCharge) parcelable;
            imageUrl = charge.getImgUrl();
            date = charge.getDate();
            memo = charge.getMemo();
        } else if (sourceType == 1) {
            UserImages image = (UserImages) parcelable;
            LoanOwed loanOwed = (LoanOwed) detail;
            imageUrl = image.getImageUrl();
            date = loanOwed.getLoanOwedDate();
            memo = loanOwed.getMemo();
        } else if (sourceType == 2) {
            UserImages image = (UserImages) parcelable;
            ExpenseCharge expenseCharge = (ExpenseCharge) detail;
            imageUrl = image.getImageUrl();
            date = expenseCharge.getPayDate();
            memo = expenseCharge.getMemo();
        }
        saveImageToAlbum(imageUrl, date, memo);
    }

    private void saveImageToAlbum(final String imageUrl, final Date date, final String memo) {
        // Runs on a worker thread via workerSIOThreadChange. It resolves the URL to a Uri, loads
        // the bitmap synchronously with Picasso get(), then inserts it into MediaStore with the
        // yyyy-MM-dd date as title and the memo as description.
        Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> e) throws Exception {
                Uri file = ImageUtil.getImageUri(asContext(), imageUrl);
                Bitmap bitmap = Picasso.with(asContext())
                        .load(file)
                        .get();
                String dateStr = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
                String uri = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, dateStr, memo);
                // insertImage returns null when the insert fails, which becomes false and the
                // failure toast.
                e.onSuccess(uri == null ? false : true);
            }
        }).compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean success) throws Exception {
                        showToast(success ? "已保存到相册" : "保存失败");
                    }
                }, new Consumer<Throwable>() {
                    // Any thrown exception, such as a failed image load or a null date in the
                    // formatter, ends here with the same failure toast.
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("保存失败");
                        logger.d("saveImageToAlbum failed!", throwable);
                    }
                });
    }

    private void updateStatusBarMode() {
        if (!isStatusBarTintEnabled()) {
            return;
        }
        // 截取状态栏高度的页面内容，根据其明暗设置状态栏模式
        Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> e) throws Exception {
                final Context ctx = asContext();
                final int sbHeight = StatusBarUtil.getStatusBarHeight(ctx);
                if (screenshot == null) {
                    Bitmap.Config config = Bitmap.Config.ARGB_8888;
                    screenshot = Bitmap.createBitmap(pager.getWidth(), sbHeight, config);
                }
                Canvas canvas = new Canvas(screenshot);
                pager.draw(canvas);
                e.onSuccess(AppUtils.isDarkBitmap(screenshot));
            }
        }).compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean dark) throws Exception {
                        StatusBarUtil.setStatusBarDarkMode(getWindow(), !dark);
                    }
                });
    }

    /**
     * The title is only updated while the adapter shows detail, and the toolbar is hidden
     * otherwise. In charge mode the date follows the current page, so it changes on each swipe;
     * for debts and expenses it comes from the single detail object.
     */
    private void refreshTitle() {
        if (pagerAdapter.isShowDetail()) {
            if (sourceType == 0) {
                UserCharge charge = (UserCharge) pagerAdapter.getItem(pager.getCurrentItem());
                // A null item gives an empty title instead of formatting a date.
                toolbar.setTitle(charge == null ? "" : DateFormat.getDateInstance().format(charge.getDate()));
            } else if (sourceType == 1) {
                LoanOwed loanOwed = (LoanOwed) detail;
                toolbar.setTitle(loanOwed == null ? "" : DateFormat.getDateInstance().format(loanOwed.getLoanOwedDate()));
            } else if (sourceType == 2) {
                ExpenseCharge expenseCharge = (ExpenseCharge) detail;
                toolbar.setTitle(expenseCharge == null ? "" : DateFormat.getDateInstance().format(expenseCharge.getPayDate()));
            }
        }
        toolbar.setVisibility(pagerAdapter.isShowDetail() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the pixel memory of the cached strip if one was ever created.
        if (screenshot != null) {
            screenshot.recycle();
        }
    }

    /**
     * Loads all charges of the current user in the given book, then finds the requested charge's
     * index so the pager opens on it.
     */
    private void loadChargeImages(final String chargeId, final String booksId) {
        addSubscription(DaoManager2.getInstance()
                .getUserChargeDao()
                .queryChargeList(this, JZApp.getCurrentUser().getUserId(), booksId)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<UserCharge>>() {
                    @Override
                    public void accept(List<UserCharge> charges) throws Exception {
                        // Linear search: start ends at the first matching index, or at the list
                        // size when nothing matches. E.g. ids [a, b, c] with chargeId b gives 1;
                        // with chargeId x it gives 3, which is reset to 0 below.
                        int start = 0;
                        for (UserCharge c : charges) {
                            if (TextUtils.equals(c.getChargeId(), chargeId)) {
                                break;
                            }
                            start += 1;
                        }
                        if (start >= charges.size()) {
                            logger.d("focus charge image not found!!!!!!");
                            start = 0;
                        }
                        // A raw ArrayList lets the UserCharge list go to setItems, which the other
                        // mode feeds with the Parcelable list.
                        ArrayList images = new ArrayList<>();
                        images.addAll(charges);
                        pagerAdapter.setItems(images);
                        // false jumps straight to the page without the scroll animation.
                        pager.setCurrentItem(start, false);
                        refreshTitle();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // On failure the pager stays empty and only a log line is written.
                        logger.d("loadChargeImages failed!", throwable);
                    }
                }));
    }
}
