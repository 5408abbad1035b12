/*
 * Runs the app's home screen: a four-page ViewPager with a custom bottom tab bar, a start-side
 * drawer listing daily and shared account books, a strip for picking a background and text colour,
 * a banner inside the drawer, and a series of startup prompts. onCreate builds the views in
 * initViews and then starts independent asynchronous jobs, most of them handed to addSubscription.
 * These are book and total loading, a banner load from cache and then network, the message and
 * service dots, and ad config polling; their results are applied to views on the main thread.
 * Events from the app bus drive book switching, creation, editing and deletion. The banner fields,
 * bannerClosed and the two book adapters are shared state that onBookEvent, onClick and
 * exitBookManageMode keep in step.
 */
package com.lormevio.accounting.jz;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.Observer;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.subscribers.DisposableSubscriber;

import com.lormevio.accounting.R;
import com.lormevio.accounting.advert.AdManager2;
import com.lormevio.accounting.adapter.AccountBookAdapter;
import com.lormevio.accounting.adapter.BookItemAnimator;
import com.lormevio.accounting.adapter.CustomBgAdapter;
import com.lormevio.accounting.adapter.FragmentTabAdapter;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.data.CategoryStats;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.db.UserExtra;
import com.lormevio.accounting.dialog.CodeVerifyDialog;
import com.lormevio.accounting.dialog.RecycleBinTipDialog;
import com.lormevio.accounting.dialog.TwoButtonDialog;
import com.lormevio.accounting.event.AccountBooksEvent;
import com.lormevio.accounting.event.AccountTabEvent;
import com.lormevio.accounting.event.BannerRefreshEvent;
import com.lormevio.accounting.event.BgSelectedEvent;
import com.lormevio.accounting.event.EmptyMarker;
import com.lormevio.accounting.event.ShareBookEvent;
import com.lormevio.accounting.event.TextTypeParam;
import com.lormevio.accounting.event.UserChargeParam;
import com.lormevio.accounting.event.UserParam;
import com.lormevio.accounting.event.UserUpdateParam;
import com.lormevio.accounting.jz.setup.MigrateBookActivity;
import com.lormevio.accounting.jz.shareBook.JoinShareBooksActivity;
import com.lormevio.accounting.jz.shareBook.ShareBooksMbListActivity;
import com.lormevio.accounting.jz.skin.SkinManageHelper;
import com.lormevio.accounting.jz.tree.AccountTreeActivity;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.BannerData;
import com.lormevio.accounting.net.data.HeadlineData;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.sync.SignatureService;
import com.lormevio.accounting.sync.SyncService;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.DateUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.ImageUtil;
import com.lormevio.accounting.util.MessageManager;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.PrefUtils;
import com.lormevio.accounting.util.ToastCompat;
import com.jsoniter.JsonIterator;
import com.jsoniter.any.Any;
import com.jsoniter.output.JsonStream;
import com.jsoniter.spi.Config;
import com.jsoniter.spi.TypeLiteral;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The activity is its own OnClickListener, so a single onClick switch handles the bottom tabs, the
 * banner and its close button, the book manage button and the picker container; initViews
 * registers those views.
 */
public class MainActivity extends BaseActivity implements OnClickListener {

    private static final String EXTRA_BOOK_TYPE = "PARAM_BOOK_TYPE";
    private static final int DEFAULT_TAB = 0;
    /**
     * Two back presses must fall within this many milliseconds for onBackPressed to leave the
     * screen.
     */
    private static final int BACK_EXIT_INTERVAL = 1500;

    private ViewPager pager;
    private View tabBar;

    private DrawerLayout drawerLayout;

    private RecyclerView bookList, shareBookList;
    private AccountBookAdapter bookAdapter, shareBookAdapter;
    private FragmentTabAdapter pagerAdapter;

    private long lastBackPressTime;
    private BannerData.BannerInfo banner;
    private TextView booksManagerButton;
    private ViewPager.OnPageChangeListener pageChangeListener;

    /**
     * bannerClosed becomes true once the banner is hidden for good, either by the close button or
     * because there is no usable banner, and it stops manage mode from showing the frame again.
     * showingBgPicker carries the picker strip's visibility across recreation.
     */
    private boolean bannerClosed = false, showingBgPicker = false;

    private CustomBgAdapter backgroundAdapter;
    private RecyclerView.ItemDecoration itemDecoration;

    /**
     * Name of the file under getFilesDir() that holds the last OK banner response as JSON;
     * cacheBanner writes it and readCachedBanner reads it.
     */
    private static final String BANNER_CACHE_FILE = "jz_banner.json";
    /**
     * Latest banner payload, set first from the cache and then from the network; a
     * BannerRefreshEvent is posted each time it is replaced.
     */
    private BannerData bannerData;

    private PopupWindow invitationPopup;
    /**
     * Set when an intent carried a "fragment" extra; onResume then does not offer the anniversary
     * page.
     */
    private boolean handledFragmentIntent;
    /**
     * Keeps the anniversary page from opening twice, and stops the invitation popup once that page
     * has been opened.
     */
    private boolean anniversaryShown;

    /**
     * Hint dialog shown after sync loading. It is kept in a field so the current-user
     * UserUpdateParam handler can dismiss it once the data has arrived.
     */
    private TwoButtonDialog dataLoadingDialog;
    private static final int REQUEST_CODE_UNUSED = 16;
    private static final int REQUEST_CODE_SYNC_LOADING = 18;
    /**
     * Created lazily in showImageSelector and passed to backgroundAdapter. The text-colour buttons
     * and onActivityResult use it through the picker strip.
     */
    private SkinBgHelper backgroundPicker;

