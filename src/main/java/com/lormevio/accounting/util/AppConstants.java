package com.lormevio.accounting.util;

import android.text.TextUtils;

import com.lormevio.accounting.AppConfig2;
import com.lormevio.accounting.jz.JZApp;

/**
 * <PRE>
 * 定义应用中常用的一些常量
 * </PRE>
 */
@SuppressWarnings("unused")
public final class AppConstants {

    /**
     * Evaluated as int arithmetic and then widened to long; 60 * 1000 = 60000 fits easily, but a
     * larger product would need a long literal to avoid overflow.
     */
    public static final long ONE_MINUTE_MILLIS = 60 * 1000;

    public static final long FIVE_MINUTES_MILLIS = 5 * 60 * 1000;

    /**
     * Seconds, not milliseconds: 60 * 60 = 3600.
     */
    public static final long ONE_HOUR_SECONDS = 60 * 60;

    public static final int TWO = 2;

    public static final int LEGACY_VERSION_CODE = 828;

    public static final String EMPTY_STRING = "";

    // 获取本地存储的变量Key的Model 类
    public static final String USER_ID_KEY = "userId";
    public static final String APP_ID_KEY = "appId";
    public static final String ACCESS_TOKEN_KEY = "accessToken";
    public static final String IMAGE_SYNC_PATH = "/image/sync/";
    public static final String WISH_IMAGE_SYNC_PATH = "/image/sync/wish/";
    public static final String SIGN_SECRET = "YOUR_SIGN_SECRET";

    public static final String SYNC_ALL_NET_KEY = "SP_KEY_SYNC_ALL_NET";
    public static final String LAST_CHOOSE_FUND_ID_KEY = "SP_KEY_LAST_CHOOSE_FUND_ID";
    public static final String LOGIN_HINT_TIME_KEY = "SP_KEY_LOGIN_HINT_TIME";
    public static final String UPDATE_HINT_TIME_KEY = "SP_KEY_UPDATE_HINT_TIME";

    public static final String LAST_LOGIN_ID_KEY = "SP_LAST_LOGIN_ID";
    public static final String LAST_LOGIN_TYPE_KEY = "SP_LAST_LOGIN_TYPE";
    public static final String LAST_LOGIN_NAME_KEY = "SP_LAST_LOGIN_NAME";
    public static final String LAST_LOGIN_OPEN_ID_KEY = "SP_LAST_LOGIN_OPEN_ID";
    public static final String LAST_LOGIN_NUMBER_KEY = "SP_LAST_LOGIN_NUMBER";
    public static final String LAST_LOGOUT_KEY = "SP_LAST_LOGOUT";

    public static final String CONTACT_SUGGEST_KEY = "SP_KEY_CONTACT_SUGGEST";

    // 获取本地存储的变量Key的Model 类 END

    public static final String FORCE_UPDATE_KEY = "forceUpdate";
    public static final String FORCE_UPDATE_URL = "forceUpdateUrl";
    public static final String FORCE_UPDATE_VER_KEY = "forceUpdateVer";
    public static final String FORCE_UPDATE_MSG = "forceUpdateMsg";

    public static final String REMIND_OPEN_GESTURE = "remindOpenGesture";

    public static final String REMIND_ALARM_ACTION = "com.jz.rj.RemindAlarm";

    public static final String MQGID = "mqgid";

    public static final String TELEPHONE = "telephone";

    private static final String HTTP_FALLBACK_URL = "http://api.example";

    public static final String HTTPS_FALLBACK_URL = "https://api.example";

    public static final String HTTP_API_URL = "http://api.example";

    public static final String HTTPS_API_URL = "https://api.example";

    public static final String QQ_GROUP_NUMBER = "123456789";

    public static final String SETUP_HAS_CHANGE_KEY = "SP_SETUP_HAS_CHANGE";

    public static final String LAST_PAY_MODE_KEY = "SP_LAST_PAY_MODE";

    public static final String THOUSANDS_SEPARATOR_KEY = "SP_THOUSANDS_SEPARATOR";

    public static final String SUMMARY_2018_KEY = "SP_SUMMARY_2018";

    public static final String LAST_CROWN_KEY = "SP_LAST_CROWN";

    public static final String LAST_BEAN_KEY = "SP_LAST_BEAN";

    public static final String MINE_TOPIC_COUNT_KEY = "SP_MINE_TOPIC_COUNT";

    public static final String MINE_ACTIVITY_COUNT_KEY = "SP_MINE_ACTIVITY_COUNT";

    public static final String SEL_CALENDAR_TYPE_KEY = "SP_SEL_CALENDAR_TYPE";

    public static final String AUTOCONFIG_KEY = "SP_AUTOCONFIG_KEY";

    public static final String SERVICE_START_DATE_KEY = "SP_SERVICE_START_DATE";

    public static final String GOOD_PRISE_LEFT_KEY = "SP_GOOD_PRISE_LEFT";

