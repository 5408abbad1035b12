/*
 * Shows the signed-in user's account tree as a still image and a GIF, both downloaded from URLs in
 * the user's extra record, and lets the user water the tree once a day by shaking the phone.
 * onCreate builds the views, loads cached tree files or starts their download, reads the music
 * setting and volume, and subscribes to bus events. A later user-change event reloads the trees
 * once a download finishes, and a matching download event with state 2 falls back to the default
 * tree. On a strong accelerometer reading, the shake handler plays the GIF and an optional rain
 * sound, then shows a dialog that saves today's watered flag. A shared Handler schedules the timed
 * steps, and onDestroy clears them.
 */
package com.lormevio.accounting.jz;

import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.DataManager;
import com.lormevio.accounting.event.UserChangedEvent;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.utils.Analytics;
import com.lormevio.accounting.utils.CalendarUtils;
import com.lormevio.accounting.utils.ServerConfig;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.ui.XGifView;

import e.n;
import e.d.c_2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Activity that is both the accelerometer listener, registered in onResume and removed in onPause,
 * and the click listener for the help and music buttons.
 */
public class AccountTreeActivity extends BaseActivity implements SensorEventListener, View.OnClickListener {

    /**
     * Container found in initViews; every ViewFinder lookup below searches it, so it must be set
     * before any other view work.
     */
    private View rootView;
    /**
     * GIF tree view, assigned in loadGifTree and later started and paused by playWaterAnimation.
     */
    private XGifView treeGifView;
    private SensorManager sensorManager;
    /**
     * Formats today as yyyy-MM-dd so onResume can compare it directly with the stored tree date
     * string.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CANADA);
    /**
     * Created along with the activity, so every delayed runnable posted here runs on that thread;
     * onDestroy removes them all.
     */
    private Handler handler = new Handler();
    /**
     * Set when a shake is accepted and cleared by a runnable 5000 ms later, so repeated shakes
     * within that window start no second animation.
     */
    private boolean shakeLocked;
    private SoundPool soundPool;
    /**
     * True only when the saved music preference is on and the media volume was above zero at the
     * last check.
     */
    private boolean musicOn;
    /**
     * Media stream volume as read in updateMusicState; it is not read again on each shake.
     */
    private int currentVolume;
    private ContentObserver settingsObserver;
    /**
     * Sample id returned by SoundPool.load for the rain sound, used by both play and stop.
     */
    private int soundId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initViews must run before the tree loaders and updateMusicState, because they all look
        // up views through rootView.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_tree);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        initViews();
        loadNormalTree();
        loadGifTree();
        updateMusicState();
        registerSettingsObserver();
        initSoundPool();
        subscribeEvents();
    }

    /**
     * Combines the stored music preference with the current media volume. For example, preference
     * true and volume 0 gives musicOn false, and the icon shows music off.
     */
    private void updateMusicState() {
        musicOn = CalendarUtils.getBooleanPref(getApplicationContext(), "isMusic");
        AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        if (musicOn) {
            // A muted media stream forces music off even when the preference is on; the preference
            // itself is left unchanged.
            musicOn = musicOn & currentVolume > 0;
        }
        if (!musicOn) {
            ((ImageView) ViewFinder.find(rootView, R.id.water_music)).setImageResource(R.drawable.ic_music_off);
        } else {
            ((ImageView) ViewFinder.find(rootView, R.id.water_music)).setImageResource(R.drawable.ic_music_on);
        }
    }

    /**
     * Resolves both tree URLs once, at subscription time, so download events can be matched
     * against the same absolute form that getTreeFile uses for file names.
     */
    private void subscribeEvents() {
        UserExtra extra = JZApp.getCurrentUser().getUserExtra();
        String treeUrl = extra.getTreeUrl();
        String gifUrl = extra.getTreeGifUrl();
        //相对路径补全为完整地址
        if (treeUrl != null && !treeUrl.startsWith("http")) {
            // A relative path such as /tree/a.png becomes the server base URL followed by that
            // path.
            treeUrl = ServerConfig.getServerUrl() + treeUrl;
        }
        if (gifUrl != null && !gifUrl.startsWith("http")) {
            gifUrl = ServerConfig.getServerUrl() + gifUrl;
        }
        // Final copies are needed because the anonymous callback below captures them.
        final String url = treeUrl;
        final String gifurl = gifUrl;
        addSubscription(JZApp.getEBus().toObservable().g(new c_2<Object>() {
            @Override
            public void call(Object o) {
                // A user-change event arrives after the user record is refreshed, so the tree
                // views are shown again and both loaders rerun to pick up any newly available
                // files.
                if (o instanceof UserChangedEvent) {
                    hideLoading();
                    ViewFinder.find(rootView, R.id.fl_account_tree).setVisibility(View.VISIBLE);
                    ViewFinder.find(rootView, R.id.default_account_tree).setVisibility(View.GONE);
                    loadNormalTree();
                    loadGifTree();
                } else if (o instanceof DownloadService.DownloadEvent) {
                    DownloadService.DownloadEvent event = (DownloadService.DownloadEvent) o;
                    String downloadUrl = event.task.getUrl();
                    // Only state 2 is handled, and only for the two tree URLs, so downloads of
                    // other files never switch this screen to the default tree.
                    if (event.state == 2) {
                        if (downloadUrl.equals(url) || downloadUrl.equals(gifurl)) {
                            hideLoading();
                            ViewFinder.find(rootView, R.id.fl_account_tree).setVisibility(View.GONE);
                            ViewFinder.find(rootView, R.id.default_account_tree).setVisibility(View.VISIBLE);
                            showToast("网络状态不佳，请稍后重试。");
                        }
                    }
                } else if (o instanceof SettingsChangedEvent) {
                    // Posted by SettingsObserver after system settings change, such as the volume,
                    // so the music flag and icon follow the new volume.
                    updateMusicState();
                }
            }
        }));
    }

    @Override
    protected boolean isStatusBarEnabled() {
        return false;
    }

    @Override
    protected boolean isNavigationEnabled() {
        return false;
    }

    /**
     * If the GIF is cached, it is loaded but kept paused so that it only animates on a shake;
     * otherwise the download starts and a loading indicator is shown.
     */
    private void loadGifTree() {
        treeGifView = (XGifView) findViewById(R.id.picture_gif_tree);
        File file = getTreeFile(true);
        // A null file means the user has no GIF URL, and then nothing is loaded or downloaded.
        if (file != null) {
            if (file.exists()) {
                treeGifView.setMovieFile(file.getAbsolutePath());
                treeGifView.setPaused(true);
            } else {
                if (!CalendarUtils.isNetworkConnected(this)) {
                    // With the file missing and no network, the screen closes instead of waiting
                    // for a download that cannot start.
                    finish();
                    showToast("未连接到网络");
                    return;
                }
                // The raw URL is passed on here, not the server-prefixed form that getTreeFile
                // builds.
                String url = JZApp.getCurrentUser().getUserExtra().getTreeGifUrl();
                if (!TextUtils.isEmpty(url)) {
                    SignatureService.startDownload(AccountTreeActivity.this, true, url);
                    showLoading();
                }
            }
        }
    }

    /**
     * Maps the still or GIF tree URL to its local cache file: the tree directory plus a name that
     * DownloadService derives from the absolute URL. Returns null when the URL is empty.
     */
    private File getTreeFile(boolean gif) {
        UserExtra extra = JZApp.getCurrentUser().getUserExtra();
        String url;
        if (gif) {
            url = extra.getTreeGifUrl();
        } else {
            url = extra.getTreeUrl();
        }
        File file = null;
        if(!TextUtils.isEmpty(url)) {
            //相对路径补全为完整地址
            if (!url.startsWith("http")) {
                url = ServerConfig.getServerUrl() + url;
            }
            file = new File(SignatureService.getTreeDir(this), DownloadService.getFileName(url));
        }
        return file;
    }

    /**
     * Clearing the handler first stops pending shake unlocks, animation steps and dialog
     * dismissals from running after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        unregisterSettingsObserver();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops accelerometer callbacks while the screen is not in front; onResume registers them
        // again.
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the stored tree date is not today, a sign-in is started; otherwise the growth note is
        // drawn from the stored day count.
        String todayTimeStr = dateFormat.format(Calendar.getInstance().getTime());
        String treeTimeStr = JZApp.getCurrentUser().getUserExtra().getTreeTime();
        if (!todayTimeStr.equals(treeTimeStr)) {
            SignatureService.startSign(this);
        } else {
            updateTreeNote();
        }
        //注册重力感应监听
        if (sensorManager != null) {
            // SENSOR_DELAY_NORMAL is enough to catch a deliberate shake without a high event rate.
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor
                    .TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    /**
     * Chooses between the downloaded-tree layout and the default tree. If either URL is still
     * empty, the default tree is shown; with a network connection, a loading indicator and toast
     * are added and the backdrop and shake hint are set up. Offline, it returns before those
     * steps.
     */
    private void initViews() {
        rootView = findViewById(R.id.account_tree_view);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        ViewFinder.find(rootView, R.id.tree_guide).setOnClickListener(this);
        ViewFinder.find(rootView, R.id.water_music).setOnClickListener(this);
        UserExtra extra = JZApp.getCurrentUser().getUserExtra();
        String treeUrl = extra.getTreeUrl();
        String gifUrl = extra.getTreeGifUrl();
        if (TextUtils.isEmpty(treeUrl) || TextUtils.isEmpty(gifUrl)) {
            if(!CalendarUtils.isNetworkConnected(this)){
                ViewFinder.find(rootView, R.id.default_account_tree).setVisibility(View.VISIBLE);
                ViewFinder.find(rootView, R.id.fl_account_tree).setVisibility(View.GONE);
                // Returning here skips tileTreeBackground and the shake hint text.
                return;
            }
            ViewFinder.find(rootView, R.id.fl_account_tree).setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.default_account_tree).setVisibility(View.VISIBLE);
            showLoading();
            showToast("正在加载图片...");
        } else {
            ViewFinder.find(rootView, R.id.fl_account_tree).setVisibility(View.VISIBLE);
            ViewFinder.find(rootView, R.id.default_account_tree).setVisibility(View.GONE);
        }
        // Runs only when the method has not returned early, so the offline, no-URL case leaves the
        // band image unset.
        tileTreeBackground();
        TextView shakeText = (TextView) ViewFinder.find(rootView, R.id.shake_text);
        // The hint tells the user either that today's watering is done or that shaking will water
        // the tree, based on the saved flag.
        if (extra.getTodayHasWater()) {
            shakeText.setText("主人，您今天已经浇过水啦。");
        } else {
            shakeText.setText("签到摇一摇，来浇浇水吧。");
        }
    }

    /**
     * Doubles the band bitmap in both directions and shows it as a horizontally repeating
     * drawable. For example, a 100x40 source becomes 200x80 before tiling.
     */
    protected void tileTreeBackground() {
        Resources res = getResources();
        Bitmap rawBandBitmap = BitmapFactory.decodeResource(res, R.drawable.ic_yaoyiyao_bg);
        // 将图绘制宽、高2倍大小
        Bitmap destBitmap = Bitmap.createBitmap(rawBandBitmap.getWidth() * 2, rawBandBitmap.getHeight() * 2, rawBandBitmap.getConfig());
        Paint paint = new Paint();
        paint.setAntiAlias(true);

        Canvas cv = new Canvas(destBitmap);
        //设置缩放
        Matrix bandMatrix = new Matrix();
        bandMatrix.setScale(2, 2);
        //将图CANVAS，使图大小的拉伸
        cv.drawBitmap(rawBandBitmap, bandMatrix, paint);

        ImageView treeText = (ImageView) ViewFinder.find(rootView, R.id.iv_tree_text);
        BitmapDrawable bandDrawable = new BitmapDrawable(getResources(), destBitmap);
        // Only the X tile mode is set, so the band repeats sideways only.
        bandDrawable.setTileModeX(Shader.TileMode.REPEAT);
        bandDrawable.setDither(true);
        treeText.setImageDrawable(bandDrawable);
        treeText.setScaleType(ImageView.ScaleType.FIT_XY);
        //回收原始文字位图
        if (!rawBandBitmap.isRecycled()) {
            rawBandBitmap.recycle();
        }

    }

    /**
     * Chooses a growth message from the day count. Each band has an upper bound (7, 30, 50, 100,
     * 180, 300, 450, 599); below the bound it reports the days left, and at the bound it says the
     * next stage comes tomorrow.
     */
    private void updateTreeNote() {
        int days = JZApp.getCurrentUser().getUserExtra().getTreeDays();
        User user = JZApp.getCurrentUser();
        String username;
        // An empty real name leaves the greeting as just Hi, with nothing after it.
        if (TextUtils.isEmpty(user.getRealName())) {
            username = "";
        } else {
            username = CalendarUtils.formatName(user.getRealName());
        }
        TextView textView = (TextView) ViewFinder.find(rootView, R.id.account_tree_note);
        String top = null;
        String ready = null;
        // Example: days = 5 gives surplusDays = 2, so top reports 2 days left until the sapling
        // stage. Days = 7 gives 0, so ready is set instead.
        if (days >= 0 && days <= 7) {
            // Within each band surplusDays cannot go negative, so the zero clamp only picks out
            // the boundary day.
            int surplusDays = (7 - days) > 0 ? (7 - days) : 0;
            if (surplusDays > 0) {
                top = String.format("Hi,%s\n你的记账树已成长%s天了,\n还需%s天就变%s啦。", username, days,
                        surplusDays, "树苗");
            } else {
                ready = String.format("Hi,%s\n你的记账树已成长%s天了,\n明天就变%s啦。", username, days, "树苗");
            }
        } else if (days >= 8 && days <= 30) {
            int surplusDays = (30 - days) > 0 ? (30 - days) : 0;
            if (surplusDays > 0) {
                top = String.format("Hi,%s\n你的记账树已成长%s天了,\n还需%s天就变%s啦。", username, days, surplusDays,
                        "小树");
            } else {
                ready = String.format("Hi,%s\n你的记账树已成长%s天了,\n明天就变%s啦。", username, days, "小树");
            }
        } else if (days >= 31 && days <= 50) {
            int surplusDays = (50 - days) > 0 ? (50 - days) : 0;
            if (surplusDays > 0) {
                top = String.format("Hi,%s\n你的记账树已成长%s天了,\n还需%s天就变%s啦。", username, days, surplusDays,
                        "壮树");
            } else {
                ready = String.format("Hi,%s\n你的记账树已成长%s天了,\n明天就变%s啦。", username, days, "壮树");
            }
        } else if (days >= 51 && days <= 100) {
            int surplusDays = (100 - days) > 0 ? (100 - days) : 0;
            if (surplusDays > 0) {
                top = String.format("Hi,%s\n你的记账树已成长%s天了,\n还需%s天就变%s啦。", username, days, surplusDays,
                        "大树");
            } else {
                ready = String.format("Hi,%s\n你的记账树已成长%s天了,\n明天就变%s啦。", username, days, "大树");
            }
        } else if (days >= 101 && days <= 180) {
            int surplusDays = (180 - days) > 0 ? (180 - days) : 0;
            if (surplusDays > 0) {
                top = String.format("Hi,%s\n你的记账树已成长%s天了,\n还需%s天就变%s啦。", username, days, surplusDays,
                        "银树");
            } else {
                ready = String.format("Hi,%s\n你的记账树已成长%s天了,\n明天就变%s啦。", username, days, "银树");
            }
        } else if (days >= 181 && days <= 300) {
            int surplusDays = (300 - days) > 0 ? (300 - days) : 0;
            if (surplusDays > 0) {
                top = String.format("Hi,%s\n你的记账树已成长%s天了,\n还需%s天就变%s啦。", username, days, surplusDays,
                        "金树");
            } else {
                ready = String.format("Hi,%s\n你的记账树已成长%s天了,\n明天就变%s啦。", username, days, "金树");
            }
        } else if (days >= 301 && days <= 450) {
            int surplusDays = (450 - days) > 0 ? (450 - days) : 0;
            if (surplusDays > 0) {
                top = String.format("Hi,%s\n你的记账树已成长%s天了,\n还需%s天就变%s啦。", username, days, surplusDays,
                        "钻石树");
            } else {
                ready = String.format("Hi,%s\n你的记账树已成长%s天了,\n明天就变%s啦。", username, days, "钻石树");
            }
        } else if (days >= 451 && days <= 599) {
            int surplusDays = (599 - days) > 0 ? (599 - days) : 0;
            if (surplusDays > 0) {
                top = String.format("Hi,%s\n你的记账树已成长%s天了,\n还需%s天就变%s啦。", username, days, surplusDays,
                        "皇冠树");
            } else {
                ready = String.format("Hi,%s\n你的记账树已成长%s天了,\n明天就变%s啦。", username, days, "皇冠树");
            }
        }
        // At most one of top and ready is non-null, since each band assigns only one of them.
        if (top != null) {
            textView.setTextSize(15);
            textView.setText(top);

        }
        if (ready != null) {
            textView.setTextSize(15);
            textView.setText(ready);
        }
        // From 600 days on, neither top nor ready is set, and only this final message is written,
        // with the text size left unchanged.
        if (days >= 600) {
            textView.setText(String.format("Hi,%s\n你已记账%s天了,\n恭喜您长成皇冠树啦!", username, days));
        }
    }


    /**
     * Decodes the cached still tree, scaled down to the screen size, or starts its download when
     * it is not cached. It uses the same offline rule as loadGifTree, which closes the screen.
     */
    private void loadNormalTree() {
        File file = getTreeFile(false);
        if (file != null) {
            if (file.exists()) {
                //按屏幕尺寸计算缩放比例读取图片
                ImageView imageView = (ImageView) ViewFinder.find(rootView, R.id.picture_normal_tree);
                Bitmap bitmap = decodeSampledBitmap(file.getAbsolutePath());
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            } else {
                if (!CalendarUtils.isNetworkConnected(this)) {
                    finish();
                    showToast("未连接到网络");
                    return;
                }
                String url = JZApp.getCurrentUser().getUserExtra().getTreeUrl();
                if (!TextUtils.isEmpty(url)) {
                    SignatureService.startDownload(AccountTreeActivity.this, false, url);
                    showLoading();
                }
            }
        }
    }

    /**
     * A bounds-only decode reads the size first. If the image is larger than the screen in either
     * dimension, the sample size doubles while both halved dimensions still reach the screen.
     */
    private Bitmap decodeSampledBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int width = options.outWidth;
        int height = options.outHeight;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;
        if (width > screenWidth || height > screenHeight) {
            int sampleSize = 1;
            // Example: a 2160x3840 image on a 1080x1920 screen. Sample 1 passes, 2 passes (1080
            // and 1920 are still >= the screen), and 4 fails, so inSampleSize = 4 decodes to about
            // 540x960.
            while (width / sampleSize >= screenWidth && height / sampleSize >= screenHeight) {
                sampleSize *= 2;
            }
            options.inSampleSize = sampleSize;
            // The flag must be reset, or the second decode would again return only bounds and no
            // bitmap.
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, options);
        } else {
            // Images no larger than the screen are decoded at full size.
            return BitmapFactory.decodeFile(path);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Thresholds are in m/s². Both x and y above 5, or any axis above 12, counts as a shake. A
        // phone lying still shows about 9.8 on z, which stays below 12 and does not trigger.
        int sensorType = event.sensor.getType();
        float[] values = event.values;
        if (sensorType == Sensor.TYPE_ACCELEROMETER) {
            if ((Math.abs(values[0]) > 5 && Math.abs(values[1]) > 5) || Math
                    .abs(values[0]) > 12 || Math.abs(values[1]) > 12 || Math.abs(values[2]) > 12) {
                // The shake analytics event is sent for every qualifying reading, even while
                // shakeLocked is set.
                Analytics.onEvent(getApplicationContext(), "account_tree_shake", "摇一摇");//统计摇一摇
                //锁定5秒
                if (!shakeLocked) {
                    File file1 = getTreeFile(false);
                    File file2 = getTreeFile(true);
                    // Shakes are ignored until both tree files are cached, so the animation always
                    // has its GIF and the screen has its still image.
                    if (file1 != null && file2 != null && file1.exists() && file2.exists()) {
                        shakeLocked = true;
                        // The 5000 ms lock covers the 3000 ms animation plus the 500 ms wait
                        // before the dialog opens.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                shakeLocked = false;
                            }
                        }, 5000);
                        // If the user has already watered today, only the dialog showing the
                        // already-watered image appears, with no animation or sound.
                        if (JZApp.getCurrentUser().getUserExtra().getTodayHasWater()) {
                            showWaterDialog();
                        } else {
                            Analytics.onEvent(getApplicationContext(), "account_tree_sign", "摇一摇签到");//统计摇一摇签到
                            // At zero media volume the rain sound is skipped even if musicOn were
                            // true.
                            if (currentVolume == 0) {
                                //没有开启媒体音量 ，只执行浇水动画
                                playWaterAnimation();
                            } else {
                                if (musicOn) {
                                    playRainSound();
                                }
                                playWaterAnimation();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Accuracy changes need no handling; only the readings are used.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * On API 21 and above, the Builder uses its default attributes; older versions use the legacy
     * constructor with one stream on the music channel.
     */
    private void initSoundPool() {
        if (Build.VERSION.SDK_INT >= 21) {
            SoundPool.Builder builder = new SoundPool.Builder();
            soundPool = builder.build();
        } else {
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        }
        // load returns at once; the sample is prepared in the background, so a play before loading
        // finishes may make no sound.
        soundId = soundPool.load(this, R.raw.rain_sound, 1);
    }

    /**
     * Plays the loaded sample once at full volume on both channels. After 3000 ms it stops the
     * sample, releases the pool and clears the field, so later calls find it null and play
     * nothing.
     */
    private void playRainSound() {
        if (soundPool != null) {
            soundPool.play(soundId, 1, 1, 0, 0, 1);
            //3秒钟后回收音源，释放资源
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    soundPool.stop(soundId);
                    soundPool.release();
                    soundPool = null;
                }
            }, 3000);
        }

    }

    /**
     * Hides the still tree and runs the GIF from its start for 3000 ms, then restores the still
     * tree, shows the success text and opens the dialog 500 ms later. If the GIF file is gone, the
     * dialog opens at once.
     */
    private void playWaterAnimation() {
        try {
            final View treeView = ViewFinder.find(rootView, R.id.rl_account_tree);
            File file = getTreeFile(true);
            if (file != null) {
                if (file.exists()) {
                    treeView.setVisibility(View.INVISIBLE);
                    treeGifView.setVisibility(View.VISIBLE);
                    // The GIF is rewound to time 0 only when paused, so a running animation is not
                    // restarted.
                    if (treeGifView.isPaused()) {
                        treeGifView.setMovieTime(0);
                        treeGifView.setPaused(false);
                    }
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            treeGifView.setPaused(true);
                            treeGifView.setVisibility(View.INVISIBLE);
                            treeView.setVisibility(View.VISIBLE);
                            ((TextView) ViewFinder.find(rootView, R.id.shake_text)).setText("Yeah,浇水成功啦。");
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    showWaterDialog();
                                }
                            }, 500);
                        }
                    }, 3000);
                } else {
                    showWaterDialog();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }

    }

    /**
     * Opens a dialog that shows the success image and saves the watered flag when today is not yet
     * recorded, or shows the already-watered image otherwise. It is dismissed after 2100 ms.
     */
    private void showWaterDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.view_water_whether_dialog);
        ImageView imageView = (ImageView) dialog.findViewById(R.id.watering_picture);
        UserExtra extra = JZApp.getCurrentUser().getUserExtra();
        // This flag check decides whether to save, so a second dialog on the same day does not
        // save again.
        if (!extra.getTodayHasWater()) {
            imageView.setImageResource(R.drawable.bg_water_succeed);
            saveWaterStatus();
        } else {
            imageView.setImageResource(R.drawable.bg_water_already);
        }
        dialog.show();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dialog.dismiss();
            }
        }, 2100);
    }

    /**
     * Sets the flag on the in-memory user first, so checks on this screen see it at once, then
     * writes the user record. A failed write is only logged, and the in-memory flag stays true.
     */
    private void saveWaterStatus() {
        JZApp.getCurrentUser().getUserExtra().setTodayHasWater(true);
        DataManager.getInstance().getUserService().updateUser(getContext(), JZApp.getCurrentUser())
                .a(JZApp.<Void>workerThreadChange()).b(new n<Void>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                log.d("save user water msg failed!", e);
            }

            @Override
            public void onNext(Void aVoid) {

            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tree_guide: {
                startActivity(new Intent(this, AccountTreeHelpActivity.class));
                break;
            }
            // Toggles music and saves the new preference. Turning it on needs currentVolume above
            // zero; otherwise only a toast asking for media volume is shown.
            case R.id.water_music: {
                if (!musicOn) {
                    // currentVolume is the value from the last updateMusicState call, which runs
                    // on creation and after each settings change.
                    if (currentVolume != 0) {
                        musicOn = true;
                        ((ImageView) ViewFinder.find(rootView, R.id.water_music)).setImageResource(R.drawable
                                .ic_music_on);
                        CalendarUtils.setPref(AccountTreeActivity.this, "isMusic", true);
                    } else {
                        showToast("请打开媒体音量");
                    }
                } else {
                    musicOn = false;
                    ((ImageView) ViewFinder.find(rootView, R.id.water_music)).setImageResource(R.drawable
                            .ic_music_off);
                    CalendarUtils.setPref(AccountTreeActivity.this, "isMusic", false);
                }
                break;
            }
        }

    }

    /**
     * Watches all of Settings.System, child URIs included, so changes such as the media volume
     * reach SettingsObserver on the app's UI handler.
     */
    private void registerSettingsObserver() {
        settingsObserver = new SettingsObserver(JZApp.getDefaultUIHandler());
        ContentResolver cr = getContentResolver();
        cr.registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);
    }

    private void unregisterSettingsObserver() {
        // The field is cleared after unregistering, so a repeated call does nothing, and any error
        // from the resolver is ignored.
        if (settingsObserver != null) {
            try {
                ContentResolver cr = getContentResolver();
                cr.unregisterContentObserver(settingsObserver);
            } catch (Exception ignore) {
            }
            settingsObserver = null;
        }
    }

    /***Evnet**/

    private static class SettingsChangedEvent {
    }

    /**
     * Debounces system settings changes: each change cancels the pending post and schedules a new
     * one 500 ms later. A burst of volume steps within that time produces one
     * SettingsChangedEvent.
     */
    private static class SettingsObserver extends ContentObserver {

        private Handler handler;

        public SettingsObserver(Handler handler) {
            super(handler);
            this.handler = handler;
        }

        @Override
        public boolean deliverSelfNotifications() {
            // Only returns the superclass value.
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            // Removing the pending runnable first is what turns several close changes into a
            // single delayed post.
            handler.removeCallbacks(delayedNotify);
            handler.postDelayed(delayedNotify, 500);
        }

        Runnable delayedNotify = new Runnable() {
            @Override
            public void run() {
                // The subscription in subscribeEvents receives this and runs updateMusicState.
                JZApp.getEBus().post(new SettingsChangedEvent());
            }
        };
    }
}
