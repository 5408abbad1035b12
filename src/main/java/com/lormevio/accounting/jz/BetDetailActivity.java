package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.lormevio.accounting.R;
import com.lormevio.accounting.data.LotteryResponse;
import com.lormevio.accounting.net.ApiResponse;

/**
 * One lottery ticket of the "share money" campaign (from ShareMoneyActivity's award list): game,
 * period, numbers, draw and winnings, from the lottery detail API.
 */
public class BetDetailActivity extends BaseActivity {

    private static final String EXTRA_PROJ_ID = "PARAM_PROJ_ID";
    private static final String EXTRA_GAME_ID = "PARAM_GAME_ID";

    /**
     * Both ids travel as string extras and are passed to getLotteryDetail unchecked. A null id
     * reaches the API as null.
     */
    public static Intent tryCreateView(Context context, String projId, String gameId) {
        Intent intent = new Intent(context, BetDetailActivity.class);
        intent.putExtra(EXTRA_PROJ_ID, projId);
        intent.putExtra(EXTRA_GAME_ID, gameId);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bet_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setTitle("投注详情");
        showProgressDialog();
        addSubscription(JZApp.getJzNetApi().getLotteryDetail(getIntent().getStringExtra(EXTRA_PROJ_ID), getIntent().getStringExtra(EXTRA_GAME_ID))
                .compose(JZApp.<ApiResponse<LotteryResponse>>workerSIOThreadChange())
                .subscribe(new Consumer<ApiResponse<LotteryResponse>>() {
                    @Override
                    public void accept(ApiResponse<LotteryResponse> response) throws Exception {
                        // The dialog is dismissed first on both the success path and the error
                        // path, so it never outlives the request.
                        dismissProgressDialog();
                        // A success flag is not enough. A missing result or missing lottery info
                        // is also treated as failure, and the server's message is shown instead of
                        // the fields.
                        if (!response.isSuccess() || response.getResult() == null || response.getResult().getLotteryInfo() == null) {
                            showToast(response.getMessage());
                            return;
                        }
                        // Fields are joined with plain string concatenation, so any null field
                        // shows as the text "null".
                        LotteryResponse.LotteryInfo info = response.getResult().getLotteryInfo();
                        ((TextView) findViewById(R.id.bet_game)).setText(info.getGameName() + " 第" + info.getPeriodId() + "期");
                        ((TextView) findViewById(R.id.bet_codes)).setText("投注号码：" + info.getCodes());
                        ((TextView) findViewById(R.id.bet_award)).setText("开奖号码：" + info.getAwardCode() + "  " + info.getAwardTime());
                        ((TextView) findViewById(R.id.bet_win)).setText(info.getWinInfo());
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) throws Exception {
                        // A failure here comes from the stream itself, such as the network, not
                        // from the server's answer. That is why the toast asks the user to check
                        // the network.
                        dismissProgressDialog();
                        logger.d("getLotteryDetail failed->", throwable);
                        showToast("读取失败，请检查网络");
                    }
                }));
    }
}