    public static final String LOVE_PRISE_DOT_KEY = "SP_LOVE_PRISE_DOT";

    public static final String BIND_JUMP_KEY = "SP_BIND_JUMP1";

    public static final String START_VERSION_KEY = "SP_START_VERSION";

    public static final String START_URI_KEY = "SP_START_URI";

    public static final String START_VIDEO_KEY = "SP_START_VIDEO";

    public static final String START_BG1_KEY = "SP_START_BG1";

    public static final String START_TEXTIMG_KEY = "SP_START_TEXTIMG";

    public static final String START_LOTTIE_KEY = "SP_START_LOTTIE";

    public static final String START_DATE_KEY = "SP_START_DATE";
    /**
     * <pre>
     * 未登录第一个创建用户的初始日期
     * </pre>
     */
    public static final String NO_LOGIN_USER_CREATE_DATE_KEY = "SP_NO_LOGIN_USER_CREATE_DATE";

    /**
     * Written by setDomain and read by getDomain and getHttpDomain; it holds a full base URL
     * including the scheme.
     */
    public static final String DOMAIN_CONFIG_KEY = "SP_DOMAIN_CONFIG";

    public static final String SKIN_VERSION_KEY = "SP_SKIN_VERSION";

    public static final String CUSTOM_BG_URI_KEY = "SP_CUSTOM_BG_URI";

    public static final String TREE_DOT_KEY = "SP_TREE_DOT_01";

    public static final String END_SUMMARY_CLOSED_KEY = "endSummaryClosed2018";

    public static final String LAST_HEAD_ID_KEY = "SP_LAST_HEAD_ID";

    public static final String TEMP_LAST_HEAD_ID_KEY = "SP_TEMP_LAST_HEAD_ID";

    public static final String JOIN_QQ_GROUP_KEY = "SP_JOIN_QQ_GROUP_KEY";

    public static final String LATEST_MESSAGE_AID_KEY = "SP_LATEST_MESSAGE_AID";

    /**
     * 邀请功能状态key
     */
    public static final String INVITATION_STATE_KEY = "SP_INVITATION_STATE";

    /**
     * 邀请链接key
     */
    public static final String INVITATION_URL_KEY = "SP_INVITATION_URL";

    public static final String INVITATION_SHOW_TIME_KEY = "SP_INVITATION_SHOW_TIME";
    /**
     * <pre>
     * 强制使用转账交易类型
     * <pre>
     */
    public static final String FORCE_USE_TRANS_STATUS_KEY = "SP_FORCE_USE_TRANS_STATUS1";

    public static final String SERVICE_DOT_CLICK_KEY = "SP_SERVICE_DOT_CLICK";
    /**
     * 当前预算类型key
     */
    public static final String CUR_BT_KEY = "SP_CUR_BT";
    /**
     * 记年账提醒key
     */
    public static final String ANNUAL_BILL_KEY = "SP_ANNUAL_BILL";

    public static final String AMAP_WEB_KEYS_KEY = "SP_AMAP_WEB_KEYS";

    /**
     * Database and table names must match existing installs; renaming one points queries at a
     * table that existing databases do not have.
     */
    public static final String DATABASE_NAME = "jz.db";
    public static final String TABLE_USER = "bk_user";
    public static final String TABLE_USER_BILL = "bk_user_bill";
    public static final String TABLE_USER_FUND_BILL = "bk_user_fund_bill";
    public static final String TABLE_BILL_TYPE = "bk_bill_type";
    public static final String TABLE_FUND_INFO = "bk_fund_info";
    public static final String TABLE_USER_CHARGE = "bk_user_charge";
    public static final String TABLE_SYNC = "bk_sync";
    public static final String TABLE_USER_BUDGET = "bk_user_budget";
    public static final String TABLE_CHARGE_PERIOD_CONFIG = "bk_charge_period_config"; // 周期账单
    public static final String TABLE_EXPENSE_CHARGE = "bk_expense_charge";
    public static final String TABLE_EXPENSE_PROJECT = "bk_expense_project";
    public static final String TABLE_CHARGE_IMAGE = "bk_charge_image";
    public static final String TABLE_IMAGE_UPLOAD = "bk_image_upload";
    /**
     * 账号收到提醒消息表
     */
    public static final String TABLE_ACCOUNT_REMIND = "bk_account_remind";
    /**
     * 账本类型表:
     */
    public static final String TABLE_BOOKS_TYPE = "bk_books_type";
    /**
     * 成员表
     */
    public static final String TABLE_MEMBER = "bk_member";
    /**
     * 成员流水id
     */
    public static final String TABLE_MEMBER_CHARGE = "bk_member_charge";
    public static final String TABLE_USER_REMIND = "bk_user_remind";
    /**
     * 信用卡
     */
    public static final String TABLE_USER_CREDIT = "bk_user_credit";
    /**
     * 信用卡账单表
     */
    public static final String TABLE_CREDIT_REPAYMENT = "bk_credit_repayment";
    /**
     * 周期转账
     */
    public static final String TABLE_TRANSFER_CYCLE = "bk_transfer_cycle";
    /**
     * 借贷模式
     */
    public static final String TABLE_LOAN = "bk_loan";
    public static final String TABLE_USER_IMAGES = "bk_user_images";
    public static final String TABLE_USER_EXTRA = "bk_user_extra";
    public static final String TABLE_RECYCLE = "bk_recycle";
    /**
     * 我的-搜索历史记录表
     */
    public static final String TABLE_SEARCH_HISTORY = "bk_search_history";

