/*
 * Holds one user's settings row in the bk_user_extra table through ORMLite and carries it between
 * Android components as a Parcelable. It covers the lock state, the current book, tree and
 * feedback progress, fund preferences, and the chart selections. Several fields have tied rules
 * that the setters keep. Only one of curBooksType and shareBooks is set, and currentIsShareBook
 * says which. treeTime may end in a "+" marker. The chart selections are Java-serialized lists
 * that are decoded through a class-checking stream. The nested Raw class maps the same table and
 * columns as flat public fields with JSON keys.
 */
package com.lormevio.accounting.db;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.lormevio.accounting.data.FormMember;
import com.lormevio.accounting.db.ormlite.JZDao;
import com.lormevio.accounting.util.FingerprintHelper;
import com.lormevio.accounting.util.SinceVersion;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import com.jsoniter.annotation.JsonProperty;

/**
 * 用户属性表 bk_user_extra
 */
@SinceVersion(1.8)
@DatabaseTable(tableName = "bk_user_extra", daoClass = JZDao.class)
public class UserExtra implements Parcelable {
    /**
     * These constants name the ORM columns of both UserExtra and Raw and are also Raw's JSON keys,
     * so changing one renames the stored column and the JSON key together.
     */
    public static final String C_USER_ID = "cuserid";
    public static final String C_LOCK_PWD = "cpwd";
    public static final String C_LOCK_PWD_STATE = "cpwdstate";
    public static final String C_LOCK_PWD_SHOW_PATH = "cpwdshowpath";
    public static final String C_BOOKS_TYPE = "cbookstype";
    public static final String C_LAST_EMAIL = "clastemail";
    public static final String C_OFFLINE_SYNC_VER = "cofflinever";
    @SinceVersion(1.9)
    public static final String C_TREE_DAYS = "treedays";
    @SinceVersion(1.9)
    public static final String C_TREE_TIME = "treetime";
    @SinceVersion(1.9)
    public static final String C_TREE_GIF_URL = "treegifurl";
    @SinceVersion(1.9)
    public static final String C_TREE_URL = "treeurl";
    @SinceVersion(2.0)
    public static final String C_SUGGEST_LATEST_REPLY_DATE = "lastReplyDate";
    @SinceVersion(2.5)
    public static final String C_SHARE_BOOK = "sharebook";
    @SinceVersion(2.5)
    public static final String C_CUR_IS_SHARE_BOOK = "curissharebook";

    @SinceVersion(2.6)
    public static final String C_SEL_FUND_IDS = "selfundids";

    @SinceVersion(2.9)
    public static final String C_USER_LEVEL = "ilevel";
    @SinceVersion(2.9)
    public static final String C_TOTAL_DAYS = "integral";
    @SinceVersion(2.9)
    public static final String C_BEANS = "igod";

    @SinceVersion(3.0)
    public static final String C_FUND_EYE_OPEN = "fundeyestate";

    @SinceVersion(3.1)
    public static final String C_FUND_EXPEND = "cfundexpend";

    @SinceVersion(3.1)
    public static final String C_FUND_SHOW = "cfundshow";

    @SinceVersion(3.2)
    public static final String C_FORM_BOOKS = "formBooks";
    @SinceVersion(3.2)
    public static final String C_FORM_MEMBERS = "formMembers";
    @SinceVersion(3.2)
    public static final String C_FORM_ST_BILL = "formShowPie";

