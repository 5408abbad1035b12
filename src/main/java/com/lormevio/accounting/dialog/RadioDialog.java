/*
 * Bottom-sheet single-choice list built on a ListView. setItems fills the adapter, and the
 * selected index shows a check image on its row. Tapping a row selects it, reports the position
 * and dismisses the dialog; the selection can also be set by index or by matching text before
 * showing. The root view's height is capped at a dimension resource, checked after show and again
 * after new items arrive.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.SimpleListAdapter;
import com.lormevio.accounting.ui.JZImageView;

import java.util.List;

public class RadioDialog extends BottomDialog {

    private OnRadioSelectedListener listener;
    /**
     * Height cap in pixels, read once from R.dimen.bottom_dialog_max_height.
     */
    private float maxHeight;
    private View rootView;
    private RadioAdapter adapter;

    public RadioDialog(Context context, OnRadioSelectedListener listener) {
        super(context);
        this.listener = listener;
        setContentView(R.layout.dialog_bottom_radio);
        rootView = findViewById(R.id.root_view);
        maxHeight = context.getResources().getDimension(R.dimen.bottom_dialog_max_height);
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        ListView lv = (ListView) findViewById(R.id.list);
        adapter = new RadioAdapter(context);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped row is marked before the listener runs, so getSelectedIndex inside
                // the callback returns the new position. The listener must be non-null.
                setSelectedIndex(position);
                RadioDialog.this.listener.onRadioSelected(position);
                dismiss();
            }
        });
    }

    public void setTitleText(String text) {
        ((TextView) findViewById(R.id.title)).setText(text);
    }

    @Override
    public void show() {
        super.show();
        limitHeight();
    }

    private void limitHeight() {
        // Posted so the height is read after layout. Only an oversized view shrinks; the cap is
        // never lifted, so a capped view stays at that height even when the items shrink.
        rootView.post(new Runnable() {
            @Override
            public void run() {
                if (rootView.getHeight() > maxHeight) {
                    ViewGroup.LayoutParams lp = rootView.getLayoutParams();
                    lp.height = (int) maxHeight;
                    rootView.setLayoutParams(lp);
                }
            }
        });
    }

    public void setItems(List<String> items) {
        // addItems receives false. The cap is checked again because the list's height may change
        // with the new items.
        adapter.addItems(items, false);
        limitHeight();
    }

    public void selectByText(String text) {
        // Selects the first item equal to the text, and TextUtils.equals treats two nulls as
        // equal. With no match, the selection stays as it was.
        List<String> items = adapter.getItems();
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(text, items.get(i))) {
                setSelectedIndex(i);
                break;
            }
        }
    }

    public void setSelectedIndex(int index) {
        adapter.setSelectedIndex(index);
    }

    public int getSelectedIndex() {
        // Read straight from the adapter's field, which starts at 0.
        return adapter.selectedIndex;
    }

    public interface OnRadioSelectedListener {
        void onRadioSelected(int position);
    }

    /**
     * Keeps the selected position and redraws every row whenever it changes.
     */
    static class RadioAdapter extends SimpleListAdapter<String> {

        private int selectedIndex;

        public RadioAdapter(Context context) {
            super(context);
        }

        public void setSelectedIndex(int index) {
            selectedIndex = index;
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the ListView offers one, and inflates a new row only when
            // none is offered. Both child views are looked up again on every call.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.view_bottom_radio_item, parent, false);
            }
            TextView itemText = (TextView) convertView.findViewById(R.id.item_text);
            JZImageView radioImage = (JZImageView) convertView.findViewById(R.id.item_sel);
            itemText.setText(getItems().get(position));
            radioImage.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);
            return convertView;
        }
    }
}
