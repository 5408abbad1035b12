/*
 * Collects an export request and sends it to the server so the user's records are mailed out. On
 * create it restores or defaults the start and end dates and starts a charge query whose date
 * becomes minDate, the earliest selectable day. Both dates are rendered through updateDateRange.
 * Taps open DataExportSegmentPickActivity for the date range, the export type dialog, or the book
 * and fund pickers; their results come back through onActivityResult and refreshExportSummary.
 * submitExport validates the email, dates and selection, joins the chosen ids and calls
 * sendChargeEmail; on success it saves the email as the user's last one and closes the screen.
 */
package com.lormevio.accounting.jz.setup;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.SingleObserver;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.dialog.ExportTypeDialog;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Logger2;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.Patterns;
import com.lormevio.accounting.jz.AddRecordActivity;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.NoticeActivity;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.service.DaoManager2;
import com.g.a.SkinManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;

/**
 * 导出数据
 */
public class DataExportActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes let onActivityResult tell the book picker's result from the fund picker's;
     * REQUEST_SELECT_DATES below does the same for the date range picker.
     */
    private static final int REQUEST_SELECT_BOOKS = 1061;
    private static final int REQUEST_SELECT_FUNDS = 1062;

    private static final int REQUEST_SELECT_DATES = 291;
    /**
     * Created on first use in showExportTypeDialog and reused for every later tap.
     */
    private ExportTypeDialog exportTypeDialog;
    /**
     * Lists returned by SelectBooksActivity and SelectFundsActivity, null until a pick returns.
     * Both survive a change of export type, and submitExport reads only the list matching
     * exportType.
     */
    private ArrayList<AccountBook> selectedBooks;
    private ArrayList<FundAccount> selectedFunds;
    /**
     * Export scope: 0 (the field default) exports all data, 1 the selected books, 2 the selected
     * fund accounts. The value is sent to the server unchanged and is set by the type dialog.
     */
    private int exportType;
    private Logger2 logger = new Logger2();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_export);
        // Today is the fallback lower bound until the charge query answers, so minDate is non-null
        // before any view or click handler reads it.
        minDate = new Date();
        // Saved dates use -1 for null (see onSaveInstanceState). startDateRestored records that a
        // start date survived the restart so the async query does not overwrite it.
        if (savedInstanceState != null) {
            long start = savedInstanceState.getLong("mStartDate");
            long end = savedInstanceState.getLong("mEndDate");
            long min = savedInstanceState.getLong("mMinDate");
            startDate = start == -1 ? null : new Date(start);
            startDateRestored = start != -1;
            endDate = end == -1 ? null : new Date(end);
            minDate = min == -1 ? minDate : new Date(min);
        } else {
            // A fresh screen starts with today for both ends; the query below may then move the
            // start back to minDate.
            startDate = new Date();
            endDate = new Date();
        }
        loadLatestChargeDate();
        // initViews must run before updateDateRange, which looks its views up under the rootView
        // set there.
        initViews();
        updateDateRange(startDate, endDate);
    }

    @Override
    public boolean isStatusBarTintEnabled() {
        // Tinting is used only above KitKat, that is API 20 and later; when true, initViews pads
        // the toolbar by the status bar height.
        return super.isStatusBarTintEnabled() && android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // -1 stands for a null date; onCreate maps it back to null, or to today for minDate.
        outState.putLong("mStartDate", startDate == null ? -1 : startDate.getTime());
        outState.putLong("mEndDate", endDate == null ? -1 : endDate.getTime());
        outState.putLong("mMinDate", minDate == null ? -1 : minDate.getTime());
        super.onSaveInstanceState(outState);
    }

    private Date startDate;
    private Date endDate;
    private View rootView;

    private void initViews() {
        rootView = findViewById(R.id.rootView);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (isStatusBarTintEnabled()) {
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        setSupportActionBar(toolbar);

        findViewById(R.id.commit).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.start_time).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.end_time).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.take_account).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.notice).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.tv_export_type).setOnClickListener(this);
        ViewCache.findCachedView(rootView, R.id.tv_export_ids).setOnClickListener(this);

        // Prefills the address saved after the last successful export and puts the cursor at its
        // end.
        EditText emailAddress = (EditText) ViewCache.findCachedView(rootView, R.id.email_address);
        User user = JZApp.getCurrentUser();
        UserExtra ue = user.getUserExtra();
        emailAddress.setText(ue.getLastEmail());
        emailAddress.setSelection(emailAddress.length());
    }

    private Date minDate;
    private boolean startDateRestored;

    /**
     * 读取用户开始日期，以此为最早日期
     */
    private void loadLatestChargeDate() {
        User user = JZApp.getCurrentUser();
        // The progress dialog is dismissed in both the success and the error handler.
        showProgressDialog();
        addSubscription(DaoManager2.getInstance().getUserChargeDao().queryLatestChargeDate(this, user.getUserId(), null).compose(JZApp.workerSThreadChange()).subscribe(new Consumer<Optional<Date>>() {
            @Override
            public void accept(Optional<Date> dateOptional) throws Exception {
                // An absent date means the user has no records, so the empty view replaces the
                // form; a failed query does the same.
                showEmptyState(!dateOptional.isPresent());
                if (dateOptional.isPresent()) {
                    //选择的最早的覆盖的一天
                    minDate = dateOptional.get();
                    // A start date restored from saved state is kept; only a fresh screen moves
                    // its start to minDate.
                    if (!startDateRestored) {
                        startDate = dateOptional.get();
                    }
                    updateDateRange(startDate, endDate);
                }
                dismissProgressDialog();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                dismissProgressDialog();
                showEmptyState(true);
                logger.error("loadUserAccountStartDate failed!", throwable);
            }
        }));

    }

    /**
     * Exactly one of empty_list and content is visible after each call.
     */
    private void showEmptyState(boolean showEmpty) {
        View emptyView = ViewCache.findCachedView(rootView, R.id.empty_list);
        View contentView = ViewCache.findCachedView(rootView, R.id.content);
        if (showEmpty) {
            emptyView.setVisibility(View.VISIBLE);
            contentView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            contentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Stores the new range and shows each non-null end in the yyyy年MM月dd日 form; a null end leaves
     * its label's previous text. It then rebuilds the greeting line with minDate tinted in the
     * skin's third text color.
     */
    private void updateDateRange(Date start, Date end) {
        startDate = start;
        endDate = end;
        TextView startTime = (TextView) ViewCache.findCachedView(rootView, R.id.start_time);
        TextView endTime = (TextView) ViewCache.findCachedView(rootView, R.id.end_time);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);
        if (start != null) {
            startTime.setText(dateFormat.format(start));
        }
        if (end != null) {
            endTime.setText(dateFormat.format(endDate));
        }

        int skinColor = SkinManager.getInstance().getResources().getColor("skin_color_text_third");
        // minDate is non-null here, since onCreate sets it before the first call and only non-null
        // values replace it.
        String minDateDesc = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).format(minDate);
        SpannableStringBuilder dateDesc = new SpannableStringBuilder();
        dateDesc.append("亲爱的用户，您在");
        SpannableString min = new SpannableString(minDateDesc);
        min.setSpan(new ForegroundColorSpan(skinColor), 0, min.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        dateDesc.append(min);
        dateDesc.append("开启了记账之旅");
        TextView start_desc = (TextView) ViewCache.findCachedView(rootView, R.id.account_start_desc);
        start_desc.setText(dateDesc);
    }

    /**
     * Checks run in order: empty email, email pattern, missing dates, then an empty selection for
     * types 1 and 2. Each failure shows a toast and returns before any request is sent.
     */
    private void submitExport() {
        EditText emailText = (EditText) ViewCache.findCachedView(rootView, R.id.email_address);
        String email = emailText.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            emailText.setError("请输入邮箱地址");
            showToast("请输入邮箱地址");
            return;
        }
        Matcher matcher = Patterns.EMAIL.matcher(email);
        if (!matcher.matches()) {
            emailText.setError("邮箱格式不正确");
            showToast("邮箱格式不正确");
            return;
        }

        if (startDate == null || endDate == null) {
            showToast("请选择起始和结束时间");
            return;
        }
        String userId = JZApp.getCurrentUser().getUserId();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        // Comma-separated ids of the chosen books or funds; stays empty for export type 0.
        // Example: books with ids b1 and b2 append b1,b2, and deleting the last character drops
        // the trailing comma.
        StringBuffer booksIds = new StringBuffer();
        if (this.exportType == 1) {
            EventTracker.onEvent(this, "export_sel_book", "数据导出-选择账本");
            if (selectedBooks == null || selectedBooks.size() == 0) {
                showToast("请至少选择一个账本");
                return;
            }
            for (AccountBook book : selectedBooks) {
                booksIds.append(book.getBooksId());
                booksIds.append(",");
            }
            // The list was checked to be non-empty, so there is always a trailing comma to delete.
            booksIds.deleteCharAt(booksIds.length() - 1);
        } else if (this.exportType == 2) {
            EventTracker.onEvent(this, "export_sel_fund", "数据导出-选择资金账户");
            if (selectedFunds == null || selectedFunds.size() == 0) {
                showToast("请至少选择一个账户");
                return;
            }
            for (FundAccount fund : selectedFunds) {
                booksIds.append(fund.getFundId());
                booksIds.append(",");
            }
            booksIds.deleteCharAt(booksIds.length() - 1);
        }else {
            EventTracker.onEvent(this, "export_all", "数据导出-所有数据");
        }

        // Dates are sent as yyyy-MM-dd. onSubscribe shows the progress dialog and both onSuccess
        // and onError dismiss it.
        JZApp.getJzNetApi().sendChargeEmail(userId, format.format(startDate), format.format(endDate), email, exportType, booksIds.toString()).compose(JZApp.workerSIOThreadChange()).subscribe(new io.reactivex.SingleObserver<ApiResponse>() {
            @Override
            public void onSuccess(ApiResponse response) {
                // Only a successful export stores the address as the last email, so the next visit
                // prefills it; the insert runs on the worker scheduler and its outcome is not
                // observed.
                if (response.isSuccess()) {
                    showToast("数据已导出，请稍后检查您的邮箱！");
                    User user = JZApp.getCurrentUser();
                    UserExtra ue = user.getUserExtra();
                    ue.setLastEmail(email);
                    DaoManager2.getInstance().getUserExtraDao().insertUserExtra(JZApp.getAppContext(), ue).subscribeOn(JZApp.workerScheduler()).subscribe();
                    finish();
                } else {
                    // A rejected request shows the server's message and keeps the screen open so
                    // the user can change the input and submit again.
                    new TwoButtonDialog(asContext()).setMessage(response.getMessage())
                            .setPositiveButton("知道了", null)
                            .show();
                    logger.error("导出出错：" + response);
                }
                dismissProgressDialog();
            }

            @Override
            public void onSubscribe(io.reactivex.disposables.Disposable d) {
                showProgressDialog();
            }

            @Override
            public void onError(Throwable e) {
                showToast("导出出错：" + e.getMessage());
                logger.error("导出出错", e);
                dismissProgressDialog();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // An extra missing from the result reads as -1, which keeps the current value of that end.
        if (requestCode == REQUEST_SELECT_DATES && resultCode == Activity.RESULT_OK) {
            //选择的时间范围
            long newStart = data.getLongExtra(DataExportSegmentPickActivity.EXTRA_RESULT_START_DATE, -1);
            long newEnd = data.getLongExtra(DataExportSegmentPickActivity.EXTRA_RESULT_END_DATE, -1);
            startDate = newStart == -1 ? startDate : new java.util.Date(newStart);
            endDate = newEnd == -1 ? endDate : new java.util.Date(newEnd);
            updateDateRange(startDate, endDate);
        } else if (requestCode == REQUEST_SELECT_BOOKS && resultCode == Activity.RESULT_OK) {
            // Replaces the previous selection with the picker's list and redraws the summary line.
            selectedBooks = (ArrayList<AccountBook>) data.getSerializableExtra("PARAM_SEL_BOOKS");
            refreshExportSummary();
        } else if (requestCode == REQUEST_SELECT_FUNDS && resultCode == Activity.RESULT_OK) {
            selectedFunds = (ArrayList<FundAccount>) data.getSerializableExtra("PARAM_SEL_FUNDS");
            refreshExportSummary();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_export_type:
                showExportTypeDialog();
                break;

            case R.id.tv_export_ids:
                pickExportIds();
                break;

            case R.id.commit:
                submitExport();
                break;

            case R.id.start_time:
                if (minDate == null) {
                    showToast("数据读取中，请稍后...");
                    return;
                }
                // A start of -1 makes the picker begin by picking the start date.
                startActivityForResult(DataExportSegmentPickActivity.createIntent(this, minDate.getTime(), -1), REQUEST_SELECT_DATES);
                break;

            case R.id.end_time:
                if (minDate == null) {
                    showToast("数据读取中，请稍后...");
                    return;
                }
                // Passing the current start makes the picker begin with the end date; it still
                // returns both ends.
                startActivityForResult(DataExportSegmentPickActivity.createIntent(this, minDate.getTime(), startDate == null ? -1 : startDate.getTime()), REQUEST_SELECT_DATES);
                break;

            case R.id.notice:
                startActivity(new Intent(this, NoticeActivity.class));
                break;

            case R.id.take_account:
                startActivity(new Intent(this, AddRecordActivity.class));
                // Leaves the export screen when the user chooses to add a record instead.
                finish();
                break;
        }
    }

    private void pickExportIds() {
        // Only types 1 and 2 have something to pick, so type 0 ignores the tap. Each picker
        // receives the current selection.
        switch (exportType) {
            case 1:
                //账本
                startActivityForResult(SelectBooksActivity.createIntent(this, selectedBooks), REQUEST_SELECT_BOOKS);
                break;

            case 2:
                //账户
                startActivityForResult(SelectFundsActivity.createIntent(this, selectedFunds), REQUEST_SELECT_FUNDS);
                break;
        }
    }

    private void showExportTypeDialog() {
        if (exportTypeDialog == null) {
            exportTypeDialog = new ExportTypeDialog(this, new ExportTypeDialog.ExportTypeListener() {
                @Override
                public void onExportTypeSelected(int which) {
                    exportType = which;
                    refreshExportSummary();
                }
            });
        }
        // Marks the current type each time the shared dialog is shown.
        exportTypeDialog.setSelectedType(exportType);
        exportTypeDialog.show();
    }

    /**
     * Updates the type label and the selection line. For type 1 with books named Daily and Travel
     * the line reads "Daily Travel" once the trailing space is removed, and an empty selection
     * shows a prompt instead. Every type other than 0 and 1 is shown as fund accounts.
     */
    private void refreshExportSummary() {
        TextView tv_export_type = (TextView) ViewCache.findCachedView(rootView, R.id.tv_export_type);
        TextView tv_export_ids = (TextView) ViewCache.findCachedView(rootView, R.id.tv_export_ids);
        if (exportType == 0) {
            tv_export_type.setText("所有数据");
            tv_export_ids.setText("");
        } else if (exportType == 1) {
            tv_export_type.setText("选择账本");
            if (selectedBooks != null && selectedBooks.size() > 0) {
                StringBuffer books = new StringBuffer();
                for (AccountBook book : selectedBooks) {
                    books.append(book.getName()).append(" ");
                }
                books.deleteCharAt(books.length() - 1);
                tv_export_ids.setText(books);
            } else {
                tv_export_ids.setText("请选择账本");
            }
        } else {
            tv_export_type.setText("选择账户");
            if (selectedFunds != null && selectedFunds.size() > 0) {
                StringBuffer books = new StringBuffer();
                for (FundAccount book : selectedFunds) {
                    books.append(book.getAccountName()).append(" ");
                }
                books.deleteCharAt(books.length() - 1);
                tv_export_ids.setText(books);
            } else {
                tv_export_ids.setText("请选择账户");
            }
        }
    }
}
