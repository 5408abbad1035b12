package com.lormevio.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lormevio.accounting.util.Logger2;
import com.lormevio.push.data.PushRecord;
import com.lormevio.push.util.PushUtils;

/**
 * Opened by a push notification shown while the app has a PushListener: hands the click to the
 * listener and closes. Without a listener (the app was restarted) the record's own target opens.
 */
public class PushTempActivity extends Activity {
  /**
   * The same key is used by newIntent to write the record and by onCreate to read it.
   */
  private static final String EXTRA_RECORD = "push_record";

  public static Intent newIntent(Context context, PushRecord record) {
    Intent intent = new Intent(context, PushTempActivity.class);
    intent.putExtra(EXTRA_RECORD, record);
    return intent;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Null when the activity was started without the extra; it then only closes.
    PushRecord record = getIntent().getParcelableExtra(EXTRA_RECORD);
    if (record != null) {
      AppPushManager.PushListener listener = AppPushManager.getInstance(this).getListener();
      // A failing listener, or a target no activity can open, is logged so the activity still
      // finishes.
      try {
        if (listener != null) {
          listener.onClick(record);
        } else {
          startActivity(PushUtils.buildIntent(this, record));
        }
      } catch (Exception e) {
        new Logger2().logError("open push failed: " + e);
      }
    }
    // Always reached, so this activity never stays on the back stack.
    finish();
  }
}
