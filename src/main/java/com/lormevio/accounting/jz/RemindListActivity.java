/*
 * Lists the current user's reminders and opens AddRemindActivity to add a new one or to edit a
 * tapped one. Reminders are loaded from the remind service and filtered, then shown in the
 * adapter, or an empty view is shown instead. The list is reloaded when the screen is created and
 * whenever the event bus posts an account change or a remind change.
 */
package com.lormevio.accounting.jz;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.RemindAdapter;
import com.lormevio.accounting.adapter.ViewFinder;
import com.lormevio.accounting.data.DataManager;
import com.lormevio.accounting.event.AccountChangeEvent;
import com.lormevio.accounting.event.RemindChangedEvent;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.utils.Analytics;
import com.lormevio.accounting.utils.Logger;

import rx.Subscriber;
import rx.functions.Action1;
import rx.functions.Func1;

import java.util.ArrayList;
import java.util.List;

public class RemindListActivity extends BaseActivity {

    private RemindAdapter adapter;
    private View rootView;
    private Logger log = new Logger();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remind_list);
        initViews();
        loadReminds();
        // Each matching bus event starts a new loadReminds subscription, so the list refreshes
        // after edits made on other screens.
        addSubscription(JZApp.getEBus().toObservable().g(new Action1<Object>() {
            @Override
            public void call(Object o) {
                if (o instanceof AccountChangeEvent) {
                    //账户发生变化，重新查询提醒
                    loadReminds();
                } else if (o instanceof RemindChangedEvent) {
                    loadReminds();
                }
            }
        }));
    }

    private void initViews() {
        rootView = findViewById(R.id.rootView);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        findViewById(R.id.remind_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), AddRemindActivity.class));
                Analytics.onEvent(JZApp.getAppContext(), "add_remind", "添加提醒");
            }
        });

        ListView listView = (ListView) findViewById(R.id.remind_list);
        adapter = new RemindAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions at or beyond the adapter's data size are ignored, so only real rows
                // open the edit screen.
                if (position < adapter.getData().size()) {
                    Remind remind = adapter.getData().get(position);
                    startActivity(AddRemindActivity.createIntent(getContext(), remind));
                    Analytics.onEvent(JZApp.getAppContext(), "remind_detail", "提醒详情");
                }
            }
        });
    }

    private void loadReminds() {
        // The service result is filtered, then delivered through workerThreadChange to the
        // subscriber, which updates the views.
        addSubscription(DataManager.getInstance().getRemindService().getReminds(this, JZApp.getCurrentUser()).t(new Func1<List<Remind>, List<Remind>>() {
            @Override
            public List<Remind> call(List<Remind> reminds) {
                // A null result passes through as null, and onNext then treats it like an empty
                // list.
                if (reminds == null) {
                    return null;
                }

                // 过滤掉操作类型为 2 的提醒
                List<Remind> realReminds = new ArrayList<>(reminds.size());
                // For example, reminders with operation types 0, 2 and 1 become a list of two that
                // keeps the first and third.
                for (Remind remind : reminds) {
                    if (remind.getOperationType() != 2) {
                        realReminds.add(remind);
                    }
                }
                return realReminds;
            }
        }).a(JZApp.workerThreadChange()).b(new Subscriber<List<Remind>>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable throwable) {
                // A failed load is only logged, so the views keep whatever they showed before.
                log.d("load Remind list failed!", throwable);
            }

            @Override
            public void onNext(List<Remind> reminds) {

                // A non-empty list hides the empty view and fills the adapter; null or empty shows
                // the empty view and hides the list without clearing the adapter.
                if (reminds != null && reminds.size() > 0) {
                    ViewFinder.find(rootView, R.id.remind_list_none).setVisibility(View.GONE);
                    ViewFinder.find(rootView, R.id.remind_list).setVisibility(View.VISIBLE);
                    adapter.setData(reminds, false);
                } else {
                    ViewFinder.find(rootView, R.id.remind_list_none).setVisibility(View.VISIBLE);
                    ViewFinder.find(rootView, R.id.remind_list).setVisibility(View.GONE);
                }

            }
        }));
    }
}