    /**
     * Null until the first banner response that carries results has been processed.
     */
    public BannerData getBannerData() {
        return bannerData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setContentView and initViews must come before every call below, because those calls look
        // up views and use the adapters built in initViews.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();

        checkLoginHint();

        DownloadService.startCheckUpdate(this);

        SignatureService.startSignature(this);

        // On recreation the tab colours are updated in a posted task, so they are computed after
        // this pass, once the pager's page has been restored.
        if (savedInstanceState != null) {
            JZApp.getDefaultUIHandler().post(new Runnable() {
                @Override
                public void run() {
                    updateTabTextColors();
                }
            });
        }

        loadBooks();// 加载所有账本（日常账本+共享账本）

        refreshBookTotals();

        loadBannerConfig();

        showAdIfNeeded();

        checkMessageDot();

        checkGoodPraise();

        pollCachedConfig();
        // 注册事件消息
        subscribeEvents();

        // Must be read before handleIntent below, because showImageSelector keeps the strip open
        // when this flag is set even if the intent does not ask for it.
        showingBgPicker = savedInstanceState != null && savedInstanceState.getBoolean("showingBgPicker");

        // The backup upload and the skin refresh run on the worker scheduler two seconds after
        // every creation. The invitation letter is shown only on a fresh launch, that is, with no
        // saved state.
        final boolean firstLaunch = savedInstanceState == null;
        //非恢复状态启动时，延迟弹出邀请函界面
        addSubscription(Observable.timer(2,
                TimeUnit.SECONDS, JZApp.workerScheduler()).subscribe(new Consumer<Long>() {
            @Override
            public void accept(Long aLong) {
                SignatureService.uploadDatabaseBackup();

                SkinManageHelper.autoUpdateDownloadedSkins();

                if (firstLaunch) {
                    // The timer fires on a worker thread, so the popup is posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showInvitationLetter();
                        }
                    });
                }
            }
        }));

        // The launching intent is handled last, after all views and listeners exist.
        handleIntent(getIntent());

    }

    /**
     * Opens the anniversary page at most once per activity instance, only for registered users,
     * only before a fixed cutoff, and only while its preference flag is still false.
     */
    private void showAnniversaryIfNeeded() {
        if (!JZApp.getCurrentUser().isUserRegistered()) return;
        Calendar expire = Calendar.getInstance();
        // Calendar months are zero-based, so the month argument is one less than the calendar
        // month it stands for.
        expire.set(2018, 1, 10);
        if (Calendar.getInstance().after(expire)) {
            return;
        }
        if (!PrefUtils.getBoolean(this, "SP_SUMMARY_2018", false) && !anniversaryShown) {
            startActivity(new Intent(this, AnniversaryActivity.class));
            anniversaryShown = true;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves whether the picker strip is visible so that onCreate can restore showingBgPicker.
        outState.putBoolean("showingBgPicker", findViewById(R.id.image_container).getVisibility() == View.VISIBLE);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    /**
     * The "fragment" extra names a tab's fragment class; each known name selects a page without
     * animation and restyles the tab bar. An intent without it only decides whether the background
     * picker shows.
     */
    private void handleIntent(Intent intent) {
        String fragment = intent.getStringExtra("fragment");
        if (!TextUtils.isEmpty(fragment)) {
            handledFragmentIntent = true;
            if (fragment.equals(MainFragment.class.getName())) {//【首页】
                pager.setCurrentItem(0, false);
                updateTabStyle();
                // Coming from login with a sync user, the sync loading screen is started for a
                // result that onActivityResult handles. Without a sync user, default charge
                // members are added for the current user and the result is ignored.
                if (intent.getBooleanExtra(LoginsActivity.class.getName(), false)) {//从登录界面跳转过来,true
                    String syncUserId = SyncService.getCurrentSyncUserId();
                    if (!TextUtils.isEmpty(syncUserId)) {
                        startActivityForResult(new Intent(this, SyncLoadingActivity.class), REQUEST_CODE_SYNC_LOADING);
                    } else {//当前不进行同步
                        String currentUser = JZApp.getCurrentUser().getUserId();
                        DaoManager2.getInstance().getUserChargeDao().addDefaultChargeMembers(this, currentUser)
                                .subscribe();
                    }
                } else {
                    showImageSelector(intent);
                }
            } else if (fragment.equals(FundFragment.class.getName())) {//【资金】
                pager.setCurrentItem(1, false);
                updateTabStyle();
            } else if (fragment.equals(FormsFragment.class.getName())) {//【报表】
                // The reports view sits inside the first tab. The pager therefore goes to page 0,
                // and 500 ms later, giving the fragment time to be added, MainFragment is switched
                // to its inner page 1.
                pager.setCurrentItem(0, false);
                updateTabStyle();
                JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        FragmentTabAdapter adapter = (FragmentTabAdapter) pager.getAdapter();
                        String fragmentTag = adapter.getFragmentTag(0);
                        // The tag is empty until the adapter has created the fragment; in that
                        // case no page is switched.
                        if (TextUtils.isEmpty(fragmentTag)) return;
                        MainFragment fragment = (MainFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
                        if (fragment != null) {
                            fragment.setCurrentPage(1);// 切换到报表
                        }
                    }
                }, 500);

            }
            // Removing the extra means later reads of this same intent no longer see the tab
            // request.
            intent.removeExtra("fragment");

        } else {
            showImageSelector(intent);
        }
    }

    /**
     * Shows the horizontal background strip when the intent asks for it or when it was open before
     * recreation, and hides it otherwise. The layout manager and adapter are set on every call,
     * but the decoration, helper and adapter are each created only once.
     */
    private void showImageSelector(Intent intent) {
        boolean showSelector = intent == null ? false : intent.getBooleanExtra("show_image_selector", false);
        final LinearLayout imageSelector = (LinearLayout) findViewById(R.id.image_container);
        if (!showSelector && !showingBgPicker) {
            imageSelector.setVisibility(View.GONE);
            return;
        }
        imageSelector.setVisibility(View.VISIBLE);
        RecyclerView recyclerView = ViewCache.findCachedView(imageSelector, R.id.image_selector);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        final int padding = AppUtils.dpToPx(this, 6);
        // The decoration is added only when it is first created, because adding it on every call
        // would stack the 6 dp side offsets.
        if (itemDecoration == null) {
            itemDecoration = new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.left = padding;
                    outRect.top = 0;
                    outRect.right = padding;
                    outRect.bottom = 0;
                }
            };
            recyclerView.addItemDecoration(itemDecoration);
        }
        if (backgroundPicker == null) {
            backgroundPicker = new SkinBgHelper(this);
        }
        if (backgroundAdapter == null) {
            backgroundAdapter = new CustomBgAdapter(this, backgroundPicker);
        } else {
            // When the adapter is reused, the highlight is synced again. It is set to the saved
            // background's index when the current skin package is a background skin, and to -1
            // (nothing highlighted) otherwise.
            if (SkinBgHelper.isSkinPackageName(com.g.a.SkinManager.getInstance().getCurSkinPackage())) {
                backgroundAdapter.setSelectedIndex(backgroundAdapter.indexOfSavedBg(this));
            } else {
                backgroundAdapter.setSelectedIndex(-1);
            }
        }
        recyclerView.setAdapter(backgroundAdapter);
        updateTextColorIcons();

        ImageView textColorLight = (ImageView) findViewById(R.id.text_color_light);
        ImageView textColorDark = (ImageView) findViewById(R.id.text_color_dark);
        // If no custom background URI is saved, choosing light text also applies its default
        // picture with mode 0 and highlights it. If one is saved, only the mode changes (a null
        // URI), and the saved picture is highlighted again when nothing is selected.
        textColorLight.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(PrefUtils.getString(MainActivity.this.asContext(), "SP_CUSTOM_BG_URI"))) {
                    Uri uri = SkinBgHelper.resourceToUri(asContext(), R.drawable.custombg_morenbig_three);
                    backgroundPicker.changeBackground(uri, 0);
                    backgroundAdapter.selectBackground(uri);
                } else {
                    backgroundPicker.changeBackground(null, 0);
                    if (backgroundAdapter.getSelectedIndex() == -1) {
                        String uriStr = PrefUtils.getString(asContext(), "SP_CUSTOM_BG_URI");
                        if (!TextUtils.isEmpty(uriStr)) {
                            backgroundAdapter.selectBackground(Uri.parse(uriStr));
                        }
                    }

                }
            }
        });
        // Works like the light button, but with mode 1 and the other default picture.
        textColorDark.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (TextUtils.isEmpty(PrefUtils.getString(MainActivity.this.asContext(), "SP_CUSTOM_BG_URI"))) {
                    Uri uri = SkinBgHelper.resourceToUri(asContext(), R.drawable.custombg_morenbig_one);
                    backgroundPicker.changeBackground(uri, 1);
                    backgroundAdapter.selectBackground(uri);
                } else {
                    backgroundPicker.changeBackground(null, 1);
                    if (backgroundAdapter.getSelectedIndex() == -1) {
                        String uriStr = PrefUtils.getString(asContext(), "SP_CUSTOM_BG_URI");
                        if (!TextUtils.isEmpty(uriStr)) {
                            backgroundAdapter.selectBackground(Uri.parse(uriStr));
                        }
                    }
                }
            }
        });
    }


    /**
     * Marks the active text colour from the current skin package: the dark-skin package selects
     * light text, the light-skin package selects dark text, and any other package shows both as
     * unselected.
     */
    public void updateTextColorIcons() {
        ImageView textColorLight = (ImageView) findViewById(R.id.text_color_light);
        ImageView textColorDark = (ImageView) findViewById(R.id.text_color_dark);
        String packageName = com.g.a.SkinManager.getInstance().getCurSkinPackage();
        if ("com.lormevio.jz.skinDark".equals(packageName)) {
            textColorLight.setImageResource(R.drawable.bg_dot_text_light_sel);// 设置白色背景
            textColorDark.setImageResource(R.drawable.bg_dot_text_dark_nor);// 设置深色背景
        } else if ("com.lormevio.jz.skinLight".equals(packageName)) {
            textColorLight.setImageResource(R.drawable.bg_dot_text_light_nor);// 设置白色背景
            textColorDark.setImageResource(R.drawable.bg_dot_text_dark_sel);// 设置深色背景
        } else {
            textColorLight.setImageResource(R.drawable.bg_dot_text_light_nor);// 设置白色背景
            textColorDark.setImageResource(R.drawable.bg_dot_text_dark_nor);// 设置深色背景
        }
    }

    /**
     * Single.concat subscribes to the network fetch only after the cache read has succeeded, so
     * the consumer normally runs twice: first with cached data for a quick display, then with
     * fresh data. Both sources turn failures into an empty response, so the chain does not end in
     * an error.
     */
    private void loadBannerConfig() {
        Single<ApiResponse<BannerData>> cache = readCachedBanner();
        Single<ApiResponse<BannerData>> net = fetchBannerFromNet();
        addSubscription(Single.concat(cache, net).compose(JZApp.<ApiResponse<BannerData>>workerFIOThreadChange()).subscribe(new Consumer<ApiResponse<BannerData>>() {
            @Override
            public void accept(ApiResponse<BannerData> bannerDataApiResponse) throws Exception {
                // A response without results, such as the empty fallback ones, leaves the banner
                // fields and views unchanged.
                if (bannerDataApiResponse == null || bannerDataApiResponse.getResults() == null)
                    return;
                bannerData = bannerDataApiResponse.getResults();
                if (bannerData != null) {
                    JZApp.getEBus().post(new BannerRefreshEvent());
                    banner = bannerData.getBanner();
                }
                // A missing banner, an empty image URL or state "0" hides the frame and sets
                // bannerClosed, which stops manage mode from showing it again.
                if (banner == null || TextUtils.isEmpty(banner.getImageUrl()) || "0".equals(banner.getState())) {
                    ViewCache.findCachedView(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
                    bannerClosed = true;
                } else {
                    showBannerImage(banner);
                }
            }
        }));
    }

    /**
     * Downloads the picture with a blocking Picasso get inside the Single, on the schedulers that
     * workerSThreadChange supplies. It then shows the frame and sizes the ImageView after layout;
     * an IOException goes to the error consumer.
     */
    private void showBannerImage(final BannerData.BannerInfo info) {
        addSubscription(Single.create(new SingleOnSubscribe<Bitmap>() {
            @Override
            public void subscribe(SingleEmitter<Bitmap> am) throws Exception {
                try {
                    Bitmap bitmap = Picasso.with(getApplicationContext()).load(Uri.decode(AppUtils.toFullUrl(info.getImageUrl()))).get();
                    am.onSuccess(bitmap);
                } catch (IOException e) {
                    am.onError(e);
                }
            }
        }).compose(JZApp.<Bitmap>workerSThreadChange()).subscribe(new Consumer<Bitmap>() {
            @Override
            public void accept(final Bitmap bitmap) throws Exception {

                ViewCache.findCachedView(drawerLayout, R.id.main_fl_banner).setVisibility(View.VISIBLE);

                final ImageView view = (ImageView) findViewById(R.id.main_iv_banner);
                if (view == null) {
                    return;
                }

                // The view's width is known only after layout, so sizing waits for the next global
                // layout and removes the listener right away so that it runs once.
                view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        view.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        ViewGroup.LayoutParams param = view.getLayoutParams();
                        // The height keeps the bitmap's aspect ratio at the measured width. For
                        // example, a 750×150 bitmap in a 1080 px wide view gives 150 × 1080 / 750
                        // = 216 px.
                        param.height = (int) (bitmap.getHeight() * (float) view.getMeasuredWidth() / bitmap.getWidth());
                        // Above 60 dp the book list's bottom padding is set to the banner height
                        // and its side padding to 0. For example, 216 px is more than the 180 px
                        // that 60 dp gives at density 3.
                        if (param.height > AppUtils.dpToPx(MainActivity.this, 60)) {
                            RecyclerView.LayoutManager layoutManager = bookList.getLayoutManager();
                            bookList.setPadding(0, layoutManager.getPaddingTop(), 0, param.height);
                        }
                        view.setLayoutParams(param);

                        view.setImageBitmap(bitmap);
                    }
                });


            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                // Any load failure hides the banner frame but leaves bannerClosed unchanged, so a
                // later response can still show it.
                logger.d("show main banner image failed!", throwable);
                ViewCache.findCachedView(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
            }
        }));

    }

    /**
     * Never signals an error: a missing file, an unreadable file or bad JSON all produce an empty
     * ApiResponse, so that the network source in the concat still runs.
     */
    private Single<ApiResponse<BannerData>> readCachedBanner() {
        return Single.create(new SingleOnSubscribe<ApiResponse<BannerData>>() {
            @Override
            public void subscribe(SingleEmitter<ApiResponse<BannerData>> e) throws Exception {
                FileInputStream is = null;
                try {
                    File cache = new File(getFilesDir(), BANNER_CACHE_FILE);
                    if (cache.exists() && cache.isFile()) {
                        is = new FileInputStream(cache);
                        // The anonymous TypeLiteral subclass keeps the full generic type
                        // ApiResponse<BannerData> available to jsoniter at runtime.
                        TypeLiteral<ApiResponse<BannerData>> type = new TypeLiteral<ApiResponse<BannerData>>() {
                        };
                        Config config = JZApp.getJsoniterConfig();
                        ApiResponse<BannerData> response = JsonIterator.deserialize(config, AppUtils.readAllBytes(is), type);
                        e.onSuccess(response);
                    } else {
                        e.onSuccess(new ApiResponse<BannerData>());
                    }
                } catch (Exception ex) {
                    logger.d("read cached banner failed!", ex);
                    e.onSuccess(new ApiResponse<BannerData>());
                } finally {
                    // Runs on every path; is stays null when there was no cache file.
                    AppUtils.closeQuietly(is);
                }
            }
        });

    }

    /**
     * Overwrites the cache file with the whole response. Failures are only logged, and
     * readCachedBanner tolerates a file it cannot parse.
     */
    private void cacheBanner(ApiResponse<BannerData> response) {
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(new File(getFilesDir(), BANNER_CACHE_FILE));
            JsonStream.serialize(new TypeLiteral<ApiResponse<BannerData>>() {
            }, response, os);
        } catch (Exception e) {
            logger.d("cacheBanner failed !", e);
        } finally {
            AppUtils.closeQuietly(os);
        }
    }

    /**
     * The side effects run only for an OK response: it is cached, and every banner, item and slide
     * image URL is prefetched with Picasso so later displays can come from its cache. Errors are
     * logged and replaced by an empty response.
     */
    private Single<ApiResponse<BannerData>> fetchBannerFromNet() {
        return JZApp.getJzNetApi().getBanner().doOnSuccess(new Consumer<ApiResponse<BannerData>>() {
            @Override
            public void accept(ApiResponse<BannerData> bannerDataApiResponse) throws Exception {
                if (bannerDataApiResponse == null || !bannerDataApiResponse.isResultOk())
                    return;
                cacheBanner(bannerDataApiResponse);
                BannerData data = bannerDataApiResponse.getResults();
                if (data.getBanner() != null) {//预缓存banner图
                    Picasso.with(JZApp.getAppContext()).load(Uri.decode(AppUtils.toFullUrl(data.getBanner().getImageUrl()))).fetch();
                }
                if (data.getItems().size() > 0) {
                    for (BannerData.BannerItem item : data.getItems()) {
                        if (TextUtils.isEmpty(item.getImageUrl())) continue;
                        Picasso.with(JZApp.getAppContext()).load(Uri.decode(AppUtils.toFullUrl(item.getImageUrl()))).fetch();
                    }
                }
                if (data.getSlides().size() > 0) {//预缓存图片
                    for (BannerData.BannerSlide slide : data.getSlides()) {
                        if (TextUtils.isEmpty(slide.getImageUrl())) continue;
                        Picasso.with(JZApp.getAppContext()).load(Uri.decode(AppUtils.toFullUrl(slide.getImageUrl()))).fetch();
                    }
                }
            }
        }).doOnError(new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                logger.d("readBannerFromNet failed" + throwable.getMessage());
            }
        }).onErrorResumeNext(Single.create(new SingleOnSubscribe<ApiResponse<BannerData>>() {
            @Override
            public void subscribe(SingleEmitter<ApiResponse<BannerData>> am) throws Exception {
                am.onSuccess(new ApiResponse<BannerData>());
            }
        }));
    }

    /**
     * Loads messages from the MessageManager's cache when no network is available, and from the
     * network otherwise.
     */
    private void showAdIfNeeded() {
        MessageManager manager = MessageManager.getInstance();
        if (!AppUtils.isNetworkAvailable(this)) {
            manager.loadCachedMessages(this);
        } else {
            manager.loadMessages(this);
        }
    }

    /**
     * Starts the ad data load, then polls getCachedBytes every 100 ms after a 500 ms wait. The
     * first non-null bytes stop the polling and are parsed into applyServiceTag. With no data,
     * polling stops at tick 2000, which comes 500 + 2000 × 100 = 200,500 ms after the start.
     */
    private void pollCachedConfig() {
        final AdManager2 adManager = AdManager2.getInstance();
        adManager.loadAdData();
        Observable.interval(500L, 100L, TimeUnit.MILLISECONDS).compose(JZApp.workerIOThreadChange()).subscribe(new Observer<Long>() {
            // Kept from onSubscribe so that onNext can stop the interval itself.
            Disposable subscription;

            @Override
            public void onSubscribe(Disposable d) {
                subscription = d;
            }

            @Override
            public void onNext(Long aLong) {
                byte[] data = adManager.getCachedBytes();
                if (data != null) {
                    subscription.dispose();
                    applyServiceTag(JsonIterator.deserialize(data));
                }

                if (aLong == 2000L && data == null) {
                    subscription.dispose();
                }
            }

            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Decides from the config's serviceTagged block and stored preferences whether the new-service
     * dot shows, then sets its visibility on the subscriber side.
     */
    private void applyServiceTag(final Any root) {
        addSubscription(Single.create(new SingleOnSubscribe<Boolean>() {
            @Override
            public void subscribe(SingleEmitter<Boolean> em) throws Exception {
                int code = root.get("code").toInt();
                boolean showDot = false;
                // Only code 1 with exactly this description is read; any other response leaves
                // showDot false and hides the dot.
                if (code == 1 && root.get("desc").toString().equals("查询成功")) {
                    Any serviceTagged = root.get("serviceTagged");
                    int open = serviceTagged.get("open").toInt();
                    String sdate = serviceTagged.get("sdate").toString();
                    String edate = serviceTagged.get("edate").toString();
                    Date endDate = null;

                    // A missing start date fails the Single. Because subscribe gets no error
                    // consumer here, RxJava passes the error to its global error handler.
                    if (TextUtils.isEmpty(sdate)) {
                        logger.d("start date must not null");
                        em.onError(new IllegalArgumentException("start date must not null"));
                        return;
                    }
                    Date startDate = DateUtils.parseDate(sdate);
                    if (!TextUtils.isEmpty(edate)) {
                        endDate = DateUtils.parseDate(edate);
                    }
                    String startStr = PrefUtils.getString(asContext(), "SP_SERVICE_START_DATE");
                    // A start date that differs from the stored one clears the clicked flag, so
                    // the dot can show again.
                    if (!DateUtils.formatDate(startDate).equals(startStr)) {
                        PrefUtils.setValue(asContext(), "SP_SERVICE_DOT_CLICK", false);
                    }
                    boolean isDotClicked = PrefUtils.getBoolean(asContext(), "SP_SERVICE_DOT_CLICK", false);
                    Calendar today = Calendar.getInstance();
                    DateUtils.truncateToDay(today);
                    // The dot shows when open is 1, today (truncated to midnight) is on or after
                    // the start, and the dot has not been clicked. With an end date, today must
                    // also not be after it. For example, start S, end E and today between them
                    // with no click gives true; today after E gives false.
                    showDot = open == 1 && !today.getTime().before(startDate) && !isDotClicked;
                    if (endDate != null) {
                        showDot = showDot && !today.getTime().after(endDate);
                    }
                    PrefUtils.putString(asContext(), "SP_SERVICE_START_DATE", DateUtils.formatDate(startDate));
                    // Past the end date the clicked flag is cleared, so a later period starts out
                    // unclicked.
                    if (endDate != null && today.getTime().after(endDate)) {
                        PrefUtils.setValue(asContext(), "SP_SERVICE_DOT_CLICK", false);
                    }
                }
                em.onSuccess(showDot);
            }
        }).compose(JZApp.<Boolean>workerSThreadChange())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean isShowNewService) throws Exception {
                        findViewById(R.id.new_service_dot).setVisibility(isShowNewService ? View.VISIBLE : View.GONE);
                    }
                }));
    }

    /**
     * Compares the newest headline id with the last one the user has seen. A new id shows the dot
     * and is parked under the temporary key; clearMessageDot moves it to SP_LAST_HEAD_ID when the
     * Me tab is opened. Network errors are only logged and leave the dot as it is.
     */
    private void checkMessageDot() {
        // 检查是否显示我-消息序号
        addSubscription(JZApp.getJzNetApi().getHeadlines("com.jz.rj")
                .compose(JZApp.<ApiResponse<HeadlineData>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<HeadlineData>>() {
                    @Override
                    public void accept(ApiResponse<HeadlineData> dataApiResponse) throws Exception {
                        if (dataApiResponse.isResultOk()) {
                            HeadlineData headlineData = dataApiResponse.getResults();
                            if (headlineData != null && headlineData.getHeadlines().size() > 0) {
                                String id = headlineData.getHeadlines().get(0).getId();
                                String lastHeadId = PrefUtils.getString(asContext(), "SP_LAST_HEAD_ID");
                                if (!TextUtils.equals(id, lastHeadId)) {
                                    findViewById(R.id.new_msg_dot).setVisibility(View.VISIBLE);
                                    PrefUtils.putString(asContext(), "SP_TEMP_LAST_HEAD_ID", id);
                                } else {
                                    findViewById(R.id.new_msg_dot).setVisibility(View.GONE);
                                }
                            }
                        } else {
                            findViewById(R.id.new_msg_dot).setVisibility(View.GONE);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        logger.d("load headlines failed ", throwable);
                    }
                }));
    }

    /**
     * Single dispatcher for bus events. Shared-book events go to onBookEvent; the books event
     * opens the drawer; current-user updates close the loading hint and reload books and totals.
     * Charge changes also reload; a background selection opens the picker for source 0 and
     * otherwise refreshes the text-colour icons; TextTypeParam switches books.
     */
    private void subscribeEvents() {
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) {
                if (o instanceof ShareBookEvent) {
                    onBookEvent((ShareBookEvent) o);
                } else if (o instanceof AccountBooksEvent) {//显示我的日常账本与共享账本
                    drawerLayout.openDrawer(Gravity.START);
                } else if (o instanceof UserUpdateParam) {
                    if (((UserUpdateParam) o).currentUser) {
                        if (dataLoadingDialog != null && dataLoadingDialog.isShowing()) {
                            dataLoadingDialog.dismiss();
                        }
                        dataLoadingDialog = null;
                        loadBooks();//加载所有账本
                        refreshBookTotals();
                    }
                } else if (o instanceof UserParam) {
                    UserParam param = (UserParam) o;
                    if (!param.currentUser) return;
                    // The sentinel position -5555 starts logout, shows a long toast and opens
                    // phone login with the user's stored mobile number.
                    if (param.position == -5555) {//账户信息过期
                        SyncService.startLogout(asContext());
                        ToastCompat.makeText(JZApp.getAppContext(), "账户信息已过期，请重新登录", Toast.LENGTH_LONG).show();
                        startActivity(LoginsActivity.createPhoneIntent(asContext(), JZApp.getCurrentUser().getMobileNo(), 0));
                    }
                } else if (o instanceof UserChargeParam) {
                    loadBooks();
                    refreshBookTotals();
                } else if (o instanceof BgSelectedEvent) {
                    if (((BgSelectedEvent) o).source == 0) {
                        requestStoragePermission();
                    } else {
                        updateTextColorIcons();
                    }
                } else if (o instanceof TextTypeParam) {
                    onBookSwitch((TextTypeParam) o);
                }
            }
        }));
    }


    /**
     * Type 1 carries a daily book id and type 0 the id of a shared book the user joined. For type
     * 1 with a non-empty id equal to the current book, the adapter switches to the user's own book
     * or falls back to position 0, and manage mode ends. A UserUpdateParam is posted for every
     * type-1 event.
     */
    private void onBookSwitch(TextTypeParam param) {
        String id = param.text;
        User user = JZApp.getCurrentUser();
        if (param.type == 1) {//日常账本
            if (!TextUtils.isEmpty(id)) {
                if (id.equals(user.getUserExtra().getAccountBook().getBooksId())
                        && !bookAdapter.switchBookById(user.getUserId())) {
                    bookAdapter.setCurrentBookPos(0);
                }
                exitBookManageMode();
            }
            JZApp.getEBus().post(new UserUpdateParam(JZApp.getCurrentUser()));
        } else if (param.type == 0) {//共享账本
            //添加到共享账本
            handleJoinedShareBook(id, user);
        }
    }

    /**
     * Reloads the user's shared books, makes the one with the given id current, saves that choice
     * and adds the book to the shared list. Whether or not the book was found, a type-2
     * ShareBookEvent with keepDrawer set follows after 1 s and the join dialog is scheduled.
     */
    private void handleJoinedShareBook(final String id, final User user) {
        if (TextUtils.isEmpty(id)) return;
        addSubscription(DaoManager2.getInstance().getShareBooksDao()
                .listShareBooks(this, user.getUserId())
                .compose(JZApp.<List<ShareBooks>>workerSThreadChange())
                .subscribe(new Consumer<List<ShareBooks>>() {
                    @Override
                    public void accept(List<ShareBooks> shareBooks) {
                        ShareBooks sharebook = null;
                        for (ShareBooks b : shareBooks) {
                            if (!id.equals(b.getBooksId())) continue;
                            sharebook = b;
                            // The new current book is set on UserExtra before both adapters
                            // refresh their current item; refreshAccountBook then saves it.
                            UserExtra extra = JZApp.getCurrentUser().getUserExtra();
                            extra.setAccountBook(sharebook);
                            shareBookAdapter.refreshCurrentItem();
                            bookAdapter.refreshCurrentItem();
                            shareBookAdapter.addBook(sharebook);
                            refreshAccountBook(extra);
                            break;
                        }
                        JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                JZApp.getEBus().post(new ShareBookEvent(null, 2, true, true));
                            }
                        }, 1000);
                        showJoinSuccessDialog();
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        logger.d("increase sharebooks failed ", throwable);
                    }
                }));
    }

    /**
     * Applies themed icons and colours to the four tabs and reinstalls the page listener. Each tab
     * icon holds its normal picture as background and its selected picture as drawable, and the
     * two alphas always add up to 255, so a tab crossfades between them.
     */
    private void updateTabStyle() {

        final int currentItem = pager.getCurrentItem();//当前的tab下标
        JZImageView accountingImg = ViewCache.findCachedView(tabBar, R.id.accounting_img);
        accountingImg.setBackgroundDrawable(AppUtils.getThemeDrawable(this, R.drawable.skin_tab_account_nor));
        accountingImg.setImageDrawable(AppUtils.getThemeDrawable(this, R.drawable.skin_tab_account_sel));
        JZImageView fundImg = ViewCache.findCachedView(tabBar, R.id.fund_img);
        fundImg.setBackgroundDrawable(AppUtils.getThemeDrawable(this, R.drawable.skin_tab_funds_nor));
        fundImg.setImageDrawable(AppUtils.getThemeDrawable(this, R.drawable.skin_tab_funds_sel));
        JZImageView serviceImg = ViewCache.findCachedView(tabBar, R.id.service_img);
        serviceImg.setBackgroundDrawable(AppUtils.getThemeDrawable(this, R.drawable.skin_tab_form_nor));
        serviceImg.setImageDrawable(AppUtils.getThemeDrawable(this, R.drawable.skin_tab_form_sel));
        JZImageView meImg = ViewCache.findCachedView(tabBar, R.id.me_img);
        meImg.setBackgroundDrawable(AppUtils.getThemeDrawable(this, R.drawable.skin_tab_mine_nor));
        meImg.setImageDrawable(AppUtils.getThemeDrawable(this, R.drawable.skin_tab_mine_sel));

        final TextView[] textViews = new TextView[4];
        //【首页】
        textViews[0] = ViewCache.findCachedView(tabBar, R.id.accounting_text);
        //【资金】
        textViews[1] = ViewCache.findCachedView(tabBar, R.id.fund_text);
        //【服务】
        textViews[2] = ViewCache.findCachedView(tabBar, R.id.service_text);
        //【我】
        textViews[3] = ViewCache.findCachedView(tabBar, R.id.me_text);

        final JZImageView[] imageViews = new JZImageView[]{accountingImg, fundImg, serviceImg, meImg};
        final int normalColor = AppUtils.getThemeColor(this, R.color.skin_color_home_tab_normal);
        final int activeColor = AppUtils.getThemeColor(this, R.color.skin_color_home_tab_active);
        for (int i = 0; i < textViews.length; i++) {
            textViews[i].setTextColor(i == currentItem ? activeColor : normalColor);
            imageViews[i].getDrawable().setAlpha(i == currentItem ? 255 : 0);
            imageViews[i].getBackground().setAlpha(i == currentItem ? 0 : 255);
        }

        // The previous listener is removed first, so exactly one stays installed even though this
        // method runs again on skin changes and intents.
        if (pageChangeListener != null) {
            pager.removeOnPageChangeListener(pageChangeListener);
        }

        pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                pagerAdapter.updateFragmentVisibility(position);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                // Only pages with a right-hand neighbour blend, because the last page has nothing
                // to fade into. For example, at position 0 with offset 0.25, alpha = 191: tab 0
                // shows selected 191 and normal 64, and tab 1 shows the reverse. Text colours are
                // blended by the same fraction.
                if (position < textViews.length - 1) {
                    int c1 = AppUtils.blendColors(activeColor, normalColor, positionOffset);
                    int c2 = AppUtils.blendColors(normalColor, activeColor, positionOffset);
                    textViews[position].setTextColor(c1);
                    textViews[position + 1].setTextColor(c2);
                    int alpha = (int) (255 * (1 - positionOffset));
                    imageViews[position].getDrawable().setAlpha(alpha);
                    imageViews[position].getBackground().setAlpha(255 - alpha);
                    imageViews[position + 1].getDrawable().setAlpha(255 - alpha);
                    imageViews[position + 1].getBackground().setAlpha(alpha);
                }
                pagerAdapter.updateFragmentsOnScroll(position, positionOffset);
            }
        };
        pager.addOnPageChangeListener(pageChangeListener);
        // Posted so that fragment visibility is updated after the pager has laid out its pages.
        pager.post(new Runnable() {
            @Override
            public void run() {
                pagerAdapter.updateFragmentVisibility(currentItem);
            }
        });
    }

    /**
     * Builds the pager with its four fragments, the tab clicks, the drawer and both book lists.
     * pagerAdapter must be set on the pager before updateTabStyle reads the current item.
     * bookAdapter and shareBookAdapter are assigned only inside setupBookList, and other handlers
     * expect both.
     */
    private void initViews() {

        pager = (ViewPager) findViewById(R.id.pager);//四个TAB【首页】【资金】【服务】【我】
        tabBar = findViewById(R.id.pager_titles);//最下面的四个click TAB
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        //四个标题TAB
        String[] titles = new String[]{MainFragment.class.getName(), FundFragment.class.getName(),
                ServiceFragment.class.getName(), MineFragment.class.getName()};
        pagerAdapter = new FragmentTabAdapter(this, getSupportFragmentManager(), titles);
        updateCardColor();
        //图片选择--关闭按钮
        findViewById(R.id.image_container).setOnClickListener(this);
        //首页
        findViewById(R.id.accounting_layout).setOnClickListener(this);
        //服务
        findViewById(R.id.service_layout).setOnClickListener(this);
        //资金
        findViewById(R.id.fund_layout).setOnClickListener(this);
        //我
        findViewById(R.id.me_layout).setOnClickListener(this);


        booksManagerButton = (TextView) findViewById(R.id.books_manager);//管理账本页面---完成
        booksManagerButton.setOnClickListener(this);

        pager.setAdapter(pagerAdapter);
        // With four pages, a limit of 3 keeps every tab's fragment alive once it has been created.
        pager.setOffscreenPageLimit(3);// 预加载所有TAB界面
        updateTabStyle();

        // 顶部侧抽菜单栏
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, null, 0, 0);
        drawerToggle.syncState();
        drawerLayout.addDrawerListener(drawerToggle);

        updateDrawerBackground();
        //账本抽屉的打开、关闭监听
        drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                EventTracker.onEvent(getApplicationContext(), "main_account_book", "账本首页");
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Closing the drawer always ends book manage mode.
                exitBookManageMode();
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        bookList = (RecyclerView) findViewById(R.id.account_books);
        setupBookList(bookList, false);

        shareBookList = (RecyclerView) findViewById(R.id.account_books_share);
        setupBookList(shareBookList, true);

        // The banner frame starts hidden until loadBannerConfig finds a usable banner.
        ViewCache.findCachedView(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);

        findViewById(R.id.main_banner_close).setOnClickListener(this);

        findViewById(R.id.main_iv_banner).setOnClickListener(this);

        updateDrawerPadding();

    }

    /**
     * With a skin applied, the card takes the skin's colour and falls back to card_1 when the
     * lookup returns -1. Without a skin it uses the local white colour.
     */
    private void updateCardColor() {
        com.g.a.SkinResources resource = com.g.a.SkinManager.getInstance().getResources();
        CardView cardView = (CardView) findViewById(R.id.card_total);
        if (com.g.a.SkinManager.getInstance().isSkinApplied()) {
            int cardColor = resource.getColor("skin_color_bg_fund_account_detail");
            cardView.setCardBackgroundColor(cardColor == -1 ? ContextCompat.getColor(this, R.color.card_1) : cardColor);
        } else {
            cardView.setCardBackgroundColor(ContextCompat.getColor(this, R.color.skin_color_bg_white));
        }
    }

    //分别设置日常账本，共享账本
    private void setupBookList(RecyclerView list, final boolean share) {
        // A two-column grid inside the drawer with nested scrolling off. The decoration gives each
        // cell 25 dp on each side and half of that, by integer division, at top and bottom; for
        // example, 75 px gives 37 px.
        list.setNestedScrollingEnabled(false);
        list.setLayoutManager(new GridLayoutManager(this, 2));
        list.setItemAnimator(new BookItemAnimator());

        final int spacing = AppUtils.dpToPx(this, 25);

        list.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = spacing;
                outRect.top = spacing / 2;
                outRect.right = spacing;
                outRect.bottom = spacing / 2;
            }
        });

        // One listener serves each list. The captured share flag picks the tracking event and
        // decides whether deletion needs confirmation.
        AccountBookAdapter adapter = new AccountBookAdapter(list, this, share);
        adapter.setListener(new AccountBookAdapter.BookActionListener() {
            @Override
            public void onEdit(AccountBook book) {
                startActivity(AddBookTypeActivity.createIntent(asContext(), book, share, book.getParentType()));
                exitBookManageMode();
                if (!share) {
                    EventTracker.onEvent(JZApp.getAppContext(), "accountbook_edit", "账本-编辑");
                } else {
                    EventTracker.onEvent(JZApp.getAppContext(), "sb_edit_share_books", "共享记账-账本页-点击编辑账本");
                }
            }

            @Override
            public void onDelete(AccountBook book) {
                // 删除账本
                confirmDeleteBook(book, share);
                if (!share) {
                    EventTracker.onEvent(JZApp.getAppContext(), "accountbook_delete", "账本-删除");
                } else {
                    EventTracker.onEvent(JZApp.getAppContext(), "sb_delete_share_books", "共享记账-账本页-删除共享账本");
                }
            }

            @Override
            public void onMove(AccountBook book) {

                startActivity(MigrateBookActivity.createIntent(asContext(), book));
                exitBookManageMode();
            }
        });
        if (share) {
            shareBookAdapter = adapter;
        } else {
            bookAdapter = adapter;
        }
        list.setAdapter(share ? shareBookAdapter : bookAdapter);
    }

    //抽屉标题栏适配状态栏高度
    private void updateDrawerPadding() {
        // The title gets the status bar height as top padding only while status bar tint is
        // enabled; otherwise its padding is reset to zero.
        View title = ViewCache.findCachedView(drawerLayout, R.id.drawer_title);
        if (isStatusBarTintEnabled()) {
            title.setPadding(0, AppUtils.getStatusBarHeight(asContext()), 0, 0);
        } else {
            title.setPadding(0, 0, 0, 0);
        }
    }

    //处理账本事件（日常账本，共享账本）
    private void onBookEvent(final ShareBookEvent event) {
        // Handles book events by type. Type 1 selects the user's own book or position 0; 2 closes
        // the drawer unless keepDrawer is set and broadcasts a user update; 3 starts book
        // creation, with shared creation going through a dialog; 4 concerns manage mode; 6 applies
        // a created or edited book; any other type only closes the drawer.
        switch (event.type) {
            case 1:
                if (!bookAdapter.switchBookById(JZApp.getCurrentUser().getUserId())) {
                    bookAdapter.setCurrentBookPos(0);
                }
                break;
            case 2:
                if (!event.keepDrawer && drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                JZApp.getEBus().post(new UserUpdateParam(JZApp.getCurrentUser()));
                break;
            case 3://创建账本

                // Shared-book creation returns right after opening the dialog, so in that case
                // manage mode is ended only by the dialog's new-book button.
                if (event.shareBook) {
                    showShareBookDialog();
                    return;
                } else {
                    startActivity(BooksParentListActivity.newIntent(this, -1, false, false));
                }
                if (bookAdapter.getMode() == 1 || shareBookAdapter.getMode() == 1) {
                    exitBookManageMode();
                }
                break;
            case 4://管理
                if (bookAdapter.getMode() == 1 || shareBookAdapter.getMode() == 1) {
                    if (event.shareBook) {
                        bookAdapter.setMode(1);
                    } else {
                        shareBookAdapter.setMode(1);
                    }
                    if (!bannerClosed) {
                        ViewCache.findCachedView(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
                    }
                    booksManagerButton.setText("完成");
                }
                break;
            case 6:
                final AccountBook book = event.book;
                if (book == null) {
                    return;
                }
                final boolean isShare = book instanceof ShareBooks;
                // Operation type 0 is handled as a new book: it becomes the current book, is added
                // to its list and is saved. Any other value replaces the existing entry in place.
                if (book.getOperationType() == 0) {
                    //更新默认账本
                    UserExtra extra = JZApp.getCurrentUser().getUserExtra();
                    extra.setAccountBook(book);
                    shareBookAdapter.refreshCurrentItem();
                    bookAdapter.refreshCurrentItem();
                    if (isShare) {//共享账本
                        shareBookAdapter.addBook(book);
                    } else {
                        bookAdapter.addBook(book);//日常账本
                    }
                    refreshAccountBook(extra);


                } else {
                    if (isShare) {
                        shareBookAdapter.replaceBook(book);
                    } else {
                        bookAdapter.replaceBook(book);//替换账本
                    }

                }
                // When the event's book is the current one, the UserExtra copy is set again after
                // 1 s and a type-2 event with keepDrawer true broadcasts the change without
                // closing the drawer.
                if (book.getBooksId().equals(JZApp.getCurrentUser().getUserExtra().getAccountBook().getBooksId())) {
                    JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            JZApp.getCurrentUser().getUserExtra().setAccountBook(book);
                            JZApp.getEBus().post(new ShareBookEvent(null, 2, isShare, true));
                        }
                    }, 1000);

                }
                break;
            default:
                if (!event.keepDrawer && drawerLayout.isDrawerOpen(Gravity.START)) {
                    drawerLayout.closeDrawer(Gravity.START);
                }
                break;
        }
    }

    //选择新加入共享账本，或者是进入已有共享账本
    private void showShareBookDialog() {
        // Unregistered users are sent to phone login instead of seeing the create-or-join choice.
        if (!JZApp.getCurrentUser().isUserRegistered()) {
            startActivity(LoginsActivity.createPhoneIntent(this, null, 0));
            return;
        }
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.dialog_enter_or_add_share_book);
        dialog.findViewById(R.id.ll_new_sharebook).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(BooksParentListActivity.newIntent(asContext(), -1, true, false));

                if (bookAdapter.getMode() == 1 || shareBookAdapter.getMode() == 1) {
                    exitBookManageMode();
                }

                dialog.dismiss();
                EventTracker.onEvent(JZApp.getAppContext(), "sb_create_share_book", " 共享记账-选择新建账本");
            }
        });

        dialog.findViewById(R.id.ll_secret_sharebook).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(JoinShareBooksActivity.createIntent(asContext()));
                dialog.dismiss();
                EventTracker.onEvent(JZApp.getAppContext(), "sb_anhao_join_share_book", " 共享记账-选择暗号加入");

            }
        });
        dialog.show();
    }


    /**
     * 设置账本界面背景
     */
    private void updateDrawerBackground() {
        // The picture is chosen in this order: the applied skin's skin_bg_activity, then the saved
        // custom URI, then the local default. With no skin picture and no saved URI the method
        // returns without touching the ImageView.
        ImageView bgImg = ViewCache.findCachedView(drawerLayout, R.id.drawer_bg);
        // the skin library answers with the app's own picture when no skin package gives one: only a loaded skin is asked
        Drawable backgroundDrawable = com.g.a.SkinManager.getInstance().isSkinApplied() ? com.g.a.SkinManager.getInstance().getResources().getDrawable("skin_bg_activity") : null;//获取自定义drawable资源
        if (backgroundDrawable == null) {// 未从插件中读取到drawable再从本地读取背景图片
            String uri = PrefUtils.getString(this, "SP_CUSTOM_BG_URI");//从本地sp文件再读取一遍
            if (TextUtils.isEmpty(uri)) {
                logger.d("set up customBg, but sp not found uri!");
                return;
            }
            // A saved URI that no longer loads falls back to the built-in picture.
            backgroundDrawable = SkinBgHelper.loadDrawable(this, Uri.parse(uri));
            if (backgroundDrawable == null) {
                backgroundDrawable = ContextCompat.getDrawable(this, R.drawable.skin_bg_activity);
            }
        }
        bgImg.setImageDrawable(backgroundDrawable);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Target file of the crop request; the crop branch reads it back after the editor returns.
        final File cachedFile = new File(Environment.getExternalStorageDirectory(), "custombg_croped.jpg");

        // After sync loading succeeds, the hint dialog is shown and an EmptyMarker is posted on
        // the bus.
        if (requestCode == REQUEST_CODE_SYNC_LOADING && resultCode == RESULT_OK) {
            // 显示数据过多，加载较慢的提示
            showDataLoadingHint();
            JZApp.getEBus().post(new EmptyMarker());
        } else if (requestCode == ImageUtil.REQUEST_PICK && resultCode == RESULT_OK) {
            //从相册中选择图片作为背景图片
            addSubscription(ImageUtil.handleActivityResult(this, requestCode, resultCode, data).compose(JZApp.<Optional<String>>workerIOThreadChange()).subscribe(new Consumer<Optional<String>>() {
                @Override
                public void accept(Optional<String> singleResult) throws Exception {
                    // An absent Optional becomes an empty path, and nothing further happens.
                    String path = singleResult.isPresent() ? singleResult.get() : "";
                    if (TextUtils.isEmpty(path)) return;
                    File pickedImage = new File(path);
                    // GIF files are refused by their file name only.
                    if (pickedImage.getName().toLowerCase().endsWith("gif")) {
                        showToast("背景不能选择gif图片哦");
                        return;
                    }

                    // The picked file is copied first, and the copy is passed to the crop editor
                    // with the window's decor size as the target size.
                    String copyImage = getExternalCacheDir() + File.separator + "camera/copyalbumimg.jpg";
                    //拷贝相册图片至sd卡指定路径，并重命名为camera/copyalbumimg.jpg
                    AppUtils.copyFile(path, copyImage);

                    int width = getWindow().getDecorView().getWidth();
                    int height = getWindow().getDecorView().getHeight();
                    boolean cropped = ImageUtil.cropImage(MainActivity.this, ImageUtil.getUriForFile(asContext(), new File(copyImage)),
                            ImageUtil.getUriForFile(asContext(), cachedFile), width, height);
                    //找不到图片编辑器，直接显示相册内选择的图片作为背景图片
                    if (!cropped) {
                        // Without a cropper, the original file becomes custombg.jpg in internal
                        // storage, index 1 is highlighted as the custom entry, and the picture is
                        // applied with mode -1.
                        File customBgFile = new File(getFilesDir(), "custombg.jpg");
                        AppUtils.copyFile(path, customBgFile.getAbsolutePath());
                        backgroundAdapter.addCustomBgFromFile();
                        backgroundAdapter.setSelectedIndex(1);
                        backgroundPicker.changeBackground(Uri.fromFile(customBgFile), -1);
                    }
                }
            }));
        } else if (requestCode == ImageUtil.REQUEST_CROP && resultCode == RESULT_OK) {

            // Because && binds more tightly than ||, this fails when the result data and the crop
            // file are both missing, or when there is no adapter.
            if (data == null && !cachedFile.exists() || backgroundAdapter == null) {
                showToast("裁剪出错,请重试");
                return;
            }
            File customBgFile = new File(getFilesDir(), "custombg.jpg");
            AppUtils.copyFile(cachedFile.getAbsolutePath(), customBgFile.getAbsolutePath());
            backgroundAdapter.addCustomBgFromFile();
            backgroundAdapter.setSelectedIndex(1);
            backgroundPicker.changeBackground(Uri.fromFile(customBgFile), -1);

        }
    }

    /**
     * Saves the changed UserExtra, which holds the current book; the result is ignored.
     */
    private void refreshAccountBook(UserExtra extra) {
        addSubscription(DaoManager2.getInstance().getUserExtraDao()
                .insertUserExtra(this, extra)
                .compose(JZApp.<Integer>workerSThreadChange()).subscribe());
    }

    /**
     * Below Android M, or when read permission is already held, the picker opens at once.
     * Otherwise read and write permissions are requested with request code 0, after an explanation
     * dialog when the system says a rationale should be shown.
     */
    private void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                new TwoButtonDialog(this)
                        .setMessage("请授予读取存储卡权限，不然无法读取相册图片")
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
                            }
                        }).show();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
        } else {
            ImageUtil.pickImage(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 0 is this activity's storage request. If granted, the picker opens; if denied while
        // a rationale is still allowed, permission is asked for again; if denied for good, nothing
        // happens. Other codes go to the superclass.
        if (requestCode == 0) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                ImageUtil.pickImage(this);
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                requestStoragePermission();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    private void showDataLoadingHint() {
        dataLoadingDialog = new TwoButtonDialog(this)
                .setMessage("数据加载还需等待，您可开始记账让APP自动同步数据即可...")
                .setPositiveButton("知道了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        dataLoadingDialog.show();
    }

    @Override
    public void applySkinChange(boolean skin) {
        super.applySkinChange(skin);
        // The pager returns to the first page before the colour updates, so they treat page 0 as
        // current. Every BaseFragment then re-runs init so its views pick up the new skin
        // resources.
        pager.setCurrentItem(0, false);
        updateTabTextColors();
        updateDrawerBackground();
        updateCardColor();
        updateTabStyle();

        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        for (Fragment fragment : fragments) {
            if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).init();
            }
        }
        updateDrawerPadding();

        updateTextColorIcons();

    }

    /**
     * Sets tab colours and icon alphas to match the current page without animation. Unlike
     * updateTabStyle, it neither reloads the icons nor touches the page listener.
     */
    private void updateTabTextColors() {

        final int currentItem = pager.getCurrentItem();

        final TextView[] textViews = new TextView[4];
        textViews[0] = ViewCache.findCachedView(tabBar, R.id.accounting_text);
        textViews[1] = ViewCache.findCachedView(tabBar, R.id.fund_text);
        textViews[2] = ViewCache.findCachedView(tabBar, R.id.service_text);
        textViews[3] = ViewCache.findCachedView(tabBar, R.id.me_text);

        final JZImageView[] imageViews = new JZImageView[]{
                ViewCache.findCachedView(tabBar, R.id.accounting_img),
                ViewCache.findCachedView(tabBar, R.id.fund_img),
                ViewCache.findCachedView(tabBar, R.id.service_img),
                ViewCache.findCachedView(tabBar, R.id.me_img)
        };

        final int normalColor = AppUtils.getThemeColor(this, R.color.skin_color_home_tab_normal);
        final int activeColor = AppUtils.getThemeColor(this, R.color.skin_color_home_tab_active);

        for (int i = 0; i < textViews.length; i++) {
            if (i == currentItem) {
                textViews[i].setTextColor(activeColor);
            } else {
                textViews[i].setTextColor(normalColor);
            }
            imageViews[i].getDrawable().setAlpha(i == currentItem ? 255 : 0);
            imageViews[i].getBackground().setAlpha(i == currentItem ? 0 : 255);
        }
    }

    /**
     * Records the click only when the dot was visible; applyServiceTag reads this flag to keep the
     * dot hidden.
     */
    private void clearServiceDot() {
        if (findViewById(R.id.new_service_dot).getVisibility() == View.VISIBLE) {
            findViewById(R.id.new_service_dot).setVisibility(View.GONE);
            PrefUtils.setValue(this, "SP_SERVICE_DOT_CLICK", true);
        }
    }

    /**
     * Moves the headline id parked by checkMessageDot to the seen id and empties the temporary
     * key, so the dot stays hidden until a newer headline arrives.
     */
    private void clearMessageDot() {
        findViewById(R.id.new_msg_dot).setVisibility(View.GONE);
        String id = PrefUtils.getString(this, "SP_TEMP_LAST_HEAD_ID");
        if (!TextUtils.isEmpty(id)) {
            PrefUtils.putString(this, "SP_LAST_HEAD_ID", id);
            PrefUtils.putString(this, "SP_TEMP_LAST_HEAD_ID", "");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels pending Picasso requests tagged by CustomBgAdapter, and dismisses the invitation
        // popup if it is still showing.
        Picasso.with(this).cancelTag("CustomBgAdapter");
        if (invitationPopup != null && invitationPopup.isShowing()) {
            invitationPopup.dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.main_iv_banner:
                if (banner != null) {
                    EventTracker.onEvent(JZApp.getAppContext(), "main_banner_value", "账本广告", "url", banner.getLinkUrl());
                    Intent i = new Intent(this, WebActivity.class);
                    // The web page intent gets the NEW_TASK flag, and its URL is made absolute
                    // with toFullUrl.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    i.putExtra("WEBPAGE_URL", AppUtils.toFullUrl(banner.getLinkUrl()));
                    i.putExtra("WEBPAGE_TITLE", "");
                    startActivity(i);
                }
                break;
            case R.id.main_banner_close:
                bannerClosed = true;
                ViewCache.findCachedView(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
                EventTracker.onEvent(JZApp.getAppContext(), "main_banner_close", "关闭广告");
                break;
            case R.id.accounting_layout:
                EventTracker.onEvent(this, "tab_account", "首页-记账");
                pager.setCurrentItem(0, false);
                updateTabTextColors();
                // 点击记账刷新
                JZApp.getEBus().post(new AccountTabEvent());
                break;
            case R.id.service_layout:
                EventTracker.onEvent(this, "tab_service", "首页-服务");
                pager.setCurrentItem(2, false);
                updateTabTextColors();
                clearServiceDot();
                break;
            case R.id.fund_layout:
                EventTracker.onEvent(this, "tab_fund", "首页-资金");
                pager.setCurrentItem(1, false);
                updateTabTextColors();
                break;
            case R.id.me_layout:
                EventTracker.onEvent(this, "tab_more", "首页-更多");
                pager.setCurrentItem(3, false);
                updateTabTextColors();
                clearMessageDot();
                break;
            case R.id.books_manager:
                // The daily adapter's mode decides the toggle. Mode 0 puts both adapters into
                // manage mode 1 and hides the banner frame unless it is already closed; any other
                // mode calls exitBookManageMode.
                if (bookAdapter.getMode() == 0) {
                    booksManagerButton.setText("完成");
                    bookAdapter.setMode(1);
                    shareBookAdapter.setMode(1);
                    if (!bannerClosed) {
                        ViewCache.findCachedView(drawerLayout, R.id.main_fl_banner).setVisibility(View.GONE);
                    }
                    EventTracker.onEvent(JZApp.getAppContext(), "accountbook_manage", "账本-管理");
                } else {
                    exitBookManageMode();
                }
                break;
            case R.id.image_container:
                LinearLayout image_container = (LinearLayout) findViewById(R.id.image_container);
                if (image_container.getVisibility() == View.VISIBLE) {
                    image_container.setVisibility(View.GONE);
                }
                break;
        }
    }

    /**
     * Returns both lists to mode 0 and resets the button text. The banner reappears only if it was
     * neither closed nor missing.
     */
    private void exitBookManageMode() {
        booksManagerButton.setText("管理");
        if (!bannerClosed && banner != null) {
            ViewCache.findCachedView(drawerLayout, R.id.main_fl_banner).setVisibility(View.VISIBLE);
        }
        bookAdapter.setMode(0);
        shareBookAdapter.setMode(0);
    }

    /**
     * Daily books are deleted at once; shared books go through a code verification dialog first.
     */
    private void confirmDeleteBook(final AccountBook book, final boolean shareBook) {
        if (!shareBook) {
            deleteBook(book, shareBook);
        } else {
            new CodeVerifyDialog(this)
                    .setMessageResId(shareBook ? R.string.dialog_delete_share_book : R.string.dialog_delete_personal_book)
                    .setDeleteButton(shareBook ? "确认" : "删除", new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            deleteBook(book, shareBook);
                        }
                    }).show();
        }
    }

    private void deleteBook(final AccountBook book, final boolean shareBook) {
        final User user = JZApp.getCurrentUser();

        // A book id equal to the user id marks the user's own daily book, which is never deleted.
        if (book.getBooksId().equals(user.getUserId())) {
            showToast("日常账本不可删除");
            return;
        }
        if (shareBook) {
            EventTracker.onEvent(JZApp.getAppContext(), "delete_share_books", "删除共享账本");
            ShareBooksMbListActivity.quitShareBooks(this, book.getBooksId());
        } else {
            addSubscription(DaoManager2.getInstance().getBooksTypeDao()
                    .deleteBooksType(this, user.getUserId(), (BooksType) book)
                    .compose(JZApp.<Integer>workerSThreadChange())
                    .subscribe(new Consumer<Integer>() {
                        @Override
                        public void accept(Integer integer) throws Exception {
                            // A DAO result of 0 means the delete was refused because one book must
                            // remain. Otherwise the book leaves the list; if it was the current
                            // book, the adapter switches to the user's own book or position 0.
                            // Then a delayed sync is scheduled, a user update is broadcast and
                            // manage mode ends.
                            if (integer == 0) {
                                showToast("必须至少保留一个账本！");
                            } else {
                                bookAdapter.removeBook(book);
                                if (user.getUserExtra().getAccountBook().getBooksId()
                                        .equals(book.getBooksId()) && !bookAdapter.switchBookById(user.getUserId())) {
                                    bookAdapter.setCurrentBookPos(0);
                                }
                                showToast("删除成功！");
                                JZApp.doDelaySync();
                                JZApp.getEBus().post(new UserUpdateParam(JZApp.getCurrentUser()));
                                exitBookManageMode();
                            }
                            if (!shareBook) {
                                new RecycleBinTipDialog(asContext(), 1).show();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable throwable) throws Exception {
                            showToast("删除账本失败！");
                            logger.d("deleteBooks failed ->", throwable);
                        }
                    }));
        }
    }

    /**
     * When hasUser emits false, the first call only records the time, and later the hint appears
     * once two calendar days have passed. When it emits true, an unregistered user whose
     * last-logout flag is set sees the login dialog once, and the flag is cleared.
     */
    private void checkLoginHint() {
        addSubscription(DaoManager2.getInstance().getUserDao()
                .hasUser(getApplicationContext())
                .compose(JZApp.<Boolean>workerSThreadChange())
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean isLogout) {
                        if (!isLogout) {
                            String lastHintTime = PrefUtils.getString(getApplicationContext(), "SP_KEY_LOGIN_HINT_TIME");
                            if (TextUtils.isEmpty(lastHintTime)) {
                                PrefUtils.putString(getApplicationContext(), "SP_KEY_LOGIN_HINT_TIME", String.valueOf(System.currentTimeMillis()));
                            } else {
                                long lastHintMillis = Long.valueOf(lastHintTime);
                                Calendar now = Calendar.getInstance();
                                DateUtils.truncateToDay(now);
                                long nowTime = now.getTimeInMillis();
                                // Both times are truncated to midnight before two days are added.
                                // A hint recorded at any time on day D therefore shows again from
                                // 00:00 on day D+2; if it was recorded at 23:50, that is only 24
                                // hours 10 minutes later.
                                now.setTimeInMillis(lastHintMillis);
                                DateUtils.truncateToDay(now);
                                now.add(Calendar.DATE, 2);
                                if (nowTime >= now.getTimeInMillis()) {
                                    showLoginHintDialog();
                                }
                            }
                        } else {
                            if (!JZApp.getCurrentUser().isUserRegistered() && PrefUtils.getBoolean(getApplicationContext(), "SP_LAST_LOGOUT", false)) {
                                PrefUtils.setValue(getApplicationContext(), "SP_LAST_LOGOUT", false);
                                showLoginDialog(null);
                            }
                        }
                    }
                }));
    }

    /**
     * Each of the three buttons dismisses the dialog and restarts the two-day interval through
     * saveLoginHintTime. A tap outside dismisses without saving, so the hint returns on the next
     * launch.
     */
    private void showLoginHintDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.view_login_hint);
        dialog.findViewById(R.id.image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                saveLoginHintTime();
            }
        });
        dialog.findViewById(R.id.btn_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.this.startActivity(LoginsActivity.createPhoneIntent(MainActivity.this, null, 0));
                dialog.dismiss();
                saveLoginHintTime();
            }
        });
        dialog.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                saveLoginHintTime();
            }
        });
        ((TextView) dialog.findViewById(R.id.hint_msg)).setText("亲爱的用户，为更好保存您的数据，请您登录后再使用吧！");
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public void showLoginDialog(String msg) {
        // A null or empty msg falls back to the default login text.
        if (TextUtils.isEmpty(msg)) {
            msg = "亲爱的用户，为更好保存您的数据，请您登录后再使用吧！";
        }
        TwoButtonDialog dialog = new TwoButtonDialog(this);
        dialog.setMessage(msg);
        dialog.setPositiveButton("登录", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.this.startActivity(LoginsActivity.createPhoneIntent(MainActivity.this, null, 0));
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton("知道了", null);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }


    private void saveLoginHintTime() {
        PrefUtils.putString(getApplicationContext(), "SP_KEY_LOGIN_HINT_TIME", String.valueOf(System.currentTimeMillis()));
    }

    //刷新总收入和总支出
    private void refreshBookTotals() {
        // Loads summary stats for the user and writes income and expense into the drawer header.
        // Both fields shrink from 20 to 16 sp when either formatted string is longer than 11
        // characters; for example, "12,345,678.90" has 13.
        addSubscription(DaoManager2.getInstance().getReportQueryDao()
                .loadCalendarSummary(this, null, 3, JZApp.getCurrentUser().getUserId(), null, null, false)
                .compose(JZApp.<CategoryStats>workerSThreadChange())
                .subscribe(new Consumer<CategoryStats>() {
                    @Override
                    public void accept(CategoryStats categoryStats) throws Exception {
                        final TextView in = (TextView) ViewCache.findCachedView(drawerLayout, R.id.all_books_total_in);
                        final TextView out = (TextView) ViewCache.findCachedView(drawerLayout, R.id.all_books_total_out);
                        String totalIn = AppUtils.formatMoneyWithSeparator(categoryStats.total);
                        String totalOut = AppUtils.formatMoneyWithSeparator(categoryStats.average);
                        boolean needDecreaseTextSize = totalIn.length() > 11 || totalOut.length() > 11;
                        in.setTextSize(needDecreaseTextSize ? 16 : 20);
                        out.setTextSize(needDecreaseTextSize ? 16 : 20);
                        in.setText(totalIn);
                        out.setText(totalOut);
                    }
                }));
    }

    // 左上角日常账本和共享账本
    private void loadBooks() {
        // Builds both drawer lists in one worker chain. Daily books are loaded, shared books are
        // fetched with a blocking call, and the combined list is flattened. The filter records
        // income and expense for every book but passes only shared books, whose member counts are
        // then fetched.
        final List<BooksType> dailyBooks = new ArrayList<>();
        final List<AccountBook> shareBooks = new ArrayList<>();
        final Map<AccountBook, Integer> shareBookCategoryAmount = new HashMap<>();
        // Counts each emitted member count so it is paired with the shared book at the same
        // position in shareBooks; an AtomicInteger is used because a final local cannot be
        // reassigned inside the anonymous subscriber.
        final AtomicInteger index = new AtomicInteger(0);
        final String userId = JZApp.getCurrentUserId();
        final Map<String, Double> incomes = new HashMap<>();
        final Map<String, Double> expenses = new HashMap<>();

        final Context app = getApplicationContext();
        final DaoManager2 dao = DaoManager2.getInstance();
        addSubscription(dao.getBooksTypeDao().queryBooksTypesForUser(app, userId)//获取用户日常账本流
                .toFlowable()
                .flatMap(new Function<List<BooksType>, Flowable<AccountBook>>() {
                    @Override
                    public Flowable<AccountBook> apply(List<BooksType> booksTypes) throws Exception {
                        dailyBooks.addAll(booksTypes);
                        shareBooks.addAll(dao.getShareBooksDao().listShareBooks(app, userId).blockingGet());
                        List<AccountBook> list = new ArrayList<>();
                        list.addAll(dailyBooks);
                        list.addAll(shareBooks);
                        return Flowable.fromIterable(list);//流转换
                    }
                }).filter(new Predicate<AccountBook>() {
                    @Override
                    public boolean test(AccountBook book) throws Exception {
                        String bookId = book.getBooksId();
                        // amts[0] is income and amts[1] is expense, stored under each book id as a
                        // side effect of the filter.
                        double[] amts = dao.getReportQueryDao().loadAmountsByKey(app, userId, bookId).blockingGet();
                        incomes.put(bookId, amts[0]);//收入
                        expenses.put(bookId, amts[1]);//支出
                        return book.isShareBook();
                    }
                })
                .flatMap(new Function<AccountBook, Flowable<Integer>>() {
                    @Override
                    public Flowable<Integer> apply(AccountBook book) {
                        return dao.getShareBooksMemberDao().countShareMembers(app, book.getBooksId()).toFlowable();
                    }
                })
                .subscribeOn(JZApp.workerScheduler())
                .observeOn(AndroidSchedulers.mainThread())//使用主线程
                .unsubscribeOn(JZApp.workerScheduler())
                .subscribeWith(new DisposableSubscriber<Integer>() {
                    @Override
                    public void onNext(Integer integer) {
                        shareBookCategoryAmount.put(shareBooks.get(index.getAndAdd(1)), integer);
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        logger.d("load accountbook failed! ", throwable);
                    }

                    @Override
                    public void onComplete() {
                        // Adapters are touched only here, on the main thread, after the whole
                        // chain has finished. The amounts are set before the books so they are in
                        // place when rows bind.
                        bookAdapter.setAmounts(incomes, expenses);
                        shareBookAdapter.setAmounts(incomes, expenses);
                        bookAdapter.addItems(dailyBooks, false);
                        shareBookAdapter.setBooks(shareBooks, shareBookCategoryAmount, false);
                    }
                }));

    }

    //您已成功加入共享账本【xxxxxxxx】，今后，将和ta一起，共同记账，祝你们记账愉快～
    private void showJoinSuccessDialog() {
        // Shown 1 s later at 80% of the display width, for example 864 px on a 1080 px display. It
        // names the current shared book taken from UserExtra.
        JZApp.getDefaultUIHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final Dialog dialog = new Dialog(MainActivity.this, R.style.dialog2);
                dialog.setContentView(R.layout.dialog_event_success);
                Display d = getWindowManager().getDefaultDisplay();
                Window dialogWindow = dialog.getWindow();
                if (dialogWindow != null) {
                    WindowManager.LayoutParams param = dialogWindow.getAttributes();
                    param.width = (int) (d.getWidth() * 0.8);
                    dialogWindow.setAttributes(param);
                }
                TextView tv = (TextView) dialog.findViewById(R.id.text);
                tv.setText(String.format("你已成功加入共享账本【%s】，今后，将和ta一起，共同记账，祝你们记账愉快～",
                        JZApp.getCurrentUser().getUserExtra().getCurShareBooks().getName()));
                dialog.findViewById(R.id.ok).setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        }, 1000);
    }

    /**
     * Shows the stored force-update prompt when the flag is set and the stored version compares
     * above the fixed version in the code. Touch-outside cancel is off, and every dismissal calls
     * finishEveryActivity, so both buttons end the app; the update button first opens the stored
     * URL. Returns whether the prompt was shown.
     */
    private boolean checkForceUpdate() {
        if (PrefUtils.getBoolean(this, "forceUpdate", false)
                && AppUtils.compareVersions(PrefUtils.getString(getApplicationContext(), "forceUpdateVer"), "3.6.1") > 0) {
            final String forceUrl = PrefUtils.getString(getApplicationContext(), "forceUpdateUrl");
            String forceMsg = PrefUtils.getString(getApplicationContext(), "forceUpdateMsg");
            TwoButtonDialog dialog = new TwoButtonDialog(this)
                    .setMessage(forceMsg)
                    .setPositiveButton("更新", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(Uri.decode(forceUrl)));
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    finishEveryActivity();
                }
            });
            dialog.show();
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        checkForceUpdate();

        // A pending deep link is used up here. A join-shared-book link from an unregistered user
        // goes to login with the URI; an AccountTreeActivity link needs registration and stays
        // pending behind the login dialog. Any other resolved intent is started and cleared, and a
        // launch failure only clears it.
        Uri uri = JZApp.getPendingUri();
        if (uri != null) {
            if (!JZApp.getCurrentUser().isUserRegistered() &&
                    (("/" + JoinShareBooksActivity.class.getCanonicalName()).equals(JZApp.getPendingUri().getPath()))) {
                startActivity(LoginsActivity.createPendingUriIntent(this, uri));
                JZApp.setPendingUri(null);
                return;
            }

            // A URI that parses to no intent is left pending.
            Intent intent = AppUtils.parseJumpIntent(this, JZApp.getPendingUri());

            if (intent != null) {
                try {
                    if (intent.getComponent().getClassName().equals(AccountTreeActivity.class.getName())) {
                        if (!JZApp.getCurrentUser().isUserRegistered()) {
                            showLoginDialog(null);
                            JZApp.setPendingUri(uri);
                            return;
                        }
                    }
                    startActivity(intent);
                    JZApp.setPendingUri(null);
                } catch (Exception e) {
                    logger.d("can't find activity for Uri->%s", JZApp.getPendingUri());
                    JZApp.setPendingUri(null);
                }
            }
        } else {
            // With no pending URI, the anniversary page is offered unless this launch came with a
            // tab request.
            if (!handledFragmentIntent) {
                showAnniversaryIfNeeded();
            }
        }
    }

    /**
     * 每30天提醒一次用户给个好评，计数直到一个特定值，写入SP表。并作特别标记
     */

    private void checkGoodPraise() {
        // SP_GOOD_PRISE_LEFT is a counter when it is 0 to 9, a due time in epoch milliseconds when
        // above 9, and negative when finished. From the default of 9, launches one to nine count
        // down to 0. The tenth launch shows the dialog, and it keeps showing on every launch while
        // the value stays 0.
        long timeOrCount = PrefUtils.getLong(this, "SP_GOOD_PRISE_LEFT", 9);
        if (timeOrCount < 0) {// 已处理过，不再提醒
            return;
        }
        if (timeOrCount <= 9) {// 如果是小于10的值就作递减
            if (timeOrCount > 0) {// 计数未到零
                timeOrCount -= 1;
                PrefUtils.setValue(this, "SP_GOOD_PRISE_LEFT", timeOrCount);
            } else if (timeOrCount == 0) {// 递减到零开始停留在零
                showGoodPraiseDialog();
            }
        } else {// 大于9的值认为是表示时间

            long when = new Date().getTime();
            if (when < timeOrCount) {// 设定时间未到不处理
                return;
            }
            showGoodPraiseDialog();
        }
    }

    /**
     * Complaint opens feedback and ends the cycle with -1. Later and cancel store now plus 30
     * days, 2,592,000,000 ms, which checkGoodPraise then reads as a due time.
     */
    private void showGoodPraiseDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.dialog_good_prise);
        TextView complain = (TextView) dialog.findViewById(R.id.complain);
        TextView next = (TextView) dialog.findViewById(R.id.next);
        GradientDrawable drawable = AppUtils.createStrokeDrawable(this, R.color.skin_color_divider, 8, 0.5f);
        complain.setBackgroundDrawable(drawable);
        next.setBackgroundDrawable(drawable);
        complain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(asContext(), SuggestActivity.class));
                dialog.dismiss();
                PrefUtils.setValue(asContext(), "SP_GOOD_PRISE_LEFT", -1L);
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                long when = new Date().getTime();
                when += 1000L * 60 * 60 * 24 * 30;
                PrefUtils.setValue(asContext(), "SP_GOOD_PRISE_LEFT", when);
            }
        });

        dialog.findViewById(R.id.good_prise).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                try {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=com.jz.rj"));
                    startActivity(intent);
                } catch (Exception e) {
                    ToastCompat.makeText(asContext(), "未安装应用市场!", Toast.LENGTH_SHORT).show();
                    long when = new Date().getTime();
                    when += 1000L * 60 * 60 * 24 * 30;
                    PrefUtils.setValue(asContext(), "SP_GOOD_PRISE_LEFT", when);
                }

                dialog.dismiss();
                PrefUtils.setValue(asContext(), "SP_GOOD_PRISE_LEFT", -1L);
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

                long when = new Date().getTime();
                when += 1000L * 60 * 60 * 24 * 30;
                PrefUtils.setValue(asContext(), "SP_GOOD_PRISE_LEFT", when);
            }
        });
        dialog.show();
    }

    @Override
    public void onBackPressed() {
        // Back first closes the drawer, then hides the picker strip; only after that does the
        // double-press check run. For example, presses at 0 ms and 1200 ms exit, while presses at
        // 0 ms and 1600 ms show the toast again and restart the window.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            drawerLayout.closeDrawer(Gravity.START);
            return;
        } else {
            LinearLayout imageSelector = (LinearLayout) findViewById(R.id.image_container);
            if (imageSelector.getVisibility() == View.VISIBLE) {
                imageSelector.setVisibility(View.GONE);
                return;
            }
        }
        long now = System.currentTimeMillis();
        if (now - lastBackPressTime < BACK_EXIT_INTERVAL) {
            super.onBackPressed();
            com.belnorex.yystat.StatAgent.onKillProcess(this);
        } else {
            showToast("再按一次退出");
            lastBackPressTime = now;
        }
    }


    /**
     * Shows a full-screen letter popup only when the anniversary page has not been opened, the
     * user has a mobile number, the stored state is "1", an upgrade URL is stored, and at least
     * one day has passed since the last show. The show time is saved before the popup is built, so
     * a popup that fails to appear still counts.
     */
    private void showInvitationLetter() {
        //已显示周年页时不弹出邀请函
        if (anniversaryShown) return;
        if (invitationPopup != null && invitationPopup.isShowing()) {
            invitationPopup.dismiss();
        }
        User user = JZApp.getCurrentUser();
        String letterState = PrefUtils.getString(asContext(), "SP_INVITATION_STATE");
        String letterShowTime = PrefUtils.getString(asContext(), "SP_INVITATION_SHOW_TIME");
        final String upgradeUrl = PrefUtils.getString(getApplicationContext(), "SP_INVITATION_URL");
        if (TextUtils.isEmpty(user.getMobileNo()) || !"1".equals(letterState) ||
                TextUtils.isEmpty(upgradeUrl)) return;
        // 限定弹出频率,第一次弹完,一天内不再弹出
        if (!TextUtils.isEmpty(letterShowTime)) {
            Date showTime = new Date(Long.valueOf(letterShowTime));
            if (DateUtils.absDaysBetweenUnTruncated(new Date(), showTime) < 1) {
                return;
            }
        }
        // 记录弹出时间
        PrefUtils.putString(getApplicationContext(), "SP_INVITATION_SHOW_TIME", String.valueOf(new Date().getTime()));

        View contentView = getLayoutInflater().inflate(R.layout.view_update_later, null);
        invitationPopup = new PopupWindow(contentView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        invitationPopup.setBackgroundDrawable(new ColorDrawable(0));

        final ImageView letterContent = (ImageView) contentView.findViewById(R.id.letter_content);
        final View closeButton = contentView.findViewById(R.id.latter_state_close_btn);
        final View openButton = contentView.findViewById(R.id.latter_state_open_btn);
        // The closed-letter button swaps in the open picture and reveals the download button.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                letterContent.setImageResource(R.drawable.bg_letter_open);
                closeButton.setVisibility(View.GONE);
                openButton.setVisibility(View.VISIBLE);
            }
        });
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Downloads into the apk folder of the external cache with a notification;
                // installation starts from the callback once the file has arrived.
                DownloadService.DownloadTask task = new DownloadService.DownloadTask(upgradeUrl)
                        .setShowNotification(true)
                        .setSaveDir(new File(getExternalCacheDir(), "apk"))
                        .setDownloadListener(new DownloadService.DownloadCallback() {
                            @Override
                            public void onDownloaded(File apk) {
                                AppUtils.installApk(asContext(), apk);
                            }
                        });
                DownloadService.enqueueDownload(getApplicationContext(), task);
                showToast("已开始下载，稍后请点击安装！");
                invitationPopup.dismiss();
            }
        });

        // Without a window token the popup cannot attach, so nothing is shown; any error while
        // showing is only logged.
        if (pager.getWindowToken() == null) return;
        try {
            invitationPopup.showAtLocation(pager, Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            logger.d("could not show thirdUpgradeLetter!", e);
        }

    }

}
