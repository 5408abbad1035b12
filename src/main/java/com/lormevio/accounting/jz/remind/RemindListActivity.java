/*
 * Shows the current user's reminds in a list, with an empty-state view when there are none. The
 * list loads once in onCreate and reloads whenever a UserUpdateParam or RemindParam arrives on the
 * app event bus, which AddRemindActivity posts after each save or delete. The add button opens
 * AddRemindActivity for a new remind, and tapping a row opens it with that remind for editing.
 */
package com.lormevio.accounting.jz.remind;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.RemindAdapter;
import com.lormevio.accounting.db.Remind;
import com.lormevio.accounting.event.RemindParam;
import com.lormevio.accounting.event.UserUpdateParam;
import com.lormevio.accounting.jz.BaseActivity;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.EventTracker;
import com.lormevio.accounting.util.Logger2;

import java.util.ArrayList;
import java.util.List;

import static com.lormevio.accounting.adapter.ViewCache.findCachedView;

public class RemindListActivity extends BaseActivity
{
    private View rootView;
    private RemindAdapter adapter;
    private Logger2 logger = new Logger2();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remind_list);
        initViews();

        loadReminds();

        // Reloads on user changes and on any RemindParam, whatever its code, so adds, edits and
        // deletes made on other screens show up here.
        addSubscription(JZApp.getEBus().toObservable()
                .subscribe(new Consumer<Object>()
                {
                    @Override
                    public void accept(Object o)
                    {
                        if (o instanceof UserUpdateParam)
                        {
                            loadReminds();
                        } else if (o instanceof RemindParam)
                        {
                            loadReminds();
                        }
                    }
                }));
    }

    private void initViews()
    {
        rootView = findViewById(R.id.rootView);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        findViewById(R.id.remind_add).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The plain Intent has no remind extra, so AddRemindActivity creates a new one and
                // saves it to the database, since EXTRA_SAVE_REMIND defaults to true.
                startActivity(new Intent(asContext(), AddRemindActivity.class));
                EventTracker.trackEvent(JZApp.getAppContext(),"add_remind","添加提醒");
            }
        });

        ListView listView = (ListView) findViewById(R.id.remind_list);
        adapter = new RemindAdapter(this);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Positions at or past the adapter's item count are ignored.
                if (position >= adapter.getItems().size())
                {
                    return;
                }

                Remind item = (Remind) adapter.getItems().get(position);
                // The two-argument createIntent opens the remind for editing and saves the changes
                // to the database.
                startActivity(AddRemindActivity.createIntent(asContext(), item));
                EventTracker.trackEvent(JZApp.getAppContext(),"remind_detail","提醒详情");
            }
        });
    }

    /**
     * Reads the user's reminds through the DAO, drops those with operation type 2, and switches
     * threads through JZApp.workerSThreadChange before the views are updated.
     */
    private void loadReminds()
    {
        addSubscription(DaoManager2.getInstance().getRemindDao().listReminds(this, JZApp.getCurrentUser().getUserId())
                .map(new Function()
                {
                    @Override
                    public Object apply(Object o) throws Exception
                    {
                        return filterDeleted((List<Remind>) o);
                    }

                    public List<Remind> filterDeleted(List<Remind> items)
                    {
                        if (items == null)
                        {
                            return null;
                        }

                        List<Remind> newItems = new ArrayList<>(items.size());

                        for (Remind remind : items)
                        {
                            // Reminds whose operation type is 2 are left out; all others are kept
                            // in their original order.
                            if (remind.getOperationType() != 2)
                            {
                                newItems.add(remind);
                            }
                        }

                        return newItems;
                    }
                })
                .compose(JZApp.workerSThreadChange())
                .subscribe(new Consumer()
                {
                    @Override
                    public void accept(Object o) throws Exception
                    {
                        showReminds((List<Remind>) o);
                    }

                    public void showReminds(List<Remind> reminds) throws Exception
                    {
                        // A non-empty list hides the empty-state view and fills the adapter; a
                        // null or empty one shows the empty view, hides the list and leaves the
                        // adapter unchanged.
                        if (reminds != null && reminds.size() > 0)
                        {
                            findCachedView(rootView, R.id.remind_list_none).setVisibility(View.GONE);
                            findCachedView(rootView, R.id.remind_list).setVisibility(View.VISIBLE);

                            adapter.addItems(reminds, false);
                        } else
                        {
                            findCachedView(rootView, R.id.remind_list_none).setVisibility(View.VISIBLE);
                            findCachedView(rootView, R.id.remind_list).setVisibility(View.GONE);
                        }
                    }
                }));
    }
}
