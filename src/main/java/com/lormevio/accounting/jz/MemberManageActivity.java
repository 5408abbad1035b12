/*
 * Shows the book's members in a RecyclerView and switches the adapter between mode 0 and mode 1.
 * The member_edit button, the back key and onStop all change the mode. The list comes from the
 * member DAO for the current user and is reloaded when bus events arrive. Leaving mode 1 through
 * the button or the back key posts MemberParam(4), and the button's label follows the mode.
 */
package com.lormevio.accounting.jz;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.MemberManageAdapter;
import com.lormevio.accounting.event.MemberParam;
import com.lormevio.accounting.event.UserUpdateParam;
import com.lormevio.accounting.db.Member;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.Logger2;

import java.util.List;

public class MemberManageActivity extends BaseActivity implements View.OnClickListener {

    private MemberManageAdapter memberAdapter;

    private Logger2 defaultTagLogger = new Logger2();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_manage);
        // Must run first so that memberAdapter exists before loadMembers and the bus callbacks use
        // it.
        initViews();
        // Loads the member list into the adapter. It is called again to
        // refresh the list.
        loadMembers();
        // A UserUpdateParam always reloads. A MemberParam reloads only when it carries a member.
        // Position 3 sets the button to its mode-1 label without changing the adapter's mode
        // itself.
        addSubscription(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object param) {
                if (param instanceof UserUpdateParam) {
                    loadMembers();
                    return;
                }
                if (param instanceof MemberParam) {
                    MemberParam memberParam = (MemberParam) param;
                    if (memberParam.member != null) {
                        loadMembers();
                    }
                    if (memberParam.position == 3) {
                        TextView member = (TextView) findViewById(R.id.member_edit);
                        member.setText("完成");
                    }
                }
            }
        }));
    }

    private void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        findViewById(R.id.member_edit).setOnClickListener(this);
        RecyclerView memberList = (RecyclerView) findViewById(R.id.member_list);
        memberAdapter = new MemberManageAdapter(memberList);
        memberList.setLayoutManager(new LinearLayoutManager(this));
        memberList.setAdapter(memberAdapter);
    }

    @Override
    public void onBackPressed() {
        // In mode 1 the back key leaves edit mode and keeps the activity open; only a second press
        // closes it.
        if (memberAdapter.getMode() == 1) {
            memberAdapter.setMode(0, -1);
            JZApp.getEBus().post(new MemberParam(4));
            ((TextView) findViewById(R.id.member_edit)).setText("编辑");
            return;
        }
        super.onBackPressed();
    }

    /**
     * Queries by the current user's id, and the results go through JZApp's thread transformer. A
     * failure shows a toast with the error message and is logged.
     */
    private void loadMembers() {
        addSubscription(DaoManager2.getInstance().getMemberDao().listMembersByBook(this, JZApp.getCurrentUser().getUserId())
                .compose(JZApp.<List<Member>>workerSThreadChange()).subscribe(new Consumer<List<Member>>() {
            @Override
            public void accept(List<Member> memberList) throws Exception {
                memberAdapter.addItems(memberList, false);
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) throws Exception {
                showToast("读取成员列表失败！" + throwable.getMessage());
                defaultTagLogger.d("loadMemberList failed!", throwable);
            }
        }));
    }

    /**
     * Resets the label and the mode when the activity stops, but unlike the back key and onClick
     * it posts no MemberParam(4).
     */
    @Override
    protected void onStop() {
        super.onStop();
        ((TextView) findViewById(R.id.member_edit)).setText("编辑");
        memberAdapter.setMode(0, -1);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.member_edit) {
            TextView editView = (TextView) v;
            // Toggles the mode: 1 goes to 0, with the label reset and MemberParam(4) posted; any
            // other mode goes to 1 and the label changes.
            if (memberAdapter.getMode() == 1) {
                editView.setText("编辑");
                memberAdapter.setMode(0, -1);
                JZApp.getEBus().post(new MemberParam(4));
            } else {
                memberAdapter.setMode(1, -1);
                editView.setText("完成");
            }
        }
    }

}
