/*
 * Shows instructions for importing data from a computer. One line of text copies the site address
 * to the clipboard when tapped and confirms with a dialog. Callers build the launch intent with
 * createIntent, which can carry a follow-up intent. That intent is started only when the user
 * backs out, just before the screen closes.
 */
package com.lormevio.accounting.jz.setup;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.jz.BaseActivity;

public class DataInportActivity extends BaseActivity {

    public static final String JUMP_INTENT_KEY = "jumpintent";

    /**
     * jumpIntent may be null; back then starts nothing and only closes the screen.
     */
    public static Intent createIntent(Context context, Intent jumpIntent) {
        Intent intent = new Intent(context, DataInportActivity.class);
        intent.putExtra(JUMP_INTENT_KEY, jumpIntent);
        return intent;
    }

    @Override
    protected boolean isStatusBarDark() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_data_inport);
        setupViews();
    }

    private void setupViews() {
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        TextView textView = (TextView) findViewById(R.id.copy_address);

        String copyText = "在小算盘手机客户端2.8.0以上版本登录后，\n电脑登录小算盘官网\n（http://ledger.example 一键复制）";
        SpannableString spannableString = new SpannableString(copyText);
        UnderlineSpan underlineSpan = new UnderlineSpan();
        int length = copyText.length();
        // underline " 一键复制" at the end of the text
        spannableString.setSpan(underlineSpan, length - 6, length - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannableString);
        // The whole instruction line is the tap target, not just the underlined words.
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // Only the bare site address is copied, not the instruction text shown in the
                // view.
                ClipData clip = ClipData.newPlainText("小算盘官网", "http://ledger.example");
                clipboard.setPrimaryClip(clip);
                new TwoButtonDialog(DataInportActivity.this)
                        .setMessage("复制成功，您可粘贴发送至QQ或微信，然后在电脑上打开链接即可。")
                        .setPositiveButton("知道了", null)
                        .show();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Read from this activity's own launch intent, so the value is the one given to
        // createIntent.
        Intent jumpIntent = getIntent().getParcelableExtra(JUMP_INTENT_KEY);
        if (jumpIntent != null) {
            // Started before super.onBackPressed, so the follow-up screen opens as this one
            // finishes instead of the user simply returning to the previous screen.
            startActivity(jumpIntent);
        }
        super.onBackPressed();
    }

    @Override
    protected boolean isSkinEnabled() {
        return false;
    }
}
