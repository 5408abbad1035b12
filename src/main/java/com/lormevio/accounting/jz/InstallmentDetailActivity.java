/*
 * Shows one credit card installment charge: the month it belongs to, its amount, the installment
 * total and rate, which period it is, its date and its account, plus an edit button. onCreate
 * reads the charge id, and loadInstallmentDetail fetches the CreditRepayment and the UserCharge
 * stored under that same id, pairs them and hands the pair to bindDetail. The period number comes
 * from monthsBetween, which counts calendar months from the repayment's apply date to the charge
 * date. A missing id closes the screen at once, and a load error is logged and shown as a toast.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.DataManager;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.ui.JZImageView;

import e.d.c_2;
import e.d.q;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class InstallmentDetailActivity extends BaseActivity {
    /**
     * The same charge id is looked up in both the repayment service and the charge service.
     */
    public static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";
    private View rootView;

    public static Intent createIntent(Context context, String chargeId) {
        Intent intent = new Intent(context, InstallmentDetailActivity.class);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installment_detail);
        initViews();
        // The views must be found before loading, because the success callback writes into
        // rootView.
        loadInstallmentDetail(getIntent().getStringExtra(EXTRA_CHARGE_ID));
    }

    private void initViews() {
        rootView = findViewById(R.id.container_view);
        setSupportActionBar((Toolbar) ViewFinder.find(rootView, R.id.toolbar));
    }

    private void loadInstallmentDetail(final String chargeId) {
        // An empty or missing id closes the screen with nothing shown.
        if (TextUtils.isEmpty(chargeId)) {
            finish();
        } else {
            addSubscription(DataManager.getInstance().getCreditRepaymentService().getCreditRepaymentByChargeId(this, chargeId)
                    .b(DataManager.getInstance().getUserChargeService().getUserChargeById(this, chargeId), new q<CreditRepayment, UserCharge, Pair<CreditRepayment, UserCharge>>() {
                        @Override
                        public Pair<CreditRepayment, UserCharge> a(CreditRepayment creditRepayment, UserCharge charge) {
                            return Pair.create(creditRepayment, charge);
                        }
                    }).a(JZApp.<Pair<CreditRepayment, UserCharge>>workerThreadChange()).b(new c_2<Pair<CreditRepayment, UserCharge>>() {
                        @Override
                        public void call(Pair<CreditRepayment, UserCharge> pair) {
                            bindDetail(pair);
                        }

                        private void bindDetail(Pair<CreditRepayment, UserCharge> pair) {
                            final CreditRepayment repayment = pair.first;
                            final UserCharge charge = pair.second;
                            TextView chargeMonth = ViewFinder.find(rootView, R.id.charge_month);
                            TextView chargeMoney = ViewFinder.find(rootView, R.id.charge_money);
                            TextView moneyRate = ViewFinder.find(rootView, R.id.money_rate);
                            TextView totalTimes = ViewFinder.find(rootView, R.id.total_times);
                            TextView currentTime = ViewFinder.find(rootView, R.id.current_time);
                            TextView date = ViewFinder.find(rootView, R.id.date);
                            TextView accountTypeName = ViewFinder.find(rootView, R.id.account_type_name);
                            JZImageView accountTypeIcon = ViewFinder.find(rootView, R.id.account_type_icon);

                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(repayment.getRepaymentMonth());
                            // Calendar months count from 0, so adding 1 gives the month number
                            // shown: a repayment month of March reads 3.
                            int repaymentMonth = calendar.get(Calendar.MONTH) + 1;
                            // Bill type "11" labels the charge as installment principal; any other
                            // bill type is labelled as the installment fee.
                            if (charge.getBillType().getId().equals("11")) {
                                chargeMonth.setText(String.format("%s月账单分期本金", repaymentMonth));
                            } else {
                                chargeMonth.setText(String.format("%s月账单分期手续费", repaymentMonth));
                            }
                            DecimalFormat format = new DecimalFormat("0.00");
                            chargeMoney.setText(format.format(charge.getMoney()));
                            // The rate is stored as a fraction and shown as a percent, so 0.006
                            // becomes 0.60 followed by %. The percent sign is passed as an
                            // argument because a bare % in the format string would be read as a
                            // conversion.
                            moneyRate.setText(String.format("分期金额%s元，手续费率%s%s", format.format(repayment.getRepaymentMoney()), format.format(repayment.getPoundageRate() * 100.0), "%"));

                            totalTimes.setText(String.format("%s期", repayment.getInstalmentCount()));
                            // The period number is one more than the months from apply date to
                            // charge date, so a charge in the apply month is period 1.
                            currentTime.setText(String.format("%s期", monthsBetween(repayment.getApplyDate(), charge.getDate()) + 1));
                            date.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(charge.getDate()));

                            accountTypeName.setText(charge.getFundAccount().getAccountName());
                            accountTypeIcon.setImageName(charge.getFundAccount().getIcon());

                            // The listener is attached only after a successful load, so the edit
                            // button does nothing before the data arrives.
                            ViewFinder.find(rootView, R.id.edit).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens the installment editor with the repayment's credit id
                                    // and this charge id, then finishes so going back from the
                                    // editor does not land on this screen.
                                    Intent intent = InstallmentActivity.createIntent(getApplicationContext(), repayment.getCreditExtra().getCreditId(), charge.getChargeId());
                                    startActivity(intent);
                                    finish();
                                }
                            });
                        }
                    }, new c_2<Throwable>() {
                        @Override
                        public void call(Throwable throwable) {
                            handleError(throwable);
                        }

                        private void handleError(Throwable throwable) {
                            // Errors from either lookup end here, and the screen stays open with
                            // whatever it already showed.
                            logger.d("getCreditRepaymentByChargeId failed->", throwable);
                            showToast("读取失败!");
                        }
                    })
            );
        }
    }

    /**
     * Counts calendar-month steps between two dates and ignores days. In the same year it returns
     * the month difference. Otherwise it adds the months left after the earlier month in its year,
     * the later month's number, and 12 for each full year between: November to February of the
     * next year gives 12 - 11 + 2 + 0 = 3.
     */
    private int monthsBetween(Date earlier, Date later) {
        Calendar calendar1 = Calendar.getInstance();
        Calendar calendar2 = Calendar.getInstance();
        calendar1.setTime(earlier);
        calendar2.setTime(later);
        int yearDiff = calendar2.get(Calendar.YEAR) - calendar1.get(Calendar.YEAR);
        if (yearDiff == 0) {
            return calendar2.get(Calendar.MONTH) - calendar1.get(Calendar.MONTH);
        }
        int monthDiff = 12 - (calendar1.get(Calendar.MONTH) + 1) + (calendar2.get(Calendar.MONTH) + 1) + (yearDiff - 1) * 12;
        return monthDiff;
    }
}
