/*
 * Shows one topic, identified by a string id from the launching Intent. It has a collapsing header
 * with the cover, title, detail text and participant count, a follow toggle, a share action, and
 * two TopicListFragment pages (sort 1 and sort 2) under tabs. onCreate reads the id first, then
 * builds the views, whose fragments receive that id, then fetches the topic info and binds it. The
 * fetched TopicInfo is kept in topicDetail for sharing. App-bar offset changes swap between the
 * floating and toolbar follow buttons and recolor the share icon. A login event on the app bus
 * triggers a refetch so the follow state matches the signed-in user.
 */
package com.lormevio.accounting.jz;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.SingleObserver;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.SkinPagerAdapter;
import com.lormevio.accounting.data.TopicDetail;
import com.lormevio.accounting.data.StatusResponse;
import com.lormevio.accounting.dialog.ShareDialog;
import com.lormevio.accounting.event.IndexParam;
import com.lormevio.accounting.event.LoginEvent;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.ui.NoScrollViewPager;
import com.lormevio.accounting.ui.XGifView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.StatusBarUtil;
import com.lormevio.accounting.util.ToastCompat;
import com.belnorex.yysharelib.ShareHelper;

import java.lang.reflect.Field;

public class TopicDetailActivity extends BaseActivity implements AppBarLayout.OnOffsetChangedListener, View.OnClickListener {

    /**
     * Serves as both the request code for PublishCommentActivity and the result code expected
     * back; onActivityResult reacts only when both equal 1000.
     */
    public static final int REQUEST_CODE_PUBLISH = 1000;

    @Override
    protected boolean isSkinEnabled() {        // 禁止换肤
        return false;
    }

    private Toolbar toolbar;
    private NoScrollViewPager viewPager;
    private ShareDialog shareDialog;
    private XGifView topicBackground;  // 专场背景
    private String topicId;
    /**
     * Stays null until loadTopicDetail gets a successful response; shareTopic does nothing while
     * it is null.
     */
    private TopicDetail.TopicInfo topicDetail;
    private TextView titleView;
    private TextView detailView;
    private TextView partNumView;

