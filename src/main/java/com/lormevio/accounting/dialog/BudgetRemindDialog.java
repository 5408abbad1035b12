/*
 * Shows a reminder dialog that tells the user how much of a weekly, monthly or yearly budget is
 * left, or by how much it has been overspent, with the amount drawn in the theme's third text
 * color. For the total budget (bill type "all") showRemind builds and sets the text at once. For a
 * category budget it first loads the category names through DaoManager2 as an RxJava stream and
 * builds the same kind of message inside the subscriber. Both paths write the shared
 * mRemindMessage field and then hand it to the remind_text view.
 */
package com.lormevio.accounting.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.BudgetOutData;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserBillType;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.AppUtils;

import java.util.List;

import io.reactivex.functions.Consumer;

public class BudgetRemindDialog extends Dialog {

    /**
     * Kept so the category branch of showRemind can pass it to loadBillTypesByKeys.
     */
    private Context context;
    /**
     * Rebuilt on every showRemind call, either synchronously or inside the subscriber, so it only
     * ever holds the most recent message.
     */
    private SpannableString mRemindMessage;

    public BudgetRemindDialog(Context context) {
        super(context, R.style.dialog2);

        this.context = context;
        setContentView(R.layout.view_budget_remind_dialog);
        setCanceledOnTouchOutside(true);

        // The close control and the image both do nothing but dismiss, and touching outside
        // cancels too, so none of the three paths reports back to the caller.
        findViewById(R.id.remind_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        findViewById(R.id.remind_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Only fills the text view and does not call show(). In the category case the text appears
     * once the query emits, so until then the view keeps whatever it held before.
     */
    public void showRemind(BudgetOutData budgetOutData) {
        TextView remindTextView = (TextView) findViewById(R.id.remind_text);
        int colorId = AppUtils.getThemeColor(getContext(), R.color.skin_color_text_third);

        int budgetType = budgetOutData.budget.getType();
        // Positive or zero means budget is left, negative means overspent. For example, a budget
        // of 500 with 620 spent gives -120 and picks the overspent template.
        double outMoney = budgetOutData.budget.getBudgetMoney() - budgetOutData.spentMoney;
        // Uses the absolute value so an overspend is shown without a minus sign: the -120 case is
        // formatted from 120.
        String tempStr = AppUtils.formatMoneyWithSeparator(Math.abs(
                budgetOutData.budget.getBudgetMoney() - budgetOutData.spentMoney));
        // 总预算
        if (budgetOutData.budget.getBillType().equals("all")) {
            // budgetType 0 fills the period slot with "周", 1 with "月", and any other value with
            // "年". The same mapping is repeated in the category branch.
            if (outMoney >= 0) {
                if (budgetType == 0) {
                    mRemindMessage = new SpannableString(
                            String.format(
                                    "亲爱的小主,本%s您只剩下%s元的预算了。\n\n养鱼要蓄水,省点儿花吧!", "周", tempStr));
                } else if (budgetType == 1) {
                    mRemindMessage = new SpannableString(
                            String.format(
                                    "亲爱的小主,本%s您只剩下%s元的预算了。\n\n养鱼要蓄水,省点儿花吧!", "月", tempStr));
                } else {
                    mRemindMessage = new SpannableString(
                            String.format(
                                    "亲爱的小主,本%s您只剩下%s元的预算了。\n\n养鱼要蓄水,省点儿花吧!", "年", tempStr));
                }
            } else {
                if (budgetType == 0) {
                    mRemindMessage = new SpannableString(
                            String.format("亲爱的小主,本%s您已超支%s元了。\n\n养鱼要蓄水,省点儿花吧!", "周", tempStr));
                } else if (budgetType == 1) {
                    mRemindMessage = new SpannableString(
                            String.format("亲爱的小主,本%s您已超支%s元了。\n\n养鱼要蓄水,省点儿花吧!", "月", tempStr));
                } else {
                    mRemindMessage = new SpannableString(
                            String.format("亲爱的小主,本%s您已超支%s元了。\n\n养鱼要蓄水,省点儿花吧!", "年", tempStr));
                }
            }
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(colorId);
            // Both total-budget templates put exactly twelve characters before the amount, so the
            // span starts at 12. It ends one past the amount to also color the "元" after it. A
            // 6-character tempStr colors indices 12 to 18.
            mRemindMessage.setSpan(colorSpan, 12, 12 + tempStr.length() + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            remindTextView.setText(mRemindMessage);
        } else {
            // The comma-separated keys stored on the budget become the keys passed to
            // loadBillTypesByKeys.
            String[] billTypes = budgetOutData.budget.getBillType().split(",");

            User user = JZApp.getCurrentUser();
            // Names are looked up for the current user and the current book only. The captured
            // text view, color and amounts are used later, when the subscriber runs.
            DaoManager2.getInstance().getUserBillTypeDao()
                    .loadBillTypesByKeys(context, user.getUserId(), user.getBooksType().getBooksId(), billTypes)
                    .compose(JZApp.<List<UserBillType>>workerSThreadChange())
                    .subscribe(new Consumer<List<UserBillType>>() {
                        @Override
                        public void accept(List<UserBillType> userBillTypes) throws Exception {
                            String typeNames;
                            // More than one type shows the first two names followed by "等", e.g.
                            // "餐饮,交通等". An empty list leaves the type names blank.
                            if (userBillTypes.size() > 1) {
                                typeNames = userBillTypes.get(0).getName() + "," + userBillTypes
                                        .get(1).getName() + "等";
                            } else if (userBillTypes.size() == 1) {
                                typeNames = userBillTypes.get(0).getName();
                            } else {
                                typeNames = "";
                            }

                            // Picks the template by the same outMoney sign and budgetType rules as
                            // the total-budget branch, with the category names added.
                            if (outMoney >= 0) {
                                if (budgetType == 0) {
                                    mRemindMessage = new SpannableString(
                                            String.format("亲爱的小主,您的%s分类预算--%s只剩下%s元了。\n\n养鱼要蓄水,省点儿花吧!", "周",
                                                    typeNames, tempStr));
                                } else if (budgetType == 1) {
                                    mRemindMessage = new SpannableString(
                                            String.format("亲爱的小主,您的%s分类预算--%s只剩下%s元了。\n\n养鱼要蓄水,省点儿花吧!", "月",
                                                    typeNames, tempStr));
                                } else {
                                    mRemindMessage = new SpannableString(
                                            String.format("亲爱的小主,您的%s分类预算--%s只剩下%s元了。\n\n养鱼要蓄水,省点儿花吧!", "年",
                                                    typeNames, tempStr));
                                }
                            } else {
                                if (budgetType == 0) {
                                    mRemindMessage = new SpannableString(
                                            String.format("亲爱的小主,您的%s分类预算--%s已超支%s元了。\n\n养鱼要蓄水,省点儿花吧!", "周",
                                                    typeNames, tempStr));
                                } else if (budgetType == 1) {
                                    mRemindMessage = new SpannableString(
                                            String.format("亲爱的小主,您的%s分类预算--%s已超支%s元了。\n\n养鱼要蓄水,省点儿花吧!", "月",
                                                    typeNames, tempStr));
                                } else {
                                    mRemindMessage = new SpannableString(
                                            String.format("亲爱的小主,您的%s分类预算--%s已超支%s元了。\n\n养鱼要蓄水,省点儿花吧!", "年",
                                                    typeNames, tempStr));
                                }
                            }
                            ForegroundColorSpan colorSpan = new ForegroundColorSpan(colorId);
                            // In these templates fifteen characters come before the names and
                            // three more ("只剩下" or "已超支") before the amount, giving 18 +
                            // typeNames.length(). With "餐饮,交通等" (6 characters) the amount starts
                            // at index 24.
                            mRemindMessage
                                    .setSpan(colorSpan, 18 + typeNames.length(), 18 + typeNames.length() + tempStr
                                                    .length() + 1,
                                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                            remindTextView.setText(mRemindMessage);
                        }
                    });
        }
    }
}
