/*
 * Creates a new expense project or edits one passed in the intent, collecting a name of at most
 * ten characters and a project date that cannot lie in the future. A missing project extra
 * switches to create mode with a fresh UUID-identified project. The name field, the date label and
 * the date picker all write into that one project object. saveProject validates the name, then
 * inserts or updates through the DAO on a worker thread. On success it triggers a delayed sync and
 * posts a ProjectParam event before finishing.
 */
package com.lormevio.accounting.jz.expense;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.DatePickerDialog;
import com.lormevio.accounting.event.ProjectParam;
import com.lormevio.accounting.db.ExpenseProject;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.DateUtils;

import java.util.Calendar;
import java.util.UUID;

public class AddProjectActivity extends BaseActivity implements View.OnClickListener, DatePickerDialog.DateSetListener {

    /**
     * Counted in Java chars. The same limit drives the live counter, the truncation in the text
     * watcher and the check in saveProject.
     */
    private final int maxNameLength = 10;

    private final static String PROJECT_EXTRA = "PARAM_PROJECT";

    private DatePickerDialog datePicker;

    private EditText nameEdit;

    /**
     * Taken from the intent in edit mode or newly created in onCreate. Name, user id and date are
     * written into it before it is handed to the DAO and posted on the event bus.
     */
    private ExpenseProject project;

    private boolean isEditMode;

    public static Intent createIntent(Context context, ExpenseProject project) {
        Intent intent = new Intent(context, AddProjectActivity.class);
        intent.putExtra(PROJECT_EXTRA, project);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_project);
        project = (ExpenseProject) getIntent().getParcelableExtra(PROJECT_EXTRA);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Edit mode depends only on whether the caller supplied a project, and it selects both the
        // title and update versus insert on save.
        isEditMode = project != null;
        toolbar.setTitle(isEditMode ? "编辑项目" : "添加新项目");
        setSupportActionBar(toolbar);
        if (!isEditMode) {
            project = new ExpenseProject(UUID.randomUUID().toString());
        }
        nameEdit = (EditText) findViewById(R.id.et_name);
        final TextView tvLeftNum = (TextView) findViewById(R.id.tv_left_num);
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The counter shows characters left over the limit, e.g. "abc" gives 7/10.
                if (s.length() <= maxNameLength) {
                    tvLeftNum.setText(maxNameLength - s.length() + "/" + maxNameLength);
                } else {
                    // Over the limit (a 12-character paste, say), the text is cut to its first 10
                    // characters and the cursor moved to the end. setText fires this watcher again
                    // with length 10, which refreshes the counter.
                    showToast("名称限制长度为" + maxNameLength);
                    nameEdit.setText(s.subSequence(0, maxNameLength));
                    nameEdit.setSelection(maxNameLength);
                }
            }
        });
        // A project that already has a name fills the field with the cursor placed after the last
        // character.
        String name = project.getpName();
        if (!TextUtils.isEmpty(name)) {
            nameEdit.setText(name);
            nameEdit.setSelection(name.length());
        }
        findViewById(R.id.complete).setOnClickListener(this);
        findViewById(R.id.ll_p_date).setOnClickListener(this);
        // Besides filling the label, this writes the day-truncated date back into the project, so
        // a project saved without opening the picker gets today's date.
        updateDateLabel();
    }

    private void saveProject() {
        String name = nameEdit.getText().toString();
        if (TextUtils.isEmpty(name)) {
            showToast("请输入项目名称");
            return;
        }
        // Length is checked again here alongside the empty check, so a name over the limit is
        // never passed to the DAO.
        if (name.length() > maxNameLength) {
            showToast("名称长度不能大于" + maxNameLength);
            return;
        }
        project.setpName(name);
        project.setUserId(JZApp.getCurrentUser().getUserId());
        (isEditMode ? DaoManager2.getInstance().getExpenseProjectDao().updateExpenseProject(asContext(), project)
                : DaoManager2.getInstance().getExpenseProjectDao().insertExpenseProject(asContext(), project))
                .compose(JZApp.workerSThreadChange()).subscribe(new Consumer<Integer>() {
            @Override
            public void accept(Integer result) throws Exception {
                // The DAO reports -1 for a duplicate project name and -2 for a date earlier than
                // the project's first flow entry. Any other value is treated as success.
                if (result == -1) {
                    showToast("已存在同名项目");
                } else if (result == -2) {
                    showToast("项目修改日期不可早于第一条流水日期哦");
                } else {
                    showToast("立项成功");
                    JZApp.doDelaySync();
                    // BaseExpenseFragment reloads its list on any ProjectParam event, so posting
                    // here refreshes the open expense lists.
                    JZApp.getEBus().post(new ProjectParam(1, project));
                    finish();
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                logger.d("save expense project failed ! ", throwable);
                showToast("保存出错了!");
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.complete:
                saveProject();
                break;
            case R.id.ll_p_date:
                showDatePicker();
                break;
        }
    }

    /**
     * Uses the project's date if set, otherwise the current time, truncated to the start of the
     * day. The month prints as its 0-based index plus one without padding, and the day is
     * zero-padded, so month index 2, day 5 shows as "…-3-05".
     */
    private void updateDateLabel() {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        if (project.getpDate() != null) {
            calendar.setTime(project.getpDate());
        }
        DateUtils.truncateToDay(calendar);
        TextView pdDate = (TextView) findViewById(R.id.tv_p_date);
        int day = calendar.get(java.util.Calendar.DAY_OF_MONTH);
        pdDate.setText(calendar.get(java.util.Calendar.YEAR) + "-" +
                (calendar.get(java.util.Calendar.MONTH) + 1) + (day < 10 ? "-0" + day : "-" + day));
        project.setpDate(calendar.getTime());
    }

    /**
     * The dialog is built once and reused. Each show resets its title and shows the close button
     * while hiding clear.
     */
    private void showDatePicker() {
        if (datePicker == null) {
            datePicker = new DatePickerDialog(this, this);
        }
        datePicker.setTitle("项目日期");
        datePicker.findViewById(R.id.close).setVisibility(View.VISIBLE);
        datePicker.findViewById(R.id.clear).setVisibility(View.GONE);
        datePicker.show();
    }

    @Override
    public void onDateSelected(int year, int month, int date) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, month, date);
        DateUtils.truncateToDay(calendar);
        Calendar current = Calendar.getInstance();
        DateUtils.truncateToDay(current);
        if (calendar.getTime().after(current.getTime())) {
            showToast("不支持未来日期报销");
            return;
        }
        TextView pdDate = (TextView) findViewById(R.id.tv_p_date);
        pdDate.setText(year + "-" + (month + 1) + (date < 10 ? "-0" + date : "-" + date));
        project.setpDate(calendar.getTime());
    }
}
