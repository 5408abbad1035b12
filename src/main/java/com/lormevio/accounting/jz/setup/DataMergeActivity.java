/*
 * Merges data recorded without login into the current account over a date range the user picks. On
 * creation it restores any saved range, then asynchronously looks up the current user's earliest
 * charge date. That date becomes both the lower bound for the date pickers and the default start.
 * Tapping the start or end field opens a range picker whose result updates startDate and endDate.
 * Tapping merge hands the range to SyncService, and the progress dialog stays up until a FlagParam
 * event on the app event bus reports success or failure.
 */
package com.lormevio.accounting.jz.setup;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.event.FlagParam;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.util.Optional;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

public class DataMergeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Both pickers share this code, and each result can carry both dates, so one code is enough.
     */
    private static final int REQUEST_CODE_PICK_SEGMENT = 0x124;

    private View rootView;

    /**
     * Null until the earliest charge date loads or the user picks one; merging is refused while it
     * is null.
     */
    private Date startDate;
    /**
     * May stay null: it is passed to the merge as is, and the end field then keeps its layout
     * text.
     */
    private Date endDate;
    /**
     * The lower bound handed to the pickers. It is replaced by the earliest charge date on a
     * successful load, or by a fixed fallback when the load fails.
     */
    private Date minDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_merge);
        setupViews();
        // Defaulting to now before restoring means a bundle without a saved bound still leaves
        // one.
        minDate = new Date();
        if (savedInstanceState != null) {
            // -1 marks a key missing from the bundle, so a missing start or end stays null and
            // minDate keeps the current time.
            long tStartDate = savedInstanceState.getLong("mStartDate", -1);
            long tEndDate = savedInstanceState.getLong("mEndDate", -1);
            long tMinDate = savedInstanceState.getLong("mMinDate", -1);
            startDate = tStartDate == -1 ? null : new Date(tStartDate);
            endDate = tEndDate == -1 ? null : new Date(tEndDate);
            minDate = tMinDate == -1 ? minDate : new Date(tMinDate);
        }
        // Runs even after a restore, so once the query succeeds, a restored startDate is replaced
        // by the earliest charge date.
        loadStartDate();
        // Only FlagParam events are handled here; every other bus event is ignored.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof FlagParam) {
                    if (((FlagParam) o).enabled) {
                        showToast("合并成功");
                    } else {
                        showToast("合并失败");
                    }
                    dismissProgressDialog();
                }
            }
        }));
    }

    private void loadStartDate() {
        showProgressDialog();
        // Non-cancelable, so the date fields can't be used before minDate and startDate reflect
        // the stored charges.
        setProgressCancelable(false);
        // Chains two queries: first the current user, then that user's charge dates. The resulting
        // Optional is empty when the user has no charges.
        addSubscription(DaoManager2.getInstance().getUserDao()
                .queryCurrentUser(asContext())
                .flatMap(new Function<User, Single<Optional<Date>>>() {
                    @Override
                    public Single<Optional<Date>> apply(User user) throws Exception {
                        return querStartDate(user);
                    }

                    public Single<Optional<Date>> querStartDate(User user) {
                        return DaoManager2.getInstance().getUserChargeDao()
                                .queryChargeDates(asContext(), user.getUserId(), null, null, true);
                    }
                })
                .compose(JZApp.<Optional<Date>>workerSThreadChange())
                .subscribe(new Consumer<Optional<Date>>() {
                               @Override
                               public void accept(Optional<Date> dateOptional) throws Exception {
                                   applyStartDateResult(dateOptional);
                               }

                               public void applyStartDateResult(Optional<Date> dateOptional) throws Exception {
                                   // Example: if the first charge falls on some day, minDate and
                                   // startDate both become that day and the start field shows it
                                   // in the locale's long format. The end field is left alone
                                   // while endDate is null.
                                   if (dateOptional.isPresent()) {
                                       minDate = dateOptional.get();
                                       startDate = minDate;
                                       showDateRange(startDate, endDate);
                                   } else {
                                       // An empty result leaves startDate null, so the merge
                                       // button keeps asking for a start time.
                                       showToast("未登录账户上还没有流水，不用合并啦");
                                   }
                                   dismissProgressDialog();
                               }
                           }
                        , new Consumer<Throwable>() {
                            @Override
                            public void accept(Throwable throwable) throws Exception {
                                handleLoadError(throwable);
                            }

                            public void handleLoadError(Throwable throwable) throws Exception {
                                dismissProgressDialog();
                                // The deprecated constructor takes the year minus 1900 and a
                                // zero-based month, giving the first day of that year in local
                                // time as the pickers' lower bound.
                                minDate = new Date(2016 - 1900, 0, 1);
                                logger.error("loadUserAccountStartDate failed!", throwable);
                            }
                        }
                ));
    }

    private void setupViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        rootView = findViewById(R.id.rootview);
        TextView startView = (TextView) ViewCache.findCachedView(rootView, R.id.start_time);
        TextView endView = (TextView) ViewCache.findCachedView(rootView, R.id.end_time);

        startView.setOnClickListener(this);
        endView.setOnClickListener(this);
        findViewById(R.id.start_merge).setOnClickListener(this);
    }

    private void showDateRange(Date start, Date end) {
        TextView startView = (TextView) ViewCache.findCachedView(rootView, R.id.start_time);
        TextView endView = (TextView) ViewCache.findCachedView(rootView, R.id.end_time);
        DateFormat df = DateFormat.getDateInstance(DateFormat.LONG, Locale.getDefault());
        // A null argument leaves that field's current text, so a missing date never clears a date
        // already shown.
        if (start != null) {
            startView.setText(df.format(start));
        }
        if (end != null) {
            endView.setText(df.format(end));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_PICK_SEGMENT && resultCode == RESULT_OK) {
            // A missing extra comes back as -1 and keeps the current value. For example, a result
            // with only RESULT_START_DATE changes startDate and keeps endDate.
            long tStartDate = data.getLongExtra("RESULT_START_DATE", -1);
            long tEndDate = data.getLongExtra("RESULT_END_DATE", -1);
            startDate = tStartDate == -1 ? startDate : new Date(tStartDate);
            endDate = tEndDate == -1 ? endDate : new Date(tEndDate);
            showDateRange(startDate, endDate);
        }
        // Called for every result, including cancelled picks and other request codes.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.start_merge:
                if (startDate == null) {
                    showToast("请选择开始时间");
                    return;
                }
                showProgressDialog();
                // endDate may still be null here and is passed on unchanged.
                SyncService.startMergeNoLoginUserData(this, JZApp.getCurrentUser().getUserId(), false, startDate, endDate);
                break;
            case R.id.start_time:
                if (minDate == null) {
                    showToast("数据读取中，请稍后...");
                    return;
                }
                // The picker is bounded below by minDate, with -1 as the second bound because no
                // start is fixed for this field.
                startActivityForResult(DataExportSegmentPickActivity.createIntent(this, minDate.getTime(), -1), REQUEST_CODE_PICK_SEGMENT);
                break;
            case R.id.end_time:
                if (minDate == null) {
                    showToast("数据读取中，请稍后...");
                    return;
                }
                // For the end field, the current start is passed as the second bound when one is
                // set; otherwise -1 is passed, as for the start field.
                startActivityForResult(DataExportSegmentPickActivity.createIntent(this, minDate.getTime(), startDate == null ? -1 : startDate.getTime()), REQUEST_CODE_PICK_SEGMENT);
                break;
        }
    }
}
