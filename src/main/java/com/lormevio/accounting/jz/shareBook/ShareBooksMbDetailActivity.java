/*
 * Shows one member of the current shared book: avatar, name, admin badge, and a list of that
 * member's charge statistics for a chosen period and record-type tab. The viewed member comes from
 * the launch intent. The period lives in selectedDate, or in rangeStartDate/rangeEndDate for a
 * custom range, and getPeriodType decodes it. Both loadMemberCharge and the list's click handler
 * read the period through getPeriodType and getPeriodStartDate, so the query and the drill-down
 * into the bill flow always agree. Renaming writes a local friend mark, and deleting calls the
 * network API and then updates the local member row; both post a TextTypeParam event on the app
 * bus.
 */
package com.lormevio.accounting.jz.shareBook;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.FundStatisticsAdapter;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.data.ChartItem;
import com.lormevio.accounting.data.IconChartItem;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.event.TextTypeParam;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.FormBillFlowActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.jz.setup.DataExportSegmentPickActivity;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.ShareBooksChargeData;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.FormMonthPickerView;
import com.lormevio.accounting.ui.JZImageView;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Optional;
import com.lormevio.accounting.util.PicassoTransforms;
import com.g.a.SkinManager;
import com.g.a.SkinResources;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ShareBooksMbDetailActivity extends BaseActivity implements DialogInterface.OnKeyListener, View.OnClickListener, FormMonthPickerView.MonthSelectListener {

    /**
     * Intent extra keys written by newIntent and read back in onCreate and bindMemberInfo; the
     * icon extra is read straight from the intent and is never stored in a field.
     */
    public static final String EXTRA_MEMBER_ID = "PARAM_SHARE_BOOKS_MB_ID";
    public static final String EXTRA_MEMBER_ICON = "PARAM_SHARE_BOOKS_MB_ICON";
    public static final String EXTRA_MEMBER_NAME = "PARAM_SHARE_BOOKS_MB_NAME";

    /**
     * Request code for the custom date-range picker; onActivityResult only handles results that
     * carry this code.
     */
    private static final int REQUEST_DATE_RANGE = 0x10;

    /**
     * Root view that every ViewCache.findCachedView lookup in this class searches, so it must be
     * assigned first in initViews.
     */
    private View container;

    private String memberId;
    /**
     * Starts as the intent extra and is replaced by renameMember once a new mark is saved, so
     * later dialogs show the latest name.
     */
    private String memberName;
    /**
     * Encodes both a date and the period type through its day of month, as set in onDateSelected:
     * 1 means all, 2 means one year, 3 means one month; null also means all.
     */
    private Date selectedDate;
    /**
     * Custom range; getPeriodType only returns 3 when both ends are non-null, and setting either
     * to null falls back to selectedDate.
     */
    private Date rangeStartDate;
    private Date rangeEndDate;
    /**
     * Earliest date offered by the range picker; loadMinDate gives it a fixed default first and
     * then replaces it with the queried charge date.
     */
    private Date minDate;
    /**
     * Created on first use and kept, so later rename requests reuse the same dialog and layout.
     */
    private Dialog renameDialog;

    private FundStatisticsAdapter memberChargeAdapter;

    /**
     * Selected tab: 0 for the recordType_out tab, 1 for recordType_in; loadMemberCharge passes it
     * to the query inverted (1 becomes 0, 0 becomes 1).
     */
    private int recordType = 0;

    /**
     * Builds the launch intent; the member icon may be empty, in which case bindMemberInfo shows
     * the default avatar.
     */
    public static Intent newIntent(Context launcher, String memberId, String memberIcon, String memberName) {
        Intent intent = new Intent(launcher, ShareBooksMbDetailActivity.class);
        intent.putExtra(EXTRA_MEMBER_ID, memberId);
        intent.putExtra(EXTRA_MEMBER_ICON, memberIcon);
        intent.putExtra(EXTRA_MEMBER_NAME, memberName);
        return intent;
    }

    /**
     * Reads the extras before initViews because bindMemberInfo needs memberName, and builds the
     * views before any loading, since both loaders write into the adapter and picker that
     * initViews creates.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_books_mb_detail);
        memberId = getIntent().getStringExtra(EXTRA_MEMBER_ID);
        memberName = getIntent().getStringExtra(EXTRA_MEMBER_NAME);
        initViews();
        loadMinDate();
        // selectedDate is still null here, so the first load is period type 2 (all time) with no
        // start or end calendar.
        loadMemberCharge();
    }

    /**
     * Finds the toolbar, binds member info, sets delete visibility, wires the month picker back to
     * onDateSelected, and attaches the charge adapter and click listeners, all through the
     * container lookup.
     */
    private void initViews() {
        container = findViewById(R.id.container);
        Toolbar toolbar = ViewCache.findCachedView(container, R.id.toolbar);
        setSupportActionBar(toolbar);
        bindMemberInfo();
        updateDeleteButton();
        ((FormMonthPickerView) ViewCache.findCachedView(container, R.id.date_picker)).setListener(this);
        ListView listView = ViewCache.findCachedView(container, R.id.member_charge_list);
        memberChargeAdapter = new FundStatisticsAdapter(this);
        listView.setAdapter(memberChargeAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Every item the adapter gets comes from showMemberCharges as an IconChartItem,
                // which is why the cast below is expected to hold.
                ChartItem chartItem = memberChargeAdapter.getItems().get(position);
                IconChartItem iconChartItem = (IconChartItem) chartItem;
                boolean multiBooks = JZApp.getCurrentUser().getUserExtra().isShareBook();
                String color = AppUtils.toHexColor(chartItem.getColor());
                // With shared books on, the label is used as the bill-flow title; otherwise the
                // item name is used.
                String text = multiBooks ? iconChartItem.getLabel() : iconChartItem.getName();
                // Passes the same period the list was loaded with; rangeEndDate is non-null only
                // in custom-range mode, so for other periods the flow gets a start date and a null
                // end.
                int type = getPeriodType();
                Intent intent = FormBillFlowActivity.createIntent(asContext(),
                        color, text, type, getPeriodStartDate(type), rangeEndDate, false, multiBooks, memberId);
                startActivity(intent);
            }
        });
        // All these views route into onClick below, which switches on the view id.
        ViewCache.findCachedView(container, R.id.delete_member).setOnClickListener(this);
        ViewCache.findCachedView(container, R.id.member_name_container).setOnClickListener(this);
        ViewCache.findCachedView(container, R.id.recordType_in).setOnClickListener(this);
        ViewCache.findCachedView(container, R.id.recordType_out).setOnClickListener(this);
        ViewCache.findCachedView(container, R.id.date_range_title).setOnClickListener(this);
        ViewCache.findCachedView(container, R.id.date_range_sel).setOnClickListener(this);
        ViewCache.findCachedView(container, R.id.date_range_del).setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the tag set on the avatar request in bindMemberInfo, so any avatar load still
        // pending is cancelled along with the activity.
        Picasso.with(this).cancelTag(getClass());
    }

    /**
     * Fills the header from the intent and the current shared book; it runs once from initViews,
     * and renames later update only the name text.
     */
    private void bindMemberInfo() {
        JZImageView adminIcon = ViewCache.findCachedView(container, R.id.icon_admin);
        JZImageView memberImage = ViewCache.findCachedView(container, R.id.member_image);
        JZImageView memberPen = ViewCache.findCachedView(container, R.id.member_name_pen);
        TextView memberNameText = ViewCache.findCachedView(container, R.id.member_name);
        // The edit pen is hidden on your own entry, matching onClick, which ignores name taps when
        // the member is the current user.
        memberPen.setVisibility(isCurrentUser(memberId) ? View.GONE : View.VISIBLE);
        // INVISIBLE rather than GONE keeps the badge's layout space, so the header does not shift
        // for non-admins.
        adminIcon.setVisibility(isCurrentMemberAdmin() ? View.VISIBLE : View.INVISIBLE);
        //update member's info
        final String memberIcon = getIntent().getStringExtra(EXTRA_MEMBER_ICON);
        // With no icon URL, the bundled default avatar loads; with one, the default shows as a
        // placeholder until the URL loads.
        RequestCreator creator = TextUtils.isEmpty(memberIcon) ?
                Picasso.with(this).load(R.drawable.ic_touxiang) :
                Picasso.with(this).load(memberIcon)
                        .placeholder(R.drawable.ic_touxiang);
        creator
                .tag(getClass())
                .transform(new PicassoTransforms.CircleTransformation())
                .fit()
                .into(memberImage);
        memberNameText.setText(memberName);
    }

    /**
     * Compares the signed-in user's id with the given one; memberId is null-safe here only as the
     * equals argument.
     */
    private boolean isCurrentUser(String memberId) {
        return JZApp.getCurrentUser().getUserId().equals(memberId);
    }

    /**
     * The delete button shows only when the signed-in user administers the current book and the
     * viewed member is not that admin, so an admin cannot remove themselves.
     */
    private void updateDeleteButton() {
        TextView textView = ViewCache.findCachedView(container, R.id.delete_member);
        boolean isAdmin = TextUtils.equals(JZApp.getCurrentUser().getUserExtra().getCurShareBooks().getAdminId(), JZApp.getCurrentUser().getUserId());
        boolean isSelf = isCurrentMemberAdmin();
        textView.setVisibility(isAdmin && !isSelf ? View.VISIBLE : View.GONE);
    }

    /**
     * Turns the period type into the query's own type code and calendars: month (0) to 1 and year
     * (1) to 2 with a start only, range (3) to 4 with start and end, and all (2) to 3 with both
     * calendars null.
     */
    private void loadMemberCharge() {
        int type = getPeriodType();
        Date selectedDate = getPeriodStartDate(type);
        Calendar startCal = null, endCal = null;
        int queryType = 0;
        // For a year, the start comes from getPeriodStartDate, e.g. onDateSelected(2020, -1)
        // stores 2 January 2020, which is type 1 and becomes 1 January 2020.
        if (type == 1) {
            queryType = 2;
            startCal = Calendar.getInstance();
            startCal.setTime(selectedDate);
        } else if (type == 0) {
            queryType = 1;
            startCal = Calendar.getInstance();
            startCal.setTime(selectedDate);
        } else if (type == 3) {
            queryType = 4;
            startCal = Calendar.getInstance();
            startCal.setTime(rangeStartDate);
            endCal = Calendar.getInstance();
            endCal.setTime(rangeEndDate);
        } else {
            // Type 2 covers both a null selectedDate and the all-time sentinel, so no calendar is
            // needed.
            queryType = 3;
        }

        String booksId = JZApp.getCurrentUser().getUserExtra().getCurShareBooks().getBooksId();
        // Results go to showMemberCharges; on failure a toast is shown and the error is logged,
        // and the list keeps its earlier contents.
        addSubscription(DaoManager2.getInstance().getReportQueryDao()
                .loadCalendarEntriesByCode(asContext().getApplicationContext(), startCal, queryType, memberId, recordType == 1 ? 0 : 1, booksId, endCal)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<List<IconChartItem>>() {
                    public void handleCharges(List<IconChartItem> charges) throws Exception {
                        showMemberCharges(charges);
                    }

                    @Override
                    public void accept(List<IconChartItem> iconChartItems) throws Exception {
                        handleCharges(iconChartItems);
                    }
                }, new Consumer<Throwable>() {
                    public void handleError(Throwable error) throws Exception {
                        showToast("统计数据失败");
                        logger.d("loadMemberCharge failed!", error);
                    }

                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }
                }));
    }

    /**
     * Colors the chosen tab with the third text color and the other with the second, then slides
     * the shared indicator under the chosen tab.
     */
    private void updateTabIndicator() {
        int type = recordType;
        SkinResources skinResources = SkinManager.getInstance().getResources();
        int thirdTextColor = skinResources.getColor("skin_color_text_third");
        int secondTextColor = skinResources.getColor("skin_color_text_second");
        TextView exportTabButton = ViewCache.findCachedView(container, R.id.recordType_out);
        TextView typeOutButton = ViewCache.findCachedView(container, R.id.recordType_in);
        View indicatorView = ViewCache.findCachedView(container, R.id.title_indicator);
        exportTabButton.setTextColor(type == 0 ? thirdTextColor : secondTextColor);
        typeOutButton.setTextColor(type == 1 ? thirdTextColor : secondTextColor);
        // The indicator moves right by the width of the recordType_in view when type is 1 and back
        // to 0 otherwise; if that view has not been laid out yet, its width is 0.
        int translationX = typeOutButton.getWidth();
        translationX = type == 1 ? translationX : 0;
        indicatorView.animate().translationX(translationX).start();
    }

    /**
     * True when the viewed member, not the signed-in user, is the admin of the current book; with
     * no current book it returns false.
     */
    private boolean isCurrentMemberAdmin() {
        ShareBooks shareBooks = JZApp.getCurrentUser().getUserExtra().getCurShareBooks();
        if (shareBooks == null)
            return false;
        String adminId = shareBooks.getAdminId();
        return TextUtils.equals(memberId, adminId);
    }

    /**
     * Checks the network before showing progress, so an offline tap only gives a toast. On
     * success, the first member the server returns is written locally and updateLocalMember
     * finishes the activity.
     */
    private void deleteMember() {
        if (!AppUtils.isNetworkAvailable(this)) {
            showToast(getResources().getString(R.string.network_not_connected));
            return;
        }
        showProgressDialog();
        String booksId = JZApp.getCurrentUser().getUserExtra().getCurShareBooks().getBooksId();
        // Operation code sent to removeMember as a string, here "2".
        String operType = String.valueOf(2);
        addSubscription(JZApp.getJzNetApi().removeMember(memberId, booksId, operType)
                .compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<ShareBooksChargeData>>() {
                       public void handleResponse(ApiResponse<ShareBooksChargeData> response) throws Exception {
                           if (response.isSuccess()) {
                               ShareBooksChargeData data = response.getData();
                               List<ShareBooksMember> members = data.getShareMember();
                               // An empty member list leaves local data unchanged, and the
                               // activity stays open.
                               if (members.size() > 0) {
                                   ShareBooksMember member = members.get(0);
                                   updateLocalMember(member);
                               }
                           } else {
                               showToast(response.getMessage());
                           }

                           // Dismissed on both the success and the server-error paths; the
                           // throwable handler dismisses it separately.
                           dismissProgressDialog();
                       }

                       @Override
                       public void accept(ApiResponse<ShareBooksChargeData> shareBooksChargeDataApiResponse) throws Exception {
                           handleResponse(shareBooksChargeDataApiResponse);
                       }
                   }, new Consumer<Throwable>() {
                    public void handleError(Throwable throwable) throws Exception {
                        logger.d("deleteShareBooksMb failed->", throwable);
                        showToast("删除成员失败");
                        dismissProgressDialog();
                    }

                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }
                }));
    }

    /**
     * Saves the server's copy of the member for the current user; a positive row count posts event
     * type 1 with a null books id and closes the screen.
     */
    private void updateLocalMember(ShareBooksMember shareBooksMember) {
        String userId = JZApp.getCurrentUser().getUserId();
        addSubscription(DaoManager2.getInstance().getShareBooksMemberDao()
                .updateShareMember(this, shareBooksMember, userId)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    public void handleResult(Integer result) throws Exception {
                        // Zero updated rows neither posts the event nor finishes, so the user
                        // stays on this screen with no message.
                        if (result > 0) {
                            JZApp.getEBus().post(new TextTypeParam(null, 1));
                            finish();
                        }
                    }

                    @Override
                    public void accept(Integer integer) throws Exception {
                        handleResult(integer);
                    }
                }, new Consumer<Throwable>() {
                    public void handleError(Throwable error) throws Exception {
                        logger.d("updateShareBooksMbLocalData failed->", error);
                        showToast("删除成员失败");
                    }

                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        handleError(throwable);
                    }
                }));
    }

    /**
     * Confirmation dialog sized to 80% of the screen width, e.g. 1080 px becomes 864 px; the cast
     * truncates any fraction.
     */
    private void showDeleteDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.view_delete_share_boobs_mb);
        Display d = getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        Window dialogWindow = dialog.getWindow();
        if (null != dialogWindow) {
            android.view.WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
            lp.width = (int) (d.getWidth() * 0.8); //设置宽度
            dialogWindow.setAttributes(lp);
        }
        TextView txt = (TextView) dialog.findViewById(R.id.dialog_title);
        txt.setText(String.format("您确定要删除共享账本成员%s？", memberName));
        dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.findViewById(R.id.dialog_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // deleteMember only starts the async work, so the dialog can be dismissed right
                // after it.
                deleteMember();
                dialog.dismiss();
            }
        });

        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Sizes and shows the reusable rename dialog, prefills it with the current name, and enforces
     * a 10-character limit with a live counter. Confirming with a non-empty name calls
     * renameMember.
     */
    private void showRenameDialog() {
        if (renameDialog == null) {
            renameDialog = new Dialog(this, R.style.dialog2);
            renameDialog.setContentView(R.layout.view_share_books_mbname_dialog);
        }
        Display dialogWindow = getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高用
        Window window = renameDialog.getWindow();
        if (null != window) {
            android.view.WindowManager.LayoutParams lp = window.getAttributes(); // 获取对话框当前的参数值
            lp.width = (int) (dialogWindow.getWidth() * 0.8); //设置宽度
            window.setAttributes(lp);
        }

        final TextView leftWords = (TextView) renameDialog.findViewById(R.id.left_words);
        final EditText nameEdit = (EditText) renameDialog.findViewById(R.id.edit_name);

        // Caret goes to the end of the prefilled name so typing appends.
        if (!TextUtils.isEmpty(memberName)) {
            nameEdit.setText(memberName);
            nameEdit.setSelection(nameEdit.length());
        }
        // Remaining count is clamped at 0, e.g. a 12-character prefilled name shows 0, not -2.
        if (nameEdit.isFocusable()) {
            int leftWordNum = 10 - nameEdit.getText().toString().length();
            leftWords.setText(String.format("剩余%s个字", leftWordNum < 0 ? 0 : leftWordNum));
        }

        // Listener that filters the text on every change: it removes characters that fail
        // isValidXmlChar, then cuts the text to 10.
        nameEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
                int length = s.length();
                char c;
                boolean isEmojiFound = false;
                // Keeps each character that passes isValidXmlChar and drops the rest, e.g. "ab"
                // plus one rejected char plus "c" becomes "abc".
                for (int index = 0; index < length; index++) {
                    c = s.charAt(index);
                    if (AppUtils.isValidXmlChar(c)) {
                        stringBuilder.append(c);
                    } else {
                        isEmojiFound = true;
                    }
                }
                if (isEmojiFound) {
                    showToast("不支持输入表情哦！");
                    // setText inside onTextChanged triggers this watcher again; the second pass
                    // sees only valid chars, so it does not loop.
                    nameEdit.setText(stringBuilder);
                    nameEdit.setSelection(nameEdit.length());
                }

                // Checks the original s, not the filtered text; e.g. 12 typed chars are cut to
                // their first 10 and the caret moves to the end.
                if (s.length() > 10) {
                    showToast("最多只能输入10个字哦！");
                    nameEdit.setText(s.subSequence(0, 10));
                    nameEdit.setSelection(nameEdit.length());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after each edit, including those made by the truncation above, so the
                // counter follows the final text.
                int leftWordNum = 10 - s.length();
                leftWords.setText(String.format("剩余%s个字", leftWordNum < 0 ? 0 : leftWordNum));
            }
        });

        //取消修改
        renameDialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(nameEdit);
                renameDialog.dismiss();

            }
        });

        //确认修改
        renameDialog.findViewById(R.id.dialog_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an empty string is rejected; a name of spaces is saved as is.
                final String name = nameEdit.getText().toString();
                if (TextUtils.isEmpty(name)) {
                    showToast("请输入昵称");
                } else {
                    renameMember(name);
                    AppUtils.hideKeyboard(nameEdit);
                    renameDialog.dismiss();
                }
            }
        });

        // Outside taps do not close the dialog, but cancel is allowed; the back key is handled by
        // onKey through the listener set below.
        renameDialog.setCanceledOnTouchOutside(false);
        renameDialog.setCancelable(true);

        if (!renameDialog.isShowing()) {
            renameDialog.show();
        }

        // Keyboard opens after a delay so the dialog window is showing when the EditText asks for
        // input.
        renameDialog.setOnKeyListener(this);
        AppUtils.showKeyboardDelayed(nameEdit);
    }

    /**
     * Stores the new name as the current user's mark for this member in the current book, then
     * updates the header and memberName and posts event type 2 with the books id.
     */
    private void renameMember(final String name) {
        String userId = JZApp.getCurrentUser().getUserId();
        String booksId = JZApp.getCurrentUser().getUserExtra().getCurShareBooks().getBooksId();
        addSubscription(DaoManager2
                .getInstance()
                .getShareBooksFriendsMarkDao()
                .saveFriendMark(this, userId, memberId, booksId, name)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Integer>() {
                    public void handleResult(Integer result) throws Exception {
                        // The UI only changes when at least one row was saved; this subscription
                        // has no error handler.
                        if (result > 0) {
                            TextView textView = ViewCache.findCachedView(container, R.id.member_name);
                            textView.setText(name);
                            memberName = name;
                            String booksId = JZApp.getCurrentUser().getUserExtra().getCurShareBooks().getBooksId();
                            JZApp.getEBus().post(new TextTypeParam(booksId, 2));
                        }
                    }

                    @Override
                    public void accept(Integer integer) throws Exception {
                        handleResult(integer);
                    }
                }));
    }

    /**
     * Closes the dialog on back-key release; returning false lets the event continue to default
     * handling.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            dialog.dismiss();
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.member_name_container:
                // Tapping your own name does nothing; the pen was already hidden for this case in
                // bindMemberInfo.
                if (JZApp.getCurrentUser().getUserId().equals(memberId))
                    break;
                showRenameDialog();
                EventTracker.trackEvent(JZApp.getAppContext(), "sb_rename_share_books_member_nickname", "共享记账-更改成员昵称");
                break;
            case R.id.delete_member:
                showDeleteDialog();
                EventTracker.trackEvent(JZApp.getAppContext(), "sb_delete_share_books_member", "共享记账-删除成员");
                break;
            case R.id.recordType_out:
                // Switching tabs sets recordType before both the indicator and the reload read it.
                recordType = 0;
                updateTabIndicator();
                loadMemberCharge();
                break;
            case R.id.recordType_in:
                recordType = 1;
                updateTabIndicator();
                loadMemberCharge();
                break;
            case R.id.date_range_sel:
                // The select button opens the picker only when no range start is set; the range
                // title below always reopens it.
                if (rangeStartDate == null) {
                    // Passes minDate as the earliest selectable time and -1 as the end value.
                    Intent intent = DataExportSegmentPickActivity.createIntent(this, minDate.getTime(), -1L, "自定义时间");
                    startActivityForResult(intent, REQUEST_DATE_RANGE);
                }
                break;
            case R.id.date_range_title:
                Intent intent = DataExportSegmentPickActivity.createIntent(this, minDate.getTime(), -1L, "自定义时间");
                startActivityForResult(intent, REQUEST_DATE_RANGE);
                break;
            case R.id.date_range_del:
                // Clearing both ends returns getPeriodType to the selectedDate-based type before
                // the reload.
                rangeStartDate = rangeEndDate = null;
                updateDateRangeViews();
                loadMemberCharge();
                break;
        }
    }

    /**
     * Receives picks from the month picker: year -1 means all time, month -1 means a whole year,
     * anything else a single month. The day of month stores which one, for getPeriodType to read.
     */
    @Override
    public void onDateSelected(int year, int month) {
        Calendar calendar = Calendar.getInstance();
        // Captured before the range is cleared, so the range views are switched back only when a
        // range was set.
        boolean reload = rangeEndDate != null;
        if (year == -1) {
            // Day 1 marks all time; year 0 is only a sentinel and is never queried, since type 2
            // sends no calendars.
            calendar.set(0, Calendar.JANUARY, 1);
        } else if (month == -1) {
            calendar.set(year, Calendar.JANUARY, 2);
        } else {
            calendar.set(year, month, 3);
        }
        selectedDate = calendar.getTime();
        // A month pick always replaces any custom range.
        rangeEndDate = rangeStartDate = null;
        if (reload)
            updateDateRangeViews();
        loadMemberCharge();
    }

    /**
     * In range mode, the month picker and select button hide and the range title and delete button
     * show; otherwise the reverse.
     */
    private void updateDateRangeViews() {
        if (rangeStartDate != null && rangeEndDate != null) {
            //hide date picker
            ViewCache.findCachedView(container, R.id.date_picker).setVisibility(View.GONE);
            ViewCache.findCachedView(container, R.id.date_range_sel).setVisibility(View.GONE);
            //show date range
            ViewCache.findCachedView(container, R.id.date_range_title).setVisibility(View.VISIBLE);
            ViewCache.findCachedView(container, R.id.date_range_del).setVisibility(View.VISIBLE);
            TextView tv = ViewCache.findCachedView(container, R.id.date_range_title);
            // Shows both ends as yyyy-MM-dd joined by " ~ ", e.g. "2021-03-01 ~ 2021-03-31".
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            String dateRange = String.format("%s ~ %s", format.format(rangeStartDate), format.format(rangeEndDate));
            tv.setText(dateRange);
        } else {
            //show date picker
            ViewCache.findCachedView(container, R.id.date_picker).setVisibility(View.VISIBLE);
            ViewCache.findCachedView(container, R.id.date_range_sel).setVisibility(View.VISIBLE);
            //hide time range
            ViewCache.findCachedView(container, R.id.date_range_title).setVisibility(View.GONE);
            ViewCache.findCachedView(container, R.id.date_range_del).setVisibility(View.GONE);
        }
    }

    /**
     * Switches between the list and the empty view, and passes non-empty results to the adapter.
     */
    private void showMemberCharges(List<IconChartItem> charges) {
        // An empty or null result leaves the adapter's items unchanged and only hides the list.
        if (null == charges || charges.size() == 0) {
            ViewCache.findCachedView(container, R.id.member_charge_list).setVisibility(View.GONE);
            ViewCache.findCachedView(container, R.id.empty_list).setVisibility(View.VISIBLE);
        } else {
            ViewCache.findCachedView(container, R.id.empty_list).setVisibility(View.GONE);
            ViewCache.findCachedView(container, R.id.member_charge_list).setVisibility(View.VISIBLE);
        }

        if (charges != null && charges.size() > 0) {
            int type = getPeriodType();
            // Copies into a List<ChartItem> because that is the element type addItems takes.
            List<ChartItem> items = new ArrayList<>(charges);
            memberChargeAdapter.addItems(items, false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_DATE_RANGE) {
                long start = data.getLongExtra("RESULT_START_DATE", minDate.getTime());
                long end = data.getLongExtra("RESULT_END_DATE", System.currentTimeMillis());
                // A non-positive value becomes null, and then getPeriodType does not return 3, so
                // the views stay in picker mode.
                rangeStartDate = start > 0 ? new Date(start) : null;
                rangeEndDate = end > 0 ? new Date(end) : null;
                updateDateRangeViews();
                loadMemberCharge();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Range mode returns rangeStartDate, type 2 returns selectedDate as is (possibly null), and
     * types 0 and 1 return day 1 of selectedDate's month.
     */
    private Date getPeriodStartDate(int type) {
        if (type == 3) {
            return rangeStartDate;
        } else if (type == 2) {
            return selectedDate;
        } else {
            // For a year, selectedDate is already in January, so this gives 1 January of that
            // year; for a month, e.g. 3 May, it gives 1 May.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(selectedDate);
            calendar.set(Calendar.DAY_OF_MONTH, 1);
            return calendar.getTime();
        }
    }

    /**
     * Sets a fixed default first, so the range picker has a lower bound before the query returns.
     */
    private void loadMinDate() {
        if (minDate == null) {
            Calendar cal = Calendar.getInstance();
            cal.set(2015, Calendar.DECEMBER, 1);
            minDate = cal.getTime();
        }
        String booksId = JZApp.getCurrentUser().getUserExtra().getCurShareBooks().getBooksId();
        addSubscription(DaoManager2.getInstance().getUserChargeDao().queryLatestChargeDate(asContext(), memberId, booksId)
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer<Optional<Date>>() {
                    public void handleResult(Optional<Date> result) throws Exception {
                        // With no charge date found, the current date is used, so minDate is never
                        // left null by this path.
                        Date date = result.isPresent() ? result.get() : new Date();
                        minDate = date;
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        ((FormMonthPickerView) ViewCache.findCachedView(container, R.id.date_picker))
                                .setDateRange(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
                        // Only a custom range reloads here, because it is the only mode whose
                        // loading is tied to this result.
                        if (getPeriodType() == 3)
                            loadMemberCharge();
                    }

                    @Override
                    public void accept(Optional<Date> dateOptional) throws Exception {
                        handleResult(dateOptional);
                    }
                }));
    }

    /**
     * Decodes the period: 3 for a full custom range, 2 for none or day 1, 1 for day 2, and 0 for
     * any other day.
     */
    private int getPeriodType() {
        if (rangeStartDate != null && rangeEndDate != null)
            return 3;
        if (selectedDate == null)
            return 2;
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectedDate);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if (day == 1)
            return 2;
        // onDateSelected only writes day 3 for months, but any day other than 1 or 2 is read as a
        // month.
        return day == 2 ? 1 : 0;
    }
}