    private ImageView attentionButton;
    private JZImageView shareButton;
    private FloatingActionButton fabAttention;
    /**
     * Key shared by createIntent, which writes the extra, and loadTopicId, which reads it.
     */
    private static final String EXTRA_TOPIC_ID = "topicId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_topic);
        // Must run before initViews, because setupViewPager hands topicId to both fragments when
        // it creates them.
        loadTopicId(getIntent());
        initViews();
        loadTopicDetail();
        observeLoginEvent();
    }

    private void loadTopicId(Intent intent){
        // With no Intent, topicId stays null and is passed on as null to the fragments and the API
        // calls.
        if (intent == null) return;
        topicId = intent.getStringExtra(EXTRA_TOPIC_ID);
    }

    private void initViews() {
        // The transparent status bar lets content draw under it, so the toolbar is pushed down by
        // the status bar height; the cast requires the toolbar's parent to be a FrameLayout.
        StatusBarUtil.setTransparentStatusBar(this);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        int statusBarH = StatusBarUtil.getStatusBarHeight(this);
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) toolbar.getLayoutParams();
        layoutParams.setMargins(0,statusBarH,0,0);
        toolbar.setLayoutParams(layoutParams);

        findViewById(R.id.tv_publish).setOnClickListener(this);
        shareButton = findViewById(R.id.iv_topic_share);
        shareButton.setOnClickListener(this);
        attentionButton = findViewById(R.id.iv_topic_attention);
        attentionButton.setOnClickListener(this);
        fabAttention = findViewById(R.id.fab);
        fabAttention.setOnClickListener(this);

        AppBarLayout appBarLayout = findViewById(R.id.app_bar);
        appBarLayout.addOnOffsetChangedListener(this);
        topicBackground = findViewById(R.id.gif_topic_bg);
        titleView = findViewById(R.id.tv_topic_title);
        detailView = findViewById(R.id.tv_topic_detail);
        partNumView = findViewById(R.id.tv_part_num);

        viewPager = (NoScrollViewPager) findViewById(R.id.viewpager);
        // Swiping is disabled, so pages change only through the tabs or setCurrentItem.
        viewPager.setNoScroll(true);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int index) {
                // Converts the zero-based page index to the sort values used when the fragments
                // were created: page 0 posts IndexParam(1), page 1 posts IndexParam(2).
                JZApp.getEBus().post(new IndexParam((index + 1)));
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });
        // The adapter is attached before the TabLayout is linked, so setupWithViewPager can read
        // its page titles.
        setupViewPager(viewPager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.addTab(tabLayout.newTab().setText("最热"));
        tabLayout.addTab(tabLayout.newTab().setText("最新"));
        adjustTabPadding(tabLayout);
        tabLayout.setupWithViewPager(viewPager);
        findViewById(R.id.tv_publish).setOnClickListener(this);
    }
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void adjustTabPadding(TabLayout tabLayout) {
        try {
            //拿到tabLayout的mTabStrip属性
            Field mTabStripField = tabLayout.getClass().getDeclaredField("slidingTabIndicator");
            mTabStripField.setAccessible(true);
            LinearLayout mTabStrip = (LinearLayout) mTabStripField.get(tabLayout);
            for (int i = 0; i < mTabStrip.getChildCount(); i++) {
                View tabView = mTabStrip.getChildAt(i);
                // 每个tab左右留20dp间距，宽度重新设为0、高度自适应
                tabView.setPadding(AppUtils.dpToPx(this, 20.0F), 0, AppUtils.dpToPx(this, 20.0F), 0);
                tabView.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT));
                tabView.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void setupViewPager(NoScrollViewPager viewPager) {

        // Order of addFragment fixes the page indices: index 0 is sort 1 ("最热") and index 1 is
        // sort 2 ("最新"), which is what onPageSelected and the post-publish setCurrentItem(1) rely
        // on.
        SkinPagerAdapter adapter = new SkinPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(TopicListFragment.newInstance(1, topicId), "最热");
        adapter.addFragment(TopicListFragment.newInstance(2, topicId), "最新");
        viewPager.setAdapter(adapter);

    }

    private void loadTopicDetail() {
        boolean hasNet = AppUtils.isNetworkAvailable(asContext());
        // Offline: a toast is shown and no request or progress dialog starts, so views and
        // topicDetail keep their previous values.
        if (!hasNet) {
            showToast("您的网络未连接，连接后再试^_^");
            return;
        }
        showProgressDialog();
       // The progress dialog is dismissed on every outcome; a non-success response leaves
       // topicDetail and the views unchanged, and the subscription is handed to addSubscription.
       addSubscription(JZApp.getJzNetApi().getTopicInfo(topicId).compose(JZApp.<ApiResponse<TopicDetail>>workerSIOThreadChange()).subscribe(new Consumer<ApiResponse<TopicDetail>>() {
            @Override
            public void accept(ApiResponse<TopicDetail> topicDetailApiResponse) throws Exception {
                dismissProgressDialog();
                if (topicDetailApiResponse.isSuccess()) {
                    topicDetail = topicDetailApiResponse.getResult().getTopicInfo();
                    bindTopic(topicDetail);
                }
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Failures only close the dialog; no message is shown.
                dismissProgressDialog();

            }
        }));

    }

    @SuppressLint("SetTextI18n")
    private void bindTopic(TopicDetail.TopicInfo topicInfo) {
        // The cover loads only when a URL is present; its success callback dismisses the progress
        // dialog again, and failure only shows a toast.
        if (topicInfo.getCoverUrl() != null) {
            String url = topicInfo.getCoverUrl();
            topicBackground.setResourceUrl(url, new XGifView.OnLoadListener() {
                @Override
                public void onLoaded() {
                    dismissProgressDialog();
                }

                @Override
                public void onFailed() {
                    showToast("加载失败了,请重试");
                }
            });
        }
        // A true status means the user already follows the topic, so both buttons show the "no
        // attention" images; toggleAttention uses the same mapping.
        if (topicInfo.isStatus()){
            attentionButton.setImageResource(R.drawable.btn_no_attention);
            fabAttention.setImageResource(R.drawable.ic_no_attention);
        }else {
            attentionButton.setImageResource(R.drawable.btn_attention);
            fabAttention.setImageResource(R.drawable.ic_attention);
        }
        titleView.setText(topicInfo.getTitle());
        detailView.setText(topicInfo.getDetail());
        // Server text carries the two-character sequence backslash-n; it is replaced with real
        // line breaks, so "a\nb" shows as two lines.
        detailView.setText(topicInfo.getDetail().replace("\\n", "\n"));
        // A comment count of 12 displays as "12人参与".
        partNumView.setText(topicInfo.getCommentCount()+"人参与");
    }

    @Override
    public void onClick(View v) {
        // Share needs no login. Follow and publish send unregistered users to the login screen
        // (type 0) and stop; observeLoginEvent refetches once login completes.
        switch (v.getId()) {
            case R.id.iv_topic_share:
                shareTopic();
                break;
            case R.id.iv_topic_attention:
                if (!JZApp.getCurrentUser().isUserRegistered()) {
                    startActivity(LoginsActivity.createTypeIntent(this, 0, false));
                    return;
                }
                toggleAttention();
                break;
            case R.id.tv_publish:
                if (!JZApp.getCurrentUser().isUserRegistered()) {
                    startActivity(LoginsActivity.createTypeIntent(this, 0, false));
                    return;
                }
                // The outcome arrives in onActivityResult under REQUEST_CODE_PUBLISH.
                startActivityForResult(PublishCommentActivity.createIntent(this, topicId), REQUEST_CODE_PUBLISH);
                break;
            case R.id.fab:
                if (!JZApp.getCurrentUser().isUserRegistered()) {
                    startActivity(LoginsActivity.createTypeIntent(this, 0, false));
                    return;
                }
                toggleAttention();
                break;
        }
    }

    private void toggleAttention() {
    // Both follow buttons are disabled until the request finishes, on success or error, so a
    // second tap cannot start an overlapping toggle.
    attentionButton.setClickable(false);
    fabAttention.setClickable(false);
        JZApp.getJzNetApi().changeFollowStatusDetailed(topicId).compose(JZApp.<ApiResponse<StatusResponse>>workerSIOThreadChange())
                .subscribe(new SingleObserver<ApiResponse<StatusResponse>>() {
                    @Override
                    public void onSuccess(ApiResponse<StatusResponse> statusResponseApiResponse) {
                        attentionButton.setClickable(true);
                        fabAttention.setClickable(true);
                        // The new state comes from the server's returned status rather than a
                        // local flip; on a non-success response the buttons keep their current
                        // images.
                        if (statusResponseApiResponse.isSuccess()) {
                            StatusResponse statusResponse = statusResponseApiResponse.getResult();
                            // True means the topic is now followed.
                            if (statusResponse.isStatus()){
                                //关注
                                attentionButton.setImageResource(R.drawable.btn_no_attention);
                                fabAttention.setImageResource(R.drawable.ic_no_attention);
                                showToast("关注成功");
                            }else
                            {
                                //取消关注
                                attentionButton.setImageResource(R.drawable.btn_attention);
                                fabAttention.setImageResource(R.drawable.ic_attention);
                                showToast("取消关注");
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        attentionButton.setClickable(true);
                        fabAttention.setClickable(true);
                    }

                    @Override
                    public void onSubscribe(Disposable subscription) {

                    }
                });
    }

    private void shareTopic() {
        if (topicDetail == null) {
            return;
        }
        // Reporting the share to the server is independent of the dialog: the dialog opens right
        // away, and the response is only logged.
        addSubscription(JZApp.getJzNetApi().shareTopic(topicId)
                .subscribeOn(Schedulers.io())
                .subscribe(new Consumer<ApiResponse>() {
                    @Override
                    public void accept(ApiResponse apiResponse) throws Exception {
                        if (apiResponse.isSuccess()) {
                            Log.i("TopicDetailActivity", apiResponse.getMessage());
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        Log.e("TopicDetailActivity", "shareTopic failed", throwable);
                    }
                }));

        // Kept in a field so onActivityResult can dismiss it once the share SDK reports back.
        shareDialog = new ShareDialog(TopicDetailActivity.this, topicDetail.getTitle(), topicDetail.getContext(), topicDetail.getDetailUrl(), null);
        shareDialog.showFromActivity(TopicDetailActivity.this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ShareHelper interprets the returned result; per the toasts, code 0 is success, 2 is an
        // error and 1 is cancelled, and every code closes the share dialog.
        ShareHelper.handleActivityResult(requestCode, resultCode, data, new ShareHelper.ShareCallback() {
            @Override
            public void onShareResult(int type, int code) {
                if (code == 0) {
                    ToastCompat.makeText(asContext(), "分享成功", Toast.LENGTH_SHORT).show();
                } else if (code == 2) {
                    ToastCompat.makeText(asContext(), "分享出错", Toast.LENGTH_SHORT).show();
                } else if (code == 1) {
                    ToastCompat.makeText(asContext(), "分享取消", Toast.LENGTH_SHORT).show();
                } else {
                    Log.e("share", "???????");
                }
                shareDialog.dismiss();
            }
        });
        // PublishCommentActivity signals a successful post by returning result code 1000; the list
        // then switches to page 1, the "最新" sort, where the new comment belongs.
        if (requestCode == REQUEST_CODE_PUBLISH && resultCode == REQUEST_CODE_PUBLISH) {
            viewPager.setCurrentItem(1);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static Intent createIntent(Context context, String topicId) {
        Intent intent = new Intent(context, TopicDetailActivity.class);
        intent.putExtra(EXTRA_TOPIC_ID, topicId);
        return intent;
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
        // Collapse threshold in dp: 150 minus the status bar height and half the toolbar height.
        // For example, a 24dp status bar and 56dp toolbar give 150 − 24 − 28 = 98. AppBarLayout
        // reports offset i as 0 when fully expanded and as negative values while collapsing.
        int pxCritical = 150 - AppUtils.pxToDp(this, StatusBarUtil.getStatusBarHeight(this)) - AppUtils.pxToDp(this, toolbar.getHeight() / 2);
        // Below the threshold the FAB follows the bar vertically and drifts sideways in
        // proportion. With pxCritical 98 and i = −49, translationX is 45 × −49 / 98, which is −22
        // in integer division.
        if (Math.abs(i) >= 0 && AppUtils.pxToDp(this, Math.abs(i)) < pxCritical){
            // 关注按钮随折叠偏移
            fabAttention.setTranslationY(i);
            fabAttention.setTranslationX(45 * i / pxCritical);
        }
        // At or past the threshold the header counts as collapsed: dark share icon, status bar
        // recolored, toolbar follow button shown and FAB hidden. Otherwise the expanded look
        // returns, so this is re-applied on every offset change.
        if (AppUtils.pxToDp(this, Math.abs(i)) >= pxCritical) {
            shareButton.setImageColor(ContextCompat.getColor(this, R.color.text_third));
            updateStatusBarColor();
            attentionButton.setVisibility(View.VISIBLE);
            fabAttention.setVisibility(View.GONE);
        } else {
            shareButton.setImageColor(ContextCompat.getColor(this, R.color.white));
            StatusBarUtil.setTransparentStatusBar(this);
            attentionButton.setVisibility(View.GONE);
            fabAttention.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives every event on the app bus, including the IndexParam this screen posts, but
     * refetches the topic only for LoginEvent.
     */
    private void observeLoginEvent(){
         addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                    if (o instanceof LoginEvent){
                        loadTopicDetail();
                    }
            }
        }));
    }



}
