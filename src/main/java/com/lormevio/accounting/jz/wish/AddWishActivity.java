package com.lormevio.accounting.jz.wish;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.db.Wish;
import com.lormevio.accounting.event.WishItemParam;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.remind.AddRemindActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;

import java.util.UUID;

/**
 * Creates a savings wish (name, target amount, picture, optional reminder), or edits the one given
 * by createIntent.
 */
public class AddWishActivity extends BaseActivity implements View.OnClickListener {

    private static final String EXTRA_WISH = "PARAM_WISH";
    private static final int REQUEST_IMAGE = 0x31;
    private static final int REQUEST_REMIND = 0x32;

    private Wish wish;
    private boolean isEditMode;

    public static Intent createIntent(Context context, @Nullable Wish wish) {
        Intent intent = new Intent(context, AddWishActivity.class);
        intent.putExtra(EXTRA_WISH, wish);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_wish);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        wish = getIntent().getParcelableExtra(EXTRA_WISH);
        isEditMode = wish != null;
        if (!isEditMode) {
            wish = new Wish(UUID.randomUUID().toString());
            wish.setUserId(JZApp.getCurrentUserId());
            // the list and detail screens show a bundled picture by name until one is chosen
            wish.setWishImage("wish_image_def");
        } else {
            ((EditText) findViewById(R.id.wish_name)).setText(wish.getWishName());
            ((EditText) findViewById(R.id.wish_money)).setText(AppUtils.formatMoney(wish.getWishMoney()));
        }
        setTitle(isEditMode ? "编辑心愿" : "添加心愿");
        findViewById(R.id.wish_image).setOnClickListener(this);
        findViewById(R.id.wish_remind).setOnClickListener(this);
        findViewById(R.id.wish_save).setOnClickListener(this);
        refreshViews();
    }

    private void refreshViews() {
        ((TextView) findViewById(R.id.wish_image)).setText(TextUtils.isEmpty(wish.getWishImage()) ? "选择图片" : "已选图片");
        Remind remind = wish.getRemind();
        ((TextView) findViewById(R.id.wish_remind)).setText(remind == null || remind.getStartDate() == null
                ? "设置提醒" : DateUtils.formatDate(remind.getStartDate()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.wish_image:
                startActivityForResult(WishImageSelectActivity.newIntent(this), REQUEST_IMAGE);
                break;
            case R.id.wish_remind:
                startActivityForResult(AddRemindActivity.createIntent(this, wish.getRemind(), false, "心愿提醒", -1L,
                        AddWishActivity.class.getName()), REQUEST_REMIND);
                break;
            case R.id.wish_save:
                save();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null) return;
        if (requestCode == REQUEST_IMAGE) {
            wish.setWishImage(data.getStringExtra(WishImageSelectActivity.EXTRA_PARAM_IMAGE_PATH));
        } else if (requestCode == REQUEST_REMIND) {
            wish.setRemind((Remind) data.getParcelableExtra("PARAM_REMIND"));
            if (wish.getRemind() != null) // null when the reminder was deleted in the editor
                wish.getRemind().setType(5); // reminder type 5 is for wishes
        }
        refreshViews();
    }

    private void save() {
        String name = ((EditText) findViewById(R.id.wish_name)).getText().toString().trim();
        if (TextUtils.isEmpty(name)) {
            showToast("请输入心愿名称");
            return;
        }
        double money;
        try {
            money = Double.valueOf(((EditText) findViewById(R.id.wish_money)).getText().toString().trim());
        } catch (NumberFormatException e) {
            money = 0.0;
        }
        if (money <= 0) {
            showToast("请输入有效金额");
            return;
        }
        wish.setWishName(name);
        wish.setWishMoney(money);
        String userId = JZApp.getCurrentUserId();
        Single<Integer> save = isEditMode
                ? DaoManager2.getInstance().getWishDao().updateWish(this, wish, userId)
                : DaoManager2.getInstance().getWishDao().insertWish(this, wish, userId);
        addSubscription(save.compose(JZApp.<Integer>workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    @Override
                    public void accept(Integer result) throws Exception {
                        if (result > 0) {
                            showToast("保存成功");
                            JZApp.getEBus().post(new WishItemParam(wish, 0));
                            JZApp.doDelaySync();
                            finish();
                        } else {
                            showToast("保存失败");
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("save wish failed->", throwable);
                        showToast("保存失败");
                    }
                }));
    }
}
