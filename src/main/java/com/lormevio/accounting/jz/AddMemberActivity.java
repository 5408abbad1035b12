/*
 * Runs the screen for adding or editing a member's name and colour. The member comes in through
 * the Intent in edit mode; otherwise a new one is made with a random UUID, the current user's id
 * and state 1. The name field limits length and redraws a letter preview when the first character
 * changes, and the colour grid paints an oval behind that preview. Saving writes the name and
 * colour as a six-digit hex string, updates or inserts the member, posts a MemberParam and closes
 * the screen.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.CardColorAdapter;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.event.MemberParam;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.service.MemberDao;
import com.lormevio.accounting.ui.ClearEditText;
import com.lormevio.accounting.ui.LetterDrawable;
import com.lormevio.accounting.util.AppUtils;

import java.util.UUID;

public class AddMemberActivity extends BaseActivity{

    private static final String EXTRA_MEMBER = "PARAM_MEMBER";

    /**
     * Leaving out the extra for a null member is what makes onCreate choose create mode.
     */
    public static Intent createIntent(Context context, @Nullable Member member) {
        Intent data = new Intent(context,AddMemberActivity.class);
        if (member !=null) {
            data.putExtra(EXTRA_MEMBER,member);
        }
        return data;
    }

    private boolean isEdit;
    private Member member;
    private ClearEditText nameEdit;
    private ImageView colorPreview;
    private CardColorAdapter colorAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_member);
        Member extMember = getIntent().getParcelableExtra(EXTRA_MEMBER);
        if (extMember!=null) {
            isEdit = true;
            member = extMember;
        }else {
            isEdit = false;
            member = new Member(UUID.randomUUID().toString());
            member.setUserId(JZApp.getCurrentUser().getUserId());
            member.setState(1);
        }
        initViews();
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setTitle(isEdit ? "修改成员" : "添加成员");
        colorPreview = (ImageView) findViewById(R.id.member_color);
        nameEdit = (ClearEditText) findViewById(R.id.member_name);
        nameEdit.addTextChangedListener(new TextWatcher() {
            // Remembers the first character already drawn, so the preview is rebuilt only when
            // that character changes or the text is cleared, not on every keystroke.
            Character lastFirstChar;
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Length here counts UTF-16 chars. Cutting back to 5 calls setText again, which
                // fires this watcher once more; the text is then 5 long, so it is not cut again.
                if (s.length()>5) {
                    showToast("只能输入5个字哦");
                    nameEdit.setText(s.subSequence(0, 5));
                    nameEdit.setSelection(5);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length()>0) {
                    char newFirstChar = s.charAt(0);
                    if (lastFirstChar ==null || lastFirstChar!=newFirstChar) {
                        showNamePreview(s.toString());
                        lastFirstChar = newFirstChar;
                    }
                }else if (lastFirstChar !=null){
                    showNamePreview(s.toString());
                    lastFirstChar = null;
                }
            }
        });
        // The watcher is already attached, so setting the stored name here also draws the initial
        // letter preview.
        nameEdit.setText(member.getName());
        nameEdit.setSelection(nameEdit.length());
        GridView colorList = (GridView) findViewById(R.id.member_color_list);
        colorAdapter = new CardColorAdapter(this,R.array.card_colors);
        colorList.setAdapter(colorAdapter);
        colorList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                colorAdapter.setSelectedIndex(position);
                GradientDrawable cardPlaque = new GradientDrawable();
                cardPlaque.setShape(GradientDrawable.OVAL);
                cardPlaque.setColor(colorAdapter.getSelectedColor());
                colorPreview.setBackgroundDrawable(cardPlaque);
            }
        });
        String memberColor = member.getColor();
        if (TextUtils.isEmpty(memberColor)) {
            colorAdapter.selectColor(0);
        }else {
            // A stored colour may lack the leading '#', which Color.parseColor needs; "3A7BD5",
            // for example, becomes "#3A7BD5".
            if (!memberColor.startsWith("#")) {
                memberColor = "#" + memberColor;
            }
            int colorInt = Color.parseColor(memberColor);
            colorAdapter.selectColor(colorInt);
        }
        // Simulates a click on the selected cell so the item listener paints the oval preview for
        // the starting colour, just as a user tap would.
        colorList.performItemClick(colorList, colorAdapter.getSelectedIndex(), colorAdapter.getSelectedIndex());

        findViewById(R.id.member_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveMember();
            }
        });
    }

    private void showNamePreview(String newName) {
        // The letter drawable is set as the image, so it sits on top of the coloured oval set as
        // the background.
        LetterDrawable letterDrawable = new LetterDrawable(newName,Color.WHITE);
        letterDrawable.setTextSize(AppUtils.dpToPx(this,18f));
        colorPreview.setImageDrawable(letterDrawable);
    }

    private void saveMember() {
        String memberName = nameEdit.getText().toString();
        if (TextUtils.isEmpty(memberName)) {
            nameEdit.setError("请输入成员名称");
            showToast("请输入成员名称");
            return;
        }
        member.setName(memberName);
        int restColor = colorAdapter.getSelectedColor();
        // Masking with 0xFFFFFF drops the alpha byte, and %06X pads to six digits: 0xFF3A7BD5 is
        // stored as "#3A7BD5", and 0xFF0000FF as "#0000FF".
        String memberColor = String.format("#%06X",restColor&0xFFFFFF);
        member.setColor(memberColor);
        MemberDao memberDao = DaoManager2.getInstance().getMemberDao();
        // The Integer result is not checked. Any success posts MemberParam with 1 for an edit or 0
        // for an add, then closes the screen. A failure shows the error message and keeps the
        // screen open.
        addSubscription((isEdit ? memberDao.updateMember(this,member) : memberDao.insertMember(this,member)).compose(JZApp.workerSThreadChange()).subscribe(new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onResult((Integer) o);
                    }

                    public void onResult(Integer integer) throws Exception {
                        JZApp.getEBus().post(new MemberParam(member,isEdit ? 1 : 0));
                        finish();
                    }
                }, new Consumer() {
                    @Override
                    public void accept(Object o) throws Exception {
                        onError((Throwable) o);
                    }

                    public void onError(Throwable e) throws Exception {
                        showToast("添加成员失败："+e.getMessage());
                        logger.d("addMember failed!",e);
                    }
                }));
    }
}
