/*
 * Lets a signed-in user change their password. The submit button's listener calls submitChangePwd,
 * which checks the network and validates the three fields before posting the user id, old and new
 * password, with the reply going to PostChangePwdCallback. logout is available to other code in
 * the package: anonymous users are only logged, while registered users get a blocking progress
 * dialog as the sync service starts logging out.
 */
package com.lormevio.accounting.jz;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.lormevio.accounting.R;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.ui.ViewUtils;
import com.lormevio.accounting.utils.AppUtils;
import com.lormevio.accounting.utils.HttpClient;
import com.lormevio.accounting.utils.Logger;

import a.ad.a_2;

/**
 * 修改密码
 */
public class ChangePwdActivity extends BaseActivity {

    /**
     * Form keys under which the request parameters are sent to the server.
     */
    private static final String OLD_VALUE_KEY = "oldValue";
    private static final String NEW_VALUE_KEY = "newValue";
    private static final String USER_ID_KEY = "PARAM_USER_ID";
    private static final String HOMEPAGE_URL = "http://www.accounting.example/";
    /**
     * Built lazily by showProgressDialog and reused for later calls.
     */
    private Dialog progressDialog;
    View changePwdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pwd);
        initViews();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        changePwdView = findViewById(R.id.change_pwd_view);
        // Opens the keyboard on the old-password field as soon as the screen is set up.
        AppUtils.showSoftInput((EditText) ViewUtils.findView(changePwdView, R.id.old_pwd));
        ViewUtils.findView(changePwdView, R.id.make_sure_change).setOnClickListener(new SubmitClickListener(this));
    }

    /**
     * Checks run in order, and only the first failing one shows a toast: empty fields, then length
     * and mix, then match. The new password must have at least 6 characters and may be neither all
     * digits nor all letters, so abc123 passes while 123456 and abcdef are rejected.
     */
    final void submitChangePwd() {
        EditText oldPwdEdit = (EditText) ViewUtils.findView(changePwdView, R.id.old_pwd);
        EditText newPwdEdit = (EditText) ViewUtils.findView(changePwdView, R.id.new_pwd);
        EditText ensurePwdEdit = (EditText) ViewUtils.findView(changePwdView, R.id.ensure_new_pwd);
        String oldPwd = oldPwdEdit.getText().toString();
        String newPwd = newPwdEdit.getText().toString();
        String ensurePwd = ensurePwdEdit.getText().toString();
        if (checkNetwork()) {
            if (TextUtils.isEmpty(oldPwd) || TextUtils.isEmpty(newPwd) || TextUtils.isEmpty(ensurePwd)) {
                showToast("密码不能为空");
            } else if (newPwd.length() <= 5 || ensurePwd.length() <= 5 || newPwd.matches("[0-9]+") || newPwd.matches("[A-Za-z]+")) {
                showToast("请输入6-15位字母、数字组合");
            } else if (!newPwd.equals(ensurePwd)) {
                showToast("两次输入的密码不一致");
            } else {
                // The user id and both passwords are put into params under the keys declared
                // above.
                a_2 params = new a_2();
                params.a(ChangePwdActivity.USER_ID_KEY, JZApp.getCurrentUser().getUserId());
                params.a(ChangePwdActivity.OLD_VALUE_KEY, oldPwd);
                params.a(ChangePwdActivity.NEW_VALUE_KEY, newPwd);
                postChangePwd(params);
            }
        }
    }

    /**
     * 执行修改密码的网络请求
     *
     * @param params 请求参数对象
     */
    private void postChangePwd(a_2 params) {
        // The reply is handled by PostChangePwdCallback, not by this activity.
        HttpClient.request(this, "https://jz.accounting.example/user/modify.go", params, new PostChangePwdCallback(this));
    }

    /**
     * 登出
     */
    final void logout() {
        // Only registered users have data to clear, so anonymous users just get a debug log and no
        // dialog.
        if (!JZApp.getCurrentUser().isUserRegistered()) { // 匿名用户，不需要清除数据
            new Logger().debug("no need to logout！");
        } else {
            logoutAndSync();
        }
    }

    private void logoutAndSync() {
        showProgressDialog();
        SyncService.startLogout(this);
    }

    /**
     * 显示加载的进度滚轮提示
     */
    private void showProgressDialog() {
        // Not cancelable by touch or back, so the dialog stays until code dismisses it; the
        // isShowing check avoids showing it twice.
        if (progressDialog == null) {
            progressDialog = new Dialog(this, R.style.progressDialog);
            progressDialog.setContentView(R.layout.progress_dialog_content);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    @Override
    public void onBackPressed() {
        // The keyboard is hidden first so it does not linger after the screen closes.
        AppUtils.hideSoftInput(changePwdView);
        super.onBackPressed();
    }
}
