/*
 * Screen where a logged-in user enters a phone number to register. If there is no current user,
 * onCreate shows a toast and closes; otherwise it binds the submit button and the phone field's
 * focus listener. Tapping submit checks the network and validates the trimmed number. It then
 * builds a request holding the number, a millisecond timestamp and a signature from AppUtils.md5,
 * shows a loading indicator, and posts it with RegisterPhoneCheckCallback handling the reply.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.utils.AppUtils;
import com.lormevio.accounting.utils.HttpClient;

public class RegisterPhoneActivity extends BaseActivity implements
        View.OnClickListener {

    EditText phoneInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Without a current user the activity finishes before inflating its layout, so no view
        // fields are bound and the submit listener is never set.
        if (JZApp.getCurrentUser() == null) {
            showToast(getString(R.string.user_error_toast));
            finish();
        } else {
            setContentView(R.layout.activity_register_phone);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            TextView submit = (TextView) findViewById(R.id.reg_submit);
            submit.setOnClickListener(this);

            LinearLayout phoneLayout = (LinearLayout) findViewById(R.id.reg_phone_layout);
            phoneInput = (EditText) findViewById(R.id.reg_phone);
            phoneInput.setOnFocusChangeListener(new RegisterPhoneFocusListener(this, phoneLayout));

        }
    }

    private void submitPhone() {
        // When checkNetwork returns false the method returns without validating or sending
        // anything.
        if(checkNetwork()) {
            String phone = phoneInput.getText().toString().trim();

            if (!AppUtils.isPhoneNumber(phone)) {
                String msg = getString(R.string.reg_phone_error);
                showToast(msg);
            } else {

                a.ad.a_2 params = new a.ad.a_2();

                params.a("mobileNo", phone);

                // The time is read once so the signed string and the sent timestamp carry the same
                // value.
                long time = System.currentTimeMillis();

                // Fields are joined in a fixed order, e.g. mobileNo=12345&timestamp=1000&key=...,
                // so changing the order or separators yields a different digest.
                StringBuilder source = new StringBuilder();
                source.append("mobileNo").append("=").append(phone).append("&");
                source.append("timestamp").append("=").append(time).append("&");
                source.append("key").append("=").append("YOUR_API_KEY");

                String signMsg = AppUtils.md5(source.toString(), true);

                params.a("signMsg", signMsg);

                params.a("timestamp", String.valueOf(time));

                showLoading();

                HttpClient.post(this, "http://jz.accounting.example/user/mobregisterchk.go", params, new
                        RegisterPhoneCheckCallback(this));
            }
        }

    }

    @Override
    public void onClick(View v) {
        // Only the submit view is handled; any other id falls through to default and does nothing.
        switch (v.getId()) {
            case R.id.reg_submit:
                submitPhone();
                break;
            default:
                break;
        }
    }
}
