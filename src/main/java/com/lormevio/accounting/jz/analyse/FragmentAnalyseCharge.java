/*
 * Shows a user's charges for a date range as a swipeable card pager so each charge can be sorted
 * into one of three organize types, and keeps per-type counts, progress text and button visibility
 * in step with the cards. On creation it reads the arguments set by newInstance, wires the views
 * and pager callbacks, then loads the charges from the report query DAO. It reloads again when a
 * user-update event arrives on the app bus, or when the charge list screen returns an OK result.
 * Each swipe or withdraw changes the shared chargeCounts array, saves the card's new type through
 * the user charge DAO, and then refreshes the labels and pager state. When the last card is
 * sorted, or no unsorted charge is left after a load, the pager is hidden and, if still editable
 * and in the foreground, a follow-up screen is started.
 */
package com.lormevio.accounting.jz.analyse;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import b.a.f.g;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ChargeCardAdapter;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.event.UserUpdateParam;
import com.lormevio.accounting.data.ChargeItemData;
import com.lormevio.accounting.db.UserCharge;
import com.lormevio.accounting.util.ToastCompat;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.BaseFragment;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.AnalyseCardPager;

import java.util.List;
import java.util.Locale;

public class FragmentAnalyseCharge extends BaseFragment implements View.OnClickListener {

    /**
     * Created in loadMore and filled in loadCharges; its item indexes are the card indexes that
     * the pager callbacks report.
     */
    private ChargeCardAdapter adapter;
    private View rootView;
    private String activityName;
    private String startDate;
    private String endDate;
    private String activityId;
    /**
     * False means the results are read-only: the swipe callbacks, the progress label and the
     * withdraw button are left out, and the charges are queried with the inverted flag.
     */
    private boolean canModify;

