/*
 * Shows one wish with its saved amount, progress and charge history, and lets the user edit,
 * delete or complete it, or start saving or withdrawing money. The wish arrives either as a
 * parcelable extra or as an id that is looked up on a worker thread. Either way the wish,
 * existMoney and the two flags are filled in first, and then initPage builds the screen. Event-bus
 * messages later replace the amount or the wish and run initPage again. playSuccessTransition dims
 * the window and opens a success screen with a shared-element transition; onResume undoes the
 * dimming when the user comes back.
 */
package com.lormevio.accounting.jz.wish;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.adapter.WishChargeAdapter;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.db.WishCharge;
import com.lormevio.accounting.event.WishItemParam;
import com.lormevio.accounting.event.WishParam;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.ShadowBubbleDrawable;
import com.lormevio.accounting.ui.WishProgressView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.ImageUtil;
import com.lormevio.accounting.util.Optional;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class WishDetailActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Wish images whose name starts with this prefix are bundled drawables looked up by name. Any
     * other value is resolved through ImageUtil and loaded with Picasso. WishFinishActivity uses
     * the same rule.
     */
    public static final String WISH_IMAGE_PREFIX = "wish_image";
    public static final String PARAM_WISH = "PARAM_WISH";
    public static final String PARAM_WISH_ID = "PARAM_WISH_ID";
    public static final String PARAM_EXIST_MONEY = "PARAM_EXIST_MONEY";
    public static final String PARAM_ACCESS_FIRST_TIME = "PARAM_ACCESS_FIRST_TIME";
    public static final String PARAM_SAVE_MONEY_FULL = "PARAM_SAVE_MONEY_FULL";
    /**
     * Set only when the success screen is launched. onResume uses it to restore the window alpha
     * and show the done button again, then clears it so this happens once per launch.
     */
    private boolean transitionPending = false;

    /**
     * Typed variant of the intent. readIntentParams reads these extras with getParcelableExtra,
     * getDoubleExtra and getBooleanExtra, and builds the page synchronously.
     */
    public static Intent createIntent(Context context, Wish wish, double existMoney, boolean accessFirstTime, boolean saveMoneyFull) {
        Intent intent = new Intent(context, WishDetailActivity.class);
        intent.putExtra(PARAM_WISH, wish);
        intent.putExtra(PARAM_EXIST_MONEY, existMoney);
        intent.putExtra(PARAM_ACCESS_FIRST_TIME, accessFirstTime);
        intent.putExtra(PARAM_SAVE_MONEY_FULL, saveMoneyFull);
        return intent;
    }

    /**
     * Variant for opening the screen by id: every extra is a string. The flags are parsed with
     * Boolean.valueOf, so only "true" in any letter case gives true, and null or any other text
     * gives false.
     */
    public static Intent createIntent(Context context, String wishId, double existMoney, String accessFirstTime, String saveMoneyFull) {
        Intent intent = new Intent(context, WishDetailActivity.class);
        intent.putExtra(PARAM_WISH_ID, wishId);
        // read back as a string when the wish is loaded by id
        intent.putExtra(PARAM_EXIST_MONEY, String.valueOf(existMoney));
        intent.putExtra(PARAM_ACCESS_FIRST_TIME, accessFirstTime);
        intent.putExtra(PARAM_SAVE_MONEY_FULL, saveMoneyFull);
        return intent;
    }

    private Wish wish;
    private double existMoney;
    private View container;
    private WishChargeAdapter chargeAdapter;
    private boolean accessFirstTime, saveMoneyFull;

    @Override
    protected boolean isSkinEnabled() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wish_detail);
        readIntentParams(getIntent());
        // A WishParam carries a new saved amount and whether the goal was just filled. A
        // WishItemParam carries a replacement wish. Both run initPage again so the views and the
        // adapter are rebuilt from the new state; other event types are ignored.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object object) {
                if (object instanceof WishParam) {
                    WishParam param = (WishParam) object;
                    existMoney = param.wishData.getMoney();
                    // The event's own flag drives the transition here. The saveMoneyFull field has
                    // already been cleared by the first initViews, so the initPage call that
                    // follows does not launch the success screen a second time.
                    playSuccessTransition(param.selected);
                    initPage();
                } else if (object instanceof WishItemParam) {
                    WishItemParam wishItemParam = (WishItemParam) object;
                    wish = wishItemParam.wish;
                    initPage();
                }
            }
        }));
    }

    /**
     * With a parcelable present, the page is built synchronously. Otherwise the wish is queried by
     * id and the page is built only in the callback, so wish stays null until then. An empty
     * result or a query error shows a toast and finishes the activity.
     */
    private void readIntentParams(final Intent intent) {
        final Wish w = intent.getParcelableExtra(PARAM_WISH);
        if (w == null) {
            String wishId = intent.getStringExtra(PARAM_WISH_ID);
            addSubscription(DaoManager2.getInstance().getWishDao().queryWishById(this, wishId)
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<Optional<Wish>>() {
                                @Override
                                public void accept(Optional<Wish> wishOptional) throws Exception {
                                    if (!wishOptional.isPresent()) {
                                        showToast("心愿不存在或已删除");
                                        finish();
                                        return;
                                    }
                                    wish = wishOptional.get();
                                    // The amount was written with String.valueOf by the id-based
                                    // createIntent, so parsing it back gives the same double.
                                    existMoney = Double.valueOf(intent.getStringExtra(PARAM_EXIST_MONEY));
                                    accessFirstTime = Boolean.valueOf(intent.getStringExtra(PARAM_ACCESS_FIRST_TIME));
                                    saveMoneyFull = Boolean.valueOf(intent.getStringExtra(PARAM_SAVE_MONEY_FULL));
                                    initPage();
                                }
                            },
                            new Consumer<Throwable>() {
                                @Override
                                public void accept(Throwable throwable) throws Exception {
                                    showToast("读取失败");
                                    finish();
                                }
                            }));
        } else {
            wish = w;
            existMoney = intent.getDoubleExtra(PARAM_EXIST_MONEY, 0);
            accessFirstTime = intent.getBooleanExtra(PARAM_ACCESS_FIRST_TIME, false);
            saveMoneyFull = intent.getBooleanExtra(PARAM_SAVE_MONEY_FULL, false);
            initPage();
        }
    }

    /**
     * The order matters. initViews sets container, which bindWishInfo reads its views from, and it
     * creates the chargeAdapter that loadCharges fills. Each run creates a fresh adapter, so
     * charges loaded before a rerun are dropped and then loaded again.
     */
    private void initPage() {
        initViews();
        bindWishInfo();
        loadCharges();
    }

    /**
     * Same null guard as bindWishInfo. It covers reruns and any call made before the id lookup has
     * set the wish.
     */
    private void initViews() {
        if (wish == null) {
            logger.d("wish is null");
            finish();
            return;
        }
        container = findViewById(R.id.container);
        Toolbar toolbar = ViewCache.findCachedView(container, R.id.toolbar);
        setSupportActionBar(toolbar);
        ListView wishChargeList = ViewCache.findCachedView(container, R.id.wish_charge_list);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) wishChargeList.getLayoutParams();
        // In-progress wishes show the save/withdraw bar at the bottom, so the list gets a 50dp
        // bottom margin to stay clear of it. Finished or terminated wishes get only 10dp.
        if (isInProgress()) {
            layoutParams.setMargins(0, 0, 0, AppUtils.dpToPx(this, 50));
        } else {
            layoutParams.setMargins(0, 0, 0, AppUtils.dpToPx(this, 10));
        }

        wishChargeList.setLayoutParams(layoutParams);
        chargeAdapter = new WishChargeAdapter(this, wish, existMoney);
        wishChargeList.setAdapter(chargeAdapter);
        View bottomLine = ViewCache.findCachedView(container, R.id.bottom_line);
        LinearLayout drawSaveMoneyBtn = ViewCache.findCachedView(container, R.id.draw_save_money);
        TextView drawMoney = ViewCache.findCachedView(container, R.id.draw_money);
        TextView saveMoney = ViewCache.findCachedView(container, R.id.save_money);
        View line = ViewCache.findCachedView(container, R.id.line);
        // The withdraw button appears only when some money has been saved, that is, when
        // existMoney is greater than 0.
        drawMoney.setVisibility(existMoney > 0 ? View.VISIBLE : View.GONE);
        drawSaveMoneyBtn.setVisibility(isInProgress() ? View.VISIBLE : View.GONE);
        bottomLine.setVisibility(isInProgress() ? View.VISIBLE : View.GONE);
        int colorPrimary = AppUtils.getThemeColor(this, R.color.text_primary);
        int colorThird = AppUtils.getThemeColor(this, R.color.text_third);
        int white = AppUtils.getThemeColor(this, R.color.white);
        // An in-progress wish whose saved amount has reached the target shows both buttons as
        // primary-colored text on white, with the divider line between them. Every other case
        // mutes the withdraw text and shows save as white text on a third-tier fill. For example,
        // with a target of 1000, a saved amount of 1000 takes the first branch and 999.99 takes
        // the second.
        if (isInProgress() && existMoney >= wish.getWishMoney()) {
            drawMoney.setTextColor(colorPrimary);
            saveMoney.setTextColor(colorPrimary);
            drawMoney.setBackgroundColor(white);
            saveMoney.setBackgroundColor(white);
            line.setVisibility(View.VISIBLE);
        } else {
            drawMoney.setTextColor(colorThird);
            drawMoney.setBackgroundColor(white);
            saveMoney.setTextColor(Color.WHITE);
            saveMoney.setBackgroundColor(colorThird);
            line.setVisibility(View.GONE);
        }
        TextView editWish = ViewCache.findCachedView(container, R.id.edit_wish);
        // The same view edits in-progress wishes and deletes finished or terminated ones. onClick
        // branches on isInProgress in the same way, so the label and the action always match.
        editWish.setText(isInProgress() ? "编辑" : "删除");
        editWish.setOnClickListener(this);
        // The guide appears at most once per screen: showGuideDialog clears accessFirstTime, so
        // later reruns of initViews skip it.
        if (accessFirstTime) {
            showGuideDialog();
        }
        playSuccessTransition(saveMoneyFull);
        // Cleared after the first call so that reruns of initPage from events do not relaunch the
        // success screen.
        saveMoneyFull = false;
        ViewCache.findCachedView(container, R.id.draw_money).setOnClickListener(this);
        ViewCache.findCachedView(container, R.id.save_money).setOnClickListener(this);
        ViewCache.findCachedView(container, R.id.wish_done).setOnClickListener(this);
    }

    private void showGuideDialog() {
        // The dialog is anchored bottom-center and lifted 50dp. That is the same height used for
        // the list's bottom margin on in-progress wishes. Its background is a ShadowBubbleDrawable
        // in white with a radius of 30.
        Dialog dialog = new Dialog(asContext(), R.style.dialog_transparent);
        dialog.setContentView(R.layout.view_guide_save_money_dialog);
        int backgroundColor = ContextCompat.getColor(asContext(), R.color.white);
        int borderColor = ContextCompat.getColor(asContext(), R.color.divider);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.y = AppUtils.dpToPx(asContext(), 50);
        window.setAttributes(params);
        int radius = 30;
        window.setBackgroundDrawable(new ShadowBubbleDrawable(asContext(), backgroundColor, radius, false));
        dialog.show();
        accessFirstTime = false;
    }

    private void bindWishInfo() {
        if (wish == null) {
            logger.d("wish is null");
            finish();
            return;
        }
        ImageView wishImage = ViewCache.findCachedView(container, R.id.wish_image);
        TextView wishName = ViewCache.findCachedView(container, R.id.wish_name);
        View flWishDone = ViewCache.findCachedView(container, R.id.fl_wish_done);
        TextView status = ViewCache.findCachedView(container, R.id.wish_status);
        TextView targetMoney = ViewCache.findCachedView(container, R.id.target_money);
        TextView existingMoney = ViewCache.findCachedView(container, R.id.existing_money);
        final WishProgressView progress = ViewCache.findCachedView(container, R.id.wish_progress);
        String ivBackground = wish.getWishImage();
        if (isLocalImage(ivBackground)) {
            wishImage.setImageDrawable(AppUtils.getDrawableByName(this, ivBackground));
        } else {
            Picasso.with(this)
                    .load(ImageUtil.getWishImageUri(this, ivBackground))
                    .placeholder(R.drawable.wish_image_def)
                    .into(wishImage);
        }
        wishName.setText(wish.getWishName());
        // The goal counts as reached when the saved amount equals or exceeds the target.
        boolean reachGoal = existMoney >= wish.getWishMoney();
        // Status 0 shows the in-progress label, and the done-button frame appears only once the
        // goal is reached. Status 1 reads as over-completed only when the saved amount is strictly
        // above the target; for example, with a target of 500, a saved amount of 500 gives the
        // plain completed label and 600 gives over-completed. Any other status shows the
        // terminated label.
        if (wish.getStatus() == 0) {
            flWishDone.setVisibility(reachGoal ? View.VISIBLE : View.GONE);
            status.setText("进行中");
        } else {
            flWishDone.setVisibility(View.GONE);
            if (wish.getStatus() == 1) {
                status.setText(existMoney > wish.getWishMoney() ? "超额完成" : "已完成");
            } else {
                status.setText("已终止");
            }
        }
        String strTargetMoney = AppUtils.formatMoneyWithSeparator(wish.getWishMoney());
        String strExistingMoney = AppUtils.formatMoneyWithSeparator(existMoney);
        targetMoney.setText(String.format("目标金额：%s", strTargetMoney));
        existingMoney.setText(String.format("已存入：%s", strExistingMoney));
        // The progress value and its animation are applied 100 ms later on the UI handler, not
        // inline with the rest of the binding.
        JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The ratio is capped at 1 so overfilled wishes draw a full bar. For example,
                // 250/500 gives 0.5, while 750/500 gives 1.5, which is clamped to 1. A zero target
                // with a positive amount gives infinity, which is also clamped to 1.
                float percent = (float) (existMoney / wish.getWishMoney());
                percent = percent > 1 ? 1 : percent;
                progress.setProgress(percent);
                progress.startProgressAnimation();
            }
        }, 100);
    }


    private boolean isLocalImage(String ivBackground) {
        return ivBackground.startsWith(WISH_IMAGE_PREFIX);
    }

    /**
     * Builds a solid shape in the given theme color, with the corner radius given in dp and
     * converted to pixels.
     */
    private GradientDrawable buildRoundedDrawable(int colorResId, int radius) {
        int color = AppUtils.getThemeColor(this, colorResId);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(AppUtils.dpToPx(asContext(), radius));
        return drawable;
    }

    /**
     * Queries the charges for the current wish id on a worker thread. The results are appended
     * with addItems(..., false) to the adapter made by the latest initViews.
     */
    private void loadCharges() {
        addSubscription(DaoManager2.getInstance().getWishChargeDao().queryWishCharges(this, wish.getWishId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<WishCharge>>() {
                    @Override
                    public void accept(List<WishCharge> wishCharges) throws Exception {
                        chargeAdapter.addItems(wishCharges, false);
                    }
                }));
    }

    /**
     * Success requires at least one affected row. In that case a toast is shown, WishItemParam
     * with code 2 is posted so listeners can drop the wish, and the screen closes. doDelaySync
     * runs whether or not a row was deleted.
     */
    private void deleteWish() {
        addSubscription(DaoManager2.getInstance().getWishDao().deleteWish(this, wish, JZApp.getCurrentUser().getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            showToast("删除成功");
                            JZApp.getEBus().post(new WishItemParam(wish, 2));
                            finish();
                        }
                        JZApp.doDelaySync();
                    }
                }));
    }

    /**
     * The end date (today, formatted yyyy-MM-dd) and status 1 are set on the in-memory wish before
     * the update runs. The finish screen opened on success therefore gets the new end date it uses
     * for its day count.
     */
    private void finishWish() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        wish.setEndDate(dateFormat.format(new Date()));
        wish.setStatus(1);
        addSubscription(DaoManager2.getInstance().getWishDao().updateWish(this, wish, JZApp.getCurrentUser().getUserId())
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer integer) throws Exception {
                        if (integer > 0) {
                            showToast("心愿已完成");
                            startActivity(WishFinishActivity.createIntent(asContext(), wish));
                            JZApp.getEBus().post(new WishItemParam(wish, 1));
                        }
                        JZApp.doDelaySync();
                    }
                }));
    }

    /**
     * Does nothing unless the flag is set. Otherwise it dims the window to 0.7 alpha, hides the
     * done button and sets transitionPending. It then starts WishSuccessActivity with iv_success
     * as the shared element, under the transition name from the string resource.
     */
    private void playSuccessTransition(boolean saveMoneyFull) {
        if (saveMoneyFull) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 0.7f;
            getWindow().setAttributes(lp);
            View done = findViewById(R.id.wish_done);
            done.setAlpha(0);
            transitionPending = true;
            View view = findViewById(R.id.iv_success);
            Intent intent = new Intent(asContext(), WishSuccessActivity.class);
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(asContext(), view, getResources().getString(R.string.t_event_success));
            ActivityCompat.startActivity(asContext(), intent, options.toBundle());
        }

    }

    @Override
    protected void onResume() {
        // This runs before super.onResume. It restores full window opacity and makes the done
        // button visible again, and only once per launched transition.
        if (transitionPending) {
            View done = findViewById(R.id.wish_done);
            done.setAlpha(1f);
            ViewCompat.animate(done).alpha(0f).alpha(1f).setDuration(200L).start();
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.alpha = 1.0f;
            getWindow().setAttributes(lp);
            transitionPending = false;
        }
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_wish:
                if (isInProgress()) {
                    startActivity(AddWishActivity.createIntent(this, wish));
                } else {
                    deleteWish();
                }
                break;
            case R.id.wish_done:
                finishWish();
                break;
            case R.id.draw_money:
                // Withdraw and save open the same activity and differ only in the boolean: false
                // here, true for save. This class name is passed as the last argument to both.
                startActivity(WishSaveMoneyActivity.createIntent(this, wish, existMoney, null, false, WishDetailActivity.class.getName()));
                break;
            case R.id.save_money:
                startActivity(WishSaveMoneyActivity.createIntent(this, wish, existMoney, null, true, WishDetailActivity.class.getName()));
                break;
            default:
                break;
        }
    }

    /**
     * Status 0 is the in-progress state, matching the labels chosen in bindWishInfo.
     */
    private boolean isInProgress() {
        return wish.getStatus() == 0;
    }
}
