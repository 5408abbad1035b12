/*
 * Fetches ad templates for a position key and shows each one as its own ad view, stacked in an
 * inner vertical LinearLayout inside this scrolling view with an 8dp divider between entries.
 * Loading starts from onAttachedToWindow when autoLoad is set, from setAdPos, or from setShowAd.
 * loadAd subscribes to AdManager and passes any result to showAds, which builds views through
 * createAdView on a single background scheduler and adds them on the main thread. adDisposable
 * holds whichever of the two subscriptions is current, and each method disposes the previous one
 * first. The view stays GONE until showAds receives data while showAd is true.
 */
package com.lormevio.accounting.ad.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.NestedScrollView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;
import io.reactivex.schedulers.Schedulers;

import com.lormevio.accounting.R;
import com.lormevio.accounting.advert.AdCallback;
import com.lormevio.accounting.advert.AdManager;
import com.lormevio.accounting.advert.AdType;
import com.lormevio.accounting.ad.model.AdBase;
import com.lormevio.accounting.ad.model.AdTemplate;
import com.lormevio.accounting.ad.model.BannerAd;
import com.lormevio.accounting.ad.model.BcmsAd;
import com.lormevio.accounting.ad.model.BlockAd;
import com.lormevio.accounting.ad.model.BonusAd;
import com.lormevio.accounting.ad.model.CheckAd;
import com.lormevio.accounting.ad.model.GridAd;
import com.lormevio.accounting.ad.model.ItemAd;
import com.lormevio.accounting.ad.model.ListAd;
import com.lormevio.accounting.ad.model.PublicityAd;
import com.lormevio.accounting.ad.model.RollAd;
import com.lormevio.accounting.ad.model.ScratchAd;
import com.lormevio.accounting.ad.model.TextAd;
import com.lormevio.accounting.ad.model.TileAd;
import com.lormevio.accounting.ad.model.XzbAd;
import com.lormevio.accounting.ad.model.YoudaoAd;
import com.lormevio.accounting.ad.adview.AdActivityView;
import com.lormevio.accounting.ad.adview.AdBannerView;
import com.lormevio.accounting.ad.adview.AdBcmsView;
import com.lormevio.accounting.ad.adview.AdBlockView;
import com.lormevio.accounting.ad.adview.AdCheckView;
import com.lormevio.accounting.ad.adview.AdGridView;
import com.lormevio.accounting.ad.adview.AdHScrollView;
import com.lormevio.accounting.ad.adview.AdListItemView;
import com.lormevio.accounting.ad.adview.AdNoticeView;
import com.lormevio.accounting.ad.adview.AdPublicityView;
import com.lormevio.accounting.ad.adview.AdScratchView;
import com.lormevio.accounting.ad.adview.AdShareMoneyView;
import com.lormevio.accounting.ad.adview.AdTextLinkView;
import com.lormevio.accounting.ad.adview.AdTopicView;
import com.lormevio.accounting.ad.adview.AdXzbView;
import com.lormevio.accounting.ad.adview.AdYouDaoBatchView;
import com.lormevio.accounting.ad.adview.AdYouDaoView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.event.NoopParam;
import com.lormevio.accounting.jz.JZApp;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdView extends NestedScrollView {
	public LinearLayout container;
	/**
	 * Kept so showAds can build ad views and dividers with it.
	 */
	private Context context;
	private String adPos; //广告位
	private boolean autoLoad = true; //自动加载广告
	/**
	 * Set once any load result arrives, even an empty one. It stops onAttachedToWindow from
	 * loading again, and it lets setShowAd(true) skip a reload when the container already has
	 * children.
	 */
	private boolean loaded = false;
	/**
	 * Switched by setShowAd. When false, showAds returns early, and any group still arriving
	 * clears the container instead of being added.
	 */
	private boolean showAd = true;
	/**
	 * Gravity applied to the container in onMeasure while its content is shorter than this view.
	 */
	private int gravity;
	/**
	 * Zero, the attribute default, turns off the cap in onMeasure.
	 */
	private int maxHeight; //AdView能显示的最大区域
	/**
	 * Merged into every ad of each group in showAds; while it is empty, ads get no extras and are
	 * not re-sorted by order.
	 */
	private Map<String, String> extraParams = new HashMap<>(4);
	/**
	 * Either the load subscription from loadAd or the view-building one from showAds; each method
	 * disposes the current one before replacing it, and onDetachedFromWindow disposes it.
	 */
	private Disposable adDisposable;

	public AdView(Context context) {
		this(context, null);
	}

	public AdView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		// Unset attributes fall back to no position, autoLoad true, no height cap and gravity
		// value 1.
		TypedArray ta = context.getTheme().obtainStyledAttributes(attrs, R.styleable.AdView, defStyleAttr, 0);
		adPos = ta.getString(R.styleable.AdView_adPos);
		autoLoad = ta.getBoolean(R.styleable.AdView_autoLoad, true);
		maxHeight = ta.getDimensionPixelSize(R.styleable.AdView_adMaxHeight, 0);
		// Maps the adGravity enum value: 0 to START, 2 to BOTTOM, and 1 or anything else to
		// CENTER_VERTICAL.
		int gravityValue = ta.getInt(R.styleable.AdView_adGravity, 1);
		if (gravityValue == 0){
			gravity = Gravity.START;
		}else if(gravityValue == 1){
			gravity = Gravity.CENTER_VERTICAL;
		}else if(gravityValue == 2){
			gravity = Gravity.BOTTOM;
		}else{
			gravity = Gravity.CENTER_VERTICAL;
		}
		ta.recycle();
		container = new LinearLayout(context);
		container.setOrientation(LinearLayout.VERTICAL);
		// The container wraps its content's height, so it can grow past the viewport and be
		// scrolled.
		addView(container, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// Starts hidden at runtime so nothing shows until showAds has data; the layout editor
		// keeps it visible for previews.
		if (!isInEditMode()) {
			setVisibility(GONE);
		}
		// Platform slop distance that onInterceptTouchEvent uses to tell a vertical drag from a
		// horizontal one.
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	/**
	 * 设置广告位
	 *
	 * @param autoLoad 设置广告位之后，是否立即加载显示广告
	 */
	public void setAdPos(String adPos, boolean autoLoad) {
		// Only a changed position does anything. isShown() is false while this view or an ancestor
		// is not VISIBLE, and this view is GONE from construction until showAds runs, so a load
		// here happens only once ads are already showing.
		if (!TextUtils.equals(this.adPos, adPos)) {
			this.adPos = adPos;
			if (autoLoad && !TextUtils.isEmpty(adPos) && isShown()) {
				loadAd();
			}
		}
	}

	public void addParam(String key, String val) {
		extraParams.put(key, val);
	}

	public void addParams(Map<String, String> params) {
		extraParams.putAll(params);
	}

	public String getAdPos() {
		return adPos;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Loads on attach only once: after a result arrives, loaded stays true, so detaching and
		// reattaching does not reload.
		if (autoLoad && !loaded && showAd && !TextUtils.isEmpty(adPos)) {
			loadAd();
		}
	}

	public void loadAd() {
		// Without a position there is nothing to fetch, and edit mode skips loading in the layout
		// editor preview.
		if (TextUtils.isEmpty(adPos) || isInEditMode()) {
			return;
		}
		// Cancels an in-flight load or view build so only the latest request updates the
		// container.
		if (adDisposable != null && !adDisposable.isDisposed()) {
			adDisposable.dispose();
		}
		adDisposable = AdManager.loadAds(adPos)
				.compose(JZApp.workerIOThreadChange())
				.subscribe(new Consumer<Optional<List<AdTemplate>>>() {
					@Override
					public void accept(Optional<List<AdTemplate>> first) throws Exception {
						// A result counts as loaded even when absent; an empty Optional only hides
						// the view.
						loaded = true;
						if (first.isPresent()) {
							showAds(first.get(), adPos);
						} else {
							setVisibility(GONE);
						}
					}
				});
	}

	/**
	 * Last pointer position rounded to whole pixels, updated on every down and move, so each move
	 * is compared with the previous event rather than with the gesture start.
	 */
	private int lastX;
	private int lastY;
	/**
	 * Pointer being tracked; -1 until the first down.
	 */
	private int activePointerId = -1;
	private int touchSlop;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent e) {
		int action = e.getActionMasked();
		boolean move = false;
		switch (action) {
			// A new finger becomes the tracked pointer, and the last position is reset to its
			// coordinates.
			case MotionEvent.ACTION_POINTER_DOWN: {
				int index = e.getActionIndex();

				activePointerId = e.getPointerId(index);
				lastX = (int) (e.getX(index) + 0.5f);
				lastY = (int) (e.getY(index) + 0.5f);
				break;
			}
			case MotionEvent.ACTION_DOWN: {
				activePointerId = e.getPointerId(0);
				lastX = (int) (e.getX() + 0.5f);
				lastY = (int) (e.getY() + 0.5f);
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				final int index = e.findPointerIndex(activePointerId);
				// The tracked pointer is missing from this event, so neither this view nor
				// NestedScrollView intercepts it.
				if (index < 0) {
					return false;
				}
				int x = (int) (e.getX(index) + 0.5f);
				int y = (int) (e.getY(index) + 0.5f);
				int dx = x - lastX;
				int dy = y - lastY;
				lastX = x;
				lastY = y;
				// Intercepts a move that is mostly vertical within one event. With touchSlop 8, dx
				// 3 and dy 12 take the gesture from the child, while dx 10 and dy 12 leave the
				// decision to NestedScrollView.
				move = Math.abs(dx) < touchSlop && Math.abs(dy) > touchSlop;
				break;
			}
		}
		if (move) {
			return true;
		}

		return super.onInterceptTouchEvent(e);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(ev);
	}

	/**
	 * 设置是否显示广告
	 */
	public void setShowAd(boolean showAd) {
		this.showAd = showAd;
		if (showAd) {
			//检查能否显示广告
			if (loaded && container.getChildCount() != 0) {
				setVisibility(VISIBLE);
			} else {
				loadAd();
			}
		} else {
			// Hiding leaves any running subscription in place; groups that arrive afterwards see
			// showAd false and clear the container.
			setVisibility(GONE);
		}
	}

	/**
	 * @param position 业务自定义的广告位
	 */
	public void showAds(List<AdTemplate> datas, final String position) {
		// Empty input or hidden ads still post NoopParam, the same event posted when a build
		// completes, so listeners are notified either way; visibility is left as it is.
		if (datas == null || datas.size() == 0 || !showAd) {
			JZApp.getEBus().post(new NoopParam());
			return;
		}
		// The caller's position replaces adPos, and loaded is set so that setShowAd and
		// onAttachedToWindow treat the ads as present.
		this.adPos = position;
		this.loaded = true;
		// Clears earlier ads before the new build, and the view becomes visible now, before any
		// group arrives.
		container.removeAllViews();
		setVisibility(VISIBLE);
		if (adDisposable != null && !adDisposable.isDisposed()) {
			adDisposable.dispose();
		}
		// Each template is turned into a view on the single-thread scheduler, and the results are
		// added on the main thread in input order.
		adDisposable = Flowable.fromIterable(datas)
				.filter(new Predicate<AdTemplate>() {
					@Override
					public boolean test(AdTemplate t) throws Exception {
						// Drops templates with no type or no items, so createAdView never switches
						// on a null type.
						return t.getType() != null && t.getItems() != null && t.getItems().size() > 0;
					}
				})
				.map(new Function<AdTemplate, Optional<AdGroup>>() {
					@Override
					public Optional<AdGroup> apply(AdTemplate t) throws Exception {
						AdGroup group = createAdView(context, t);
						// Banner size is copied onto the group here and applied to the
						// AdBannerView in the subscriber.
						if (t.getType() == AdType.BANNER) {
							group.setBannerShowType(t.getSize());
						}
						// createAdView returns null for an empty YOUDAO list or an unmatched type,
						// and that empty Optional is skipped downstream.
						return Optional.ofNullable(group);
					}
				})
				.subscribeOn(Schedulers.single())
				.observeOn(AndroidSchedulers.mainThread())
				.doOnComplete(new Action() {
					@Override
					public void run() throws Exception {
						// On completion the last child is the trailing divider added after the
						// final group, and it is removed here. Nothing is removed when no group
						// was added.
						if (container.getChildCount() > 0) {
							container.removeViewAt(container.getChildCount() - 1);
						}
						JZApp.getEBus().post(new NoopParam());
					}
				})
				.subscribe(new Consumer<Optional<AdGroup>>() {
					@Override
					public void accept(Optional<AdGroup> groupOptional) throws Exception {
						if (!groupOptional.isPresent()) {
							return;
						}
						AdGroup group = groupOptional.get();
						// Hiding mid-build clears every group already added and drops this one;
						// later groups repeat the same check.
						if (!showAd) {
							container.removeAllViews();
							return;
						}
						// Extras and the ascending sort by getOrder (orders 3, 1, 2 become 1, 2,
						// 3) are applied only when extra parameters were given.
						if (extraParams != null && extraParams.size() > 0) {
							if (group.ads != null && group.ads.size() > 0) {
								for (Object a : group.ads) {
									((AdBase) a).putAllExtras(extraParams);
								}
								Collections.sort(group.ads, new Comparator() {
									@Override
									public int compare(Object o1, Object o2) {
										AdBase a1 = (AdBase) o1;
										AdBase a2 = (AdBase) o2;
										return a1.getOrder() - a2.getOrder();
									}
								});
							}
						}
						if (group.view instanceof AdBannerView) {
							((AdBannerView) group.view).setBannerShowType(group.bannerShowType);
						}
						// Ads are handed to the view before it is added, followed by a divider
						// that doOnComplete strips from the final entry.
						group.view.onAdsLoaded(group.ads, position);
						container.addView((View) group.view);
						container.addView(createDivider());
					}
				});

	}

	/**
	 * Builds an 8dp full-width strip in the default background colour that separates consecutive
	 * groups.
	 */
	private View createDivider() {
		View divider = new View(context);
		divider.setBackgroundColor(ContextCompat.getColor(context, R.color.color_def_bg));
		LinearLayout.LayoutParams params =
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dpToPx(context, 8.0F));
		divider.setLayoutParams(params);
		return divider;
	}

	/**
	 * Picks the view class and item model for a template type. For YOUDAO, one item gets a single
	 * view built with that item's style and several items get a batch view. Returns null for an
	 * empty YOUDAO list or any type not listed, and a null type would throw NullPointerException
	 * at the switch.
	 */
	public static AdGroup createAdView(Context context, AdTemplate t) {
		switch (t.getType()) {
			case H_SCROLL: {
				return new AdGroup<>(
						new AdHScrollView(context), t.getItemsAs(RollAd.class));
			}
			case SCRATCH: {
				return new AdGroup<>(
						new AdScratchView(context), t.getItemsAs(ScratchAd.class));
			}
			case NOTICE: {
				return new AdGroup<>(
						new AdNoticeView(context), t.getItemsAs(TileAd.class));
			}
			case BANNER: {
				return new AdGroup<>(
						new AdBannerView(context), t.getItemsAs(BannerAd.class));
			}
			case CHECK: {
				return new AdGroup<>(
						new AdCheckView(context), t.getItemsAs(CheckAd.class));
			}
			case LIST: {
				return new AdGroup<>(
						new AdListItemView(context), t.getItemsAs(ListAd.class));
			}
			case BLOCK: {
				return new AdGroup<>(
						new AdBlockView(context), t.getItemsAs(BlockAd.class));
			}
			case LINK: {
				return new AdGroup<>(
						new AdTextLinkView(context), t.getItemsAs(TextAd.class));
			}
			case GRID: {
				return new AdGroup<>(
						new AdGridView(context), t.getItemsAs(GridAd.class));
			}
			case PUBLICITY: {
				return new AdGroup<>(
						new AdPublicityView(context), t.getItemsAs(PublicityAd.class));
			}
			case BCMS: {
				return new AdGroup<>(
						new AdBcmsView(context), t.getItemsAs(BcmsAd.class));
			}
			case XZB: {
				return new AdGroup<>(
						new AdXzbView(context), t.getItemsAs(XzbAd.class));
			}
			case YOUDAO: {
				List<YoudaoAd> youdaoAds = t.getItemsAs(YoudaoAd.class);
				if (youdaoAds.size() == 0) {
					return null;
				}
				if (youdaoAds.size() == 1) {
					return new AdGroup<>(
							new AdYouDaoView(context, youdaoAds.get(0).getStyle()), youdaoAds);
				}
				return new AdGroup<>(
						new AdYouDaoBatchView(context), youdaoAds);
			}
			case ACTIVITY: {
				return new AdGroup<>(
						new AdActivityView(context), t.getItemsAs(ItemAd.class));
			}
			case TOPIC: {
				return new AdGroup<>(
						new AdTopicView(context), t.getItemsAs(ItemAd.class));
			}
			case SHAREMONEY: {
				return new AdGroup<>(
						new AdShareMoneyView(context), t.getItemsAs(BonusAd.class));
			}
		}
		return null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Caps the height: with maxHeight 300 and a natural height of 500, the view takes 300 and
		// the content is measured again against an exact 300 spec.
		if (maxHeight > 0 && getMeasuredHeight() > maxHeight) {
			//调整自己的大小
			setMeasuredDimension(getMeasuredWidth(), maxHeight);
			//调整内容区域的大小
			int hSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.EXACTLY);
			super.onMeasure(widthMeasureSpec, hSpec);
		}
		// Content shorter than the view is placed by the configured gravity; taller content is set
		// to START so it scrolls from the top. This gravity is read when the child is laid out.
		FrameLayout.LayoutParams lp = (LayoutParams) container.getLayoutParams();
		if (container.getMeasuredHeight() < getMeasuredHeight()) {
			lp.gravity = gravity;
		} else {
			lp.gravity = Gravity.START;
		}
	}

	/**
	 * Pairs an ad view callback with the ads it will show, plus the banner size that showAds
	 * applies to banner views.
	 */
	public static class AdGroup<T extends AdBase> {
		public final AdCallback<T> view;
		public final List<T> ads;
		public AdType adType;
		public int extraFlag;
		public int bannerShowType;

		AdGroup(AdCallback<T> view, List<T> ads) {
			this.view = view;
			this.ads = ads;
		}

		public void setBannerShowType(int bannerShowType) {
			this.bannerShowType = bannerShowType;
		}
	}

	public void addAdView(View adView) {
		// A view that has a parent cannot be added to another one, so it is detached first.
		if (adView.getParent() != null) {
			((ViewGroup) adView.getParent()).removeView(adView);
		}
		container.addView(adView, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	@Override
	protected void onDetachedFromWindow() {
		// Stops any pending load or view build so no callback touches the container after detach;
		// loaded is left unchanged.
		if (adDisposable != null) {
			adDisposable.dispose();
		}
		super.onDetachedFromWindow();
	}
}