    //共享账本相关 start

    /**
     * <pre>
     *   共享账本表
     * </pre>
     */
    public static final String TABLE_SHARE_BOOKS = "bk_share_books";

    /**
     * <pre>
     *   账本类型与用户的关联表
     * </pre>
     */
    public static final String TABLE_USER_BILL_TYPE = "bk_user_bill_type";

    public static final String TABLE_SHARE_BOOKS_FRIENDS_MARK = "bk_share_books_friends_mark";

    /**
     * <pre>
     *   共享账本成员表
     * </pre>
     */
    public static final String TABLE_SHARE_BOOKS_MEMBER = "bk_share_books_member";


    /**
     * <pre>
     *   记心愿表
     * </pre>
     */
    public static final String TABLE_WISH = "bk_wish";

    /**
     * <pre>
     *   记心愿报表
     * </pre>
     */
    public static final String TABLE_WISH_CHARGE = "bk_wish_charge";

    /**
     * <pre>
     *   固定理财产品表
     * </pre>
     */
    public static final String TABLE_FIXED_FINANCE_PRODUCT = "bk_fixed_finance_product";

    /**
     * <pre>
     *   固定理财产品扩展表
     * </pre>
     */
    public static final String TABLE_FIXED_FINANCE_PRODUCT_EXTRA = "bk_fixed_finance_product_extra";

    //共享账本相关 end

    /**
     * 帮助链接
     */
    public static final String HELP_PAGE_URL = "http://cms.example/a/bangzhu/index.html";

    public static final String INVITE_PAGE_URL = "http://web.example/5/invite/index.html";

    public static final String WELFARE_PAGE_URL = "https://web.example/app/welfare/index.html";

    public static final String TTFQ_PAGE_URL = "http://web.example/5/hd/ttfq/index.html";

    /**
     * Computed once, when this class is first loaded, from getDomain(). A later setDomain call
     * does not change it for the running process. Outside DEBUG builds this reads preferences
     * through JZApp.getAppContext(), so the class must not be loaded before that context is
     * available. Only when the domain equals HTTPS_API_URL is the fixed https page used; any other
     * domain gets the http form of that domain plus the path.
     */
    public static final String PRIZE_PAGE_URL = HTTPS_API_URL.equals(getDomain()) ?
            "https://web.example/app/prize/index.html" : getHttpDomain() + "/5/prize/index.html";

    /**
     * 数据库添加字段时使用
     */
    public static final String EXPENSE_SUFFIX = "_expense";

    public static final String INDEX_USER_CHARGE_CID = "IDX_USER_CHARGE_CID";

    public static final String BILL_PAGE_URL = "https://web.example/app/bill/index.html";

    /**
     * <pre>
     * 设置业务域名
     * </pre>
     *
     * @param domain 域名
     */
    public static void setDomain(String domain) {
        // Empty values, values not starting with "http", and values equal to the stored one are
        // ignored. Only a real change is stored, and JZApp.initRetrofit() is called after the new
        // value is written.
        if (!TextUtils.isEmpty(domain) && domain.startsWith("http")
                && !domain.equals(PrefUtils.getString(JZApp.getAppContext(), AppConstants.DOMAIN_CONFIG_KEY))) {
            PrefUtils.putString(JZApp.getAppContext(), AppConstants.DOMAIN_CONFIG_KEY, domain);
            JZApp.initRetrofit();
        }
    }

    /**
     * <pre>
     * 获取业务域名
     * </pre>
     *
     * @return 业务域名
     */
    public static String getDomain() {
        if (!AppConfig2.DEBUG) {
            String domain = PrefUtils.getString(JZApp.getAppContext(), AppConstants.DOMAIN_CONFIG_KEY);
            boolean isLawful = !TextUtils.isEmpty(domain) && domain.startsWith("http");
            return isLawful ? domain : AppConstants.HTTPS_FALLBACK_URL;
        }
        return AppConstants.HTTPS_FALLBACK_URL;
    }

    public static String getHttpDomain() {
        if (!AppConfig2.DEBUG) {
            String domain = PrefUtils.getString(JZApp.getAppContext(), AppConstants.DOMAIN_CONFIG_KEY);
            boolean isLawful = !TextUtils.isEmpty(domain) && domain.startsWith("http");
            return isLawful ? domain.replace("https://","http://") : AppConstants.HTTP_API_URL;
        }
        return AppConstants.HTTP_API_URL;
    }

}
