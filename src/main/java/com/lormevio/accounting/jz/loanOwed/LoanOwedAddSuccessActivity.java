/*
 * Shows the confirmation page after a loan or debt is added. The intent's boolean flag picks the
 * title and the ad scene; loaded ads fill the ad view, and an empty result shows a placeholder
 * instead. Leaving the page by the finish button or the back key goes through onBackPressed, which
 * opens the detail page of the new record.
 */
package com.lormevio.accounting.jz.loanOwed;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.advert.AdManager;
import com.lormevio.accounting.ad.model.AdTemplate;
import com.lormevio.accounting.ad.view.AdView;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.Optional;

import java.util.List;

/**
 * 借出款/欠款添加成功页面
 */

public class LoanOwedAddSuccessActivity extends BaseActivity {

    private static final String EXTRA_IS_LOAN_TYPE = "PARAM_IS_LOAN_TYPE";

    private static final String EXTRA_LOAN_OWED_ID = "PARAM_LOAN_OWED_ID";

    public static Intent newIntent(Context context, String loanOwedId, boolean isLoanType) {
        Intent intent = new Intent(context, LoanOwedAddSuccessActivity.class);
        intent.putExtra(EXTRA_IS_LOAN_TYPE, isLoanType);
        intent.putExtra(EXTRA_LOAN_OWED_ID, loanOwedId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_loan_owed_add_success);

        // Defaults to true when the extra is missing, so such an intent is treated as a loan.
        final boolean isLoanType = getIntent().getBooleanExtra(EXTRA_IS_LOAN_TYPE, true);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle(isLoanType ? "借出款" : "欠款");

        final AdView adView = (AdView) findViewById(R.id.ad_loan_create_ok);
        final View noAdView = findViewById(R.id.ad_loan_create_none);
        // Scene sent to AdManager; sceneName is the final copy the subscriber hands to showAds.
        String scene = isLoanType ? "complete_loan" : "complete_debt";
        final String sceneName = scene;

        addSubscription(AdManager.loadAds(scene).compose(JZApp.<Optional<List<AdTemplate>>>workerIOThreadChange())
                .subscribe(new Consumer<Optional<List<AdTemplate>>>() {
                    @Override
                    public void accept(Optional<List<AdTemplate>> adTemplates) throws Exception {
                        onResult(adTemplates);
                    }

                    public void onResult(Optional<List<AdTemplate>> adTemplates) throws Exception {

                        // A present list shows the ads and hides the placeholder; an empty
                        // Optional hides the ad view and shows the placeholder.
                        if (adTemplates.isPresent()) {
                            adView.showAds(adTemplates.orNull(), sceneName);
                            noAdView.setVisibility(View.GONE);
                        } else {
                            adView.setVisibility(View.GONE);
                            noAdView.setVisibility(View.VISIBLE);
                        }
                    }
                }));

        // The finish button reuses onBackPressed so both ways out lead to the detail page.
        findViewById(R.id.finish).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        String loanOwedId = getIntent().getStringExtra(EXTRA_LOAN_OWED_ID);
        boolean isLoanType = getIntent().getBooleanExtra(EXTRA_IS_LOAN_TYPE, true);
        // Maps the flag to the type code LoanOwedDetailActivity takes: loan gives 0, debt gives 1,
        // matching the type 0 that isLendType checks on the change page.
        int type = isLoanType ? 0 : 1;
        startActivity(LoanOwedDetailActivity.newIntent(asContext(), loanOwedId, type));
    }
}
