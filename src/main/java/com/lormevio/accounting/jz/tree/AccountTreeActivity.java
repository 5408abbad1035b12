/*
 * Shows the current user's account tree. It sets a tree image as the window background, from a
 * cached file or after starting a download, and fills in days, level, rank and bean count from the
 * user's UserExtra. The user waters the tree with the bottle button, the skill dialog or by
 * shaking the phone. The shared `busy` flag and the main-thread `handler` put the watering, dialog
 * and bean animations in order, and clicks are ignored while one runs. An event-bus subscription
 * and a settings ContentObserver re-run the loaders when data changes. Per-user preference keys
 * keep the last bean and crown counts, so an increase plays an animation or opens a dialog once.
 */
package com.lormevio.accounting.jz.tree;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.event.AccountTreeDownloadedEvent;
import com.lormevio.accounting.event.UserOptionBuilder;
import com.lormevio.accounting.dialog.TreeSkillDialog;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.jz.AccountTreeHelpActivity;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.PrefUtils;
import com.lormevio.accounting.util.PicassoTransforms;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.AppConstants;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.jz.DownloadService;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.ui.HProgressView;
import com.lormevio.accounting.ui.XGifView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the accelerometer listener for shake-to-water and as the one click handler for every
 * button registered in initViews.
 */
public class AccountTreeActivity extends BaseActivity implements SensorEventListener, View.OnClickListener {

