/*
 * Shows past search strings, each with a delete button. Pressing delete logs a tracking event,
 * removes the entry from the adapter's list and refreshes it, and posts a SearchParam with code 2
 * and the entry on the app event bus. It then deletes the entry from the database with no result
 * or error handling.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.db.SearchHistory;
import com.lormevio.accounting.event.SearchParam;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.service.DaoManager2;
import com.lormevio.accounting.util.EventTracker;

public class SearchHistoryAdapter extends SimpleListAdapter<SearchHistory> {


    public SearchHistoryAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView == null){
            convertView = getInflater().inflate(R.layout.list_search_history,parent,false);
        }

        TextView textView = (TextView) ViewCache.findCachedView(convertView,R.id.history_text);
        ImageView delete = (ImageView) ViewCache.findCachedView(convertView,R.id.history_delete);
        final SearchHistory history = getItems().get(position);

        textView.setText(history.getSearchStr());

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.onEvent(getContext(),"search_delete_history","删除历史搜索词");
                removeHistory(history);
            }
        });

        return convertView;
    }

    /**
     * The row leaves the screen before the database delete runs, and that delete is subscribed
     * without callbacks. A failed delete is therefore not reported, and the list is not restored.
     */
    private void removeHistory(SearchHistory history){

        getItems().remove(history);
        notifyDataSetChanged();

        JZApp.getEBus().post(new SearchParam(2,history));
        DaoManager2.getInstance().getSearchHistoryDao().deleteSearchEntry(getContext(),history)
                .compose(JZApp.workerSThreadChange()).subscribe();
    }
}
