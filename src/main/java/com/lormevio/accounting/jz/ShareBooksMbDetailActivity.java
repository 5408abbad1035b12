/*
 * Shows one shared-books member's bills, filtered by a period and an expense/income tab, and lets
 * the admin delete that member or rename them. onCreate reads the member from the intent, binds
 * the header, loads the member's first charge date, then runs loadMemberCharge. The period is held
 * in selectedMonthStart, where the day of month encodes the mode, or in the
 * rangeStartDate/rangeEndDate pair, which means a custom range. getDateMode decodes this state and
 * getDateForMode turns it into a start date. Rename and delete first update the database or
 * server, then post a BooksChangeEvent so other screens refresh.
 */
package com.lormevio.accounting.jz;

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
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.adapter.BudgetSpendAdapter;
import com.lormevio.accounting.manager.DataManager;
import com.lormevio.accounting.event.BooksChangeEvent;
import com.lormevio.accounting.data.Bill;
import com.lormevio.accounting.data.ChargeItem;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.utils.Analytics;
import com.lormevio.accounting.utils.CalendarUtils;
import com.lormevio.accounting.utils.ImageTransforms;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.ExitShareBooksData;
import com.lormevio.accounting.ui.FormMonthPickerView;
import com.lormevio.accounting.ui.JZImageView;
import com.skin.core.ISkinResource;
import com.skin.core.SkinManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import e.n;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Handles clicks from the header, tabs and range controls, and back-key presses on the rename
 * dialog. It also receives picks from the month picker and the result of the range picker.
 */
