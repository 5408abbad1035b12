/*
 * Runs the launch screen and then forwards to MainActivity, passing through the lock check when
 * the user has a gesture or fingerprint password. On entry it picks one of three paths: a short
 * bundled splash, a first-run intro guide, or a cached splash (video, text-image, Lottie animation
 * or plain image). All navigation ends in goToMain, which retries every 10 ms until a current user
 * exists. One main-thread Handler carries both the delayed navigation and the video countdown, and
 * each new schedule clears its pending callbacks first, so only the latest timer survives. A deep
 * link and a user-ready event on the app bus can shorten the wait.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.airbnb.lottie.Cancellable;
import com.airbnb.lottie.ImageAssetDelegate;
import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieImageAsset;
import com.airbnb.lottie.OnCompositionLoadedListener;
import com.lormevio.accounting.AppConfig;
import com.lormevio.accounting.R;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.event.UserOptionBuilder;
import com.lormevio.accounting.jz.shareBook.JoinShareBooksActivity;
import com.lormevio.accounting.jz.skin.SkinManageHelper;
import com.lormevio.accounting.net.data.StartupConfig;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.ui.ResizeVideoView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.PrefUtils;
import com.jsoniter.JsonIterator;
import com.belnorex.yystat.StatAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class StartActivity extends BaseActivity implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    /**
     * Minimum display time for the static and Lottie splash; a Lottie animation longer than this
     * extends the wait instead.
     */
    private static final long SPLASH_DELAY_MS = 2200;
    /**
     * Intent extra; when true, goToMain skips the lock check even if a password is set.
     */
    public static final String PARAM_NO_LOCK_KEY = "PARAM_NO_LOCK";
    /**
     * Preference key whose stored value marks that the intro guide was shown; showIntroGuide
     * stores the key string itself as that value.
     */
    public static final String INTRO_VERSION_KEY = "INTRO_VERSION_09";
    /**
     * Shared by scheduleGoToMain, goToMain and the video countdown, so
     * removeCallbacksAndMessages(null) on it cancels all of them at once.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private boolean soundOn;
    private TextView skipButton;
    private ResizeVideoView videoView;
    private LottieAnimationView bgView;
    /**
     * Playback position saved by onPause and by each countdown tick, and sought back to in
     * onResume.
     */
    private int savedPosition;
    /**
     * Set in onPause whenever a video view exists; onResume resumes playback once and then clears
     * it.
     */
    private boolean wasPlaying;
    /**
     * Pending Lottie composition load, cancelled in onDestroy.
     */
    private Cancellable lottieTask;
    private boolean noLock;

    public Handler getHandler() {
        return handler;
    }

    @Override
    protected boolean isSkinEnabled() {
        // 皮肤不可用
        return false;
    }

    @Override
    protected void checkLockScreen() {
        // 本页不检查锁屏
    }

    @Override
    protected void refreshUserIfStale() {
        // 本页不检查用户存活性
    }

    @Override
    protected boolean isStatusBarDark() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        bgView = findViewById(R.id.bg_start);
        noLock = getIntent().getBooleanExtra(PARAM_NO_LOCK_KEY, false);
        skipButton = findViewById(R.id.btn_next);
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMain();
            }
        });
        // Checked without generating a user. When a user already exists, none of the splash
        // branches run and onUserReady navigates at once.
        boolean userComeback = JZApp.getCurrentUserNoGenerate() != null;// 进入时用户是否已初始化
        if (!userComeback) {
            // When AppConfig.SKIP_INTRO is set and the install-time value from AppUtils is under
            // 259200000, the logo and skip button are hidden and the bundled background shows for
            // SPLASH_DELAY_MS.
            if (AppConfig.SKIP_INTRO && AppUtils.getInstallTimeElapsed(asContext()) < 259200000L) {
                findViewById(R.id.rl_logo).setVisibility(View.GONE);
                findViewById(R.id.btn_next).setVisibility(View.GONE);
                bgView.setImageResource(R.drawable.bg_start);
                scheduleGoToMain(SPLASH_DELAY_MS);
            } else {
                // An empty stored value means the guide has never been shown; showIntroGuide
                // writes the value, so later launches take the cached splash path.
                String oldVersion = PrefUtils.getString(asContext(), INTRO_VERSION_KEY);
                if (TextUtils.isEmpty(oldVersion)) {
                    // 首次进入
                    showIntroGuide();
                } else {
                    // 非首次进入
                    showCachedSplash();
                }
            }
        }
        initAutoConfigKeywords();
        // A deep link is stored as the pending URI for the next screen. A /joinShareBook link is
        // first rewritten into a jump URI for JoinShareBooksActivity that carries its code query
        // value as PARAM_CODE.
        Uri uri = getIntent().getData();
        if (uri != null) {
            String path = uri.getPath();
            if ("/joinShareBook".equals(path)) {
                String code = uri.getQueryParameter("code");
                Map<String,String> params = new HashMap<>(1);
                params.put("PARAM_CODE",code);
                uri = AppUtils.buildJumpUri(JoinShareBooksActivity.class,params);
            }
            JZApp.setPendingUri(uri);
        }
        // Sync and the skin update check start on every launch, whichever splash branch ran.
        SyncService.startSyncForUser(getApplicationContext(), true, null);
        SkinManageHelper.checkSkinUpdate();
        // For a new user, the activity waits for a UserOptionBuilder event on the app bus. That
        // handler navigates only when a pending URI exists; otherwise the splash timers or user
        // taps navigate.
        if (userComeback) {
            onUserReady(true);
        } else {
            addSubscription(JZApp.getEBus().toObservable(UserOptionBuilder.class)
                    .subscribe(new Consumer<UserOptionBuilder>() {
                        @Override
                        public void accept(UserOptionBuilder builder) {
                            onUserReady(false);
                        }
                    }));
        }
    }

    /**
     * Waits for the longer of the animation duration and SPLASH_DELAY_MS, e.g. a 1500 ms animation
     * still waits 2200 ms, while a 3000 ms one waits 3000 ms.
     */
    private void playLottie(LottieComposition composition, ImageAssetDelegate delegate) {
        bgView.setComposition(composition);
        bgView.setImageAssetDelegate(delegate);
        bgView.playAnimation();
        scheduleGoToMain(Math.max(composition.getDuration(), SPLASH_DELAY_MS));
    }

    /**
     * Tries the cached sources in a fixed order: video, then text-image, then Lottie, then a
     * background image, then the bundled drawable. resetOutdatedCache runs first so that entries
     * written under an older cache version are cleared before they are read.
     */
    private void showCachedSplash() {
        resetOutdatedCache();
        final String videoPath = PrefUtils.getString(this, "SP_START_VIDEO");
        final String uriString = PrefUtils.getString(this, "SP_START_URI");
        String background = PrefUtils.getString(this, "SP_START_BG1");
        String lottie = PrefUtils.getString(this, "SP_START_LOTTIE");
        String content = PrefUtils.getString(this, "SP_START_TEXTIMG");

        ((TextView) findViewById(R.id.name)).setText(getResources().getString(R.string.app_name));
        // The whole container becomes clickable only when an action URI is cached; a tap queues
        // that URI and navigates at once.
        if (!TextUtils.isEmpty(uriString)) {// 有ActionUri，则此布局全屏点击有效
            findViewById(R.id.rl_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TextUtils.isEmpty(uriString)) {
                        JZApp.setPendingUri(Uri.parse(uriString));
                        goToMain();
                    }

                }
            });
        }

        // The video path returns early because its end is driven by onCompletion, onError and the
        // skip button rather than by the fixed timer.
        if (!TextUtils.isEmpty(videoPath)) {
            findViewById(R.id.rl_logo).setVisibility(View.GONE);
            playVideo(videoPath);
            return;
        } else if (!TextUtils.isEmpty(content)) {
            loadBackground(content, background);
        } else if (!TextUtils.isEmpty(lottie)) {
            loadLottieFile(lottie);
        } else if (!TextUtils.isEmpty(background)) {
            // A background that fails to open or decode is cleared from preferences, so later
            // launches do not retry it.
            try {
                Bitmap bitmap = decodeBitmap(new FileInputStream(background));
                if (bitmap == null) throw new NullPointerException();
                bgView.setImageBitmap(bitmap);
            } catch (Exception e) {
                // 重置解析失败的版本
                PrefUtils.putString(this, "SP_START_BG1", "");
                bgView.setImageResource(R.drawable.bg_start);
            }
        } else {
            bgView.setImageResource(R.drawable.bg_start);
        }

        // The text-image, Lottie and image paths all schedule the default delay here. The Lottie
        // path schedules again from playLottie once it has loaded, which replaces this timer.
        scheduleGoToMain(SPLASH_DELAY_MS);
    }

    /**
     * The prepared callback starts playback and the countdown; completion and errors both navigate
     * on.
     */
    private void playVideo(String videoPath) {
        videoView = findViewById(R.id.video_view);
        videoView.setVisibility(View.VISIBLE);
        videoView.setVideoPath(videoPath);
        videoView.setOnCompletionListener(this);
        videoView.setOnErrorListener(this);
        videoView.setOnPreparedListener(this);
        // Each tap applies a volume chosen from the current soundOn value, swaps the icon, and
        // then flips soundOn.
        final ImageView voiceIcon = findViewById(R.id.iv_voice);
        voiceIcon.setVisibility(View.VISIBLE);
        voiceIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (videoView != null) {
                    videoView.setVolume(soundOn ? 1f : 0f);
                    voiceIcon.setImageResource(soundOn ? R.drawable.ic_voice_yes : R.drawable.ic_voice_no);
                    soundOn = !soundOn;
                }
            }
        });
    }

    /**
     * Reads text-image JSON from file ct and shows one of its texts at random with its author and
     * a day count. The background comes from file bg, or is white when bg is empty.
     */
    private void loadBackground(String ct, String bg) {
        InputStream input = null;
        try {
            input = new FileInputStream(new File(ct));
            StartupConfig.StartupParameter.TextImage textImage = JsonIterator.deserialize(JZApp.getJsoniterConfig(), AppUtils.readAllBytes(input), StartupConfig.StartupParameter.TextImage.class);
            findViewById(R.id.rl_texts).setVisibility(View.VISIBLE);
            TextView text = findViewById(R.id.text);
            TextView editor = findViewById(R.id.editor);
            TextView accountDays = findViewById(R.id.account_days);

            // With a tinted status bar, the day counter is pushed down by the status bar height
            // plus 30 dp.
            if (isStatusBarTintEnabled()) {
                // offset below the status bar
                int offset = AppUtils.getStatusBarHeight(this) + AppUtils.dip2px(this, 30f);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)
                        accountDays.getLayoutParams();
                params.topMargin = offset;
                accountDays.setLayoutParams(params);
            }

            List<StartupConfig.StartupParameter.TextImage.TextItem> textItems = textImage.getTexts();
            // nextInt throws on an empty list, so a text-image with no texts ends in the generic
            // catch, which resets the text-image cache.
            int itemIndex = new Random().nextInt(textItems.size());
            text.setText(textItems.get(itemIndex).getTextContent());
            editor.setText(textItems.get(itemIndex).getTextAuthor());
            Date now = new Date();
            // The start date is stored per user id; the default of -1 means no date was recorded,
            // and both the counter and its sub-message are hidden.
            Date startDate = new Date(PrefUtils.getLong(this, "SP_START_DATE" + JZApp.getCurrentUser().getUserId(), -1));
            if (startDate.getTime() == -1) {
                accountDays.setVisibility(View.GONE);
                findViewById(R.id.sub_msg).setVisibility(View.GONE);
            } else {
                // Counts whole elapsed days, truncated, e.g. a difference of 129600000 ms (1.5
                // days) shows 1天; a zero or negative difference hides the counter.
                long diff = now.getTime() - startDate.getTime();
                if (diff > 0) {
                    accountDays.setText((int) (diff / (1000 * 60 * 60 * 24)) + "天");
                } else {
                    accountDays.setVisibility(View.GONE);
                    findViewById(R.id.sub_msg).setVisibility(View.GONE);
                }
            }
            if (!TextUtils.isEmpty(bg)) {
                InputStream stream = null;
                try {
                    // A null decode result is turned into a NullPointerException, so it lands in
                    // the catch below, which clears only the background entry.
                    Bitmap bitmap = decodeBitmap(stream = new FileInputStream(bg));
                    if (bitmap == null) throw new NullPointerException();
                    bgView.setImageBitmap(bitmap);
                } finally {
                    AppUtils.closeQuietly(stream);
                }
            } else {
                bgView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            }

        } catch (NullPointerException e) {
            // A NullPointerException, from a failed decode or a null value in the parsed data,
            // clears only the background entry; the text views stay as already set, over white.
            logger.d("load txtimg failed..", e);
            // 重置解析失败的版本
            PrefUtils.putString(this, "SP_START_BG1", "");
            bgView.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
        } catch (Exception e) {
            // Any other failure, such as an unreadable file, bad JSON or an empty text list, hides
            // the texts and clears the text-image and background entries. SP_START_VERSION is set
            // to -1, so the next resetOutdatedCache clears all cached splash entries again.
            logger.d("loadBgDrawable textimg failed ", e);
            findViewById(R.id.rl_texts).setVisibility(View.GONE);
            // 重置解析失败的版本
            PrefUtils.putString(this, "SP_START_TEXTIMG", "");
            PrefUtils.putString(this, "SP_START_BG1", "");
            PrefUtils.putInt(this, "SP_START_VERSION", -1);
            bgView.setImageResource(R.drawable.bg_start);
        } finally {
            AppUtils.closeQuietly(input);
        }
    }

    /**
     * The stream is closed in every case, so callers need not close it; a null result means the
     * data could not be decoded.
     */
    private Bitmap decodeBitmap(InputStream stream) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = true;
            options.inDensity = DisplayMetrics.DENSITY_MEDIUM;
            return BitmapFactory.decodeStream(stream, null, options);
        } finally {
            AppUtils.closeQuietly(stream);
        }
    }

    /**
     * Throws if getCurrentUser returns null. Navigates at once when the user existed on entry or a
     * deep link is pending.
     */
    private void onUserReady(boolean afterVisible) {
        if (JZApp.getCurrentUser() == null) {
            throw new RuntimeException("onUserInit but user still null!");
        }
        StatAgent.init(this);
        if (afterVisible || JZApp.getPendingUri() != null) {
            goToMain();
        }
    }

    /**
     * Replaces any pending navigation with one that runs after delay ms. If no user exists yet
     * when it fires, it reposts itself every 10 ms until one does.
     */
    private void scheduleGoToMain(long delay) {
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (JZApp.getCurrentUserNoGenerate() == null) {
                    // 等待用户初始完成
                    handler.postDelayed(this, 10L);
                    return;
                }
                goToMain();
            }
        }, delay);
    }

    /**
     * True when the current user has a gesture password or a fingerprint password.
     */
    private boolean needsUnlock() {
        UserExtra userExtra = JZApp.getCurrentUser().getUserExtra();
        return userExtra.hasGesturePwd() || userExtra.hasFingerPwd(asContext());
    }

    /**
     * The shown-marker is written before the guide appears, so a later launch takes the cached
     * splash path even if this one is left early. commitNow adds the fragment synchronously before
     * its begin listener is attached, and only that button navigates on; the background animation
     * is stopped and painted white.
     */
    private void showIntroGuide() {
        EventTracker.onEvent(asContext(), "start_new_guide", "新手引导");
        PrefUtils.putString(asContext(), INTRO_VERSION_KEY, INTRO_VERSION_KEY);
        IntroFragment introFragment = new IntroFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.rootView, introFragment)
                .commitNow();
        introFragment.setBeginClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToMain();
            }
        });
        LottieAnimationView animationView = findViewById(R.id.bg_start);
        animationView.cancelAnimation();
        animationView.setImageDrawable(new ColorDrawable(Color.WHITE));
    }

    /**
     * Without a user, it reschedules itself 10 ms later. Otherwise it cancels all handler work,
     * including the video countdown, and starts MainActivity, wrapped in the lock verification
     * intent unless noLock is set or no password exists. It then finishes this activity.
     */
    private void goToMain() {
        if (JZApp.getCurrentUserNoGenerate() == null) {
            // 等待用户初始完成
            scheduleGoToMain(10L);
            return;
        }
        handler.removeCallbacksAndMessages(null);
        if (!noLock && needsUnlock()) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(LockPwdActivity.createVerifyIntentAfter(this, intent));
        } else startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Seeks back to the saved position and restarts the video once after a pause.
        if (videoView != null && wasPlaying) {
            videoView.seekTo(savedPosition);
            videoView.start();
            wasPlaying = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the position whenever a video view exists, so onResume can seek back to it.
        if (videoView != null) {
            savedPosition = videoView.getCurrentPosition();
            wasPlaying = true;
        }
    }

    @Override
    protected void onDestroy() {
        // Pending navigation and countdown callbacks, any Lottie load and any video playback are
        // stopped before the base teardown; the decor view's children are removed afterwards.
        handler.removeCallbacksAndMessages(null);
        if (lottieTask != null) {
            lottieTask.cancel();
        }
        if (videoView != null) {
            videoView.stopPlayback();
        }
        super.onDestroy();
        ((ViewGroup) getWindow().getDecorView()).removeAllViews();
    }

    /**
     * Writes the default keyword set only when none is stored, so an existing set is never
     * overwritten.
     */
    private void initAutoConfigKeywords() {
        if (PrefUtils.getStringSet(this, "SP_AUTOCONFIG_KEY") == null) {
            Set<String> set = new HashSet<>();
            set.add("居住");
            set.add("房租");
            set.add("租房");
            set.add("住房");
            set.add("房贷");
            set.add("车贷");
            set.add("工资");
            set.add("公积金");
            set.add("社保金");
            PrefUtils.putStringSet(this, "SP_AUTOCONFIG_KEY", set);
        }
    }

    /**
     * Clears the cached background, Lottie and text-image entries whenever the stored version is
     * below CODE_VERSION, then stores CODE_VERSION, so the reset runs once. A missing value reads
     * as 0 and a failed text-image load stores -1; both trigger the reset. Video and action URI
     * entries are left as they are.
     */
    private void resetOutdatedCache() {
        final int CODE_VERSION = 828;
        int oldCodeVersion = PrefUtils.getInt(this, "SP_START_VERSION", 0);
        if (CODE_VERSION > oldCodeVersion) {// 升级记录缓存
            PrefUtils.putString(this, "SP_START_BG1", "");
            PrefUtils.putString(this, "SP_START_LOTTIE", "");
            PrefUtils.putString(this, "SP_START_TEXTIMG", "");
            PrefUtils.putInt(this, "SP_START_VERSION", CODE_VERSION);
        }
    }

    /**
     * Opens the Lottie JSON and takes the first subdirectory beside it as the image folder. A
     * missing file or an unlistable parent directory clears the cached entry and falls back to the
     * bundled drawable.
     */
    private void loadLottieFile(String filePath) {
        final File imgFolder;
        final File theFile = new File(filePath);
        InputStream stream;
        try {
            if (!theFile.exists())
                throw new NullPointerException();
            stream = new FileInputStream(theFile);
            File folder = null;
            File parent = theFile.getParentFile();
            for (String son : parent.list()) {
                File file = new File(parent, son);
                if (file.isDirectory()) {
                    folder = file;
                    break;
                }
            }
            imgFolder = folder;
        } catch (Exception e) {
            PrefUtils.putString(this, "SP_START_LOTTIE", "");
            bgView.setImageResource(R.drawable.bg_start);
            return;
        }
        // The composition loads asynchronously. A null result clears the cached entry; a loaded
        // one plays with images decoded from the image folder by asset file name, and null is
        // returned for a missing image.
        lottieTask = LottieComposition.Factory.fromInputStream(
                getApplicationContext(), stream, new OnCompositionLoadedListener() {
                    @Override
                    public void onCompositionLoaded(@Nullable LottieComposition composition) {
                        if (composition == null) {
                            PrefUtils.putString(StartActivity.this, "SP_START_LOTTIE", "");
                            bgView.setImageResource(R.drawable.bg_start);
                            return;
                        }
                        playLottie(composition, new ImageAssetDelegate() {
                            @Override
                            public Bitmap fetchBitmap(LottieImageAsset asset) {
                                File imgFile = new File(imgFolder, asset.getFileName());
                                try {
                                    return decodeBitmap(new FileInputStream(imgFile));
                                } catch (FileNotFoundException e) {
                                    logger.d("Unable read lottie image->" + imgFile.getAbsolutePath());
                                    return null;
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Starts playback, cancels the default splash timer and shows remaining time rounded to the
     * nearest second, e.g. 5400 ms shows 5 and 5600 ms shows 6.
     */
    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        handler.removeCallbacksAndMessages(null);
        final int duration = mp.getDuration();
        final int seconds = (duration + 500) / 1000;
        skipButton.setText(seconds + "秒  跳过");
        long uptimeMillis = SystemClock.uptimeMillis();
        // Aligns the first tick to the next whole second of uptime, e.g. at uptime 12345 ms it
        // fires at 13000 ms.
        long thisSecEnd = uptimeMillis + (1000 - uptimeMillis % 1000);
        handler.postAtTime(new Runnable() {
            @Override
            public void run() {
                savedPosition = videoView.getCurrentPosition();
                // Each tick recomputes the remaining seconds from the playback position and
                // reposts itself at the next whole second until the count reaches 0; navigation
                // itself comes from onCompletion.
                int currentSec = (duration - savedPosition + 500) / 1000;
                skipButton.setText(currentSec + "秒  跳过");
                if (currentSec > 0) {
                    long currentMillis = SystemClock.uptimeMillis();
                    long nextSecEnd = currentMillis + (1000 - currentMillis % 1000);
                    handler.postAtTime(this, nextSecEnd);
                }
            }
        }, thisSecEnd);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        goToMain();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        videoView.setVisibility(View.GONE);
        bgView.setImageResource(R.drawable.bg_start);
        goToMain();
        return true;
    }
}