    /**
     * Used as both the extra key and the value it must hold; an intent counts as coming from the
     * widget only when the extra equals this constant.
     */
    public static final String WIDGET_PARAM = "PARAM_WIDGET";
    private View rootView;
    private Toolbar toolbar;
    private SensorManager sensorManager;
    /**
     * Set while watering, the water dialog or the bean animation is running. waterTree and onClick
     * return early while it is true, and the pending bean-animation runnable checks again every
     * 300 ms until it clears.
     */
    private boolean busy;
    /**
     * True only when the "isMusic" preference is on and the music stream volume was above zero at
     * the last check. The iv_voice click can also flip it directly. The watering sound plays only
     * while it is true.
     */
    private boolean musicEnabled;
    private SoundPool soundPool;
    /**
     * Handle returned by SoundPool.load in initSoundPool and passed to play in playWaterSound.
     */
    private int soundId;
    private int volume;
    /**
     * Created with the activity, so delayed steps run on the UI thread. onDestroy removes
     * everything still pending here.
     */
    private Handler handler = new Handler();
    private ContentObserver settingsObserver;
    /**
     * Set when the prize page is opened, so that onResume restarts the signature service once when
     * the user comes back.
     */
    private boolean needsRefresh;
    private boolean fromWidget;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_tree);
        // Calling equals on the constant means a missing extra (null) simply gives false.
        fromWidget = WIDGET_PARAM.equals(getIntent().getStringExtra(WIDGET_PARAM));
        if (fromWidget) {
            EventTracker.logEvent(this, "widget_signin", "小插件_签到");
        }
        // Only the manager is fetched here; the accelerometer listener is registered in onResume
        // and removed in onPause.
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        // initViews must run first because the loaders below look up their views through rootView.
        initViews();
        // May call finish() when the image is missing and there is no network; the calls after it
        // still run in that case.
        loadTreeBackground();
        refreshUserInfo();
        initMusicState();
        registerSettingsObserver();
        initSoundPool();
        SignatureService.startSignature(this);
        //在此订阅事件
        subscribeRefreshEvents();
    }

    private void subscribeRefreshEvents() {
        // A single subscriber handles every bus event and dispatches by type. The subscription is
        // handed to addSubscription rather than kept in a field.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            public void accept(final Object o) throws Exception {
                if (o instanceof RefreshEvent) {
                    // Posted by SettingsObserver after a system settings change, so the voice icon
                    // follows the current volume.
                    initMusicState();
                } else if (o instanceof UserOptionBuilder) {
                    refreshUserInfo();
                } else if (o instanceof AccountTreeDownloadedEvent) {
                    dismissProgressDialog();
                    // After the download event, the file now exists, so this second call takes the
                    // cached-file branch and sets the background.
                    loadTreeBackground();
                } else if (o instanceof DownloadService.DownloadEvent) {
                    DownloadService.DownloadEvent de = (DownloadService.DownloadEvent) o;
                    String url = de.task.getUrl();
                    // A progress dialog is dismissed here only for a download event with state 2
                    // whose URL matches the one stored in treeUrl. Before any download starts,
                    // treeUrl is null and the comparison is false.
                    if (de.state == 2 && url.equals(treeUrl)) {
                        dismissProgressDialog();
                    }
                }
            }
        }));
    }

    /**
     * Absolute URL of the tree image whose download is running. It is written only by
     * loadTreeBackground just before the download starts.
     */
    private String treeUrl;

    private void initViews() {
        rootView = findViewById(R.id.rootview);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        findViewById(R.id.iv_help).setOnClickListener(this);
        findViewById(R.id.iv_voice).setOnClickListener(this);
        findViewById(R.id.iv_prize).setOnClickListener(this);
        findViewById(R.id.btn_gold).setOnClickListener(this);
        findViewById(R.id.iv_skill).setOnClickListener(this);
        findViewById(R.id.iv_bottle).setOnClickListener(this);
        findViewById(R.id.rl_crown_tree).setOnClickListener(this);
        // These three views sit at the bottom of the screen and are shifted to account for the
        // navigation bar.
        View btnWater = ViewCache.findCachedView(rootView, R.id.iv_bottle);
        View rlTreeProgress = ViewCache.findCachedView(rootView, R.id.rl_tree_progress);
        View huangguan = ViewCache.findCachedView(rootView, R.id.v_huangguan);
        adjustBottomMargin(btnWater);
        adjustBottomMargin(rlTreeProgress);
        adjustBottomMargin(huangguan);
    }

    private void adjustBottomMargin(View view) {
        // The cast requires each view's parent to be a RelativeLayout.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
        int navigationBarHeight = AppUtils.getNavigationBarHeight(this);
        // Subtracts the navigation bar height from the margin in the layout; for example, a 200 px
        // margin with a 48 px bar becomes 152 px. Each call subtracts again, so this must run only
        // once per view.
        lp.bottomMargin = lp.bottomMargin - navigationBarHeight;
        view.setLayoutParams(lp);
    }

    private void loadTreeBackground() {
        // With no UserExtra or an empty tree URL, the method returns and the window keeps its
        // current background.
        UserExtra ue = JZApp.getCurrentUser().getUserExtra();
        if (ue != null) {
            String treeUrl = ue.getTreeUrl();
            if (TextUtils.isEmpty(treeUrl)) {
                return;
            }
            // A relative path is prefixed with the HTTP domain, so the file name and the download
            // both use the full URL.
            if (!treeUrl.startsWith("http")) {
                treeUrl = AppConstants.getHttpDomain() + treeUrl;
            }
            // The cache file name is derived from the full URL, so a new tree URL points to a new
            // file and is downloaded again.
            String name = DownloadService.fileNameFromUrl(treeUrl);
            File file = new File(SignatureService.getAccountTreeFile(this), name);
            if (file.exists()) {
                Bitmap bitmap = decodeBitmapSampled(file.getAbsolutePath());
                if (bitmap != null) {
                    Drawable drawable;
                    // A bitmap that carries a valid nine-patch chunk gets a NinePatchDrawable so
                    // it stretches by its patches; any other bitmap is drawn as a plain
                    // BitmapDrawable.
                    if (bitmap.getNinePatchChunk() != null && NinePatch.isNinePatchChunk(bitmap.getNinePatchChunk())) {
                        drawable = new NinePatchDrawable(getResources(), bitmap, bitmap.getNinePatchChunk(), new Rect(), file.getName());
                    } else {
                        drawable = new BitmapDrawable(getResources(), bitmap);
                    }
                    getWindow().setBackgroundDrawable(drawable);
                }
            } else {
                //图片不存在,下载,显示进度框
                if (!AppUtils.isNetworkAvailable(this)) {
                    // Without the image and without a network the screen cannot show the tree, so
                    // it closes after the toast.
                    showToast("未连接到网络");
                    finish();
                    return;
                }
                // The URL is stored before the download starts, so the DownloadEvent check in
                // subscribeRefreshEvents can recognise this download.
                this.treeUrl = treeUrl;
                SignatureService.downloadAccountTree(this, treeUrl);
                // The dialog stays up until the subscription sees AccountTreeDownloadedEvent or
                // the matching download event.
                showProgressDialog();
            }
        }
    }

    /**
     * Decodes the image file, downsampling only when it is larger than the screen.
     */
    private Bitmap decodeBitmapSampled(String file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // The first decode reads only the size into options.outWidth and outHeight; no pixels are
        // loaded.
        BitmapFactory.decodeFile(file, options);
        int outWidth = options.outWidth;
        int outHeight = options.outHeight;
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width = displayMetrics.widthPixels;
        int height = displayMetrics.heightPixels;
        if (outWidth > width || outHeight > height) {
            int inSampleSize = 1;
            // Doubles the sample size while both scaled sides are still at least the screen size.
            // For a 2160x3840 image on a 1080x1920 screen: 1 becomes 2, then 1080x1920 still
            // matches, giving 4, and 540x960 stops the loop, so the image decodes at 540x960. If
            // only one side is too big, for example 1200x1000 on that screen, the loop never runs
            // and the sample size stays 1.
            while (outWidth / inSampleSize >= width && outHeight / inSampleSize >= height) {
                inSampleSize *= 2;
            }
            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(file, options);
        }
        // An image that fits within the screen in both sides is decoded at full size.
        return BitmapFactory.decodeFile(file);
    }

    private void refreshUserInfo() {
        User currentUser = JZApp.getCurrentUser();
        // The avatar loads even when UserExtra is null; only the text fields and counters need it.
        loadUserIcon(currentUser);
        UserExtra ue = currentUser.getUserExtra();
        if (ue == null) {
            return;
        }
        TextView tvDay = (TextView) ViewCache.findCachedView(rootView, R.id.tv_day);
        TextView tvLevel = (TextView) ViewCache.findCachedView(rootView, R.id.tv_level);
        TextView tvTree = (TextView) ViewCache.findCachedView(rootView, R.id.tv_tree);
        TextView tvBeaNum = (TextView) ViewCache.findCachedView(rootView, R.id.tv_bean_num);
        int treeDays = ue.getTotalDays();// 天数
        tvDay.setText(treeDays + "天");
        tvLevel.setText("V" + ue.getUserLevel());
        // updateTreeRank also updates the progress bar, the crown view and the theme colours as a
        // side effect.
        String rank = updateTreeRank(ue);
        tvTree.setText(rank);
        int beans = ue.getUserBeans(); //金豆
        // One crown tree for each full 600 total days; for example, 1350 days gives 2. This uses
        // getTotalDays, while the rank bar uses getTreeDays.
        final int crownCount = treeDays / 600;//完成几颗皇冠树个数
        final String userId = currentUser.getUserId();
        if (crownCount > 0) {//如果皇冠数>0,则显示
            findViewById(R.id.rl_crown_tree).setVisibility(View.VISIBLE);
            TextView treeCount = (TextView) findViewById(R.id.tree_count);
            treeCount.setText("x" + crownCount);
        } else {
            findViewById(R.id.rl_crown_tree).setVisibility(View.GONE);
        }
        //初始化金多少
        int lastBean = PrefUtils.getInt(this, "SP_LAST_BEAN" + userId, -1);
        // -1 means no value is stored yet for this user. On a first visit the current beans and
        // crowns become the baseline, so no animation or crown dialog appears.
        if (lastBean == -1) {
            PrefUtils.putInt(asContext(), "SP_LAST_BEAN" + userId, beans);
        }
        //初始化旧的皇冠树
        int lastCrownCount = PrefUtils.getInt(asContext(), "SP_LAST_CROWN" + userId, -1);
        if (lastCrownCount == -1) {
            PrefUtils.putInt(asContext(), "SP_LAST_CROWN" + userId, crownCount);
        }

        tvBeaNum.setText("金豆" + beans);
        // More beans than last stored starts the bean animation after 500 ms. If another animation
        // is still running (busy), the runnable posts itself again every 300 ms. On this path the
        // crown check happens when the animation ends.
        if (beans > PrefUtils.getInt(this, "SP_LAST_BEAN" + userId, 0)) {
            int delay = 500;//加入延时,动画没有结束不显示
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (busy) {
                        handler.postDelayed(this, 300);
                    } else {
                        playBeanAnimation(crownCount, userId);
                    }
                }
            }, delay);
        } else {
            // If beans are positive but busy is set, or beans are negative, the alpha is left as
            // it is.
            if (beans > 0 && !busy) {//金豆>0并且不是在播放动画的时候,显示金豆
                tvBeaNum.setAlpha(1);
            } else if (beans == 0) {//金豆=0,不显示
                tvBeaNum.setAlpha(0);
            }
            //判断皇冠数是否增加
            if (crownCount > PrefUtils.getInt(asContext(), "SP_LAST_CROWN" + userId, 0)) {
                showCrownDialog(crownCount);
                PrefUtils.putInt(asContext(), "SP_LAST_CROWN" + userId, crownCount);
            }
        }
        // The new bean count is stored right away, even while the animation is still pending, so
        // the next refresh compares against it.
        PrefUtils.putInt(this, "SP_LAST_BEAN" + userId, beans);
    }

    /**
     * 播放添加金豆动画
     */
    private void playBeanAnimation(final int crownCount, final String userId) {
        // Set before the GIF starts so clicks, watering and another bean animation wait until the
        // final runnable clears it.
        busy = true;
        final XGifView bean = (XGifView) findViewById(R.id.bean_add);
        bean.setVisibility(View.VISIBLE);
        bean.setResourceId(R.drawable.bean_add);
        bean.setMovieTime(0);
        bean.setPaused(false);
        final TextView tvBeaNum = (TextView) ViewCache.findCachedView(rootView, R.id.tv_bean_num);
        tvBeaNum.setAlpha(0);//隐藏
        // Timeline: the GIF plays from 0 ms, the bean text fades in over 1700 ms starting at 1700
        // ms, and at 3000 ms the GIF is hidden, crowns are checked and busy is cleared.
        int gifDuration = 1700;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                tvBeaNum.animate().alpha(1).setDuration(1700);
            }
        }, gifDuration);//动画播放完毕,显示tv

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                bean.setVisibility(View.GONE);
                bean.setPaused(true);
                bean.setResourceId(-1);
                if (crownCount > PrefUtils.getInt(asContext(), "SP_LAST_CROWN" + userId, 0)) {//判断皇冠数是否增加
                    showCrownDialog(crownCount);
                }
                // The crown count is stored whether or not it rose, so a lower count also becomes
                // the new baseline.
                PrefUtils.putInt(asContext(), "SP_LAST_CROWN" + userId, crownCount);
                busy = false;
            }
        }, gifDuration + 1300);//动画延时
    }

    private void showCrownDialog(int dayCount) {
        // Callers pass the crown count as dayCount, so the text names the Nth crown tree.
        String content = "恭喜您获得第" + dayCount + "棵皇冠树,后续\n将从种子开始积累下一棵皇冠\n树哦！";
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.dialog_crown);
        TextView tvContent = (TextView) dialog.findViewById(R.id.tv_tree_desc);
        tvContent.setText(content);
        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The next button closes the dialog and opens CrownTreeActivity.
                startActivity(new Intent(asContext(), CrownTreeActivity.class));
            }
        });
        dialog.show();
    }

    private void initMusicState() {
        // Runs at creation and on every RefreshEvent, so a volume change made outside the app
        // updates the icon.
        musicEnabled = PrefUtils.getBoolean(getApplicationContext(), "isMusic");
        AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
        volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);//当前音量

        if (musicEnabled) {
            // A muted music stream turns the sound off for this screen without changing the stored
            // preference. For example, with "isMusic" true and volume 0 the off icon shows, and
            // raising the volume later turns it back on.
            musicEnabled = volume > 0;
        }
        ImageView ivVoice = (ImageView) ViewCache.findCachedView(rootView, R.id.iv_voice);
        ivVoice.setImageResource(musicEnabled ? R.drawable.ic_voice_on : R.drawable.ic_voice_off);
    }

    @Override
    public void onBackPressed() {
        if (fromWidget) {
            // Opened from the widget, back also calls finishEveryActivity before the normal back
            // handling.
            finishEveryActivity();
        }
        super.onBackPressed();
    }

    private void loadUserIcon(User user) {
        ImageView ivHead = (ImageView) ViewCache.findCachedView(rootView, R.id.iv_head);
        if (TextUtils.isEmpty(user.getIcon())) {
            ivHead.setImageResource(R.drawable.ic_touxiang);
        } else {
            String icon = user.getIcon();
            final String url = icon.startsWith("http") ? icon : AppConstants.getHttpDomain() + icon;
            // The default avatar shows straight away and stays if the load fails.
            ivHead.setImageResource(R.drawable.ic_touxiang);
            // Uses the application context so the background work keeps no reference to the
            // activity.
            final Context context = asContext().getApplicationContext();
            addSubscription(Single.create(new SingleOnSubscribe<Bitmap>() {

                public void subscribe(SingleEmitter<Bitmap> e) throws Exception {
                    // When the "refreshUserIcon" preference is set, Picasso's cached copy is
                    // dropped so the new avatar is fetched. The flag is not reset here.
                    if (PrefUtils.getBooleanOrDefault(context, "refreshUserIcon", false)) {
                        Picasso.with(context).invalidate(Uri.parse(url));
                    }
                    try {
                        // get() loads the image synchronously and returns the circle-cropped
                        // bitmap. It runs inside the Single, and JZApp.workerSThreadChange() is
                        // applied before the subscribe.
                        Bitmap bitmap = Picasso.with(context).load(Uri.parse(url))
                                .transform(new PicassoTransforms.CircleTransformation())
                                .get();
                        e.onSuccess(bitmap);
                    } catch (IOException ex) {
                        e.onError(ex);
                    }
                }
            }).compose(JZApp.workerSThreadChange()).subscribe(new Consumer() {
                public void accept(Object o) throws Exception {
                    Bitmap bitmap = (Bitmap) o;
                    ivHead.setImageBitmap(bitmap);
                }
            }, new Consumer<Throwable>() {
                public void accept(Throwable t) throws Exception {
                    // The default avatar set above stays in place.
                }
            }));
        }
    }

    private String updateTreeRank(UserExtra ue) {
        // Days past 600 are reduced modulo 600 to show progress toward the next crown tree; 650
        // becomes 50. Exactly 600 is not reduced and reaches the final crown branch.
        int days = ue.getTreeDays();// 总天数
        if (days > 600) {//大于600,肯定是成皇冠树了
            days = days % 600;
        }
        String mRank = "种子";
        String next_rank = "树苗";
        int next_rank_id = 2;
        int mDayIntervals = 8;
        int mMaxTreeDays = 8;
        int mLeftTreeDays = 8;
        // Each branch sets the rank name, the next rank, the band's end day (mMaxTreeDays), its
        // interval and the days left. For example, 50 days falls in 小树 [31,51): 1 day left,
        // interval 21.
        if (days >= 0 && days < 8) {
            mRank = "种子";
            next_rank = "树苗";
            next_rank_id = 1;
            mMaxTreeDays = 8;
            mDayIntervals = 8;
            mLeftTreeDays = mMaxTreeDays - days;
        } else if (days >= 8 && days < 31) {
            mRank = "树苗";
            next_rank = "小树";
            next_rank_id = 2;
            mDayIntervals = 24;
            mMaxTreeDays = 31;
            mLeftTreeDays = mMaxTreeDays - days;
        } else if (days >= 31 && days < 51) {
            mRank = "小树";
            next_rank = "壮树";
            next_rank_id = 3;
            mDayIntervals = 21;
            mMaxTreeDays = 51;
            mLeftTreeDays = mMaxTreeDays - days;
        } else if (days >= 51 && days < 101) {
            mRank = "壮树";
            next_rank = "大树";
            next_rank_id = 4;
            mDayIntervals = 51;
            mMaxTreeDays = 101;
            mLeftTreeDays = mMaxTreeDays - days;
        } else if (days >= 101 && days < 181) {
            mRank = "大树";
            next_rank = "银树";
            next_rank_id = 5;
            mDayIntervals = 81;
            mMaxTreeDays = 181;
            mLeftTreeDays = mMaxTreeDays - days;
        } else if (days >= 181 && days < 301) {
            mRank = "银树";
            next_rank = "金树";
            next_rank_id = 6;
            mDayIntervals = 121;
            mMaxTreeDays = 301;
            mLeftTreeDays = mMaxTreeDays - days;
        } else if (days >= 301 && days < 451) {
            mRank = "金树";
            next_rank = "钻石树";
            next_rank_id = 7;
            mDayIntervals = 151;
            mMaxTreeDays = 451;
            mLeftTreeDays = mMaxTreeDays - days;
        } else if (days >= 451 && days < 600) {
            mRank = "钻石树";
            next_rank = "皇冠树";
            next_rank_id = 8;
            mDayIntervals = 150;
            mMaxTreeDays = 600;
            mLeftTreeDays = mMaxTreeDays - days;
        } else {
            mRank = "皇冠树";
            next_rank = "皇冠树";
            next_rank_id = 9;
            mDayIntervals = 1;
            mMaxTreeDays = 1;
            mLeftTreeDays = 1;
        }

        TextView now_rank = (TextView) findViewById(R.id.now_rank);
        TextView next_ranks = (TextView) findViewById(R.id.next_rank);
        TextView tvLeftDay = (TextView) findViewById(R.id.tv_left_day);
        HProgressView hProgress = (HProgressView) findViewById(R.id.hprogress);
        // For a crown tree the progress row is hidden and the crown view is shown instead.
        if (next_rank_id == 9) {
            findViewById(R.id.rl_tree_progress).setVisibility(View.GONE);
            findViewById(R.id.v_huangguan).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.rl_tree_progress).setVisibility(View.VISIBLE);
            findViewById(R.id.v_huangguan).setVisibility(View.GONE);
            tvLeftDay.setText(days + "天" + " / " + (mMaxTreeDays) + "天");
            // Progress is the used share of the interval. For 50 days: 1 - 1/21 ≈ 0.952. For 0
            // days: 1 - 8/8 = 0.
            hProgress.setProgress(1.0F - mLeftTreeDays / (float) mDayIntervals, true);
            now_rank.setText(mRank);
            next_ranks.setText(next_rank);

        }
        // Ids 6 and up (银树 and above, days ≥ 181) get the dark-background colours, and 1 and 2 the
        // light ones. Ids 3 to 5 leave whatever theme was applied last, or the layout default.
        if (next_rank_id >= 6) {
            applyTheme(false);//银树及以上颜色
        } else if (next_rank_id <= 2) {
            applyTheme(true);//种子树苗
        }

        //钻石树及以上文字颜色白色,以下绿色
        TextView tvAddDay = (TextView) findViewById(R.id.tv_day_add);
        // Ids 8 and 9 (钻石树 and 皇冠树) use the pale text colour; all lower ranks use green.
        if (next_rank_id >= 8) {
            tvAddDay.setTextColor(Color.parseColor("#FAF9E4"));//白色
        } else {
            tvAddDay.setTextColor(Color.parseColor("#2A5727"));//绿色
        }
        return mRank;  //返回等级名称 种子树苗小树壮树大树....
    }


    /**
     * 动态切换对应的不同主题颜色
     *
     * @param isLight 是否亮色主题
     */
    private void applyTheme(boolean isLight) {
        // Recolours the toolbar back arrow and title, plus the gold label, divider and rank texts,
        // to match the background.
        if (toolbar != null) {
            Drawable leftArrowDrawable = ContextCompat.getDrawable(this, R.drawable.ic_toolbar_back_arrow);
            leftArrowDrawable.mutate();//保持该 drawable 的状态是独一无二的
            if (isLight) {
                // SRC_IN keeps the arrow's shape and replaces its colour with the filter colour.
                leftArrowDrawable.setColorFilter(ContextCompat.getColor(this, R.color.text_third),
                        PorterDuff.Mode.SRC_IN);
            } else {
                leftArrowDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
            }
            toolbar.setNavigationIcon(leftArrowDrawable);
            if (isLight) {
                toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.text_primary));
            } else {
                toolbar.setTitleTextColor(Color.WHITE);
            }
        }
        TextView tvGold = (TextView) ViewCache.findCachedView(rootView, R.id.tv_gold);
        // The variable night holds the text colour: yellow on the dark theme, dark green on the
        // light one.
        int night = Color.parseColor("#fff769");//黄色
        if (isLight) {
            night = Color.parseColor("#276323");//墨绿色
        }
        tvGold.setTextColor(night);
        View divider = ViewCache.findCachedView(rootView, R.id.divider_tv);
        divider.setBackgroundColor(night);
        TextView now_rank = (TextView) ViewCache.findCachedView(rootView, R.id.now_rank);
        TextView next_rank = (TextView) ViewCache.findCachedView(rootView, R.id.next_rank);
        TextView tv_left_day = (TextView) ViewCache.findCachedView(rootView, R.id.tv_left_day);
        now_rank.setTextColor(night);
        next_rank.setTextColor(night);
        tv_left_day.setTextColor(night);
    }

    private void initSoundPool() {
        // From API 21 the builder is used; older devices use the constructor with at most one
        // stream on STREAM_MUSIC.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            soundPool = new SoundPool.Builder().build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }
        // SoundPool loads asynchronously, so a play issued before loading finishes may produce no
        // sound.
        soundId = soundPool.load(this, R.raw.rain_sound, 1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (sensorManager != null) {
            // The accelerometer is registered only while the screen is in the foreground, so
            // shakes count only when it is visible.
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
        // The flag is cleared before the restart so it happens once for each prize-page visit.
        if (needsRefresh) {
            needsRefresh = false;
            SignatureService.startSignature(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int sensorType = event.sensor.getType();
        //values[0]:X轴，values[1]：Y轴，values[2]：Z轴
        float[] values = event.values;
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            // A shake counts when both X and Y exceed 8 m/s², or any one axis exceeds 15. Gravity
            // alone (about 9.8 on one axis) does not trigger it, while readings of (9, 9, 0) do.
            // The event is logged on every qualifying reading, even while busy.
            if ((Math.abs(values[0]) > 8 && Math.abs(values[1]) > 8) || Math.abs(values[0]) > 15 || Math.abs(values[1]) > 15 || Math.abs(values[2]) > 15) {
                //摇晃,浇水
                EventTracker.logEvent(getApplicationContext(), "account_tree_shake", "摇一摇");
                waterTree();
            }
        }
    }

    private void waterTree() {
        // Repeated shake readings end here while an earlier watering is still running.
        if (busy || JZApp.getCurrentUser().getUserExtra() == null) {
            return;
        }
        busy = true;
        // If today is already watered, only the dialog shows, and busy stays set until it closes
        // at 2100 ms.
        if (JZApp.getCurrentUser().getUserExtra().getTodayHasWater()) {
            showWaterDialog();
        } else {
            SignatureService.startWatering(this);
            final XGifView watering = (XGifView) ViewCache.findCachedView(rootView, R.id.watering);
            watering.setVisibility(View.VISIBLE);
            watering.setMovieTime(0);
            watering.setPaused(false);
            watering.setAutoStop(true);
            // After 2000 ms of the watering GIF, the day-add animation starts and the day is
            // saved.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    watering.setVisibility(View.GONE);
                    playAddDayAnimation();
                }
            }, 2000);
            if (musicEnabled) {
                playWaterSound();
            }
        }
    }

    /**
     * 播放加天数的动画
     */
    private void playAddDayAnimation() {
        final TextView tv = (TextView) ViewCache.findCachedView(rootView, R.id.tv_day_add);
        tv.setVisibility(View.VISIBLE);
        // Moves the +day label 120 px right and 300 px up while it fades over 1500 ms.
        ViewCompat.animate(tv).translationXBy(120F).translationYBy(-300F).alpha(0f).setInterpolator(new AccelerateInterpolator()).setDuration(1500L).start();
        // busy clears as soon as the fly-up starts, not when it ends.
        busy = false;
        saveWaterToday();

    }

    private void showWaterDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.view_water_whether_dialog);
        ImageView wateringPicture = (ImageView) dialog.findViewById(R.id.watering_picture);
        User user = JZApp.getCurrentUser();
        UserExtra ue = user.getUserExtra();
        // Chooses the picture from todayHasWater. When the flag is not set yet, the success image
        // shows and the day is saved.
        if (!ue.getTodayHasWater()) {
            wateringPicture.setImageResource(R.drawable.bg_water_succeed);
            saveWaterToday();
        } else {
            wateringPicture.setImageResource(R.drawable.bg_water_already);
        }
        dialog.show();

        // The dialog closes itself after 2100 ms, and only then does busy clear.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
                busy = false;
            }
        }, 2100);
    }

    private void saveWaterToday() {
        // The flag is set on the in-memory user first, then the whole user is saved through the
        // DAO. The save result and any error are not observed.
        JZApp.getCurrentUser().getUserExtra().setTodayHasWater(true);
        DaoManager2.getInstance().getUserDao()
                .saveUserInfo(asContext(), JZApp.getCurrentUser())
                .compose(JZApp.workerSThreadChange())
                .subscribe();
    }

    private void playWaterSound() {
        if (soundPool != null) {
            // Full left and right volume, priority 1, no loop and normal rate 1.0.
            soundPool.play(soundId, 1, 1, 1, 0, 1f);
        }
    }


    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pairs with the registration in onResume.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    /**
     * Marker event with no data, posted by SettingsObserver so the subscriber re-reads the music
     * state.
     */
    private static class RefreshEvent {

    }

    /**
     * Debounces settings changes into RefreshEvents on the bus.
     */
    private static class SettingsObserver extends ContentObserver {

        Runnable notifyRunnable = new Runnable() {
            @Override
            public void run() {
                JZApp.getEBus().post(new RefreshEvent());
            }
        };
        private Handler handler;

        public SettingsObserver(Handler handler) {
            super(handler);
            this.handler = handler;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Each change cancels the pending post and schedules a new one, so a burst of changes
            // gives one RefreshEvent 500 ms after the last change.
            handler.removeCallbacks(notifyRunnable);
            handler.postDelayed(notifyRunnable, 500);
        }
    }

    @Override
    protected void onDestroy() {
        if (settingsObserver != null) {
            try {
                // A failed unregister is only logged, so teardown still continues.
                getContentResolver().unregisterContentObserver(settingsObserver);
            } catch (Exception e) {
                logger.d("unregister settings observer failed.", e);
            }
            settingsObserver = null;
        }
        // Drops all pending animation and dialog runnables so none run after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void registerSettingsObserver() {
        settingsObserver = new SettingsObserver(JZApp.getDefaultUIHandler());
        // Watches all of Settings.System, including descendant URIs. Notifications go through the
        // app's default UI handler.
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
    }

    @Override
    public void onClick(View v) {
        // Every button is ignored while an animation or dialog is running.
        if (busy) {
            return;
        }
        switch (v.getId()) {
            case R.id.iv_help:
                startActivity(new Intent(this, AccountTreeHelpActivity.class));
                break;
            case R.id.rl_crown_tree:
                startActivity(new Intent(this, CrownTreeActivity.class));
                break;
            case R.id.iv_voice:
                // The toggle is stored as the new preference as it is, without the volume check
                // that initMusicState applies.
                musicEnabled = !musicEnabled;
                PrefUtils.putValue(this, "isMusic", musicEnabled);
                ImageView ivVoice = (ImageView) ViewCache.findCachedView(rootView, R.id.iv_voice);
                ivVoice.setImageResource(musicEnabled ? R.drawable.ic_voice_on : R.drawable.ic_voice_off);
                break;
            case R.id.iv_bottle:
                waterTree();//浇水
                EventTracker.logEvent(asContext(), "account_tree_water", "记账树-浇水");
                break;
            case R.id.iv_prize:
                AppUtils.openWebPage(this, "金豆刮刮乐", AppConstants.PRIZE_PAGE_URL);
                // Set so that onResume restarts the signature service after the prize page closes.
                needsRefresh = true;
                EventTracker.logEvent(asContext(), "account_tree_award", "记账树-奖");
                break;
            case R.id.iv_skill:
                // Choosing water in the skill dialog goes through waterTree, so the busy and
                // already-watered checks still apply.
                TreeSkillDialog dialog = new TreeSkillDialog(this, new TreeSkillDialog.WaterListener() {
                    @Override
                    public void onWaterSelected() {
                        waterTree();
                    }
                });
                dialog.show();
                EventTracker.logEvent(asContext(), "account_tree_strategy", "记账树-攻略");
                break;
            case R.id.btn_gold:
                startActivity(new Intent(this, GoldDetailActivity.class));
                EventTracker.logEvent(asContext(), "account_tree_beans", "记账树-我的金豆明细");
                break;
        }
    }

    @Override
    protected boolean isStatusBarDark() {
        return true;
    }

    @Override
    protected boolean isSkinEnabled() {
        return false;
    }
}
