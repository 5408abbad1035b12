package com.lormevio.push.control;

import android.content.Context;
import android.text.TextUtils;

import com.lormevio.push.data.PushRecord;
import com.lormevio.push.util.PushUtils;

import java.util.LinkedList;

/**
 * Remembers the push ids already shown, so a message that arrives through more than one vendor
 * (or twice) is shown once. The last MAX_IDS ids are kept in the push preferences.
 */
public class PushController {
  private static final String KEY_IDS = "shown_push_ids";
  /**
   * Only the newest 50 ids are kept, e.g. the 51st add drops the oldest.
   */
  private static final int MAX_IDS = 50;
  private static PushController instance;

  private final Context context;
  private final LinkedList<String> ids = new LinkedList<>();

  private PushController(Context context) {
    // Holds the application context because the instance lives as long as the process.
    this.context = context.getApplicationContext();
    String saved = PushUtils.getPref(this.context, KEY_IDS);
    if (!TextUtils.isEmpty(saved)) {
      // Stored as comma-joined ids, e.g. "12,57,3".
      for (String id : saved.split(",")) {
        ids.add(id);
      }
    }
  }

  public static synchronized PushController get(Context context) {
    if (instance == null) {
      instance = new PushController(context);
    }
    return instance;
  }

  public synchronized boolean isDuplicate(PushRecord record) {
    // Ids are compared as the string of the int. Records whose JSON lacks pushid all have id 0 and
    // count as one id.
    return ids.contains(String.valueOf(record.getPushid()));
  }

  public synchronized void add(PushRecord record) {
    // No duplicate check here. An id added twice keeps both copies, and each takes one of the 50
    // places.
    ids.add(String.valueOf(record.getPushid()));
    while (ids.size() > MAX_IDS) {
      ids.removeFirst();
    }
    // Saved on every add, so shown ids survive a restart.
    PushUtils.putPref(context, KEY_IDS, TextUtils.join(",", ids));
  }

  @Override
  public String toString() {
    return "PushController{ids=" + ids + "}";
  }
}
