/*
 * Declares the HTTP endpoints of the accounting client as a Retrofit interface. Retrofit builds
 * the implementation at runtime, so each method only describes a request: its HTTP method and
 * path, how arguments become form fields, multipart parts, query parameters or headers, and which
 * type the response body is converted into. Most methods return an RxJava Single that sends its
 * request when subscribed and emits one converted result or an error. Three return a Call that the
 * caller runs itself. Relative paths resolve against the base URL given when the Retrofit instance
 * is built, while absolute URLs in an annotation bypass it for that call only.
 */
package com.lormevio.accounting.net;

import io.reactivex.Single;

import okhttp3.MultipartBody;
import okhttp3.ResponseBody;

import com.lormevio.accounting.ad.model.AdTemplate;
import com.lormevio.accounting.ad.model.BonusAd;
import com.lormevio.accounting.ad.nativead.NativeAdList;
import com.lormevio.accounting.data.AccountSummary;
import com.lormevio.accounting.data.BonusResponse;
import com.lormevio.accounting.data.ConsumeAnalysis;
import com.lormevio.accounting.data.GameAwardRecord;
import com.lormevio.accounting.data.LotteryResponse;
import com.lormevio.accounting.data.PagedList;
import com.lormevio.accounting.data.PoiSearchResult;
import com.lormevio.accounting.data.StatusResponse;
import com.lormevio.accounting.data.TopicComment;
import com.lormevio.accounting.data.TopicDetail;
import com.lormevio.accounting.data.TopicItem;
import com.lormevio.accounting.data.UserResponse;
import com.lormevio.accounting.net.data.AboutUsData;
import com.lormevio.accounting.net.data.AccountData;
import com.lormevio.accounting.net.data.ActivityInfo;
import com.lormevio.accounting.net.data.ActivityParticipateData;
import com.lormevio.accounting.net.data.ArticleStatsData;
import com.lormevio.accounting.net.data.BannerData;
import com.lormevio.accounting.net.data.BindStatusData;
import com.lormevio.accounting.net.data.GiftData;
import com.lormevio.accounting.net.data.GoldDetailData;
import com.lormevio.accounting.net.data.HeadlineData;
import com.lormevio.accounting.net.data.ImageAddrData;
import com.lormevio.accounting.net.data.IntegralStatusData;
import com.lormevio.accounting.net.data.MessageListData;
import com.lormevio.accounting.net.data.OverTimeData;
import com.lormevio.accounting.net.data.PatchData;
import com.lormevio.accounting.net.data.PayOrderData;
import com.lormevio.accounting.net.data.PayRecordData;
import com.lormevio.accounting.net.data.RemindData;
import com.lormevio.accounting.net.data.SecretKeyData;
import com.lormevio.accounting.net.data.ShareBookDetailData;
import com.lormevio.accounting.net.data.ShareBooksChargeData;
import com.lormevio.accounting.net.data.ShareBooksListData;
import com.lormevio.accounting.net.data.ShareBooksSyncData;
import com.lormevio.accounting.net.data.SignInData;
import com.lormevio.accounting.net.data.SimpleUserData;
import com.lormevio.accounting.net.data.SkinConfig;
import com.lormevio.accounting.net.data.StartupConfig;
import com.lormevio.accounting.net.data.SyncBookData;
import com.lormevio.accounting.net.data.ThemeConfigData;
import com.lormevio.accounting.net.data.TokenData;
import com.lormevio.accounting.net.data.UnreadCountData;
import com.lormevio.accounting.net.data.UploadHeadImgData;
import com.lormevio.accounting.net.data.UserLevelInfo;
import com.lormevio.accounting.net.data.WishTypeData;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;
import retrofit2.http.Url;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface ApiService {
    String THEMES_PATH = "/api/config/get_themes";

    /**
     * With no parameters, Retrofit sends this POST with an empty body and converts the reply into
     * ApiResponse wrapping BannerData.
     */
    @POST("/api/config/get_banner")
    Single<ApiResponse<BannerData>> getBanner();

    @FormUrlEncoded
    @POST("/api/config/start_up")
    Single<ApiResponse<StartupConfig>> startUp(@Field("startVer") int startVer);

    /**
     * The Java parameter page is sent under the key currentPage. A call with pageSize 20 and page
     * 2 posts pageSize=20&currentPage=2, in parameter order.
     */
    @FormUrlEncoded
    @POST("/api/lottery/getHistory")
    Single<ApiResponse<PagedList<GameAwardRecord>>> getLotteryHistory(@Field("pageSize") int pageSize, @Field("currentPage") int page);

    @GET("http://api.example/appapi/credit/strategy/list")
    Single<ApiResponse<NativeAdList>> getCreditStrategies(@Query("category") int category, @Query("rows") int rows, @Query("page") int page);

    @Multipart
    @POST("/user/uploadIcon.go")
    Single<ApiResponse<UploadHeadImgData>> uploadIcon(@Part MultipartBody.Part bigImage, @Part MultipartBody.Part smallImage);

    /**
     * The list adds each of its parts after topicId and commentType, so an empty list sends only
     * those two parts.
     */
    @Multipart
    @POST("/api/topic/comment")
    Single<ApiResponse<Object>> postComment(@Part MultipartBody.Part topicId, @Part MultipartBody.Part commentType, @Part List<MultipartBody.Part> params);

    /**
     * The tinkerId value replaces {tinkerId} in the path and is URL-encoded, so an id containing a
     * space is requested with %20 in its place.
     */
    @GET("http://10.0.11.137/tmp/tinker/{tinkerId}.json")
    Single<ApiResponse<PatchData>> getTinkerPatch(@Path("tinkerId") String tinkerId);

    /**
     * Doubles are written with Double.toString, so 1234.5 is sent as 1234.5 but 12000000.0 as
     * 1.2E7. birthday is an int, not a date string.
     */
    @FormUrlEncoded
    @POST("/api/activity/save_billAnalysisResult")
    Single<ApiResponse<Object>> saveBillAnalysisResult(@Field("activityId") String activityId,
                                           @Field("totalExpand") double totalExpand,
                                           @Field("totalIncome") double totalIncome,
                                           @Field("necessaryConsume") double necessaryConsume,
                                           @Field("heartConsume") double heartConsume,
                                           @Field("unnecessaryConsume") double unnecessaryConsume,
                                           @Field("sex") int sex,
                                           @Field("birthday") int birthday,
                                           @Field("province") String province,
                                           @Field("city") String city);

    /**
     * The server sees the key strings, not the Java names: userId goes out as cuserId and type as
     * itype.
     */
    @FormUrlEncoded
    @POST("/api/useracct/query_goldDetail")
    Single<ApiResponse<GoldDetailData>> getGoldDetail(@Field("cuserId") String userId, @Field("itype") int type);

    /**
     * orderType carries the caller's order value unchanged. Paging uses the same pageSize and
     * currentPage fields as the other paged lists here.
     */
    @FormUrlEncoded
    @POST("/api/topic/getComments")
    Single<ApiResponse<PagedList<TopicComment>>> getComments(@Field("topicId") String topicId,
                                                         @Field("pageSize") int pageSize,
                                                         @Field("currentPage") int currentPage,
                                                         @Field("orderType") int order);

    /**
     * Unlike most methods, the body is converted straight into MessageListData with no ApiResponse
     * wrapper. The caller supplies Cache-Control on each call to decide whether the HTTP cache may
     * answer, and a null value leaves the header out.
     */
    @FormUrlEncoded
    @POST("/admin/announcement.go")
    Single<MessageListData> getAnnouncement(@Field("aid") String aid, @Field("pn") int pageNum, @Header("Cache-Control") String control);

    @FormUrlEncoded
    @POST("/user/initUserData.go")
    Single<ApiResponse<Object>> initUserData(@Field("oldUserId") String oldUserId, @Field("cuserId") String cuserId);

    @GET("http://restapi.amap.com/v3/place/around?output=json&extensions=base")
    Single<PoiSearchResult> searchAroundPlaces(@Query("location") String location, @Query("key") String key, @Query("radius") int radius);

    /**
     * type and version are Strings here, while addGold and getGoldDetail send itype as an int. In
     * both cases the body carries plain text.
     */
    @FormUrlEncoded
    @POST("/api/useracct/user_sign")
    Single<ApiResponse<UserLevelInfo>> userSign(@Field("cuserId") String userId, @Field("itype") String type, @Field("version") String version);


    /**
     * timeStamp is a boxed Long, and Retrofit drops any form field whose value is null. Passing
     * null therefore omits timeStamp instead of sending the text null, and the same holds for a
     * null imgCaptcha.
     */
    @FormUrlEncoded
    @POST("/chargebook/user/send_sms.go")
    Single<ApiResponse<AccountData>> sendSms(@Field("cmobileNo") String mobileNo, @Field("yzmType") String yzmType,
                                         @Field("channelType") String channelType, @Field("timeStamp") Long timeStamp,
                                         @Field("signMsg") String signMsg, @Field("imgYzm") String imgCaptcha);

    /**
     * The Java parameter pathId is sent as patch_id. The reply uses the same PatchData type as
     * getTinkerPatch.
     */
    @FormUrlEncoded
    @POST("/api/account/maintenanceByAndroid")
    Single<ApiResponse<PatchData>> getMaintenance(@Field("appVersion") String version, @Field("tinker_id") String tinkerId,
                                              @Field("patch_id") String pathId, @Field("flavor") String flavor);

    /**
     * bookIds is sent as one String under ids, so any list of books must already be joined by the
     * caller.
     */
    @FormUrlEncoded
    @POST("/user/sendChargeEmail.go")
    Single<ApiResponse<Object>> sendChargeEmail(@Field("cuserId") String userId, @Field("beginDate") String begin,
                                    @Field("endDate") String end, @Field("email") String email,
                                    @Field("itype") int type, @Field("ids") String bookIds);

    /**
     * Only isystem is numeric. The other eight values are sent as given, and any that are null are
     * left out of the body.
     */
    @FormUrlEncoded
    @POST("/admin/productProposal.go")
    Single<ApiResponse<Object>> submitProductProposal(@Field("cuserid") String cuserid,
                                          @Field("type") String type,
                                          @Field("ccontact") String contact,
                                          @Field("ccontent") String content,
                                          @Field("isystem") int isystem,
                                          @Field("cmodel") String model,
                                          @Field("cversion") String version,
                                          @Field("cphoneos") String phoneOs,
                                          @Field("ilabel") String ilabel);

    @FormUrlEncoded
    @POST("/chargebook/user/binding_cphone.go")
    Single<ApiResponse<Object>> bindCphone(@Field("cuserId") String userId, @Field("cmobileNo") String mobileNo,
                               @Field("yzm") String yzm, @Field("cpwd") String pwd, @Field("mobileType") String type);


    /**
     * Metadata travels in request headers rather than form fields, and OkHttp rejects header
     * values that contain characters outside printable ASCII. An imageName or billDate with such
     * characters makes the request fail before it is sent. The image and the thumbnail go as the
     * two body parts.
     */
    @Multipart
    @POST("/sync/syncimg.go")
    Single<ApiResponse<Object>> syncImage(@Header("imageName") String imageName, @Header("thumbName") String thumbName,
                              @Header("syncType") String syncType, @Header("sign") String sign,
                              @Header("billDate") String billDate, @Part MultipartBody.Part image,
                              @Part MultipartBody.Part thumb);

    @FormUrlEncoded
    @POST("/chargebook/sharebook/add_shareBook.go")
    Single<ApiResponse<ShareBookDetailData>> addShareBook(@Field("cuserId") String cuserId, @Field("cbookName") String cbookName,
                                                      @Field("cbookColor") String cbookColor, @Field("iparentType") String iparentType,
                                                      @Field("cwriteDate") String cwriteDate, @Field("operatorType") String operatorType);

    /**
     * payMoney is a String, so the amount goes out exactly as the caller formatted it, with no
     * rounding at this layer.
     */
    @FormUrlEncoded
    @POST("/chargebook/pay/reward.go")
    Single<ApiResponse<PayOrderData>> reward(@Field("payType") String payType, @Field("mobileType") String mobileType,
                                         @Field("payMoney") String payMoney, @Field("memo") String memo, @Field("cimei") String cimei,
                                         @Field("cmodel") String cmodel, @Field("cwriteDate") String cwriteDate);

    /**
     * Seven identity fields plus mergeType are sent, and the merged result comes back as
     * ShareBooksListData.
     */
    @FormUrlEncoded
    @POST("/api/user/bind_mergeAccount.go")
    Single<ApiResponse<ShareBooksListData>> mergeAccount(@Field("cuserId") String cuserId, @Field("cmobileNo") String cmobileNo,
                                                     @Field("oauthId") String oauthId, @Field("cunionId") String cunionId,
                                                     @Field("oauthType") String oauthType, @Field("crealName") String crealName,
                                                     @Field("cicon") String cicon, @Field("mergeType") String type);


    /**
     * Each map entry becomes a form field. Retrofit throws if the map, any key or any value is
     * null, so callers must leave absent fields out of the map rather than map them to null.
     */
    @FormUrlEncoded
    @POST("/chargebook/user/mobile_register.go")
    Single<ApiResponse<TokenData>> mobileRegister(@FieldMap HashMap<String, String> params);

    /**
     * The same map rules apply as for mobileRegister. The reply converts into SyncBookData, which
     * oauthLogin also returns.
     */
    @FormUrlEncoded
    @POST("/user/login.go")
    Single<ApiResponse<SyncBookData>> login(@FieldMap Map<String, String> loginParams);

    /**
     * Returns a Call of the raw body, which the caller runs with execute or enqueue. A Call can
     * run only once (clone it to retry), and the ResponseBody must be closed after reading.
     * timestamp and iversion are written into their headers as decimal strings.
     */
    @Multipart
    @POST("/sync/syncdata.go")
    Call<ResponseBody> syncData(@Header("cuserid") String cuserid, @Header("imei") String imei,
                                @Header("timestamp") long timestamp, @Header("source") String source,
                                @Header("iversion") long iversion, @Header("md5Code") String md5Code,
                                @Header("sign") String sign, @Part MultipartBody.Part data);

    /**
     * A Call instead of a Single, so the upload can run synchronously. The log file is one
     * prebuilt part, and the descriptive values ride in headers, which must stay printable ASCII.
     */
    @Multipart
    @POST("/api/account/upload_appLog")
    Call<ApiResponse<Object>> uploadAppLog(@Header("cmodel") String cmodel, @Header("cphoneos") String cphoneos,
                                   @Header("cdate") String cdate, @Header("cmemo") String cmemo,
                                   @Header("itype") String itype, @Part MultipartBody.Part localPath);

    @POST("/chargebook/pay/pay_record.go")
    Single<ApiResponse<PayRecordData>> getPayRecords();

    /**
     * A GET with two int query values, so pushNo 7 and state 1 give ?pushNo=7&state=1.
     */
    @GET("/api/pushUser/clickMsg")
    Single<ApiResponse<Object>> clickPushMessage(@Query("pushNo") int pushNo, @Query("state") int state);

    /**
     * onlyMine is an int flag sent as given. getActivityList uses the same three fields.
     */
    @FormUrlEncoded
    @POST("/api/topic/getTopicList")
    Single<ApiResponse<PagedList<TopicItem>>> getTopicList(@Field("pageSize") int pageSize,
                                                       @Field("currentPage") int currentPage, @Field("onlyMine") int onlyMine);

    @FormUrlEncoded
    @POST("/user/themeCount.go")
    Single<ApiResponse<Object>> themeCount(@Field("cuserId") String userId, @Field("themeId") int id);

    @FormUrlEncoded
    @POST("/api/useracct/add_integral")
    Single<ApiResponse<Object>> addIntegral(@Field("cuserId") String cuserId, @Field("itype") String type);

    @FormUrlEncoded
    @POST("/chargebook/sharebook/save_secretKey.go")
    Single<ApiResponse<OverTimeData>> saveSecretKey(@Field("cuserId") String cuserId, @Field("cbooksId") String cbooksId,
                                                @Field("secretKey") String secretKey);

    @FormUrlEncoded
    @POST("/chargebook/user/forget_pwd.go")
    Single<ApiResponse<Object>> forgetPassword(@Field("cmobileNo") String cmobileNo, @Field("yzm") String yzm,
                                   @Field("newPwd") String newPwd, @Field("yzmType") String yzmType);

    @FormUrlEncoded
    @POST("/api/user/bind_oauthAccount.go")
    Single<ApiResponse<Object>> bindOauthAccount(@Field("cuserId") String cuserId,
                                     @Field("oauthId") String oauthId, @Field("cunionId") String cunionId,
                                     @Field("oauthType") String oauthType, @Field("cicon") String cicon,
                                     @Field("crealName") String crealName);

    @FormUrlEncoded
    @POST("/oauth/oauthlogin.go")
    Single<ApiResponse<SyncBookData>> oauthLogin(@FieldMap Map<String, String> params);

    /**
     * Uses THEMES_PATH and returns a Call, so the caller controls when it runs. getThemesByIds
     * posts to the same path with themeIds instead of releaseVersion and reads the reply as
     * ThemeConfigData.
     */
    @FormUrlEncoded
    @POST(THEMES_PATH)
    Call<ApiResponse<SkinConfig>> getThemes(@Field("releaseVersion") String releaseVersion);

    @POST("/api/activity/query_isExistPersonalInfo")
    Single<ApiResponse<UserResponse>> isPersonalInfoExist();

    @FormUrlEncoded
    @POST("/api/activity/query_activityList")
    Single<ApiResponse<PagedList<ActivityInfo>>> getActivityList(@Field("pageSize") int pageSize, @Field("currentPage") int currentPage, @Field("onlyMine") int onlyMine);

    @FormUrlEncoded
    @POST("/chargebook/user/check_cphoneExist.go")
    Single<ApiResponse<Object>> checkPhoneExist(@Field("cmobileNo") String mobileNo);

    @FormUrlEncoded
    @POST("/api/useracct/add_gold.go")
    Single<ApiResponse<Object>> addGold(@Field("cuserId") String userId, @Field("itype") int type);

    @FormUrlEncoded
    @POST("/api/account/checkRemind")
    Single<ApiResponse<RemindData>> checkRemind(@Field("releaseVersion") String version, @Field("cuserid") String cuserId);

    @FormUrlEncoded
    @POST("/chargebook/sharebook/remove_member.go")
    Single<ApiResponse<ShareBooksChargeData>> removeMember(@Field("cmemberId") String cmemberId, @Field("cbooksId") String cbooksId,
                                                       @Field("istate") String istate);

    @FormUrlEncoded
    @POST("/chargebook/user/check_sms.go")
    Single<ApiResponse<Object>> checkSms(@Field("cmobileNo") String mobileNo, @Field("yzmType") String yzmType,
                             @Field("yzm") String yzm, @Field("mobileType") String mobileType);

    @POST("/api/topic/getMine")
    Single<ApiResponse<UnreadCountData>> getMyTopics();


    /**
     * The image captcha reply reuses AccountData, the type sendSms also returns. sendSms takes the
     * typed captcha text as imgYzm.
     */
    @FormUrlEncoded
    @POST("/chargebook/user/get_imgYzm.go")
    Single<ApiResponse<AccountData>> getImageCaptcha(@Field("cmobileNo") String mobileNo);

    @FormUrlEncoded
    @POST("/chargebook/sharebook/join_book.go")
    Single<ApiResponse<ShareBooksSyncData>> joinBook(@Field("cuserId") String userID, @Field("secretKey") String key);

    @FormUrlEncoded
    @POST("/chargebook/config/push_userSignature.go")
    Single<ApiResponse<Object>> pushUserSignature(@Field("crealName") String crealName,
                                      @Field("cuserSignature") String cuserSignature, @Field("cuserId") String cuserId);

    @POST("/api/lottery/getServerMessage")
    Single<ApiResponse<BonusAd>> getServerMessage();

    @FormUrlEncoded
    @POST("/chargebook/sharebook/get_secretInputState.go")
    Single<ApiResponse<Object>> getSecretInputState(@Field("cuserId") String cuserId);

    @FormUrlEncoded
    @POST("/chargebook/sharebook/query_secretKey.go")
    Single<ApiResponse<SecretKeyData>> querySecretKey(@Field("cuserId") String cuserId, @Field("cbooksId") String cbooksId);


    @FormUrlEncoded
    @POST("/chargebook/user/check_oldPhone.go")
    Single<ApiResponse<Object>> checkOldPhone(@Field("oldPhone") String oldPhone, @Field("pwd") String pwd, @Field("mobileType") String mobileType);

    @GET("/api/lottery/participate")
    Single<ApiResponse<Object>> participateLottery();

    /**
     * appId travels as a header, and a null appId omits that header.
     */
    @POST("/api/account/query_wishType")
    Single<ApiResponse<WishTypeData>> queryWishType(@Header("appId") String appId);

    /**
     * The Java parameter sync fills the accessToken header.
     */
    @POST("/api/config/about_us")
    Single<ApiResponse<AboutUsData>> getAboutUs(@Header("appId") String appId, @Header("accessToken") String sync);

    @FormUrlEncoded
    @POST("/api/user/query_userInfoByOauthId.go")
    Single<ApiResponse<SimpleUserData>> queryUserByOauthId(@Field("oauthId") String oauthId, @Field("cunionId") String cunionId,
                                                       @Field("oauthType") String oauthType);

    @GET("/api/wallet/queryWalletMainPage")
    Single<ApiResponse<AccountSummary>> getWalletMainPage();

    @POST("/api/config/get_headlines")
    Single<ApiResponse<HeadlineData>> getHeadlines(@Header("appId") String appId);

    /**
     * queryAdverts and queryAdvertsRaw post the same fields to the same path. This one converts
     * the body into a list of AdTemplate, while the raw one returns the unparsed ResponseBody,
     * which the caller must close.
     */
    @FormUrlEncoded
    @POST("/chargebook/config/queryAdverts.go")
    Single<ApiResponse<List<AdTemplate>>> queryAdverts(@Field("position") String cid, @Field("advertsAuth") String auth);

    /**
     * A GET with two query values and a caller-chosen Cache-Control header, handled the same way
     * as in getAnnouncement.
     */
    @GET("/api/account/query_imgAddr")
    Single<ApiResponse<ImageAddrData>> queryImageAddress(@Query("cuserId") String cuserId, @Query("location") String location,
                                                     @Header("Cache-Control") String cacheControl);

    @FormUrlEncoded
    @POST("/chargebook/pay/query_payResult.go")
    Single<ApiResponse<IntegralStatusData>> queryPayResult(@Field("tradeNo") String tradeNo);

    @FormUrlEncoded
    @POST("/chargebook/config/queryAdverts.go")
    Single<ResponseBody> queryAdvertsRaw(@Field("position") String position, @Field("advertsAuth") String advertsAuth);

    /**
     * Text search on the same host as searchAroundPlaces. keywords, key and city are appended
     * after the fixed output and extensions parameters.
     */
    @GET("http://restapi.amap.com/v3/place/text?output=json&extensions=base")
    Single<PoiSearchResult> searchPlacesByText(@Query("keywords") String query, @Query("key") String key, @Query("city") String city);

    @FormUrlEncoded
    @POST("/api/config/get_themes")
    Single<ApiResponse<ThemeConfigData>> getThemesByIds(@Field("themeIds") String ids);

    @FormUrlEncoded
    @POST("/api/user/unbind_oauthAccount.go")
    Single<ApiResponse<Object>> unbindOauthAccount(@Field("cuserId") String userId, @Field("oauthType") String oauthType);

    @FormUrlEncoded
    @POST("/chargebook/config/get_gifts.go")
    Single<ApiResponse<GiftData>> getGifts(@Field("wishName") String wishName);

    @FormUrlEncoded
    @POST("/api/lottery/getDetail")
    Single<ApiResponse<LotteryResponse>> getLotteryDetail(@Field("projId") String projId, @Field("gameId") String gameId);

    @FormUrlEncoded
    @POST("/api/user/query_isBind.go")
    Single<ApiResponse<BindStatusData>> queryBindStatus(@Field("cuserId") String cuserId);

    @FormUrlEncoded
    @POST("/api/lottery/uploadID")
    Single<ApiResponse<Object>> uploadId(@Field("IDName") String idName, @Field("IDNum") String idNumber);

    @FormUrlEncoded
    @POST("/api/user/query_userInfoByMobileNo.go")
    Single<ApiResponse<SimpleUserData>> queryUserByMobile(@Field("cmobileNo") String mobile);

    @FormUrlEncoded
    @POST("/api/activity/query_billAnalysisResult")
    Single<ApiResponse<ConsumeAnalysis>> getBillAnalysisResult(@Field("activityId") String activityId);

    @FormUrlEncoded
    @POST("/api/topic/getCounts")
    Single<ApiResponse<ArticleStatsData>> getTopicCounts(@Field("topicId") String topicId);

    @FormUrlEncoded
    @POST("/api/activity/query_activityParticipateState")
    Single<ApiResponse<ActivityParticipateData>> queryActivityParticipateState(@Field("projectId") String projectId);

    @FormUrlEncoded
    @POST("/api/topic/getTopicInfo")
    Single<ApiResponse<TopicDetail>> getTopicInfo(@Field("topicId") String topicId);

    @FormUrlEncoded
    @POST("/api/topic/changePraiseStatus")
    Single<ApiResponse<StatusResponse>> changePraiseStatus(@Field("commentIds") String commentIds);

    @FormUrlEncoded
    @POST("/api/topic/changeFollowStatus")
    Single<ApiResponse<Object>> changeFollowStatus(@Field("topicIds") String topicIds);

    /**
     * Same path and field as changeFollowStatus. Only the reply type differs: StatusResponse here
     * instead of an untyped Object.
     */
    @FormUrlEncoded
    @POST("/api/topic/changeFollowStatus")
    Single<ApiResponse<StatusResponse>> changeFollowStatusDetailed(@Field("topicIds") String topicIds);

    @FormUrlEncoded
    @POST("/api/activity/clock_account")
    Single<ApiResponse<SignInData>> clockAccount(@Field("activityId") String activityId);

    @FormUrlEncoded
    @POST("/api/topic/share")
    Single<ApiResponse<Object>> shareTopic(@Field("proId") String proId);

    @GET
    Single<ResponseBody> fetchUrl(@Url String url);

    @FormUrlEncoded
    @POST("/api/lottery/getBonus")
    Single<ApiResponse<BonusResponse>> getLotteryBonus(@Field("projId") String projId);
}