    /**
     * userId is the primary key, so a user has at most one row here. lockPwdState, further down,
     * is a bit set: bit 0 (value 1) turns the gesture lock on, bit 1 (value 2) turns the
     * fingerprint lock on, and 3 means both.
     */
    @DatabaseField(columnName = C_USER_ID, id = true)
    private String userId;
    //手势密码
    @DatabaseField(columnName = C_LOCK_PWD)
    private String lockPwd;
    //当前用户使用的密码状态  byte[0:手势密码, 1:指纹密码]
    @DatabaseField(columnName = C_LOCK_PWD_STATE, defaultValue = "0")
    private int lockPwdState = 0;
    @DatabaseField(columnName = C_LOCK_PWD_SHOW_PATH, defaultValue = "1")
    private int lockPwdShowPath = 1;
    //当前的账本
    @DatabaseField(columnName = C_BOOKS_TYPE, foreign = true
            , foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private BooksType curBooksType;
    //最后一次的登录邮箱
    @DatabaseField(columnName = C_LAST_EMAIL)
    private String lastEmail;
    //最后一次离线同步的VERSION
    @DatabaseField(columnName = C_OFFLINE_SYNC_VER)
    private long offLineSyncVer;

    @DatabaseField(columnName = C_TREE_DAYS, defaultValue = "0")
    private int treeDays;      //已经坚持记账的天数
    @DatabaseField(columnName = C_TREE_TIME)
    private String treeTime;      //种树的时间
    @DatabaseField(columnName = C_TREE_GIF_URL)
    private String treeGifUrl;      //种树的图片
    @DatabaseField(columnName = C_TREE_URL)
    private String treeUrl;      //种树的分享页

    @DatabaseField(columnName = C_SUGGEST_LATEST_REPLY_DATE, defaultValue = "0")
    private long latestReplyDate; //建议反馈栏目的最新回复时间轴

    /**
     * As with curBooksType, the column stores the referenced book's id, and foreignAutoRefresh
     * loads that book when this row is read. The refresh goes one level deep only, so the book's
     * own foreign fields are not refreshed.
     */
    @DatabaseField(columnName = C_SHARE_BOOK, foreign = true,foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1)
    private ShareBooks shareBooks;

    /**
     * Only setCurBooksType and setCurSharebook change this flag, each together with clearing the
     * other book reference. getAccountBook reads it to pick the active book.
     */
    @DatabaseField(columnName = C_CUR_IS_SHARE_BOOK, defaultValue = "0")
    private int currentIsShareBook = 0; // 当前正在使用的是否是共享账本, 1使用shareBooks, 否则使用curBooksType

    /**
     * "all" is a marker meaning every fund is selected; appendFundId refuses to add single ids
     * while this marker is in place.
     */
    @DatabaseField(columnName = C_SEL_FUND_IDS,defaultValue = "all")
    private String fundIds  = "all"; // 我的卡包中用户选择的fundId,无序,用逗号隔开,或者是 all 代表全部

    @DatabaseField(columnName = C_USER_LEVEL, defaultValue = "1")
    private int userLevel = 1;

    @DatabaseField(columnName = C_TOTAL_DAYS)
    private int totalDays;

    @DatabaseField(columnName = C_BEANS)
    private int userBeans;

    @DatabaseField(columnName = C_FUND_EYE_OPEN,defaultValue = "1")
    private boolean fundEyeOpen = true;

    @DatabaseField(columnName = C_FUND_EXPEND,defaultValue = "2")
    private int fundExpend = 2;

    @DatabaseField(columnName = C_FUND_SHOW,defaultValue = "0")
    private int fundShow;

    /**
     * Holds a Java serialization stream of an ArrayList<AccountBook>. It is null until set, and it
     * becomes an empty array when set to an empty list or after unparceling a null value.
     * getFormBooks turns both of those cases into a null result.
     */
    @DatabaseField(columnName = C_FORM_BOOKS, dataType = DataType.BYTE_ARRAY)
    private byte[] formBooks; // 选择图表支持的账本, byte[]

    @DatabaseField(columnName = C_FORM_MEMBERS, dataType = DataType.BYTE_ARRAY)
    private byte[] formMembers; // 选择图表支持的成员, bytes[]

    @DatabaseField(columnName = C_FORM_ST_BILL, defaultValue = "1")
    private boolean formShowPieView = true;  // 图表是否显示饼图

    /**
     * ORMLite needs a no-argument constructor to build instances from query rows.
     */
    private UserExtra() {
    }

    /**
     * A new row starts on a fresh BooksType built from the user id, with currentIsShareBook left
     * at 0, so getAccountBook returns a personal book.
     */
    public UserExtra(User user) {
        this.userId = user.getUserId();
        this.curBooksType = new BooksType(userId);
    }

    public UserExtra(String userId) {
        this.userId = userId;
        this.curBooksType = new BooksType(userId);
    }

    /**
     * Fields must be read in exactly the order writeToParcel writes them, so a new field has to be
     * added at the same position in both methods or every later read shifts.
     */
    protected UserExtra(Parcel in) {

        userId = in.readString();
        lockPwd = in.readString();
        lockPwdState = in.readInt();
        lockPwdShowPath = in.readInt();
        // The BooksType class loader is passed so the parcelled book can be instantiated. A null
        // written by writeParcelable comes back as null.
        curBooksType = in.readParcelable(BooksType.class.getClassLoader());
        lastEmail = in.readString();
        offLineSyncVer = in.readLong();
        treeGifUrl = in.readString();
        treeUrl = in.readString();
        treeTime = in.readString();
        treeDays = in.readInt();
        latestReplyDate = in.readLong();
        shareBooks = in.readParcelable(ShareBooks.class.getClassLoader());
        currentIsShareBook = in.readInt();
        fundIds = in.readString();
        userLevel = in.readInt();
        totalDays = in.readInt();
        userBeans = in.readInt();

        fundEyeOpen = 1 == in.readInt();
        fundExpend = in.readInt();
        fundShow = in.readInt();

        // The array is sized from the length prefix written just before it. readByteArray throws
        // if the parcel's own stored length differs, which is why writeToParcel writes an empty
        // array for null instead of letting null through.
        byte[] bytes = new byte[in.readInt()];
        in.readByteArray(bytes);
        formBooks = bytes;

        bytes = new byte[in.readInt()];
        in.readByteArray(bytes);
        formMembers = bytes;

        // Booleans travel as ints, 1 for true and anything else read as false, matching the 1/0
        // written in writeToParcel.
        formShowPieView = 1 == in.readInt();

    }

    /**
     * Android finds this field by reflection to rebuild UserExtra objects and arrays from a
     * Parcel.
     */
    public static final Creator<UserExtra> CREATOR = new Creator<UserExtra>() {
        @Override
        public UserExtra createFromParcel(Parcel in) {
            return new UserExtra(in);
        }

        @Override
        public UserExtra[] newArray(int size) {
            return new UserExtra[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(userId);
        dest.writeString(lockPwd);
        dest.writeInt(lockPwdState);
        dest.writeInt(lockPwdShowPath);
        dest.writeParcelable(curBooksType, flags);
        dest.writeString(lastEmail);
        dest.writeLong(offLineSyncVer);
        dest.writeString(treeGifUrl);
        dest.writeString(treeUrl);
        dest.writeString(treeTime);
        dest.writeInt(treeDays);
        dest.writeLong(latestReplyDate);
        dest.writeParcelable(shareBooks, flags);
        dest.writeInt(currentIsShareBook);
        dest.writeString(fundIds);
        dest.writeInt(userLevel);
        dest.writeInt(totalDays);
        dest.writeInt(userBeans);
        dest.writeInt(fundEyeOpen ? 1 : 0);
        dest.writeInt(fundExpend);
        dest.writeInt(fundShow);

        // 为空时写入空数组, 与写入的长度 0 保持一致
        dest.writeInt(formBooks == null ? 0 : formBooks.length);
        dest.writeByteArray(formBooks == null ? new byte[0] : formBooks);
        // After unparceling, formBooks and formMembers are never null: a null field arrives as a
        // zero-length array.
        dest.writeInt(formMembers == null ? 0 : formMembers.length);
        dest.writeByteArray(formMembers == null ? new byte[0] : formMembers);
        dest.writeInt(formShowPieView?1:0);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * 是否有手势密码
     */
    public boolean hasGesturePwd() {
        // The gesture lock counts only when bit 0 is set and a non-empty pattern is stored. For
        // example, state 1 with a null pattern gives false.
        return ((lockPwdState & 0x01) == 1) && !TextUtils.isEmpty(lockPwd);
    }

    /**
     * 是否有指纹密码
     */
    public boolean hasFingerPwd(Context context) {
        // The shift binds tighter than &, so this tests bit 1: state 2 gives (2>>1)&1 = 1. The
        // result also needs the device's fingerprint state to be 1 at call time. Turning
        // fingerprints off on the device therefore yields false without changing lockPwdState.
        return ((lockPwdState >> 0x01 & 0x01) == 1) && FingerprintHelper.getFingerprintState(context) == 1;
    }

    /**
     * 设置手势密码
     *
     * @param gesturePaw 为空时清除手势密码
     */
    public void setGesturePwd(String gesturePaw) {
        // Clearing touches only bit 0 and the pattern, so the fingerprint bit is kept: state 3
        // becomes 2.
        if (TextUtils.isEmpty(gesturePaw)) {
            lockPwdState &= ~0x01;
            this.lockPwd = null;
        } else {
            lockPwdState |= 0x01;
            this.lockPwd = gesturePaw;
        }
    }

    /**
     * 设置指纹密码
     */
    public void setHasFingerPwd(Context context, boolean hasIt) {
        // Bit 1 is set only when the caller asks for it and the device reports fingerprint state
        // 1. Asking for true while the device state is anything else clears the bit.
        boolean isFingerEnable = FingerprintHelper.getFingerprintState(context) == 1;

        if (isFingerEnable && hasIt) {
            lockPwdState |= 0x02;
        } else {
            lockPwdState &= ~0x02;
        }
    }

    /**
     * 获取手势密码
     */
    public String getGesturePwd() {
        return lockPwd;
    }

    /**
     * Any other AccountBook subtype, or null, leaves the current selection unchanged, since both
     * instanceof tests fail.
     */
    public void setAccountBook(AccountBook accountBook) {
        if (accountBook instanceof BooksType) {
            setCurBooksType((BooksType) accountBook);
        } else if (accountBook instanceof ShareBooks) {
            setCurSharebook((ShareBooks) accountBook);
        }
    }

    public AccountBook getAccountBook() {
        // When the flag selects a book that is null, for example flag 1 with shareBooks null, this
        // falls back to a fresh BooksType for userId and resets the flag to 0. The getter can
        // therefore change the object's state.
        AccountBook accountBook = currentIsShareBook == 1 ? shareBooks : curBooksType;
        if (accountBook == null) {
            accountBook = curBooksType = new BooksType(userId);
            currentIsShareBook=0;
        }
        return accountBook;
    }

    public BooksType getCurBooksType() {
        return curBooksType;
    }

    /**
     * Choosing a personal book drops the shared book and the flag, so only one of the two
     * references stays set.
     */
    public void setCurBooksType(BooksType curBooksType) {
        this.curBooksType = curBooksType;
        shareBooks = null;
        currentIsShareBook = 0;
    }

    public void setCurSharebook(ShareBooks sharebook) {
        this.shareBooks = sharebook;
        // The reverse of setCurBooksType: the personal book is cleared and the flag is set to 1,
        // so getCurBooksType returns null while a shared book is active.
        curBooksType = null;
        currentIsShareBook = 1;
    }

    public ShareBooks getCurShareBooks() {
        return shareBooks;
    }

    public boolean isShareBook() {
        return currentIsShareBook == 1;
    }

    public String getLastEmail() {
        return lastEmail;
    }

    public void setLastEmail(String lastEmail) {
        this.lastEmail = lastEmail;
    }

    public long getOffLineSyncVer() {
        return offLineSyncVer;
    }

    public void setOffLineSyncVer(long offLineSyncVer) {
        this.offLineSyncVer = offLineSyncVer;
    }

    public int getLockPwdShowPath() {
        return lockPwdShowPath;
    }

    public void setLockPwdShowPath(int lockPwdShowPath) {
        this.lockPwdShowPath = lockPwdShowPath;
    }

    public int getTreeDays() {
        return treeDays;
    }

    public void setTreeDays(int treeDays) {
        this.treeDays = treeDays;
    }

    /**
     * A trailing "+" in the stored value marks that the tree was watered today. This getter hides
     * it, so the stored value "T+" is returned as "T".
     */
    public String getTreeTime() {
        if(treeTime == null){
            return null;
        }else if(treeTime.endsWith("+")){
            return treeTime.substring(0,treeTime.length() - 1);
        }else{
            return treeTime;
        }
    }

    public boolean getTodayHasWater(){
        return treeTime != null && treeTime.endsWith("+");
    }

    /**
     * With no tree time there is nothing to mark, so the call does nothing. The call also does
     * nothing when the marker already matches flag.
     */
    public void setTodayHasWater(boolean flag){
        if(treeTime == null){
            return;
        }

        boolean isEnd = treeTime.endsWith("+");
        if(flag == isEnd){
            return;
        }

        if(flag){
            treeTime = treeTime + "+";
        }else{
            if(isEnd){
                treeTime = treeTime.substring(0,treeTime.length() -1);
            }
        }
    }

    /**
     * The incoming value is compared with the stripped time, so setting "T" while "T+" is stored
     * keeps the watered marker. Any other value replaces the whole string and drops the marker
     * unless the new value ends in "+".
     */
    public void setTreeTime(String treeTime) {
        if(TextUtils.equals(getTreeTime(),treeTime)){
            return;
        }
        this.treeTime = treeTime;
    }

    public String getTreeGifUrl() {
        return treeGifUrl;
    }

    public void setTreeGifUrl(String treeGifUrl) {
        this.treeGifUrl = treeGifUrl;
    }

    public String getTreeUrl() {
        return treeUrl;
    }

    public void setTreeUrl(String treeUrl) {
        this.treeUrl = treeUrl;
    }

    public long getLatestReplyDate() {
        return latestReplyDate;
    }

    public void setLatestReplyDate(long latestReplyDate) {
        this.latestReplyDate = latestReplyDate;
    }

    public String getFundIds() {
        return fundIds;
    }

    public void setFundIds(String fundIds) {
        this.fundIds = fundIds;
    }


    /** 给当前选择的基金数据后面加fundId
     * @param fundId
     * @return  true 添加成功,false 添加失败
     */
    public boolean appendFundId(String fundId){
        // When nothing is selected, the id becomes the whole list. The "all" marker makes the
        // method return false, because every fund is already covered.
        if(TextUtils.isEmpty(fundIds)){
            fundIds = fundId;
            return true;
        }else if("all".equals(fundIds)){
            return false;
        }
        // Wrapping both sides in commas makes the check match whole ids only. With fundIds "1,12",
        // the id "2" is not found in ",1,12,", so the result is "1,12,2". The id "12" is found, so
        // the method returns false.
        if(!("," + fundIds + ",").contains("," + fundId + ",")){
            fundIds = fundIds + "," + fundId;
            return true;
        }else{
            return false;
        }
    }

    public int getUserLevel() {
        return userLevel;
    }

    public void setUserLevel(int userLevel) {
        this.userLevel = userLevel;
    }

    public int getTotalDays() {
        return totalDays;
    }

    public void setTotalDays(int totalDays) {
        this.totalDays = totalDays;
    }

    public int getUserBeans() {
        return userBeans;
    }

    public void setUserBeans(int userBeans) {
        this.userBeans = userBeans;
    }

    public boolean isFundEyeOpen() {
        return fundEyeOpen;
    }

    public void setFundEyeOpen(boolean fundEyeOpen) {
        this.fundEyeOpen = fundEyeOpen;
    }

    public int getFundExpend() {
        return fundExpend;
    }

    public void setFundExpend(int fundExpend) {
        this.fundExpend = fundExpend;
    }

    public int getFundShow() {
        return fundShow;
    }

    public void setFundShow(int fundShow) {
        this.fundShow = fundShow;
    }

    /**
     * Leading "[" marks are stripped from array names. A single remaining character is a primitive
     * type code, as in "[B", and is accepted. An "L...;" wrapper is then removed. App classes are
     * allowed, plus classes directly in java.lang or java.util. "[Ljava.lang.String;" passes,
     * while "java.util.concurrent.X" fails because its package is not exactly java.util.
     */
    private static boolean isFormClassAllowed(String name) {
        String className = name;
        while (className.startsWith("[")) {
            className = className.substring(1);
        }
        if (className.length() == 1) {
            return true;
        }
        if (className.startsWith("L") && className.endsWith(";")) {
            className = className.substring(1, className.length() - 1);
        }
        if (className.startsWith("com.lormevio.accounting.")) {
            return true;
        }
        int dot = className.lastIndexOf('.');
        String pkg = dot < 0 ? "" : className.substring(0, dot);
        return "java.lang".equals(pkg) || "java.util".equals(pkg);
    }

    private static Object readFormObject(byte[] data) throws IOException, ClassNotFoundException {
        // Each class named in the stream is checked against isFormClassAllowed before it is
        // loaded. A rejected name throws InvalidClassException, which the form getters catch as a
        // failure.
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                if (!isFormClassAllowed(desc.getName())) {
                    throw new InvalidClassException(desc.getName(), "unexpected class");
                }
                return super.resolveClass(desc);
            }

            @Override
            protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
                // Dynamic proxy classes are refused whatever interfaces they list.
                throw new InvalidClassException("proxy", "unexpected class");
            }
        };
        try {
            // Reads one top-level object. The finally block closes the stream whether or not the
            // read or the class check threw.
            return ois.readObject();
        } finally {
            ois.close();
        }
    }

    // 获取支持的图表账本集合
    public ArrayList<AccountBook> getFormBooks() {
        // Any failure gives null, logged only. This includes a null field, an empty array (the
        // stream header cannot be read), a rejected class or corrupt bytes. Callers must handle
        // null rather than an empty list.
        ArrayList<AccountBook> result = null;
        try {
            result = (ArrayList<AccountBook>) readFormObject(formBooks);
        } catch (Exception e) {
            Log.e("---","deSerialize formBooks failed!");
        }
        return result;
    }

    // 设置支持的图表账本集合
    public void setFormBooks(ArrayList<AccountBook> formBooks) {
        try {
            // An empty or null list is stored as a zero-length array, which getFormBooks later
            // reports as null.
            if(formBooks ==null||formBooks.size() ==0){
                this.formBooks =new byte[0];
                return;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            // Every element must be Serializable or writeObject throws. The exception is logged
            // and the previous bytes are kept unchanged.
            oos.writeObject(formBooks);
            this.formBooks =bos.toByteArray();
        } catch (Exception e) {
            Log.e("---","Serialize formBooks failed!");
        }
    }

    // 获取支持图表的成员集合
    public ArrayList<FormMember> getFormMembers() {
        // Same rules as getFormBooks: null is returned for a missing, empty, rejected or
        // unreadable member list.
        ArrayList<FormMember> result = null;
        try {
            result = (ArrayList<FormMember>) readFormObject(formMembers);
        } catch (Exception e) {
            Log.e("---","deSerialize formMembers failed!");
        }
        return result;
    }

    // 设置支持图表的成员集合
    public void setFormMembers(ArrayList<FormMember> formMembers) {
        try {
            // As with the books, an empty or null member list is stored as zero bytes, and a
            // serialization failure leaves the old bytes in place.
            if(formMembers ==null||formMembers.size() ==0){
                this.formMembers =new byte[0];
                return;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            oos.writeObject(formMembers);
            this.formMembers =bos.toByteArray();
        } catch (Exception e) {
            Log.e("---","Serialize formMembers failed!");
        }
    }

    public boolean isFormShowPieView() {
        return formShowPieView;
    }

    public void setFormShowPieView(boolean formShowPieView) {
        this.formShowPieView = formShowPieView;
    }

    /**
     * 生成JSON字符串时的Bean
     */
    @DatabaseTable(tableName = "bk_user_extra", daoClass = JZDao.class)
    public static final class Raw {
        /**
         * Raw maps the same table with plain public fields and JSON keys equal to the column
         * names. Its fields have no initializers, so a Raw built in code starts at null, 0 or
         * false rather than UserExtra's defaults of "all", 1, true and 2.
         */
        @JsonProperty(value = UserExtra.C_USER_ID)
        @DatabaseField(columnName = UserExtra.C_USER_ID, id = true)
        public String userId;

        @JsonProperty(value = UserExtra.C_LOCK_PWD)
        @DatabaseField(columnName = UserExtra.C_LOCK_PWD)
        public String lockPwd;

        @JsonProperty(value = UserExtra.C_LOCK_PWD_STATE)
        @DatabaseField(columnName = UserExtra.C_LOCK_PWD_STATE, defaultValue = "0")
        public int lockPwdState;

        @JsonProperty(value = UserExtra.C_LOCK_PWD_SHOW_PATH)
        @DatabaseField(columnName = UserExtra.C_LOCK_PWD_SHOW_PATH, defaultValue = "1")
        public int lockPwdShowPath;

        /**
         * Mapped as a plain String column, this reads the stored book id directly instead of
         * loading a BooksType object.
         */
        @JsonProperty(value = UserExtra.C_BOOKS_TYPE)
        @DatabaseField(columnName = UserExtra.C_BOOKS_TYPE)
        public String curBooksType;

        @JsonProperty(value = UserExtra.C_LAST_EMAIL)
        @DatabaseField(columnName = UserExtra.C_LAST_EMAIL)
        public String lastEmail;

        @JsonProperty(value = UserExtra.C_OFFLINE_SYNC_VER)
        @DatabaseField(columnName = UserExtra.C_OFFLINE_SYNC_VER)
        public long offLineSyncVer;

        @DatabaseField(columnName = UserExtra.C_TREE_DAYS,defaultValue = "0")
        @JsonProperty(value = UserExtra.C_TREE_DAYS)
        public int treeDays;      //已经坚持记账的天数

        @DatabaseField(columnName = UserExtra.C_TREE_TIME)
        @JsonProperty(value = UserExtra.C_TREE_TIME)
        public String treeTime;      //种树的时间

        @DatabaseField(columnName = UserExtra.C_TREE_GIF_URL)
        @JsonProperty(value = UserExtra.C_TREE_GIF_URL)
        public String treeGifUrl;      //种树的图片

        @DatabaseField(columnName = UserExtra.C_TREE_URL)
        @JsonProperty(value = UserExtra.C_TREE_URL)
        public String treeUrl;      //种树的分享页

        @DatabaseField(columnName = UserExtra.C_SUGGEST_LATEST_REPLY_DATE,defaultValue = "0")
        @JsonProperty(value = UserExtra.C_SUGGEST_LATEST_REPLY_DATE)
        public long latestReplyDate; //建议反馈栏目的最新回复时间轴

        /**
         * Like curBooksType in Raw, this is the raw id stored in the shared-book column, not a
         * loaded ShareBooks object.
         */
        @DatabaseField(columnName = UserExtra.C_SHARE_BOOK)
        @JsonProperty(value = UserExtra.C_SHARE_BOOK)
        public String shareBooks;

        @DatabaseField(columnName = UserExtra.C_CUR_IS_SHARE_BOOK,defaultValue = "0")
        @JsonProperty(value = UserExtra.C_CUR_IS_SHARE_BOOK)
        public int currentIsShareBook; // 当前正在使用的是否是共享账本, 1使用shareBooks, 否则使用curBooksType

        @DatabaseField(columnName = UserExtra.C_SEL_FUND_IDS,defaultValue = "all")
        @JsonProperty(value = UserExtra.C_SEL_FUND_IDS)
        public String fundIds; // 我的卡包中用户选择的fundId,无序,用逗号隔开,或者是 all 代表全部

        @DatabaseField(columnName = UserExtra.C_USER_LEVEL,defaultValue = "1")
        @JsonProperty(value = UserExtra.C_USER_LEVEL)
        public int userLevel;
        @DatabaseField(columnName = UserExtra.C_TOTAL_DAYS)
        @JsonProperty(value = UserExtra.C_TOTAL_DAYS)
        public int totalDays;
        @DatabaseField(columnName = UserExtra.C_BEANS)
        @JsonProperty(value = UserExtra.C_BEANS)
        public int userBeans;

        @DatabaseField(columnName = UserExtra.C_FUND_EYE_OPEN,defaultValue = "1")
        @JsonProperty(value = UserExtra.C_FUND_EYE_OPEN)
        public boolean fundEyeOpen ;

        @DatabaseField(columnName = UserExtra.C_FUND_EXPEND,defaultValue = "2")
        @JsonProperty(value = UserExtra.C_FUND_EXPEND)
        public int fundExpend;

        @DatabaseField(columnName = UserExtra.C_FUND_SHOW,defaultValue = "0")
        @JsonProperty(value = UserExtra.C_FUND_SHOW)
        public int fundShow;

        /**
         * These are the same serialized bytes that UserExtra's form getters decode, carried here
         * without any decoding.
         */
        @DatabaseField(columnName = UserExtra.C_FORM_BOOKS, dataType = DataType.BYTE_ARRAY)
        @JsonProperty(value = UserExtra.C_FORM_BOOKS)
        public byte[] formBooks; // 选择图表支持的账本, byte[]

        @DatabaseField(columnName = UserExtra.C_FORM_MEMBERS, dataType = DataType.BYTE_ARRAY)
        @JsonProperty(value = UserExtra.C_FORM_MEMBERS)
        public byte[] formMembers; // 选择图表支持的成员, byte[]

        @DatabaseField(columnName = UserExtra.C_FORM_ST_BILL, defaultValue = "1")
        @JsonProperty(value = UserExtra.C_FORM_ST_BILL)
        public boolean formShowPieView;  // 图表是否显示饼图

    }
}
