/*
 * Shows the detail of one installment charge on a credit account. The charge id and account come
 * from the intent, and if the id is empty or the account missing, the screen just finishes.
 * Otherwise the repayment and the charge with that id are queried together and paired, and their
 * fields are written into cached views, with monthsBetween giving the period number. The edit
 * button hands the same account and charge id to the installment editor and closes this screen.
 */
package com.lormevio.accounting.jz.fundAccount;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.util.Pair;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.db.CreditRepayment;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.ui.JZImageView;
import com.g.a.SkinManager;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class InstallmentDetailActivity extends BaseActivity {

    /**
     * Id used to query both the repayment and the user charge.
     */
    public static final String EXTRA_CHARGE_ID = "PARAM_CHARGE_ID";

    public static final String EXTRA_ACCOUNT = "PARAM_ACCOUNT";

    private View container;

    /**
     * Both extras must be set, or onCreate ends the activity at once.
     */
    public static Intent createIntent(Context context, String chargeId, FundAccount account) {

        Intent intent = new Intent(context, InstallmentDetailActivity.class);
        intent.putExtra(EXTRA_CHARGE_ID, chargeId);
        intent.putExtra(EXTRA_ACCOUNT, account);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_installment_detail);

        // Toolbar setup also stores the container view that showDetail looks its views up from, so
        // it must run before the load.
        initToolbar();

        Intent intent = getIntent();
        String chargeId = intent.getStringExtra(EXTRA_CHARGE_ID);
        FundAccount account = intent.getParcelableExtra(EXTRA_ACCOUNT);
        loadInstallmentDetail(chargeId, account);
    }

    private void initToolbar() {

        container = findViewById(R.id.container_view);
        Toolbar toolbar = (Toolbar) ViewCache.findCachedView(container, R.id.toolbar);

        setSupportActionBar(toolbar);
    }


    private void loadInstallmentDetail(String chargeId, final FundAccount account) {

        if (!TextUtils.isEmpty(chargeId) && account != null) {

            // zipWith waits for both queries and emits one pair; an error from either one goes to
            // the error consumer.
            addSubscription(DaoManager2.getInstance().getCreditRepaymentDao()
                    .queryRepaymentById(this, chargeId)
                    .zipWith(DaoManager2.getInstance().getUserChargeDao()
                                    .queryChargeById(this, chargeId),
                    new BiFunction<Optional<CreditRepayment>, Optional<UserCharge>,
                            Pair<CreditRepayment, UserCharge>>() {
                        @Override
                        public Pair<CreditRepayment, UserCharge> apply(Optional<CreditRepayment> repaymentOptional, Optional<UserCharge> userChargeOptional) {
                            return Pair.create(repaymentOptional.get(), userChargeOptional.get());
                        }
                    })
                    .compose(JZApp.workerSThreadChange())
                    .subscribe(new Consumer<Pair<CreditRepayment, UserCharge>>() {
                        @Override
                        public void accept(Pair<CreditRepayment, UserCharge> creditRepaymentUserChargeP) throws Exception {
                            showDetail(creditRepaymentUserChargeP);
                        }

                        public void showDetail(Pair<CreditRepayment, UserCharge> cPair) {
                            CreditRepayment cRepayment = cPair.first;
                            final UserCharge userCharge = cPair.second;

                            TextView chargeMonth = (TextView) ViewCache.findCachedView(container, R.id.charge_month);
                            TextView money = (TextView) ViewCache.findCachedView(container, R.id.charge_money);
                            TextView rate = (TextView) ViewCache.findCachedView(container, R.id.money_rate);
                            TextView totalTimes = (TextView) ViewCache.findCachedView(container, R.id.total_times);
                            TextView currTime = (TextView) ViewCache.findCachedView(container, R.id.current_time);
                            TextView date = (TextView) ViewCache.findCachedView(container, R.id.date);
                            TextView typeName = (TextView) ViewCache.findCachedView(container, R.id.account_type_name);
                            JZImageView typeIcon = (JZImageView) ViewCache.findCachedView(container, R.id.account_type_icon);

                            Calendar cm = Calendar.getInstance();
                            cm.setTime(cRepayment.getRepaymentMonth());
                            // Calendar.MONTH is zero-based, so one is added for the label.
                            int month = cm.get(Calendar.MONTH) + 1;

                            // Bill id "11" selects the principal label; any other bill id selects
                            // the fee label.
                            if (userCharge.getBillId().equals("11")) {
                                chargeMonth.setText(String.format("%s月账单分期本金", month));
                            } else {
                                chargeMonth.setText(String.format("%s月账单分期手续费", month));
                            }

                            // Always two decimals, e.g. 12.5 shows as "12.50".
                            DecimalFormat df = new DecimalFormat("0.00");
                            money.setText(df.format(userCharge.getMoney()));

                            // The percent sign is passed as an argument because a bare one in the
                            // format string would be read as a conversion. A rate of 0.006 shows
                            // as "0.60%".
                            rate.setText(String.format("分期金额%s元，手续费率%s%s",
                                    df.format(cRepayment.getRepaymentMoney()),
                                    df.format(100.0 * cRepayment.getPoundageRate()),
                                    "%"));

                            totalTimes.setText(String.format("%s期", cRepayment.getInstalmentCount()));
                            // The period number counts calendar months from the apply date to the
                            // charge date, plus one, so a charge in the apply month is period 1.
                            currTime.setText(String.format("%s期", monthsBetween(cRepayment.getApplyDate(),
                                    userCharge.getDate()) + 1));
                            date.setText(new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA)
                                    .format(userCharge.getDate()));
                            typeName.setText(userCharge.getFundAccount().getAccountName());

                            String i =userCharge.getFundAccount().getIcon();
                            // With a skin applied, the icon is tinted with the theme's second text
                            // colour; otherwise it is drawn by name alone.
                            if (SkinManager.getInstance().isSkinApplied()) {
                                typeIcon.setImageState(new JZImageView.ImageStateBuilder().name(i)
                                        .color(AppUtils.getThemeColor(asContext(),
                                                R.color.skin_color_text_second)));
                            } else {
                                typeIcon.setImageName(i);
                            }

                            ViewCache.findCachedView(container, R.id.edit)
                                    .setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {

                                            Intent editIntent =
                                                    InstallmentActivity.newIntent(asContext(), null,
                                                            account, userCharge.getChargeId());

                                            // finish removes this detail screen, so leaving the
                                            // editor does not come back to it.
                                            startActivity(editIntent);
                                            finish();
                                        }
                                    });
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            showError(throwable);
                        }

                        // Logs the error and shows a toast; the screen stays open with its views
                        // unfilled.
                        public void showError(Throwable throwable) {

                            logger.d("getCreditRepaymentByChargeId failed->", throwable);
                            showToast("读取失败!");
                        }
                    }));
        } else
            finish();
    }

    /**
     * Counts month boundaries only, ignoring days. Within one year it is the month difference.
     * Across years it is the whole years between times 12, plus the months left after the start
     * month, plus the months up to the end month. Example: start in November and end in February
     * of the next year gives years 1, so 0*12 + (12 - 11) + 2 = 3. Within one year, an end month
     * before the start month gives a negative count.
     */
    private int monthsBetween(Date startdate, Date enddate) {
        int between = 0;
        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        startCal.setTime(startdate);
        endCal.setTime(enddate);
        int years = endCal.get(Calendar.YEAR) - startCal.get(Calendar.YEAR);
        if (years == 0) {
            between = endCal.get(Calendar.MONTH) - startCal.get(Calendar.MONTH);
        } else {
            between = (years - 1) * 12
                    + (12 - (startCal.get(Calendar.MONTH) + 1) +
                    (endCal.get(Calendar.MONTH) + 1));
        }
        return between;
    }
}