public class ShareBooksMbDetailActivity extends BaseActivity
        implements DialogInterface.OnKeyListener, View.OnClickListener, FormMonthPickerView.OnMonthPickedListener {
    /**
     * Request code for the custom range picker; onActivityResult acts only on this code with
     * RESULT_OK.
     */
    private static final int REQUEST_DATE_RANGE = 0x10;
    /**
     * Intent extra keys written by createIntent; the icon key is read later in bindHeader, not in
     * onCreate.
     */
    public static final String EXTRA_MEMBER_ID = "PARAM_SHARE_BOOKS_MB_ID";
    public static final String EXTRA_MEMBER_NAME = "PARAM_SHARE_BOOKS_MB_NAME";
    public static final String EXTRA_MEMBER_ICON = "PARAM_SHARE_BOOKS_MB_ICON";
    /**
     * The day of month stores the period kind: 1 means all time, 2 a whole year, 3 one month. It
     * is null until a pick is made, which getDateMode treats as all time.
     */
    private Date selectedMonthStart;
    /**
     * Custom range is active only when both range dates are non-null; clearing either makes
     * getDateMode fall back to selectedMonthStart.
     */
    private Date rangeStartDate;
    private Date rangeEndDate;
    /**
     * Created on first use of the rename dialog and reused on later opens.
     */
    private Dialog nameDialog;
    /**
     * Compared with the current user id to hide rename and with the books' admin id to show the
     * admin badge.
     */
    private String memberId;
    private BudgetSpendAdapter memberChargeAdapter;
    private String memberName;
    private View rootView;
    /**
     * Lower bound for the range picker; loadFirstChargeDate sets a fallback synchronously, so it
     * is non-null before any click.
     */
    private Date firstChargeDate;
    // 0: expense tab, 1: income tab
    private int recordType = 0;

    /**
     * Carries id, icon and name of the member to display; the caller must pass a member of the
     * current shared books, because every query here uses the current books id.
     */
    public static Intent createIntent(Context context, String memberId, String memberIcon, String memberName) {
        Intent shareIntent = new Intent(context, ShareBooksMbDetailActivity.class);
        shareIntent.putExtra(EXTRA_MEMBER_ID, memberId);
        shareIntent.putExtra(EXTRA_MEMBER_ICON, memberIcon);
        shareIntent.putExtra(EXTRA_MEMBER_NAME, memberName);
        return shareIntent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_books_mb_detail);
        // memberId and memberName must be set before initViews, because bindHeader and
        // bindDeleteButton read them.
        memberId = getIntent().getStringExtra(EXTRA_MEMBER_ID);
        memberName = getIntent().getStringExtra(EXTRA_MEMBER_NAME);
        initViews();
        // loadFirstChargeDate runs before loadMemberCharge so firstChargeDate is set before any
        // range picker can open.
        loadFirstChargeDate();
        loadMemberCharge();
    }

    /**
     * Binds the toolbar, header, month picker, bill list and every clickable control to this
     * activity; updateDateRangeViews is not called here, so the XML decides the initial visibility
     * of the picker and range views.
     */
    private void initViews() {
        rootView = findViewById(R.id.container);
        Toolbar toolbar = ViewFinder.find(rootView, R.id.toolbar);
        setSupportActionBar(toolbar);
        bindHeader();
        bindDeleteButton();
        FormMonthPickerView monthPicker = ViewFinder.find(rootView, R.id.date_picker);
        monthPicker.setListener(this);
        ListView memberChargeList = ViewFinder.find(rootView, R.id.member_charge_list);
        memberChargeAdapter = new BudgetSpendAdapter(this);
        memberChargeList.setAdapter(memberChargeAdapter);
        memberChargeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Items come from the adapter's own list, which showMemberCharge fills only with
                // Bill objects, so the cast below relies on that.
                ChargeItem listItem = memberChargeAdapter.getItems().get(position);
                Bill bill = (Bill) listItem;
                boolean isShareBooks = JZApp.getCurrentUser().getUserExtra().isShareBook();
                String dateString = CalendarUtils.formatDate(listItem.getDate());
                // In share-book mode the flow screen is seeded with the bill's share name;
                // otherwise with its plain name.
                String edtInitText = isShareBooks ? bill.getShareName() : bill.getName();
                int dateMode = getDateMode();
                // Passes the current mode with its start date and rangeEndDate, so the flow screen
                // opens on the same period shown here; rangeEndDate is null outside custom-range
                // mode.
                Intent intent = FormBillFlowActivity.createIntent(getHostContext(), dateString, edtInitText, dateMode,
                                                           getDateForMode(dateMode), rangeEndDate, false,
                                                           isShareBooks, memberId);
                startActivity(intent);
            }
        });

        View deleteMember = ViewFinder.find(rootView, R.id.delete_member);
        deleteMember.setOnClickListener(this);

        View memberNameLayout = ViewFinder.find(rootView, R.id.member_name_container);
        memberNameLayout.setOnClickListener(this);

        View inRecord = ViewFinder.find(rootView, R.id.recordType_in);
        View outRecord = ViewFinder.find(rootView, R.id.recordType_out);
        inRecord.setOnClickListener(this);
        outRecord.setOnClickListener(this);

        View dateRangeTitle = ViewFinder.find(rootView, R.id.date_range_title);
        View dateRangeSel = ViewFinder.find(rootView, R.id.date_range_sel);
        View dateRangeDel = ViewFinder.find(rootView, R.id.date_range_del);
        dateRangeTitle.setOnClickListener(this);
        dateRangeSel.setOnClickListener(this);
        dateRangeDel.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passes the same class tag that bindHeader puts on its avatar request.
        Picasso.with(this).a(getClass());
    }

    /**
     * The local TextView named memberName shadows the field, so the field is reached as
     * this.memberName below.
     */
    private void bindHeader() {
        JZImageView adminImage = ViewFinder.find(rootView, R.id.icon_admin);
        JZImageView memberImage = ViewFinder.find(rootView, R.id.member_image);
        JZImageView editNameButton = ViewFinder.find(rootView, R.id.member_name_pen);
        TextView memberName = ViewFinder.find(rootView, R.id.member_name);

        // The pen is hidden when viewing yourself, matching the member_name_container click, which
        // skips renaming your own id.
        editNameButton.setVisibility(isCurrentUser(memberId) ? View.GONE : View.VISIBLE);
        // INVISIBLE rather than GONE keeps the badge's space, so the header layout does not shift
        // for non-admins.
        adminImage.setVisibility(isCurrentMemberAdmin() ? View.VISIBLE : View.INVISIBLE);
        String memberIcon = getIntent().getStringExtra(EXTRA_MEMBER_ICON);
        Picasso picasso = Picasso.with(this);
        RequestCreator creator = null;
        // An empty or null icon URL loads the placeholder drawable directly; otherwise the URL is
        // loaded with the same drawable passed to a().
        if (TextUtils.isEmpty(memberIcon)) {
            creator = picasso.load(R.drawable.ic_touxiang);
        } else {
            creator = picasso.load(memberIcon).a(R.drawable.ic_touxiang);
        }

        // Tagged with the activity class so onDestroy can refer to this request by the same tag.
        creator.tag(this.getClass()).transform(new ImageTransforms.ImageTransform()).b().into(memberImage);

        memberName.setText(this.memberName);
    }

    /**
     * Returns false when memberId is null, since equals is called on the user id.
     */
    private boolean isCurrentUser(String memberId) {
        return JZApp.getCurrentUser().getUserId().equals(memberId);
    }

    /**
     * Reads the visibility of the view with the delete_member id.
     */
    private void bindDeleteButton() {
        TextView tipsAdmin = ViewFinder.find(rootView, R.id.delete_member);
        ShareBooks curShareBook = JZApp.getCurrentUser().getUserExtra().getCurShareBooks();
        // Shown only when the signed-in user is the books admin and the viewed member is not the
        // admin, so an admin cannot remove themselves.
        tipsAdmin.setVisibility((TextUtils.equals(curShareBook.getAdminId(), JZApp.getCurrentUser().getUserId()) &&
                                 !isCurrentMemberAdmin())
                ? View.VISIBLE
                : View.GONE);
    }

    /**
     * Maps the date mode to the query's time type: mode 0 gives 1, mode 1 gives 2, mode 2 gives 3,
     * and mode 3 gives 4 with an end date. Results go to showMemberCharge on the thread set by
     * workerThreadChange.
     */
    private void loadMemberCharge() {
        int dateMode = getDateMode();
        Date dateForMode = getDateForMode(dateMode);
        Calendar startDate = Calendar.getInstance();
        Calendar endDate = null;
        // Default for the all-time case; the else branch below also nulls startDate, so that query
        // gets no start.
        int timeType = 3;
        if (dateMode == 1) {
            timeType = 2;
            startDate.setTime(dateForMode);
        } else if (dateMode == 0) {
            timeType = 1;
            startDate.setTime(dateForMode);
        } else if (dateMode == 3) {
            timeType = 4;
            startDate.setTime(rangeStartDate);
            endDate = Calendar.getInstance();
            endDate.setTime(rangeEndDate);
        } else {
            startDate = null;
        }
        String booksId = JZApp.getCurrentUser().getUserExtra().getCurShareBooks().getBooksId();
        // The flag passed is inverted against the tab: the income tab (recordType 1) sends 0 and
        // the expense tab sends 1.
        addSubscription(DataManager.getInstance()
                                  .getBillRepository()
                                  .queryMemberCharge(getHostContext().getApplicationContext(), startDate, timeType,
                                                     memberId,
                                                     recordType == 1 ? 0 : 1,
                                                     booksId, endDate)
                                  .a(JZApp.workerThreadChange())
                                  .b(new n() {
                                      @Override
                                      public void onCompleted() {

                                      }

                                      // On failure the list keeps whatever it showed before; only
                                      // a toast and a log entry are produced.
                                      @Override
                                      public void onError(Throwable e) {
                                          showToast("统计数据失败");
                                          logger.d("loadMemberCharge failed!", e);
                                      }

                                      // The repository emits an untyped object, so the result is
                                      // cast to a list of bills here.
                                      @Override
                                      public void onNext(Object o) {
                                          List<Bill> data = (List<Bill>) o;
                                          showMemberCharge(data);
                                      }
                                  }));
    }

    /**
     * Colors come from the active skin each call, so tabs follow skin changes when this method
     * reruns.
     */
    private void updateRecordTypeTabs() {
        int recordType = this.recordType;
        SkinManager sm = SkinManager.getInstance();
        ISkinResource skin = sm.getSkinResource();
        int highlightColor = skin.getColor("skin_color_text_third");
        int normalColor = skin.getColor("skin_color_text_second");

        TextView outText = ViewFinder.find(rootView, R.id.recordType_out);
        TextView inText = ViewFinder.find(rootView, R.id.recordType_in);
        View tabIndicator = ViewFinder.find(rootView, R.id.title_indicator);
        // Only one tab is highlighted, because recordType is either 0 or 1 when set by onClick.
        outText.setTextColor(recordType == 0 ? highlightColor : normalColor);
        inText.setTextColor(recordType == 1 ? highlightColor : normalColor);

        // The indicator slides by the income tab's width: 0 for expense, for example 180 px for
        // income when that tab is 180 px wide.
        int tabWidth = inText.getWidth();
        int toLeft = recordType == 1 ? tabWidth : 0;
        tabIndicator.animate().translationX(toLeft).start();
    }

    /**
     * Returns false when there are no current books, so the badge stays hidden instead of failing.
     */
    private boolean isCurrentMemberAdmin() {
        ShareBooks curShareBook = JZApp.getCurrentUser().getUserExtra().getCurShareBooks();
        if (curShareBook == null) {
            return false;
        }
        String adminId = curShareBook.getAdminId();
        return TextUtils.equals(memberId, adminId);
    }

    /**
     * Checks connectivity first and returns with a toast, so no loading indicator is shown
     * offline. On success the first member in the response is removed from the local database.
     */
    private void deleteMember() {
        if (!CalendarUtils.isNetworkConnected(this)) {
            showToast(getResources().getString(R.string.network_not_connected));
            return;
        }
        showLoading();
        String booksId = JZApp.getCurrentUser().getUserExtra().getCurShareBooks().getBooksId();
        // The invite type is sent to the server as the string "2".
        String inviteType = String.valueOf(2);
        addSubscription(JZApp.getJzNetApi()
                .removeShareBooksMember(memberId, booksId, inviteType)
                .a(JZApp.workerIOThreadChange())
                .b(new n<ApiResponse<ExitShareBooksData>>() {
                    @Override
                    public void onCompleted() {
                        // Loading is hidden on completion and on error, so each path that ends the
                        // request clears it.
                        hideLoading();
                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("deleteShareBooksMb failed->", e);
                        showToast("删除成员失败");
                        hideLoading();
                    }

                    @Override
                    public void onNext(ApiResponse<ExitShareBooksData> response) {
                        // A failed response shows the server's description and leaves the screen
                        // open.
                        if (response.isSuccess()) {
                            List<ShareBooksMember> members = response.getResult().getMembers();
                            // An empty member list ends the flow with no local change and no
                            // message.
                            if (members.size() > 0) {
                                ShareBooksMember removeMember = members.get(0);
                                removeMemberLocally(removeMember);
                            }
                        } else {
                            showToast(response.getDesc());
                        }
                    }
                }));
    }

    /**
     * Deletes the member row locally; the screen closes only when at least one row changed.
     */
    private void removeMemberLocally(ShareBooksMember removeMember) {
        String userId = JZApp.getCurrentUser().getUserId();
        addSubscription(DataManager.getInstance()
                                .getShareBooksDao()
                                .deleteMember(this, removeMember, userId)
                                .a(JZApp.workerThreadChange())
                                .b(new n() {
                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        logger.d("updateShareBooksMbLocalData failed->", e);
                                        showToast("删除成员失败");
                                    }

                                    @Override
                                    public void onNext(Object o) {
                                        Integer changes = (Integer) o;
                                        // On success it posts a books change event with null books
                                        // id and type 1, then finishes; zero changes leave the
                                        // screen open without a message.
                                        if (changes > 0) {
                                            JZApp.getEBus().post(new BooksChangeEvent(null, 1));
                                            finish();
                                        }

                                    }
                                }));

    }

    /**
     * Builds a new dialog on each call. Confirm starts deleteMember and dismisses at once, so the
     * network result is shown by that method.
     */
    private void showDeleteDialog() {
        final Dialog dialog = new Dialog(this, R.style.dialog2);
        dialog.setContentView(R.layout.view_delete_share_boobs_mb);
        Display d = getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高
        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
            // For example, a 1080 px wide display gives an 864 px dialog.
            lp.width = (int) (d.getWidth() * 0.8); // 宽度为屏幕的80%
            dialogWindow.setAttributes(lp);
        }

        TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        // Puts memberName into the confirmation title; a null name formats as the text "null".
        tvTitle.setText(String.format("您确定要删除共享帐本成员%s？", memberName));

        dialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.findViewById(R.id.dialog_sure).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                deleteMember();
                dialog.dismiss();
            }
        });
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Reuses nameDialog after the first call but resets its width, text and listeners on every
     * open.
     */
    private void showRenameDialog() {
        if (nameDialog == null) {
            nameDialog = new Dialog(this, R.style.dialog2);
            nameDialog.setContentView(R.layout.view_share_books_mbname_dialog);
        }
        Display d = getWindowManager().getDefaultDisplay(); // 获取屏幕宽、高
        Window dialogWindow = nameDialog.getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes(); // 获取对话框当前的参数值
            lp.width = (int) (d.getWidth() * 0.8); // 宽度为屏幕的80%
            dialogWindow.setAttributes(lp);
        }

        final TextView leftWords = (TextView) nameDialog.findViewById(R.id.left_words);
        final EditText editName = (EditText) nameDialog.findViewById(R.id.edit_name);
        if (!TextUtils.isEmpty(memberName)) {
            editName.setText(memberName);
            editName.setSelection(editName.length());
        }

        // Seeds the remaining-count label before any typing: a 4-character name shows 6 left, and
        // names over 10 show 0.
        if (editName.isFocusable()) {
            int nameLength = editName.getText().toString().length();
            int leftWordCount = 10 - nameLength;
            String max = String.format("剩余%s个字", leftWordCount < 0 ? 0 : leftWordCount);
            leftWords.setText(max);
        }
        editName.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // First drops every char that isSupportedChar rejects, then cuts the text to 10 chars.
            // Each setText re-enters this watcher with the new text, and setSelection keeps the
            // cursor at the end.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                boolean hasFilter = false;
                SpannableStringBuilder ssb = new SpannableStringBuilder();
                for (int i = 0, len = s.length(); i < len; i++) {
                    char c = s.charAt(i);
                    if (CalendarUtils.isSupportedChar(c)) {
                        ssb.append(c);
                    } else {
                        hasFilter = true;
                    }
                }
                if (hasFilter) {
                    showToast("不支持输入表情哦！");
                    editName.setText(ssb);
                    editName.setSelection(editName.length());
                }

                // Example: pasting 12 allowed chars keeps the first 10 and shows the limit toast.
                if (s.length() > 10) {
                    showToast("最多只能输入10个字哦！");
                    editName.setText(s.subSequence(0, 10));
                    editName.setSelection(editName.length());
                }
            }

            // Runs after each change, including the ones made by setText above, so the label
            // matches the final text.
            @Override public void afterTextChanged(Editable s) {
                int leftWordCount = 10 - s.length();
                String max = String.format("剩余%s个字", leftWordCount < 0 ? 0 : leftWordCount);
                leftWords.setText(max);
            }
        });
        nameDialog.findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                CalendarUtils.hideKeyboard(editName);
                nameDialog.dismiss();
            }
        });
        nameDialog.findViewById(R.id.dialog_sure).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                String name = editName.getText().toString();
                // An empty name keeps the dialog open with a toast; any other name is saved, then
                // the keyboard is hidden and the dialog closed.
                if (TextUtils.isEmpty(name)) {
                    showToast("请输入昵称");
                } else {
                    saveMemberName(name);
                    CalendarUtils.hideKeyboard(editName);
                    nameDialog.dismiss();
                }
            }
        });
        nameDialog.setCanceledOnTouchOutside(false);
        nameDialog.setCancelable(true);
        if (!nameDialog.isShowing()) {
            nameDialog.show();
        }
        // The key listener is set after show, and onKey handles back-key release for this dialog.
        nameDialog.setOnKeyListener(this);
        CalendarUtils.showKeyboard(editName);
    }

    /**
     * Updates the member's name in the local database for the current books. The header and
     * memberName change only when rows were affected; errors are only logged.
     */
    private void saveMemberName(final String name) {
        String userId = JZApp.getCurrentUser().getUserId();
        String booksId = JZApp.getCurrentUser().getUserExtra().getCurShareBooks().getBooksId();
        addSubscription(DataManager.getInstance()
                                .getShareBooksMemberDao()
                                .updateMemberName(this, userId, memberId, booksId, name)
                                .a(JZApp.workerThreadChange())
                                .b(new n() {
                                    @Override
                                    public void onCompleted() {

                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        logger.d("saveMemberName failed->", e);
                                    }

                                    @Override
                                    public void onNext(Object o) {
                                        Integer changes = (Integer) o;
                                        // Type 2 with the books id tells listeners a member name
                                        // changed in these books.
                                        if (changes > 0) {
                                            TextView memberNameText = ViewFinder.find(rootView, R.id.member_name);
                                            memberNameText.setText(name);
                                            memberName = name;
                                            String booksId = JZApp.getCurrentUser()
                                                    .getUserExtra()
                                                    .getCurShareBooks()
                                                    .getBooksId();
                                            JZApp.getEBus()
                                                    .post(new BooksChangeEvent(booksId, 2));
                                        }
                                    }
                                }));
    }

    /**
     * Dismisses on back-key release only.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            dialog.dismiss();
        }
        // Returns false, so the key event still goes on to the dialog's default handling.
        return false;
    }

    /**
     * Example: picking month M of year Y sets day 3, so getDateMode returns 0 and getDateForMode
     * resets the date to day 1 of month M.
     */
    @Override public void onMonthPicked(int year, int month) {
        Calendar c = Calendar.getInstance();
        // the day of month encodes the picked period: 1 all time, 2 whole year, 3 single month
        if (year == -1) {
            c.set(0, 0, 1);
        } else if (month == -1) {
            c.set(year, 0, 2);
        } else {
            c.set(year, month, 3);
        }

        // A set rangeEndDate means the custom-range views are showing and must be swapped back to
        // the picker.
        boolean dateModeChanged = rangeEndDate != null;//当从自定义变化到月的时候发生变化;

        // The range dates are cleared, so getDateMode now reads the period from
        // selectedMonthStart.
        selectedMonthStart = c.getTime();
        rangeStartDate = null;
        rangeEndDate = null;

        if (dateModeChanged) {
            updateDateRangeViews();
        }

        loadMemberCharge();
    }

    /**
     * Shows the range title and clear button when both dates are set; otherwise it shows the month
     * picker and the range select button.
     */
    private void updateDateRangeViews() {
        if (rangeStartDate != null && rangeEndDate != null) {
            ViewFinder.find(rootView, R.id.date_picker).setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.date_range_sel).setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.date_range_title).setVisibility(View.VISIBLE);
            ViewFinder.find(rootView, R.id.date_range_del).setVisibility(View.VISIBLE);
            TextView dateRangeTitle = ViewFinder.find(rootView, R.id.date_range_title);
            // Formats both ends as year-month-day with a tilde between them.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
            dateRangeTitle.setText(format.format(rangeStartDate) + " ~ " + format.format(rangeEndDate));
        } else {
            ViewFinder.find(rootView, R.id.date_picker).setVisibility(View.VISIBLE);
            ViewFinder.find(rootView, R.id.date_range_sel).setVisibility(View.VISIBLE);
            ViewFinder.find(rootView, R.id.date_range_title).setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.date_range_del).setVisibility(View.GONE);
        }
    }

    /**
     * On an empty or null result only the visibility changes, so the adapter keeps its earlier
     * items hidden behind the empty view.
     */
    private void showMemberCharge(List<Bill> data) {
        if (data == null || data.size() == 0) {
            ViewFinder.find(rootView, R.id.member_charge_list).setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.empty_list).setVisibility(View.VISIBLE);
        } else {
            ViewFinder.find(rootView, R.id.empty_list).setVisibility(View.GONE);
            ViewFinder.find(rootView, R.id.member_charge_list).setVisibility(View.VISIBLE);
        }
        if (data != null && data.size() > 0) {
            int dateMode = getDateMode();
            ArrayList<? extends ChargeItem> displayData = new ArrayList<ChargeItem>(data);
            memberChargeAdapter.setData(displayData, false);
            // Passes true only in single-month mode (mode 0).
            memberChargeAdapter.setAllMembers(dateMode == 0);
            memberChargeAdapter.setDate(getDateForMode(dateMode));
        }
    }

    /**
     * On RESULT_OK for the range request, missing extras default to firstChargeDate and now. A
     * non-positive value turns that end into null, which drops the screen out of custom-range
     * mode.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_DATE_RANGE) {
                long start = data.getLongExtra("RESULT_START_DATE", firstChargeDate.getTime());
                long end = data.getLongExtra("RESULT_END_DATE", System.currentTimeMillis());
                rangeStartDate = start > 0 ? new Date(start) : null;
                rangeEndDate = end > 0 ? new Date(end) : null;
                updateDateRangeViews();
                loadMemberCharge();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Mode 3 returns the range start and mode 2 returns selectedMonthStart, which may be null.
     * Modes 0 and 1 reset the day to 1: a whole-year pick stored on day 2 of January becomes
     * January 1.
     */
    private Date getDateForMode(int mode) {
        Date date;
        if (mode == 3) {
            date = rangeStartDate;
        } else if (mode == 2) {
            date = selectedMonthStart;
        } else {
            Calendar selectedMonth = Calendar.getInstance();
            selectedMonth.setTime(selectedMonthStart);
            selectedMonth.set(Calendar.DAY_OF_MONTH, 1);
            date = selectedMonth.getTime();
        }
        return date;
    }

    /**
     * Sets a fixed fallback date synchronously, then asks the database for this member's first
     * charge date in the current books.
     */
    private void loadFirstChargeDate() {
        if (firstChargeDate == null) {
            Calendar default1510 = Calendar.getInstance();
            default1510.set(2015, 11, 1);
            firstChargeDate = default1510.getTime();
        }
        String booksId = JZApp.getCurrentUser().getUserExtra().getCurShareBooks().getBooksId();
        addSubscription(DataManager.getInstance().getChargeDateDao()
                .queryFirstChargeDate(getHostContext(), memberId, booksId)
                .a(JZApp.workerThreadChange())
                .b(new n() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        logger.d("readFirstChargeDate failed!", e);
                    }

                    @Override
                    public void onNext(Object o) {
                        Date date = (Date) o;
                        handleFirstChargeDate(date);
                    }

                    // A null result uses today, which limits the picker to the current month. In
                    // custom-range mode the bills are reloaded.
                    private void handleFirstChargeDate(Date date) {
                        if (date == null) {
                            date = new Date();
                        }
                        firstChargeDate = date;
                        Calendar firstDate = Calendar.getInstance();
                        firstDate.setTime(firstChargeDate);
                        FormMonthPickerView pickerView = ViewFinder.find(rootView, R.id.date_picker);
                        // Limits the month picker to the year and month of the first charge.
                        pickerView.setMinDate(firstDate.get(Calendar.YEAR), firstDate.get(Calendar.MONTH));
                        if (getDateMode() == 3) {
                            loadMemberCharge();
                        }
                    }
                }));
    }

    // 0: single month, 1: whole year, 2: all time, 3: custom date range
    private int getDateMode() {
        // With no range and no pick, the mode is 2 (all time), which is the state on first open.
        int dateMode = 2;
        if (rangeStartDate != null && rangeEndDate != null) {
            dateMode = 3;
        } else if (selectedMonthStart != null) {
            Calendar selectedMonth = Calendar.getInstance();
            selectedMonth.setTime(selectedMonthStart);
            int day = selectedMonth.get(Calendar.DAY_OF_MONTH);
            // Day 1 means all time, day 2 a whole year, and any other day a single month, as
            // encoded by onMonthPicked.
            if (day == 1) {
                dateMode = 2;
            } else if (day == 2) {
                dateMode = 1;
            } else {
                dateMode = 0;
            }
        }
        return dateMode;
    }

    /**
     * Tab clicks set recordType, restyle the tabs and reload the bills. Range clicks open the
     * picker or clear the range.
     */
    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.recordType_in:
                recordType = 1;
                updateRecordTypeTabs();
                loadMemberCharge();
                break;
            case R.id.recordType_out:
                recordType = 0;
                updateRecordTypeTabs();
                loadMemberCharge();
                break;
            case R.id.date_range_sel:
                // The select button opens the picker only when no range start exists; the title
                // below always reopens it to edit the range.
                if (rangeStartDate == null) {
                    Intent dateRangePick = DataExportSegmentPickActivity.createIntent(this, firstChargeDate.getTime(), -1L,
                                                                                      "自定义时间");
                    startActivityForResult(dateRangePick, REQUEST_DATE_RANGE);
                }
                break;
            // Opens the same picker with firstChargeDate as its lower bound and -1 as the second
            // time value.
            case R.id.date_range_title:
                Intent dateRangePick = DataExportSegmentPickActivity.createIntent(this, firstChargeDate.getTime(), -1L,
                                                                                  "自定义时间");
                startActivityForResult(dateRangePick, REQUEST_DATE_RANGE);
                break;
            case R.id.date_range_del:
                // Clears the range, restores the month picker views and reruns the query.
                rangeEndDate = null;
                rangeStartDate = null;
                updateDateRangeViews();
                loadMemberCharge();
                break;
            // The dialog opens before the analytics event is logged.
            case R.id.delete_member:
                showDeleteDialog();
                Analytics.logEvent(JZApp.getAppContext(), "sb_delete_share_books_member", "共享记账-删除成员");
                break;
            case R.id.member_name_container:
                // Renaming is skipped for your own entry, matching the hidden pen in bindHeader.
                String currentUserId = JZApp.getCurrentUser().getUserId();
                if (!currentUserId.equals(memberId)) {
                    showRenameDialog();
                    Analytics.logEvent(JZApp.getAppContext(), "sb_rename_share_books_member_nickname", "共享记账-更改成员昵称");
                }
                break;
        }
    }
}
