/*
 * Shows one reimbursement expense charge, looked up by the id passed in the intent, and lets the
 * user edit it, settle it, cancel its settlement, delete it and attach photos. loadCharge is the
 * single data path: it chains the charge query, a summary query that yields a type name and an
 * extra amount, and an image query, then hands the results to refreshViews. refreshViews switches
 * the whole layout on the settled flag, and onClick reuses that flag to decide what the bottom
 * button does. Every write ends by posting a ProjectParam on the app event bus. The bus handler
 * registered in onCreate either reloads the screen or closes it.
 */
package com.lormevio.accounting.jz.expense;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.SingleSource;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.UserImagesAdapter;
import com.lormevio.accounting.dialog.BottomDialog;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.event.ProjectParam;
import com.lormevio.accounting.exception.DataLoadException;
import com.lormevio.accounting.db.ExpenseCharge;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.UserImages;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.ImageUploadDao;
import com.lormevio.accounting.service.UserImagesDao;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.ImageUtil;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.ChargeImageActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.GridDividerDecoration;
import com.g.a.SkinManager;
import com.zfdang.multiple_images_selector.ImagesSelectorActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class ExpenseChargeDetailActivity extends BaseActivity implements View.OnClickListener, UserImagesAdapter.OnPhotoActionListener {
    /**
     * Intent extra key for the charge id; onCreate and onNewIntent both finish the activity when
     * it is missing or empty.
     */
    public static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";
    /**
     * Request code for the album selector, matched in onActivityResult to tell album results from
     * camera results.
     */
    private static final int REQUEST_CODE_ALBUM = 0x242;
    /**
     * Cap on images per charge; the album selector is asked for only the remaining slots.
     */
    private static final int MAX_IMAGE_COUNT = 4;
    private String chargeId;
    /**
     * Assigned inside the load chain before the null check, so after a failed load it may hold
     * null or a charge that is not shown.
     */
    private ExpenseCharge charge;
    /**
     * Cleared and refilled on each load and passed to the adapter and the image viewer; its size
     * also seeds the id counter in saveImages.
     */
    private ArrayList<UserImages> images = new ArrayList<>();
    private UserImagesAdapter imageAdapter;
    /**
     * Derived in refreshViews from iEnd == 1; onClick reads it to choose between delete and settle
     * for the bottom button.
     */
    private boolean settled;
    private BottomDialog pictureDialog;
    /**
     * typeName and extraMoney come from the summary pair in loadCharge; the sign of extraMoney
     * picks the label of the extra row.
     */
    private String typeName;
    private double extraMoney;

    public static Intent createIntent(Context context, String chargeId) {
        Intent intent = new Intent(context, ExpenseChargeDetailActivity.class);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A reused instance takes the new id and reloads; an empty id closes the screen instead of
        // showing stale data.
        chargeId = intent.getStringExtra(EXTRA_CHARGE_ID);
        if (TextUtils.isEmpty(chargeId)) {
            finish();
            return;
        }
        loadCharge();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_charge_detail);
        chargeId = getIntent().getStringExtra(EXTRA_CHARGE_ID);
        if (TextUtils.isEmpty(chargeId)) {
            finish();
            return;
        }
        initViews();
        loadCharge();
        // Only ProjectParam events matter: type 3, posted by deleteCharge, closes the screen, and
        // any other type reloads it. Other event classes are ignored.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof ProjectParam) {
                    if (((ProjectParam) o).type == 3) {
                        finish();
                    } else {
                        loadCharge();
                    }
                }
            }
        }));
    }

    /**
     * Three dependent queries run in sequence, each started from the previous result. Any error,
     * including the DataLoadException thrown below, reaches the error consumer, which closes the
     * activity.
     */
    private void loadCharge() {
        final DaoManager2 daoManager = DaoManager2.getInstance();
        addSubscription(daoManager.getExpenseChargeDao().queryExpenseChargeById(getContext(), chargeId)
                .flatMap(new Function<ExpenseCharge, SingleSource<Pair<String, Double>>>() {
                    @Override
                    public SingleSource<Pair<String, Double>> apply(ExpenseCharge expenseCharge) throws Exception {
                        // Stored before the check so later steps and refreshViews read the charge
                        // from this query.
                        charge = expenseCharge;
                        // A missing charge and one with operatorType 2 are both treated as
                        // unloadable, which ends the chain in the error path.
                        if (expenseCharge == null || expenseCharge.getOperatorType() == 2) {
                            throw new DataLoadException("load expenseCharge null");
                        } else {
                            // An unsettled charge has no settle fund, so an empty string is passed
                            // as the fund id instead of dereferencing null.
                            String toFundId = expenseCharge.getSettleFund() == null ? "" : expenseCharge.getSettleFund().getFundId();
                            return daoManager.getExpenseChargeDao().queryExpenseSummary(getContext(), expenseCharge.getId(),
                                    toFundId, expenseCharge.getBillId(), expenseCharge.getUserId() + "_expense");
                        }
                    }
                })
                .flatMap(new Function<Pair<String, Double>, SingleSource<List<UserImages>>>() {
                    @Override
                    public SingleSource<List<UserImages>> apply(Pair<String, Double> pair) throws Exception {
                        // pair.first is the displayed type name and pair.second the extra amount;
                        // unboxing a null second would fail here and close the screen.
                        typeName = pair.first;
                        extraMoney = pair.second;
                        return daoManager.getUserImagesDao().queryImagesByUser(getContext(), chargeId);
                    }
                })
                .compose(JZApp.<List<UserImages>>workerSThreadChange())
                .subscribe(new Consumer<List<UserImages>>() {
                    @Override
                    public void accept(List<UserImages> userImages) throws Exception {
                        // Clear before adding so repeated loads, triggered by bus events or by
                        // saveImages, do not duplicate images.
                        images.clear();
                        images.addAll(userImages);
                        refreshViews();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load expensecharge failed ", throwable);
                        finish();
                    }
                })
        );
    }

    private void refreshViews() {
        // A new formatter is built on each refresh; every date on the screen uses the yyyy-MM-dd
        // pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // iEnd == 1 marks the charge as settled; every visibility and label choice below branches
        // on this.
        settled = charge.getiEnd() == 1;
        TextView typeView = findViewById(R.id.tv_type);
        TextView moneyView = findViewById(R.id.tv_head_money);
        TextView headNameView = findViewById(R.id.tv_head_name);
        TextView eMoneyView = findViewById(R.id.tv_emoney);
        TextView fundView = findViewById(R.id.tv_fund);
        TextView sfundView = findViewById(R.id.tv_settlefund);
        TextView remindView = findViewById(R.id.tv_remind);
        TextView paydateView = findViewById(R.id.tv_paydate);
        TextView sdateView = findViewById(R.id.tv_settledate);
        TextView projectView = findViewById(R.id.tv_pname);
        TextView memoView = findViewById(R.id.tv_memo);
        TextView bottomBtn = findViewById(R.id.btn_bottom);
        paydateView.setText(sdf.format(charge.getPayDate()));
        typeView.setText(typeName);
        FundAccount fundAccount = charge.getPayFund();
        if (fundAccount != null) {
            fundView.setText(fundAccount.getAccountName());
        }
        ExpenseProject project = charge.getProject();
        if (project != null) {
            projectView.setText(project.getpName());
        }
        // The project row is hidden when the charge has no project, so a stale name from an
        // earlier load is never visible.
        findViewById(R.id.rl_p).setVisibility(project == null ? View.GONE : View.VISIBLE);

        String memo = charge.getMemo();
        if (TextUtils.isEmpty(memo)) {
            findViewById(R.id.rl_memo).setVisibility(View.GONE);
        } else {
            findViewById(R.id.rl_memo).setVisibility(View.VISIBLE);
            memoView.setText(memo);
        }

        View extraView = findViewById(R.id.ll_extra);
        boolean hasPhoto;

        // A settled charge cannot be edited, shows its settlement fields, and turns the bottom
        // button into delete.
        if (settled) {
            findViewById(R.id.btn_edit).setVisibility(View.GONE);
            // Zero hides the extra row; a positive amount is labelled subsidy (补贴金额) and a
            // negative one bad debt (坏账金额).
            if (extraMoney == 0) {
                extraView.setVisibility(View.GONE);
            } else {
                extraView.setVisibility(View.VISIBLE);
                TextView extraMoneyView = findViewById(R.id.tv_extra_money);
                TextView extraNameView = findViewById(R.id.tv_extra_name);
                extraNameView.setText(extraMoney > 0 ? "补贴金额" : "坏账金额");
                extraMoneyView.setText(AppUtils.formatSignedMoney(extraMoney, true, false));
            }

            // The headline adds the extra amount to the charge money: with money 100 and
            // extraMoney -20 the headline shows 80, while tv_emoney still shows 100.
            moneyView.setText(AppUtils.formatMoney(charge.getMoney() + extraMoney));
            headNameView.setText("已领款金额");
            eMoneyView.setText(AppUtils.formatMoney(charge.getMoney()));
            sdateView.setText(sdf.format(charge.getSettleDate()));
            sfundView.setText(charge.getSettleFund().getAccountName());
            bottomBtn.setText("删除");
            hasPhoto = true;
        } else {
            extraView.setVisibility(View.GONE);
            moneyView.setText(AppUtils.formatMoney(charge.getMoney()));
            headNameView.setText("待报销金额");
            hasPhoto = true;
            Remind remind = charge.getRemind();
            // A reminder counts only if it exists, its operationType is not 2 and its state is 1;
            // otherwise its row is hidden.
            boolean hasRemind = remind != null && remind.getOperationType() != 2 && remind.getState() == 1;
            //提醒
            if (hasRemind) {
                remindView.setText(sdf.format(remind.getStartDate()));
            }
            findViewById(R.id.rl_remind).setVisibility(hasRemind ? View.VISIBLE : View.GONE);
            bottomBtn.setText("领款结清");
        }
        // These views belong to the settled state only and are toggled together with one flag.
        findViewById(R.id.iv_done).setVisibility(settled ? View.VISIBLE : View.GONE);
        findViewById(R.id.ll_emoney).setVisibility(settled ? View.VISIBLE : View.GONE);
        findViewById(R.id.rl_sdate).setVisibility(settled ? View.VISIBLE : View.GONE);
        findViewById(R.id.rl_sfund).setVisibility(settled ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_cancel).setVisibility(settled ? View.VISIBLE : View.GONE);
        findViewById(R.id.b_div).setVisibility(settled ? View.VISIBLE : View.GONE);
        // The photo section is hidden only for a settled charge with no images; an unsettled
        // charge keeps it even when empty.
        if (images.size() <= 0 && settled) {//已结清且没有图片时隐藏图片区域
            hasPhoto = false;
        }
        findViewById(R.id.tv_photo).setVisibility(hasPhoto ? View.VISIBLE : View.GONE);
        findViewById(R.id.rv_images).setVisibility(hasPhoto ? View.VISIBLE : View.GONE);
        if (hasPhoto) {
            // The adapter receives the settled flag along with the list, so it can render
            // differently for settled charges.
            imageAdapter.setImages(images, settled);
        }
    }

    private void initViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        findViewById(R.id.btn_bottom).setOnClickListener(this);
        findViewById(R.id.btn_edit).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
        RecyclerView imageView = findViewById(R.id.rv_images);
        // A 10dp square drawable in the skin background colour serves as the grid gap, both
        // between columns and between rows.
        int size = AppUtils.dip2px(this, 10);
        imageView.setLayoutManager(new GridLayoutManager(this, 2));
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(getBackgroundColor());
        drawable.setSize(size, size);
        imageView.addItemDecoration(new GridDividerDecoration(drawable));
        // The activity is both the context and the photo listener, receiving onPhotoClick and
        // onAddPhotoClick.
        imageAdapter = new UserImagesAdapter(this, this);
        imageView.setAdapter(imageAdapter);
    }

    @Override
    public void onClick(View v) {
        // Handles both the activity's buttons and the buttons of the picture dialog, which
        // showPictureDialog wires to this same listener.
        switch (v.getId()) {
            case R.id.btn_edit://编辑
                EventTracker.trackEvent(getContext(), "ec_edit_btn", "单条流水详情--编辑");
                // Edit opens with the loaded charge; the screen refreshes afterwards only through
                // a bus event handled in onCreate.
                startActivity(ExpenseEditActivity.createIntent(this, charge));
                break;
            case R.id.btn_cancel:
                EventTracker.trackEvent(this, "expense_cancelsettle", "点“报销--取消结清”");
                showCancelSettleDialog();
                break;
            case R.id.btn_bottom:
                // The same button deletes a settled charge and starts settlement for an unsettled
                // one.
                if (settled) {//删除
                    EventTracker.trackEvent(getContext(), "ec_delete", "单条结清流水详情--删除");
                    showDeleteDialog();
                } else {//领款结清
                    EventTracker.trackEvent(getContext(), "ec_settle", "单条流水详情--领款结清");
                    startActivity(ExpenseSettleActivity.createIntent(getContext(), charge));
                }
                break;
            case R.id.take_picture:
                EventTracker.trackEvent(this, "addRecord_camera", "记一笔-拍照");
                ImageUtil.captureImage(this);
                dismissPictureDialog();
                break;
            case R.id.from_album:
                EventTracker.trackEvent(this, "addRecord_album", "记一笔-相册");
                Intent intent = new Intent(getContext(), ImagesSelectorActivity.class);
                // Asks only for the free slots: with 1 image attached, the selector allows 4 - 1 =
                // 3 more.
                intent.putExtra("selector_max_image_number", MAX_IMAGE_COUNT - images.size());
                intent.putExtra("selector_min_image_size", 100000);
                intent.putExtra("selector_show_camera", false);
                startActivityForResult(intent, REQUEST_CODE_ALBUM);
                dismissPictureDialog();
                break;
            case R.id.cancel:
                dismissPictureDialog();
                break;
        }
    }

    private void cancelSettle() {
        // The count returned decides the toast. Sync and the type 4 event fire even when the count
        // is zero, so the screen reloads either way.
        addSubscription(DaoManager2.getInstance().getExpenseChargeDao().cancelExpenseSettle(this, charge)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            showToast("取消结清成功");
                        } else {
                            showToast("流水不存在,请重试");
                        }
                        JZApp.doDelaySync();
                        // Type 4 is not 3, so the onCreate handler reloads this screen to show the
                        // unsettled state.
                        JZApp.getEBus().post(new ProjectParam(4));
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        showToast("取消结清失败");
                        logger.d("cancelEcSettle failed ", throwable);
                    }
                })
        );
    }

    private void showCancelSettleDialog() {
        TwoButtonDialog dialog = new TwoButtonDialog(this);
        dialog.setMessage("你确定要取消结清此流水吗? 确认后该流水的结清状态将被删除哦。");
        dialog.setNegativeButton("关闭", null);
        // Only the positive button cancels the settlement; the negative button has no listener and
        // just closes the dialog.
        dialog.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancelSettle();
            }
        });
        dialog.show();
    }

    private void showDeleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Deletion starts before the dialog is dismissed; the result arrives later in
        // deleteCharge's subscriber.
        builder.setMessage("确定要删除此流水吗？").setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteCharge();
                dialog.dismiss();
            }
        }).setNegativeButton("取消", null);
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed pickers are ignored; album paths arrive as the selector_results
        // string list.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_ALBUM) {
                saveImages(data.getStringArrayListExtra("selector_results"));
            } else if (requestCode == ImageUtil.REQUEST_CAMERA) {
                onPickResult(ImageUtil.handleActivityResult(getApplicationContext(),
                        requestCode, resultCode, data));
            }
        }
    }

    /**
     * Takes the first emitted optional path synchronously; an empty optional gives null, and
     * nothing is saved.
     */
    private void onPickResult(@Nullable Observable<Optional<String>> observable) {
        // Without a loaded charge there is no id to attach the image to.
        if (charge == null || observable == null) return;
        String path = observable.blockingFirst().orNull();
        if (!TextUtils.isEmpty(path)) {
            saveImages(Collections.singletonList(path));
        }
    }

    private void saveImages(List<String> paths) {
        // A null or empty list returns before the progress dialog appears, so nothing is left to
        // dismiss.
        if (paths == null || paths.size() == 0) {
            return;
        } else {
            showToast("存储图片中，请稍后...");
        }
        showProgressDialog();
        // The progress dialog cannot be cancelled by the user; both the success and error
        // consumers dismiss it.
        setProgressCancelable(false);
        final ImageUploadDao imageUploadDao = DaoManager2.getInstance().getImageUploadDao();
        final UserImagesDao userImagesDao = DaoManager2.getInstance().getUserImagesDao();
        // Ids continue from the current count: with 2 existing images, two new paths get ids
        // chargeId_3 and chargeId_4.
        final AtomicInteger counter = new AtomicInteger(images.size());
        addSubscription(Flowable.fromIterable(paths).map(new Function<String, UserImages>() {
                    @Override
                    public UserImages apply(String s) throws Exception {
                        UserImages item = new UserImages(charge.getId() + "_" + counter.incrementAndGet(), charge.getUserId());
                        item.setPid(charge.getId());
                        item.setImageType(1);
                        item.setOpetatorType(0);
                        // The upload record is created synchronously for each path, and the value
                        // it yields plus .webp becomes the image URL.
                        item.setImageUrl(imageUploadDao.addImageUpload(getContext(), s,
                                null, false,
                                0).blockingGet() + ".webp");
                        return item;
                    }
                }).toList()
                .flatMap(new Function<List<UserImages>, SingleSource<Integer>>() {
                    @Override
                    public SingleSource<Integer> apply(List<UserImages> userImages) throws Exception {
                        return userImagesDao.insertImages(getContext(), userImages);
                    }
                })
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        dismissProgressDialog();
                        // A positive count means rows were stored; the reload brings the new
                        // images into the grid.
                        if (integer > 0) {
                            showToast("添加图片成功!");
                            JZApp.getEBus().post(new ProjectParam(4));
                            loadCharge();
                            JZApp.doDelaySync();
                        } else {
                            showToast("保存图片出错了!");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        dismissProgressDialog();
                        showToast("保存图片出错了!");
                    }
                }));
    }

    private void deleteCharge() {
        addSubscription(DaoManager2.getInstance().getExpenseChargeDao().deleteExpenseCharge(ExpenseChargeDetailActivity.this, charge)
                .compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        // A zero count shows nothing. Type 3 makes the onCreate handler close this
                        // screen after a delete.
                        if (integer > 0) {//只有在删除成功的情况下才进行同步操作
                            showToast("删除成功");
                            JZApp.doDelaySync();
                            JZApp.getEBus().post(new ProjectParam(3));
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("delete expensecharge failed ", throwable);
                        showToast("删除出错了");
                    }
                })
        );
    }

    private int getBackgroundColor() {
        int color = SkinManager.getInstance().getResources().getColor("skin_color_bg_white");
        // -1 from the skin lookup is treated as not found, and the bundled colour resource is used
        // instead.
        if (color == -1) {
            color = ContextCompat.getColor(getContext(), R.color.skin_color_bg_white);
        }
        return color;
    }

    @Override
    public void onPhotoClick(int position) {
        // The viewer gets the full image list with the tapped position, plus the charge, extra
        // amount and type name it needs.
        startActivity(ChargeImageActivity.createIntentFromImages(this, images, position, charge, extraMoney, typeName));
    }

    @Override
    public void onAddPhotoClick() {
        EventTracker.trackEvent(getContext(), "ec_detail_add_photo", "单条流水详情--添加相片");
        showPictureDialog();
    }

    private void showPictureDialog() {
        // The dialog is built once and reused; its three buttons route to onClick.
        if (pictureDialog == null) {
            pictureDialog = new BottomDialog(this);
            pictureDialog.setContentView(R.layout.view_account_picture_taker);
            pictureDialog.findViewById(R.id.from_album).setOnClickListener(this);
            pictureDialog.findViewById(R.id.take_picture).setOnClickListener(this);
            pictureDialog.findViewById(R.id.cancel).setOnClickListener(this);
        }
        // Guards against showing the same dialog twice when the add button is tapped repeatedly.
        if (!pictureDialog.isShowing()) pictureDialog.show();
    }

    private void dismissPictureDialog() {
        // Covers both a dialog that was never created and one that is already closed.
        if (pictureDialog != null && pictureDialog.isShowing())
            pictureDialog.dismiss();
    }
}
