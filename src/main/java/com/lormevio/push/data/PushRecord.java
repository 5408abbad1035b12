package com.lormevio.push.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One push message as the vendors deliver it (a JSON object). type 0 opens target as a web page;
 * any other type treats target as an intent uri.
 */
public class PushRecord implements Parcelable {
  private int pushid;
  private int pushNo;
  private String title;
  private String desc;
  private String target;
  private int type;

  /**
   * The strings stay null until fromJson or a parcel fills them.
   */
  public PushRecord() {
  }

  /**
   * Fields are read in exactly the order writeToParcel writes them. Changing one side alone mixes
   * up the fields.
   */
  protected PushRecord(Parcel in) {
    pushid = in.readInt();
    pushNo = in.readInt();
    title = in.readString();
    desc = in.readString();
    target = in.readString();
    type = in.readInt();
  }

  public void fromJson(JSONObject json) {
    // A missing key gives 0 for the ints and "" for the strings instead of an exception. A record
    // without "type" therefore opens its target as a web page.
    pushid = json.optInt("pushid");
    pushNo = json.optInt("pushNo");
    title = json.optString("title");
    desc = json.optString("desc");
    target = json.optString("target");
    type = json.optInt("type");
  }

  public int getPushid() {
    return pushid;
  }

  public int getPushNo() {
    return pushNo;
  }

  public String getTitle() {
    return title;
  }

  public String getDesc() {
    return desc;
  }

  public String getTarget() {
    return target;
  }

  public int getType() {
    return type;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The order must match the Parcel constructor.
    dest.writeInt(pushid);
    dest.writeInt(pushNo);
    dest.writeString(title);
    dest.writeString(desc);
    dest.writeString(target);
    dest.writeInt(type);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<PushRecord> CREATOR = new Creator<PushRecord>() {
    @Override
    public PushRecord createFromParcel(Parcel in) {
      return new PushRecord(in);
    }

    @Override
    public PushRecord[] newArray(int size) {
      return new PushRecord[size];
    }
  };

  @Override
  public String toString() {
    return "PushRecord{pushid=" + pushid + ", pushNo=" + pushNo + ", title='" + title + "', desc='"
        + desc + "', target='" + target + "', type=" + type + "}";
  }
}
