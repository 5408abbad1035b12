/*
 * Runs the screen for creating or editing a personal or shared account book: its name, its
 * two-colour gradient and its parent type. readIntent fills the mode flags and book from the
 * launch Intent, initViews fills the form and in create mode builds a new book with a random UUID,
 * and the colour and parent pickers report back through onActivityResult. Saving updates the
 * book's fields and then takes one of three paths. A personal book is inserted locally, a shared
 * book being edited is saved locally, and a new shared book is first created on the server and
 * then saved locally from the server's reply.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.ViewCache;
import com.lormevio.accounting.db.AccountBook;
import com.lormevio.accounting.db.BooksType;
import com.lormevio.accounting.db.ShareBooks;
import com.lormevio.accounting.db.ShareBooksFriendsMark;
import com.lormevio.accounting.db.ShareBooksMember;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.ShareBookEvent;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.net.data.ShareBookDetailData;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.ui.ShadowGradientDrawable;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class AddBookTypeActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Request codes that onActivityResult uses to tell a colour-picker result from a parent-picker
     * result.
     */
    private static final int REQUEST_COLOR = 17;
    private static final int REQUEST_PARENT = 18;
    private static final String EXTRA_BOOK_TYPE = "PARAM_BOOK_TYPE";
    private static final String EXTRA_IS_SHARE = "PARAM_IS_SHARE";
    private static final String EXTRA_PARENT_TYPE = "PARAM_PARENT_TYPE";

    /**
     * A null bookType opens the screen in create mode, because readIntent sets isEdit from whether
     * this extra is present. parentType is only used as the starting parent in create mode.
     */
    public static Intent createIntent(Context context, AccountBook bookType, boolean isShareBook, int parentType) {
        Intent data = new Intent(context, AddBookTypeActivity.class);
        data.putExtra(EXTRA_BOOK_TYPE, (Parcelable) bookType);
        data.putExtra(EXTRA_IS_SHARE, isShareBook);
        data.putExtra(EXTRA_PARENT_TYPE, parentType);
        return data;
    }


    private boolean isShare;
    private boolean isEdit;

    private int parentType = -1;
    private AccountBook book;
    private ShareBooksMember member;
    private ShareBooksFriendsMark friendsMark;
    private String color;
    private ClearEditText nameEdit;
    /**
     * Fallback gradient: it is used for new books and whenever previewColors cannot parse a
     * colour.
     */
    private String[] defaultColors = new String[]{"#fc6eac","#fb92bd"};
    private View container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_book_type);
        readIntent();
        // readIntent calls finish() on a book without colour or with a bad parent; stopping here
        // keeps the view setup from reading its null colour.
        if (isFinishing()) {
            return;
        }
        initViews();
    }

    /**
     * The book's colour must be non-empty, and its parent type must index booksTypeName_short.
     * Either failure shows a toast and finishes, and onCreate then skips initViews.
     */
    private void readIntent() {
        isShare = getIntent().getBooleanExtra(EXTRA_IS_SHARE, false);
        book = getIntent().getParcelableExtra(EXTRA_BOOK_TYPE);
        parentType = getIntent().getIntExtra(EXTRA_PARENT_TYPE, -1);
        // Edit mode is decided only by whether a book came with the Intent.
        isEdit = book!=null;
        if (isEdit) {
            if (TextUtils.isEmpty(book.getColor())) {
                showToast("读取账本颜色异常");
                finish();
            }
            String[] bookTypeParentName = getResources().getStringArray(R.array.booksTypeName_short);
            if (book.getParentType() < 0 || book.getParentType() >= bookTypeParentName.length) {
                showToast("读取账本父类异常");
                finish();
            }
        }
    }

    private void initViews() {
        container = findViewById(R.id.container);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (isStatusBarTintEnabled()){
            toolbar.setPadding(0, AppUtils.getStatusBarHeight(this), 0, 0);
        }
        setTitle((isEdit ? "编辑" : "添加") + (isShare ? "共享" : "个人") + "账本");
        // The click_flag indicator is shown only in create mode, where the parent row is
        // clickable.
        findViewById(R.id.click_flag).setVisibility(isEdit ? View.GONE : View.VISIBLE);
        ((TextView) findViewById(R.id.tv_tip)).setText(isShare ? R.string.tip_share_book : R.string.tip_personal_book);
        findViewById(R.id.add_modify_book).setOnClickListener(this);
        findViewById(R.id.rl_book_color).setOnClickListener(this);
        // The parent type cannot be changed on an existing book, so the row is disabled and gets
        // no listener.
        if (isEdit) {
            findViewById(R.id.rl_book_parent).setEnabled(false);
        }else {
            findViewById(R.id.rl_book_parent).setOnClickListener(this);
        }
        nameEdit = (ClearEditText) ViewCache.findCachedView(container, R.id.et_book_name);

        if (isEdit && !TextUtils.isEmpty(book.getName())) {
            nameEdit.setText(book.getName());
            nameEdit.setSelection(nameEdit.length());
        }
        // Runs before a new book is created; book is still null here in create mode. The parent
        // type is set on the new book separately a few lines below; in edit mode the book's own
        // parent type is shown.
        updateParentText(isEdit ? book.getParentType() : parentType);
        // The colour is kept as one string, "start,end" for a gradient or a single colour used for
        // both ends. For example, "#fc6eac,#fb92bd" previews from #fc6eac to #fb92bd.
        if (isEdit) {
            String typeColor = book.getColor();
            color = typeColor;
            if (typeColor.contains(",")) {
                String[] colors = typeColor.split(",");
                if (colors.length >= 2) {
                    previewColors(colors[0], colors[1]);
                }
            } else {
                previewColors(typeColor, typeColor);
            }
        } else {
            previewColors(defaultColors[0], defaultColors[1]);
            // New books start with the stored string "#fc6eac,#fb92bd".
            color = defaultColors[0].concat(",").concat(defaultColors[1]);
        }
        if (!isEdit) {
            if (isShare) {
                book = new ShareBooks(UUID.randomUUID().toString());
                ((ShareBooks) book).setAdminId(JZApp.getCurrentUserId());
                ((ShareBooks) book).setCreatorId(JZApp.getCurrentUserId());
            } else {
                book = new BooksType(UUID.randomUUID().toString());
                ((BooksType) book).setUserId(JZApp.getCurrentUserId());
            }
            book.setParentType(parentType);
        }
        // 1 marks an edit and 0 a creation; saveShareBookRemote sends this value to the server as
        // a string.
        book.setOperationType(isEdit ? 1 : 0);
    }

    /**
     * Shows the label for a parent type and, once the book exists, stores that type on the book. A
     * type outside 0 to length-1 of booksTypeName_short is shown and stored as 0. The label is
     * looked up by the type's position in booksTypeName_short_parentType, not by the type value
     * itself.
     */
    private void updateParentText(int type) {
        int[] parentTypes = getResources().getIntArray(R.array.booksTypeName_short_parentType);
        List<Integer> parentTypeList = new ArrayList<>(parentTypes.length);
        for (int parentType : parentTypes) {
            parentTypeList.add(parentType);
        }
        String[] bookTypeParentName = getResources().getStringArray(R.array.booksTypeName_short);
        if (type < 0 || type >= bookTypeParentName.length) {
            type = 0;
        }
        ((TextView) findViewById(R.id.tv_book_parent)).setText(bookTypeParentName[parentTypeList.indexOf(type)].concat("账本"));
        if (book != null) {
            book.setParentType(type);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A colour result is used only when it carries exactly two entries, which are then joined
        // into the "start,end" form.
        if (requestCode == REQUEST_COLOR && resultCode == RESULT_OK) {
            String[] colorArray = data.getStringArrayExtra("PARAM_BOOK_COLOR_ARRAY");
            if (colorArray != null && colorArray.length == 2) {
                previewColors(colorArray[0], colorArray[1]);
                color = colorArray[0]+","+colorArray[1];
            }
        }
        // A parent result without the extra falls back to type 0.
        if (requestCode == REQUEST_PARENT && resultCode == RESULT_OK) {
            updateParentText(data.getIntExtra("RESULT_PARENT_TYPE", 0));
        }
    }

    /**
     * Draws the gradient swatch with a 5dp corner radius and no shadow. If either colour fails to
     * parse (a malformed string or null), both ends switch to the default pair, so the swatch
     * never mixes a chosen colour with a default.
     */
    public void previewColors(String color0, String color1) {
        int startColor;
        int endColor;
        try {
            startColor = Color.parseColor(color0);
            endColor = Color.parseColor(color1);
        } catch (Exception e) {
            startColor = Color.parseColor(defaultColors[0]);
            endColor = Color.parseColor(defaultColors[1]);
            logger.d("addBookType parseColor failed! ", e);
        }
        final ImageView ivColor = (ImageView) ViewCache.findCachedView(container, R.id.iv_book_color);
        // The swatch view is drawn with a software layer rather than hardware acceleration.
        ivColor.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        ShadowGradientDrawable shadowDrawable = new ShadowGradientDrawable(asContext(), startColor, endColor,false);
        shadowDrawable.setShadowSize(0);
        shadowDrawable.setCornerRadius(AppUtils.dpToPx(this, 5f));
        ivColor.setImageDrawable(shadowDrawable);
    }

    /**
     * Checks the name first: it must be non-empty, and the AppUtils.countCodePoints result must be
     * at most 5. Then it copies the name and colour onto the book and sends it down one of the
     * save paths. Each path dismisses the progress dialog shown here.
     */
    private void save() {
        if (TextUtils.isEmpty(nameEdit.getText().toString())){
            showToast("请输入账本名称");
            return;
        }
        if (AppUtils.countCodePoints(nameEdit.getText())>5) {
            showToastResId(R.string.book_name_length_limit_tost);
            return;
        }
        showProgressDialog();
        book.setName(nameEdit.getText().toString());
        book.setColor(color);
        // Only shared books are stamped with an update time, which saveShareBookRemote formats for
        // the server.
        if (isShare) {
            book.setUpdateTime(new Date());
            if (isEdit) {
                saveShareBookLocal();
                EventTracker.onEvent(JZApp.getAppContext(),"edit_share_books","编辑共享账本");
            } else {
                //发送请求
                saveShareBookRemote();
                EventTracker.onEvent(JZApp.getAppContext(),"new_share_books","新建共享账本");
            }
        } else {
            saveBookType();
        }
    }

    /**
     * Without a network connection this returns at once, before any request, and closes the dialog
     * so the form can be used again.
     */
    private void saveShareBookRemote() {
        if (!AppUtils.isNetworkAvailable(this)) {
            dismissProgressDialog();
            showToastResId(R.string.network_not_connected);
            return;
        }
        ShareBooks booksType = (ShareBooks) book;
        // Update time is sent with millisecond precision in the form yyyy-MM-dd HH:mm:ss.SSS.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",Locale.CHINA);
        addSubscription(JZApp.getJzNetApi().addShareBook(booksType.getCreatorId(), booksType.getName(), booksType.getColor(), String.valueOf(booksType.getParentType()),
                dateFormat.format(booksType.getUpdateTime()), String.valueOf(booksType.getOperationType())).compose(JZApp.workerSIOThreadChange())
                .subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onResponse((ApiResponse) o);
                    }

                    public void onResponse(ApiResponse<ShareBookDetailData> response) throws Exception {
                        // A code of 1 means success. The book, members and friends marks must all
                        // be present; otherwise creation stops with a toast.
                        if (response.getCode() ==1){
                            ShareBookDetailData detailData = response.getResult();
                            List<ShareBooksMember> members =detailData.getShareBooksMembers();
                            List<ShareBooksFriendsMark> friendsMarks = detailData.getShareBooksFriendsMarks();
                            if (detailData.getShareBooks()==null || members ==null || friendsMarks ==null){
                                dismissProgressDialog();
                                showToast("返回数据异常");
                                return;
                            }
                            // The server's ShareBooks replaces the locally built book, so the
                            // local save and the posted event use the server's record. Only the
                            // first member and the first friends mark are kept.
                            book = detailData.getShareBooks();
                            if (members.size()>0) {
                                member = members.get(0);
                            }
                            if (friendsMarks.size()>0) {
                                friendsMark =friendsMarks.get(0);
                            }
                            saveShareBookLocal();
                        }else {
                            dismissProgressDialog();
                            showToast("创建失败: "+response.getDesc());
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onError((Throwable) o);
                    }

                    public void onError(Throwable e) throws Exception {
                        showToast("请求失败! ");
                        logger.d("request addSharebook failed! ",e);
                        dismissProgressDialog();
                    }
                }));
    }

    /**
     * Used both after a successful server create and directly when editing a shared book. In the
     * edit case member and friendsMark have not been set, since only the server response assigns
     * them. A result of 0 is reported as a duplicate book name; any other value posts a
     * ShareBookEvent, closes the screen and schedules a delayed sync.
     */
    private void saveShareBookLocal() {
        User user = JZApp.getCurrentUser();
        addSubscription(DaoManager2.getInstance().getShareBooksDao().createShareBook(this,user, (ShareBooks) book,member,friendsMark)
                .compose(JZApp.workerSThreadChange()).subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onResult((Integer) o);
                    }

                    public void onResult(Integer rc) throws Exception {
                        dismissProgressDialog();
                        if (rc == 0) {
                            showToast("已存在同名的账本");
                        } else {
                            JZApp.getEBus().post(new ShareBookEvent(book, 6, isShare));
                            finish();
                            JZApp.doDelaySync();
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onError((Throwable) o);
                    }

                    public void onError(Throwable throwable) throws Exception {
                        dismissProgressDialog();
                        showToast("保存账本失败！");
                        logger.d("addOrModifyShareBooks failed！", throwable);
                    }
                }));
    }

    /**
     * Personal-book counterpart of saveShareBookLocal: it inserts the book, with the same handling
     * of a duplicate name (result 0), the event, finish and the delayed sync.
     */
    private void saveBookType() {
        addSubscription(DaoManager2.getInstance().getBooksTypeDao().insertBooksType(this, (BooksType) book)
                .compose(JZApp.workerSThreadChange()).subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onResult((Integer) o);
                    }

                    public void onResult(Integer rc) throws Exception {
                        dismissProgressDialog();
                        if (rc == 0) {
                            showToast("已存在同名的账本");
                        } else {
                            JZApp.getEBus().post(new ShareBookEvent(book, 6, isShare));
                            finish();
                            JZApp.doDelaySync();
                        }
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onError((Throwable) o);
                    }

                    public void onError(Throwable throwable) throws Exception {
                        dismissProgressDialog();
                        showToast("保存账本失败！");
                        logger.d("addOrModifyBookType failed！", throwable);
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_modify_book:
                save();
                break;
            case R.id.rl_book_color:
                // The colour picker receives the current name and the current "start,end" colour
                // string so it can show them.
                startActivityForResult(ColorCardListActivity.createIntent(this, nameEdit.getText().toString(), color), REQUEST_COLOR);
                break;
            case R.id.rl_book_parent:
                // Reached only in create mode, where this row has a listener. It passes the book's
                // current parent type so the list can start from it.
                startActivityForResult(BooksParentListActivity.newIntent(this,book.getParentType(),isShare,true),REQUEST_PARENT);
                break;
        }
    }
}
