package com.lormevio.accounting.jz;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.MineMenuAdapter;
import com.lormevio.accounting.data.AccountSummary;
import com.lormevio.accounting.db.User;
import com.lormevio.accounting.event.UserUpdateParam;
import com.lormevio.accounting.jz.setup.SetupMoreActivity;
import com.lormevio.accounting.jz.setup.UserAccountActivity;
import com.lormevio.accounting.net.ApiResponse;
import com.lormevio.accounting.util.AppUtils;
import com.g.a.SkinManager;

/**
 * MainActivity's fourth tab [我]: the user header, the settings entry and the menu of
 * adapter.MineMenuAdapter.
 */
public class MineFragment extends BaseFragment implements View.OnClickListener {

    private View rootView;
    private MineMenuAdapter menuAdapter;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_mine, container, false);
        ListView menuList = (ListView) rootView.findViewById(R.id.mine_menu_list);
        menuAdapter = new MineMenuAdapter(getContext(), SkinManager.getInstance().isSkinApplied());
        menuList.setAdapter(menuAdapter);
        rootView.findViewById(R.id.mine_header).setOnClickListener(this);
        rootView.findViewById(R.id.mine_setup).setOnClickListener(this);
        // Each event posted after application start arrives on the main thread, so init can update
        // views directly.
        addDisposable(JZApp.getEBus().toObservable().subscribe(new Consumer<Object>() {
            @Override
            public void accept(Object o) throws Exception {
                // The header follows the current user (login, logout, profile changes).
                if (o instanceof UserUpdateParam) {
                    init();
                }
            }
        }));
        init();
        return rootView;
    }

    @Override
    protected void init() {
        // Does nothing until onCreateView has inflated the view.
        if (rootView == null) return;
        // Loads the user if none is in memory, which blocks the main thread for that read.
        User user = JZApp.getCurrentUser();
        TextView nameView = (TextView) rootView.findViewById(R.id.mine_user_name);
        if (user.isUserRegistered()) {
            // Nickname first, falling back to the mobile number when the nickname is null or
            // empty.
            String name = !TextUtils.isEmpty(user.getNickName()) ? user.getNickName() : user.getMobileNo();
            nameView.setText(name);
        } else {
            nameView.setText("点击登录");
        }
        // Re-read on every init, so a skin change shows on the next user event.
        menuAdapter.setUseSkinColor(SkinManager.getInstance().isSkinApplied());
        loadWallet(user);
    }

    /**
     * The wallet row shows the balance for a registered user when the network is up; otherwise the
     * adapter keeps its placeholder row.
     */
    private void loadWallet(User user) {
        // No request is made for an unregistered user or when offline, so the wallet row keeps
        // what it last showed.
        if (!user.isUserRegistered() || !AppUtils.isNetworkAvailable(getContext())) return;
        addDisposable(JZApp.getJzNetApi().getWalletMainPage()
                .compose(JZApp.<ApiResponse<AccountSummary>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<AccountSummary>>() {
                    @Override
                    public void accept(ApiResponse<AccountSummary> response) throws Exception {
                        // The whole response is handed over, including unsuccessful ones. The
                        // adapter decides what the row shows.
                        if (menuAdapter != null) menuAdapter.updateWalletItem(response);
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                    }
                }));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mine_header:
                // Registered users open their account page. Everyone else goes to phone login.
                if (JZApp.getCurrentUser().isUserRegistered()) {
                    startActivity(new Intent(getContext(), UserAccountActivity.class));
                } else {
                    startActivity(LoginsActivity.createPhoneIntent(getContext(), null, 0));
                }
                break;
            case R.id.mine_setup:
                startActivity(new Intent(getContext(), SetupMoreActivity.class));
                break;
        }
    }
}