    /**
     * The argument keys written here must match the ones onCreateView reads back; a fragment built
     * without this method has no arguments and fails in onCreateView.
     */
    public static FragmentAnalyseCharge newInstance(String activityName, String startDate, String endDate, String activityId, boolean canModify) {

        FragmentAnalyseCharge fragment = new FragmentAnalyseCharge();
        Bundle args = new Bundle();
        args.putString("activityName", activityName);
        args.putString("startDate", startDate);
        args.putString("endDate", endDate);
        args.putBoolean("canModify", canModify);
        args.putString("activityId", activityId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Count of charges per organize type, indexed by type: 0 is unsorted and 1 to 3 are the sorted
     * types. It is replaced as a whole after each load and adjusted in place on each swipe or
     * withdraw.
     */
    private int[] chargeCounts = new int[4];

    /**
     * Request code matched in onActivityResult so that only an OK result from the charge list
     * screen triggers a reload.
     */
    private static final int REQUEST_CODE_CHARGE_LIST = 51;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_analyse_charge, container, false);

        if (getArguments() == null)
            throw new RuntimeException("no arg found!, please use getInstance() method to create fragment");

        activityName = getArguments().getString("activityName");
        startDate = getArguments().getString("startDate");
        endDate = getArguments().getString("endDate");
        activityId = getArguments().getString("activityId");
        canModify = getArguments().getBoolean("canModify", false);

        // Views and the adapter are set up first so the adapter already exists when the
        // loadCharges result calls setItems and reads the counts.
        loadMore();
        loadCharges();

        // A user-update event reloads the charges so the cards and counts follow the current user.
        addDisposable(JZApp.getEBus().toObservable().k(new g<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                if (o instanceof UserUpdateParam) {
                    loadCharges();
                }
            }
        }));
        return rootView;
    }

    /**
     * Despite its name this loads no data: it styles the withdraw icon, attaches the adapter, and
     * sets visibility and listeners according to canModify.
     */
    private void loadMore() {

        ImageView withdrawIcon = (ImageView) ViewCache.findCachedView(rootView, R.id.analyse_withdraw_icon);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(getResources().getColor(R.color.skin_color_text_second));
        withdrawIcon.setBackgroundDrawable(drawable);

        AnalyseCardPager pager = (AnalyseCardPager) ViewCache.findCachedView(rootView, R.id.analyse_card_pager);
        adapter = new ChargeCardAdapter(getContext());
        pager.setAdapter(adapter);

        TextView viewFinishHint = (TextView) ViewCache.findCachedView(rootView, R.id.finish_hint);
        // In read-only mode the OK view loses its click listener and the finish hint is shown
        // instead.
        if (canModify) {
            viewFinishHint.setVisibility(View.GONE);
            ViewCache.findCachedView(rootView, R.id.analyse_ok_view).setOnClickListener(this);
        } else {
            viewFinishHint.setVisibility(View.VISIBLE);
            viewFinishHint.setText("整理结果已提交，无法再修改哦");
            ViewCache.findCachedView(rootView, R.id.analyse_ok_view).setOnClickListener(null);
        }
        TextView progressTextView = (TextView) ViewCache.findCachedView(rootView, R.id.analyse_progress);

        if (!canModify)
            progressTextView.setVisibility(View.GONE);

        if (canModify) {
            pager.setCallBack(new AnalyseCardPager.OnCardActionListener() {

                @Override
                public void onCardOrganized
                        (@AnalyseCardPager.CardPositionType int position, int cardIndex) {
                    int from = toOrganizeType(position);
                    // A card leaves the unsorted pool and joins the type it was swiped to; for
                    // example, counts [5,0,0,0] after a swipe to position 2 become [4,0,1,0].
                    chargeCounts[0]--;
                    chargeCounts[from]++;

                    ChargeItemData data = adapter.getItem(cardIndex);
                    if (data != null) {
                        // The item's type is updated in memory as well as in storage, so
                        // revealCard can later read which side this card went to.
                        data.setOrganizeType(from);
                        saveOrganizeType(from, data.getChargeId());
                    }

                    refreshProgressText();
                    refreshPagerState();

                    // Sorting the card at the last index ends the session; with 5 cards, sorting
                    // cardIndex 4 calls finishOrganize.
                    if (cardIndex >= (adapter.getCount() - 1)) {
                        finishOrganize();
                    }
                }

                @Override
                public void onCardDragDirection(@AnalyseCardPager.CardPositionType int position, AnalyseCardPager.CardHolder cardHolder) {
                    int from = toOrganizeType(position);
                    // Called while a card is dragged, so the adapter can show which type the card
                    // would get before it is released.
                    adapter.setImportance(cardHolder, from);
                }

                @Override
                public void onCardOffset(AnalyseCardPager.CardHolder cardHolder, int position) {
                    adapter.setCardAlpha(cardHolder, position);
                }

                @Override
                public void onCardWithdrawn(@AnalyseCardPager.CardPositionType int position, int cardIndex) {

                    int to = toOrganizeType(position);
                    // This is the reverse of onCardOrganized: the count moves from the type the
                    // card came back from to the unsorted slot, and the charge is saved as type 0.
                    chargeCounts[0]++;
                    chargeCounts[to]--;

                    ChargeItemData data = adapter.getItem(cardIndex);
                    if (data != null) {
                        data.setOrganizeType(0);
                        saveOrganizeType(0, data.getChargeId());
                    }

                    refreshProgressText();
                    refreshPagerState();
                }
            });

        } else
            ViewCache.findCachedView(rootView, R.id.analyse_ok_view).setVisibility(View.VISIBLE);

        rootView.findViewById(R.id.analyse_withdraw_click).setOnClickListener(this);
        rootView.findViewById(R.id.analyse_kewu_click).setOnClickListener(this);
        rootView.findViewById(R.id.analyse_xindong_click).setOnClickListener(this);
        rootView.findViewById(R.id.analyse_biyao_click).setOnClickListener(this);
    }

    /**
     * Reached from the last swipe, from a load with no unsorted charges, or from the OK view. The
     * next screen only starts when the fragment is editable, visible and its activity is not
     * stopped, so a background load will not launch it.
     */
    private void finishOrganize() {

        ViewCache.findCachedView(rootView, R.id.analyse_card_pager).setVisibility(View.INVISIBLE);
        ViewCache.findCachedView(rootView, R.id.analyse_ok_view).setVisibility(View.VISIBLE);
        if (canModify && isVisible() && getActivity() != null && !((BaseActivity) getActivity()).isStopped())
            startActivity(AnalyseUserMsgActivity.getStartIntent(getActivity(), activityName, startDate, endDate, activityId));
    }

    private void revealCard() {
        AnalyseCardPager pager = (AnalyseCardPager) ViewCache.findCachedView(rootView, R.id.analyse_card_pager);
        // The current item is the next card to sort, so index 0 means no earlier card exists to
        // bring back.
        int index = pager.getCurrentItem();
        if (!canModify || index == 0)
            return;

        pager.setVisibility(View.VISIBLE);
        ViewCache.findCachedView(rootView, R.id.analyse_ok_view).setVisibility(View.GONE);

        // bring the previous card back from the side it was sorted to
        @UserCharge.ORGANIZE_TYPE int organizeType = adapter.getItem(index - 1).getOrganizeType();
        // Position 2 is the default and covers type 2; type 0 returns because an unsorted previous
        // card has nothing to withdraw.
        int position = 2;
        switch (organizeType) {
            case 0:
                return;
            case 1:
                position = 1;
                break;
            case 3:
                position = 3;
                break;

            default:
                break;
        }
        pager.withdrawCard(position);
    }

    private void loadCharges() {
        // The query flag is !canModify. The result callback replaces the adapter items, the counts
        // and the current pager position in one pass.
        addDisposable(DaoManager2.getInstance().getReportQueryDao().getOrganizeCharges(getContext(), JZApp.getCurrentUserId(), startDate, endDate, !canModify).a(JZApp.<List<ChargeItemData>>workerSThreadChange()).e(new g<List<ChargeItemData>>() {
            @Override
            public void accept(List<ChargeItemData> data) throws Exception {
                int[] counts = new int[4];
                final int size = data.size();

                // The pager opens at the first unsorted charge; for types [1,3,0,2,0] the counts
                // become [2,1,1,1] and current is 2.
                int current = -1;
                for (int i = 0; i < size; i++) {
                    @UserCharge.ORGANIZE_TYPE int organizeType = data.get(i).getOrganizeType();
                    counts[organizeType]++;

                    if (current == -1 && organizeType == 0)
                        current = i;
                }

                // With no unsorted charge the position is set past the last card, which
                // refreshPagerState treats as finished; an empty list gives current 0 and also
                // finishes.
                if (current == -1) {
                    current = data.size();
                    finishOrganize();
                }

                adapter.setItems(data);
                ((AnalyseCardPager) ViewCache.findCachedView(rootView, R.id.analyse_card_pager)).setCurrentItem(current);
                chargeCounts = counts;
                refreshPagerState();
                refreshProgressText();
            }
        }));
    }

    /**
     * The OK view and the pager are shown in turn: a current item at or past the card count means
     * every card is sorted.
     */
    private void refreshPagerState() {
        AnalyseCardPager viewPager = (AnalyseCardPager) ViewCache.findCachedView(rootView, R.id.analyse_card_pager);
        View withdrawView = ViewCache.findCachedView(rootView, R.id.analyse_withdraw_click);

        if (viewPager.getCurrentItem() >= adapter.getCount()) {
            ViewCache.findCachedView(rootView, R.id.analyse_ok_view).setVisibility(View.VISIBLE);
            viewPager.setVisibility(View.INVISIBLE);
        } else {
            ViewCache.findCachedView(rootView, R.id.analyse_ok_view).setVisibility(View.GONE);
            viewPager.setVisibility(View.VISIBLE);
        }

        // Withdraw is offered only when editable and at least one card lies behind the current
        // one, matching the index check in revealCard.
        if (!canModify || viewPager.getCurrentItem() < 1) {
            withdrawView.setVisibility(View.GONE);
        } else {
            withdrawView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshProgressText() {
        // Everything outside type 0 counts as sorted; with counts [2,1,1,1] and 5 cards the label
        // reads 3/5.
        final int organizeCount = chargeCounts[3] + chargeCounts[2] + chargeCounts[1];
        String progressText = String.format(Locale.getDefault(), "已梳理账单（%d/%d）", organizeCount, adapter.getCount());

        ((TextView) ViewCache.findCachedView(rootView, R.id.analyse_progress)).setText(progressText);

        TextView viewXinDongText = (TextView) ViewCache.findCachedView(rootView, R.id.analyse_xindong_text);
        TextView viewKewuText = (TextView) ViewCache.findCachedView(rootView, R.id.analyse_kewu_text);
        TextView viewBiyaoText = (TextView) ViewCache.findCachedView(rootView, R.id.analyse_biyao_text);

        @SuppressWarnings("deprecation")
        int numberColor = getResources().getColor(R.color.skin_color_text_third);

        // A zero count shows the swipe-direction hint for that type, while a nonzero count shows
        // the number followed by the type name.
        int count = chargeCounts[1];
        if (count == 0)
            viewXinDongText.setText("上滑为心动消费");
        else
            viewXinDongText.setText(buildCountSpan(count, "条心动消费", numberColor));

        count = chargeCounts[2];
        if (count == 0)
            viewKewuText.setText("左滑为可有可无消费");
        else
            viewKewuText.setText(buildCountSpan(count, "条可有可无消费", numberColor));

        count = chargeCounts[3];
        if (count == 0)
            viewBiyaoText.setText("右滑为必要消费");
        else
            viewBiyaoText.setText(buildCountSpan(count, "条必要消费", numberColor));

    }

    /**
     * Only the digits are colored; for count 12 the span covers characters 0 to 2 of the text.
     */
    private SpannableString buildCountSpan(int count, String word, int color) {
        String countStr = String.valueOf(count);
        SpannableString s = new SpannableString(countStr + word);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
        s.setSpan(colorSpan, 0, countStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;

    }

    // card positions 1..3 map one-to-one onto organize types, anything else is unsorted
    @UserCharge.ORGANIZE_TYPE
    private int toOrganizeType(@AnalyseCardPager.CardPositionType int position) {
        @UserCharge.ORGANIZE_TYPE
        int newType = 0;

        switch (position) {
            case 1:
                newType = 1;
                break;

            case 2:
                newType = 2;
                break;

            case 3:
                newType = 3;
                break;
        }

        return newType;
    }

    /**
     * Each swipe or withdraw writes at once, so the stored type matches the in-memory item even if
     * the fragment is left mid-session.
     */
    @SuppressLint("CheckResult")
    private void saveOrganizeType(@UserCharge.ORGANIZE_TYPE int newType, final String chargeId) {
        DaoManager2.getInstance().getUserChargeDao().updateOrganizeType(getContext(), chargeId, newType).a(JZApp.<Integer>workerSThreadChange()).e(new g<Integer>() {
            @Override
            public void accept(Integer result) throws Exception {
                // A result of 0 is reported together with the charge id; the in-memory counts and
                // item are not rolled back.
                if (result == 0)
                    toaster.d("saveOrganizeType failed!, charge not found or deleted->" + chargeId);

            }
        });
    }

    @Override
    public void onStop() {
        super.onStop();
        // The delayed sync runs only in editable mode, the only mode in which this screen writes
        // organize types.
        if (canModify)
            JZApp.doDelaySync();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();

        // Each label button opens the list of its own type: kewu is type 2, xindong type 1 and
        // biyao type 3, the same numbers the swipe counts use.
        switch (id) {

            case R.id.analyse_withdraw_click:
                revealCard();
                break;

            case R.id.analyse_kewu_click:
                openChargeList(2);
                break;

            case R.id.analyse_xindong_click:
                openChargeList(1);
                break;

            case R.id.analyse_biyao_click:
                openChargeList(3);
                break;

            case R.id.analyse_ok_view:
                finishOrganize();
                break;

        }
    }

    /**
     * An empty type shows a toast and opens nothing; the list screen gets the same date range and
     * edit flag as this fragment.
     */
    private void openChargeList(@UserCharge.ORGANIZE_TYPE int type) {
        if (chargeCounts[type] == 0)
            ToastCompat.makeText(getContext(), "无数据", Toast.LENGTH_SHORT).show();
        else
            startActivityForResult(AnalyseChargeListActivity.getStartIntent(getContext(), startDate, endDate, canModify, type), REQUEST_CODE_CHARGE_LIST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the charge list reloads, since types may have been changed there;
        // every other result goes to the superclass.
        if (requestCode == REQUEST_CODE_CHARGE_LIST && resultCode == Activity.RESULT_OK)
            loadCharges();
        else
            super.onActivityResult(requestCode, resultCode, data);
    }

}
