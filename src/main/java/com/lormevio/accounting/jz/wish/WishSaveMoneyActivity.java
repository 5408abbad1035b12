/*
 * Records, edits or deletes one deposit or withdrawal against a wish goal, then animates the wish
 * picture and reports the new balance. onCreate reads the extras (a charge extra means edit mode)
 * and builds the form. It then either creates a new charge dated today or fills the form from the
 * passed charge. Submit or delete validates the amount against the balance, adjusts existMoney at
 * most once, and persists the charge with type 0, 1 or 2. A positive DAO result starts coin drops
 * and image animations whose crop height and top margin are stored per wish in preferences; the
 * end of the margin animation posts a WishParam on the event bus and finishes.
 */
package com.lormevio.accounting.jz.wish;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Predicate;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.data.WishData;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.db.WishCharge;
import com.lormevio.accounting.event.WishParam;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.CoinDropDownLayout;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.PrefUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class WishSaveMoneyActivity extends BaseActivity implements View.OnClickListener, DatePickerDialog.DateSetListener {

    public static final String EXTRA_SAVE_MONEY = "PARAM_SAVE_MONEY";
    public static final String EXTRA_WISH_CHARGE = "PARAM_WISH_CHARGE";
    public static final String EXTRA_EXIST_MONEY = "PARAM_EXIST_MONEY";
    public static final String EXTRA_WISH = "PARAM_WISH";
    public static final String EXTRA_FROM_ACTIVITY = "PARAM_FROM_ACTIVITY";
    /**
     * Suffixes joined to the wish id by buildPrefKey, so every wish keeps its own cached image
     * crop height and top margin.
     */
    public static final String SUFFIX_IMG_HEIGHT = "SUFFIX_IMG_HEIGHT";
    public static final String SUFFIX_TOP_MARGIN = "SUFFIX_TOP_MARGIN";
    /**
     * Passed to submitCharge as the DAO operation code; 0 adds and 1 modifies.
     */
    public static final int TYPE_DELETE = 2;

    private Wish wish;
    /**
     * Balance already saved toward the wish; applyMoneyChange or the delete handler adjusts it in
     * place before finishWithResult reports it.
     */
    private double existMoney;
    private WishCharge wishCharge;
    private DatePickerDialog dateDialog;
    private boolean isSave;// 是否是存钱
    private boolean isEdit;// 是编辑还是添加
    private View container;
    /**
     * Guards the balance adjustment so that pressing submit or delete again after a slow save
     * cannot apply the same amount twice.
     */
    private int appliedCount = 0;// 保证余额只更新一次
    /**
     * Full decoded wish picture, decoded lazily; only its top rows are shown, cropped to the
     * cached height.
     */
    private Bitmap wishBitmap;
    /**
     * Holds 0 until the delayed runnable in setupCoinLayout measures the coin area;
     * animateTopMargin derives its maximum margin from it.
     */
    private int dropDownHeight = 0;// 动态计算 动画使用

    /**
     * Pass null as wc to add a new charge; a non-null charge opens edit mode. fromWhere is echoed
     * back in the posted WishParam.
     */
    public static Intent createIntent(Context context, Wish wish, double existMoney, WishCharge wc, boolean isSave, String fromWhere) {
        Intent intent = new Intent(context, WishSaveMoneyActivity.class);
        intent.putExtra(EXTRA_WISH, wish);
        intent.putExtra(EXTRA_EXIST_MONEY, existMoney);
        intent.putExtra(EXTRA_WISH_CHARGE, wc);
        intent.putExtra(EXTRA_SAVE_MONEY, isSave);
        intent.putExtra(EXTRA_FROM_ACTIVITY, fromWhere);
        return intent;
    }

    @Override
    protected boolean isSkinEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wish_save_money);
        readExtras(getIntent());
        initViews();
        if (!isEdit) {
            createCharge();
            setToday();
        } else {
            fillChargeForm();
        }
    }

    private void readExtras(Intent intent) {
        wish = intent.getParcelableExtra(EXTRA_WISH);
        existMoney = intent.getDoubleExtra(EXTRA_EXIST_MONEY, 0.0);
        wishCharge = intent.getParcelableExtra(EXTRA_WISH_CHARGE);
        isSave = intent.getBooleanExtra(EXTRA_SAVE_MONEY, false);
        isEdit = wishCharge != null;// 传递存钱记录 表示是编辑操作
    }

    /**
     * Sets titles and button labels by mode, caps the memo length, and shows the goal and the
     * remaining amount. For example, a goal of 1000 with 1200 saved gives remain -200, so the
     * exceeded text is shown.
     */
    private void initViews() {
        container = findViewById(R.id.container);
        Toolbar toolbar = (Toolbar) ViewCache.findCachedView(container, R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(isEdit ? "编辑" : isSave ? "存钱" : "取钱");
        if (isStatusBarTintEnabled()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }

        TextView submit = (TextView) ViewCache.findCachedView(container, R.id.save_draw_text);
        submit.setText(isSave ? "存钱" : "取钱");
        submit = (TextView) ViewCache.findCachedView(container, R.id.save_draw_money);
        submit.setText(isEdit ? "确认" : isSave ? "存钱" : "取钱");

        EditText etMoney = (EditText) ViewCache.findCachedView(container, R.id.money);
        restrictMoneyInput(etMoney);

        EditText etMemo = (EditText) ViewCache.findCachedView(container, R.id.memo);
        final TextView tvLeft = (TextView) ViewCache.findCachedView(container, R.id.memo_left_len);
        etMemo.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Deleting inside afterTextChanged fires the watcher again with 20 characters;
                // that second pass takes the else branch and shows 0 remaining.
                if (s.length() > 20) {
                    s.delete(20, s.length());
                } else {
                    tvLeft.setText(String.valueOf(20 - s.length()));
                }
            }
        });

        TextView target = (TextView) ViewCache.findCachedView(container, R.id.target_money);
        TextView head = (TextView) ViewCache.findCachedView(container, R.id.head_money);

        target.setText(String.format("目标金额：%s元", AppUtils.formatMoneyWithSeparator(wish.getWishMoney())));
        double remain = wish.getWishMoney() - existMoney;
        if (remain >= 0)
            head.setText(String.format("离实现目标还有：%s元", AppUtils.formatMoneyWithSeparator(remain)));
        else
            head.setText("已超出目标金额");

        ViewCache.findCachedView(container, R.id.date_container).setOnClickListener(this);
        ViewCache.findCachedView(container, R.id.delete_charge).setOnClickListener(this);
        ViewCache.findCachedView(container, R.id.save_draw_money).setOnClickListener(this);

        ViewCache.findCachedView(container, R.id.delete_charge).setVisibility(isEdit ? View.VISIBLE : View.GONE); // 仅编辑时可删除
        setupCoinLayout();
    }

    /*  加载启动之后50ms 再开始 动画准备
     */
    private void setupCoinLayout() {
        // The delay lets the layout finish, so that getLocationOnScreen returns the view's real
        // position rather than zeros.
        JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final CoinDropDownLayout coinDown = (CoinDropDownLayout) ViewCache.findCachedView(container, R.id.coin_down);
                int[] position = new int[2];
                coinDown.getLocationOnScreen(position);
                int yTop = position[1];
                Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                Point point = new Point();
                display.getSize(point);
                int screenHeight = point.y;
                FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) coinDown.getLayoutParams();
                // Stretches the coin area from its top to the bottom of the screen; for example,
                // screen height 1920 with top 600 gives 1320, which is also kept for the margin
                // animation.
                p.height = screenHeight - yTop;
                coinDown.setLayoutParams(p);

                dropDownHeight = p.height;

                ImageView wish_money = (ImageView) ViewCache.findCachedView(container, R.id.wish_money);
                if (wishBitmap == null)
                    wishBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_wish_money);

                // Defaults to 1 and is clamped to at least 1, because Bitmap.createBitmap throws
                // on a height of 0 or less.
                int cacheImgHeight = PrefUtils.getInt(asContext(), buildPrefKey(SUFFIX_IMG_HEIGHT), 1);
                cacheImgHeight = Math.max(1, cacheImgHeight);
                Bitmap bitmap = Bitmap.createBitmap(wishBitmap, 0, 0, wishBitmap.getWidth(), cacheImgHeight);
                wish_money.setImageBitmap(bitmap);

                // 设置初始的位置
                int cachedTopMargin = PrefUtils.getInt(asContext(), buildPrefKey(SUFFIX_TOP_MARGIN), 0);
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) wish_money.getLayoutParams();
                // The margin is stored as a positive number and applied negated, shifting the
                // picture up by that many pixels.
                lp.topMargin = -cachedTopMargin;
                wish_money.setLayoutParams(lp);
            }
        }, 50);
    }

    /**
     * Uses a random UUID as the record id; the bill date is set afterwards by setToday.
     */
    private void createCharge() {
        wishCharge = new WishCharge(UUID.randomUUID().toString());
        wishCharge.setUserId(JZApp.getCurrentUser().getUserId());
        wishCharge.setWish(wish);
        wishCharge.setType(isSave ? 0 : 1);// 0存 1取
    }

    private void setToday() {
        Calendar c = Calendar.getInstance();
        onDateSelected(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Each setText here re-enters onTextChanged with the corrected text, so the rules apply again
     * to the new value until it is stable.
     */
    private void restrictMoneyInput(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().contains(".")) {
                    // 只允许存在一个小数点
                    int times = 0;
                    for (int i = 0; i < s.length(); i++) {
                        if (s.charAt(i) == '.')
                            times += 1;
                        if (times > 1) {
                            // Cuts the text just after the first point. For example, "1.2.3"
                            // reaches a second point at index 3 and becomes "1.".
                            s = s.subSequence(0, s.toString().indexOf(".") + 1);
                            editText.setText(s);
                            editText.setSelection(s.length());
                            break;
                        }
                    }

                    // 限制小数点后两位
                    int sublen = s.length() - 1 - s.toString().indexOf(".");
                    if (sublen > 2) {
                        s = s.toString().subSequence(0, s.toString().indexOf(".") + 2 + 1);
                        editText.setText(s);
                        editText.setSelection(s.length());
                        return;
                    }
                }

                // A leading point gets a zero in front, so ".5" becomes "0.5". It returns early
                // when the text after the leading point is a single point.
                if (s.toString().startsWith(".")) {
                    String trims = s.toString().trim().substring(1);
                    if (trims.equals("."))
                        return;
                    // 添加0
                    s = "0" + s;
                    editText.setText(s);
                    editText.setSelection(editText.length());
                }

                // Strips a leading zero. "00" becomes "0" and "05" becomes "5" (only the second
                // character is kept), while "0.5" is left alone because its second character is
                // the point.
                if (s.toString().startsWith("0") && s.toString().trim().length() > 1) {
                    String secondChar = s.toString().substring(1, 2);
                    if (secondChar.equals("0")) {
                        editText.setText(s.subSequence(0, 1));
                        editText.setSelection(1);
                    } else if (secondChar.matches("[1-9]")) {
                        editText.setText(s.subSequence(1, 2));
                        editText.setSelection(1);
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    /**
     * Shows the stored amount with two decimals (12.5 becomes "12.50") and puts the cursor at the
     * end. The date goes through onDateSelected, so if the stored date fails its range checks, a
     * toast appears and the date text stays empty.
     */
    private void fillChargeForm() {
        if (wishCharge == null) {
            logger.d("wishCharge is null");
            finish();
            return;
        }

        EditText money = (EditText) ViewCache.findCachedView(container, R.id.money);
        DecimalFormat df = new DecimalFormat("0.00");
        money.setText(df.format(wishCharge.getMoney()));
        money.setSelection(money.length());

        EditText memo = (EditText) ViewCache.findCachedView(container, R.id.memo);
        memo.setText(wishCharge.getMemo());

        Date chargeDate = wishCharge.getBillDate();
        Calendar c = Calendar.getInstance();
        c.setTime(chargeDate);
        onDateSelected(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * The dialog is built once and reused, but is reset on every open to the charge's current bill
     * date.
     */
    private void showDatePicker() {
        if (dateDialog == null) {
            dateDialog = new DatePickerDialog(this, this);
            dateDialog.setTitle(isSave ? "存钱日期" : "取钱日期");
        }

        Calendar c = Calendar.getInstance();
        c.setTime(wishCharge.getBillDate());

        dateDialog.setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), false);

        dateDialog.show();
    }

    @Override
    public void onDateSelected(int year, int month, int dayOfMonth) {
        Calendar c = Calendar.getInstance();
        c.set(year, month, dayOfMonth);
        DateUtils.truncateToDay(c);

        if (c.getTime().before(wish.getStartDate())) {
            showToast("不能早于心愿开始日期哦");
            return;
        }

        Calendar today = Calendar.getInstance();
        DateUtils.truncateToDay(today);
        if (c.getTime().after(today.getTime())) {
            showToast("不能晚于当前日期哦 ");
            return;
        }

        SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);

        TextView date = (TextView) findViewById(R.id.date);
        date.setText(s.format(c.getTime()));
        wishCharge.setBillDate(c.getTime());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.delete_charge:
                showDeleteConfirm();
                break;
            case R.id.date_container:
                showDatePicker();
                break;
            case R.id.save_draw_money:// 保存
                ViewCache.findCachedView(container, R.id.save_draw_money).requestFocus();// 先把焦点移到按钮上
                submitSave();
                break;
        }
    }

    /**
     * Deleting a deposit is refused if the balance would drop below zero; for example, balance 100
     * and deposit 150 give -50. Otherwise the balance is reversed and isSave is flipped, so
     * deleting a deposit animates as a withdrawal and deleting a withdrawal animates as a deposit.
     */
    private void showDeleteConfirm() {
        TwoButtonDialog dialog = new TwoButtonDialog(this);
        dialog.setMessage("您确定要删除该条存钱记录吗？");
        dialog.setPositiveButton("删除", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (isSave) {
                    // 编辑时 原记录为存钱 删除之后使用余额是否为负
                    if ((existMoney - wishCharge.getMoney()) < 0) {
                        showToast("删除该条存钱记录会使金额为负哦");
                        return;
                    }
                }
                if (appliedCount == 0) {
                    // 删除存钱记录按取钱更新余额和动画 删除取钱记录按存钱处理
                    existMoney = isSave ? existMoney - wishCharge.getMoney() : existMoney + wishCharge.getMoney();
                    isSave = !isSave;
                    appliedCount++;
                }
                submitCharge(TYPE_DELETE);
            }
        }).show();
    }

    /**
     * Rejects an empty amount or zero, then checks limits. A withdrawal may take at most
     * existMoney when new, or existMoney plus the old amount when editing (balance 300 and old
     * amount 50 allow 350). An edited deposit must keep existMoney minus the old amount plus the
     * new one at zero or more.
     */
    private void submitSave() {
        EditText etMoney = (EditText) ViewCache.findCachedView(container, R.id.money);
        String money = etMoney.getText().toString().trim();
        if (TextUtils.isEmpty(money)) {
            showToast("请输入金额");
            return;
        }
        double m = Double.valueOf(money);
        if (m == 0.0) {
            showToast("请输入0元以上金额");
            return;
        }

        if (!isSave) {
            double mostMoney = !isEdit ? existMoney : existMoney + wishCharge.getMoney();// 最多可取出的金额
            if (m > mostMoney) {
                showToast("取出金额不能超过存入金额哦");
                return;
            }
        } else {
            if (isEdit && (existMoney - wishCharge.getMoney() + m) < 0) {
                showToast("取出金额不能超过存入金额哦");
                return;
            }
        }

        EditText etMemo = (EditText) ViewCache.findCachedView(container, R.id.memo);

        String memo = etMemo.getText().toString();
        // Must run before setMoney, because applyMoneyChange reads the original amount from
        // wishCharge.getMoney(); after setMoney that value would already be overwritten.
        applyMoneyChange(m);// 更新余额

        wishCharge.setMoney(m);
        wishCharge.setMemo(memo);

        if (!isEdit)
            submitCharge(0);
        else
            submitCharge(1);

    }

    /**
     * For edits, the charge's stored type decides the sign, not isSave. Original deposit 100,
     * balance 500, new amount 150 gives 550. Original withdrawal 50, balance 500, new amount 20
     * gives 530.
     */
    private void applyMoneyChange(double m) {
        if (appliedCount == 0) {
            if (!isEdit)// 新建存钱记录 存钱加余额 取钱减余额
                existMoney = isSave ? existMoney + m : existMoney - m;
            else {// 编辑 原记录为存钱 则减去原金额加上新金额 原为取钱 则加上原金额减去新金额
                if (wishCharge.getType() == 0) { // 原记录 存钱
                    existMoney = existMoney - wishCharge.getMoney() + m;
                } else {
                    existMoney = existMoney + wishCharge.getMoney() - m;
                }
            }
            appliedCount++;
        }
    }


    /**
     * The DAO result is cast to Integer. Only a positive value starts the animation chain that
     * ends in finishWithResult, while doDelaySync is called whatever the result.
     */
    private void submitCharge(final int type) {// 0 添加 1修改 2删除
        addSubscription(DaoManager2.getInstance().getWishChargeDao().insertWishCharge(this, JZApp.getCurrentUser().getUserId(), wishCharge, type)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onChargeSaved((Integer) o);
                    }

                    public void onChargeSaved(Integer rst) throws Exception {
                        if (rst > 0) {
                            playCoinAnimation();
                        }
                        JZApp.doDelaySync();
                    }
                }));
    }

    /**
     * Deposits drop coins in proportion to the charge's share of the goal, capped at 50 and at
     * least 1. For example, 200 of 1000 gives 10 coins, and 5 of 1000 gives 0.25, raised to 1.
     * Withdrawals skip the coins and go straight to the image update.
     */
    private void playCoinAnimation() {
        if (isSave) {
            double p = wishCharge.getMoney() / wish.getWishMoney();
            int n = (int) (50 * (p > 1 ? 1 : p));
            if (n < 1)
                n = 1;

            CoinDropDownLayout coinDown = (CoinDropDownLayout) ViewCache.findCachedView(container, R.id.coin_down);
            final int limit = n;
            // The first tick comes after 50 ms and then every 20 ms. takeWhile lets through ticks
            // 0 to limit-1, and the last of these triggers refreshWishImage.
            addSubscription(Observable.interval(50L, 20L, TimeUnit.MILLISECONDS)
                    .takeWhile(new Predicate<Long>() {
                        @Override
                        public boolean test(Long aLong) throws Exception {
                            return aLong < limit;
                        }
                    })
                    .compose(JZApp.workerIOThreadChange())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long aLong) throws Exception {
                            onCoinTick(aLong);
                        }

                        public void onCoinTick(Long aLong) {
                            coinDown.dropCoin();
                            if (aLong == limit - 1)
                                refreshWishImage();
                        }
                    }));
        } else {
            refreshWishImage();
        }
    }

    private void finishWithResult() {
        // The goal counts as reached only for a deposit whose new balance meets the wish amount; a
        // withdrawal always reports false.
        boolean isFinished = isSave ? existMoney >= wish.getWishMoney() : false;
        WishData data = new WishData(wish, existMoney);
        String from = getIntent().getStringExtra(EXTRA_FROM_ACTIVITY);
        JZApp.getEBus().post(new WishParam(data, isFinished, from));
        finish();
    }

    /**
     * For a deposit, the crop height grows at once and then the margin animates. For a withdrawal,
     * the margin animates first and the height shrinks in onAnimationEnd.
     */
    private void refreshWishImage() {
        if (wishBitmap == null)
            wishBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_wish_money);

        double changeMoney = wishCharge.getMoney();
        double wishMoney = wish.getWishMoney();

        ImageView wish_money = (ImageView) ViewCache.findCachedView(container, R.id.wish_money);

        if (isSave) {
            updateImageHeight(changeMoney, wishMoney, wish_money);
            animateTopMargin(changeMoney, wishMoney, wish_money);
        } else {
            animateTopMargin(changeMoney, wishMoney, wish_money);
        }
    }

    /**
     * The height change is proportional to the amount; a 400 px picture with 250 of 1000 grows by
     * 100 px. Deposits cap at the picture height and withdrawals floor at 1. Only deposits redraw
     * here; a withdrawal just stores the new height, which setupCoinLayout applies on the next
     * open.
     */
    private void updateImageHeight(double changeMoney, double wishMoney, ImageView wish_money) {
        int dHeight = (int) (wishBitmap.getHeight() * changeMoney / wishMoney);
        int cachedImgHeight = PrefUtils.getInt(this, buildPrefKey(SUFFIX_IMG_HEIGHT), 0);
        int newImgHeight;
        if (isSave) {
            newImgHeight = Math.min(cachedImgHeight + dHeight, wishBitmap.getHeight());
        } else {
            newImgHeight = Math.max(cachedImgHeight - dHeight, 1);
        }

        if (isSave) {
            Bitmap bitmap = Bitmap.createBitmap(wishBitmap, 0, 0, wishBitmap.getWidth(), Math.max(newImgHeight, 1));
            wish_money.setImageBitmap(bitmap);
        }
        PrefUtils.putInt(this, buildPrefKey(SUFFIX_IMG_HEIGHT), newImgHeight);
    }

    /**
     * The margin moves by the amount's share of dropDownHeight minus 40 dp and is clamped at that
     * value. For example, 1320 px with 40 dp as 120 px gives 1200, and 250 of 1000 moves it by
     * 300.
     */
    private void animateTopMargin(final double changeMoney, final double wishMoney, final ImageView iv) {
        final LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) iv.getLayoutParams();
        final int desTopMargin = dropDownHeight - AppUtils.dpToPx(this, 40);
        int defaultTopMargin = lp.topMargin;
        // Reads back the positive stored form, since the layout holds the margin negated.
        if (defaultTopMargin <= 0)
            defaultTopMargin = -defaultTopMargin;
        int dTopMargin = (int) (desTopMargin * changeMoney / wishMoney);

        int newTopMargin;
        if (isSave)
            newTopMargin = dTopMargin + defaultTopMargin;
        else
            newTopMargin = defaultTopMargin - dTopMargin;

        if (newTopMargin > desTopMargin)
            newTopMargin = desTopMargin;

        ValueAnimator animator = ValueAnimator.ofInt(defaultTopMargin, newTopMargin);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int topMargin = (Integer) animation.getAnimatedValue();
                lp.topMargin = -topMargin;
                iv.setLayoutParams(lp);
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (!isSave) {
                    updateImageHeight(changeMoney, wishMoney, iv);
                }
                finishWithResult();
            }


        });
        animator.setDuration(isSave ? 1000 : 800);
        animator.start();
        // Stored as soon as the animation starts, so the next open of this wish starts from the
        // final value.
        PrefUtils.putInt(this, buildPrefKey(SUFFIX_TOP_MARGIN), newTopMargin);


    }

    /**
     * Prefixes the suffix with the wish id, so the keys differ per wish.
     */
    private String buildPrefKey(String suffix) {
        return wish.getWishId().concat(suffix);
    }
}
