/*
 * Bottom-sheet single-choice list: a RecyclerView shows the given labels, each row with a check
 * mark when it is the selected index and a divider line at its top. Picking a row marks it,
 * reports a value and label to the listener and dismisses the dialog. When a values array is
 * given, selections are translated in both directions between indices and those values; without
 * one, the index itself is the value. After each show, the sheet's height is capped at a dimension
 * resource.
 */
package com.lormevio.accounting.dialog;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;

public class AutoCycleDialog extends BottomDialog {

    private OnItemSelectedListener listener;
    /**
     * Optional value for each label, with the same length as the labels. When null, a row's value
     * is its index.
     */
    private int[] values;
    private View rootView;
    /**
     * Height cap in pixels, read once from R.dimen.bottom_dialog_max_height.
     */
    private float maxHeight;
    private OptionAdapter adapter;

    /**
     * Uses the R.array.wvAutoCycle labels with no values array, so callers receive row positions.
     */
    public AutoCycleDialog(Context context, OnItemSelectedListener listener) {
        this(context, listener, null, context.getResources().getStringArray(R.array.wvAutoCycle));
    }

    public AutoCycleDialog(Context context, OnItemSelectedListener listener, final int[] values, String[] itemText) {
        super(context);
        // Rejects missing labels, and a values array whose length differs from the labels. For
        // example, 3 labels with values {1, 7} throws, because a position indexes both arrays.
        if (itemText == null || (values != null && values.length != itemText.length)) {
            throw new IllegalArgumentException();
        }
        this.listener = listener;
        setContentView(R.layout.view_auto_account_cycle);
        rootView = findViewById(R.id.root_view);
        this.values = values;
        maxHeight = context.getResources().getDimension(R.dimen.bottom_dialog_max_height);
        RecyclerView lv = (RecyclerView) findViewById(R.id.items);
        // This final copy lets the anonymous listener below read the labels.
        final String[] finalItemText = itemText;
        adapter = new OptionAdapter(context, itemText, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (AutoCycleDialog.this.listener != null) {
                    // With values {1, 7, 30}, tapping row 2 reports 30 and that row's label; with
                    // no values array it reports 2.
                    AutoCycleDialog.this.listener.onItemSelected(values == null ? position : values[position], finalItemText[position]);
                }
                dismiss();
            }
        });
        lv.setLayoutManager(new LinearLayoutManager(context));
        lv.addItemDecoration(new RecyclerView.ItemDecoration() {
            Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
                int count = parent.getChildCount();
                // The colour is looked up by the name skin_color_divider from SkinManager on every
                // draw.
                dividerPaint.setColor(com.g.a.SkinManager.getInstance().getResources().getColor("skin_color_divider"));
                for (int i = 0; i < count; i++) {
                    View child = parent.getChildAt(i);
                    c.drawLine(parent.getPaddingLeft(),
                            child.getTop(),
                            parent.getWidth() - parent.getPaddingRight(),
                            child.getTop(),
                            dividerPaint);
                }
            }
        });
        lv.setAdapter(adapter);
        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    @Override
    public void setTitle(CharSequence title) {
        ((TextView) findViewById(R.id.title)).setText(title);
    }

    /**
     * Turns the adapter's index back into a value. With values {1, 7, 30} and index 1 it returns
     * 7; with no values array it returns the index.
     */
    public int getSelectedValue() {
        int pos = adapter.getSelectedIndex();
        return values != null ? values[pos] : pos;
    }

    @Override
    public void show() {
        // The cap is applied after super.show() so the root view is displayed and can be measured.
        super.show();
        limitHeight();
    }

    private void limitHeight() {
        // The check is posted so it runs after layout, when getHeight() reflects the list's real
        // size. A view shorter than the cap keeps its own height.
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

    /**
     * Returns null when the selected index lies outside the labels.
     */
    public String getSelectedLabel() {
        return adapter.getSelectedItem();
    }

    public void setSelectedValue(int selectedValue) {
        // Maps a value to its first matching index; with values {1, 7, 30}, passing 30 selects
        // index 2. A value that matches nothing is used as an index as given, and so is any value
        // when the values array is null.
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                if (values[i] == selectedValue) {
                    selectedValue = i;
                    break;
                }
            }
        }
        adapter.setSelectedIndex(selectedValue);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(int value, String label);
    }

    /**
     * Holds the selected index and redraws only the rows whose check mark changes.
     */
    static class OptionAdapter extends RecyclerView.Adapter<OptionAdapter.ItemViewHolder> {

        private Context context;
        private String[] items;
        private AdapterView.OnItemClickListener itemClickListener;
        /**
         * Starts at 0, so the first row is checked until another index is set.
         */
        private int selectedIndex;

        public OptionAdapter(Context context, String[] items, AdapterView.OnItemClickListener listener) {
            this.context = context;
            this.items = items;
            this.itemClickListener = listener;
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.item_bottom_dialog, parent, false);
            return new ItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ItemViewHolder holder, int position) {
            holder.titleView.setText(items[position]);
            holder.checkView.setVisibility(selectedIndex == position ? View.VISIBLE : View.GONE);
            // Reads getAdapterPosition() when the click happens, not the position at bind time, so
            // the index stays correct if rows moved after binding. The click is reported with a
            // null AdapterView and the holder's item id.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setSelectedIndex(holder.getAdapterPosition());
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(null, v, holder.getAdapterPosition(), holder.getItemId());
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return items == null ? 0 : items.length;
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        public String getSelectedItem() {
            if (items == null || selectedIndex < 0 || selectedIndex >= items.length) {
                return null;
            }
            return items[selectedIndex];
        }

        public void setSelectedIndex(int index) {
            // The old row is refreshed before the index changes and the new row after it, so one
            // check mark disappears and the other appears. An out-of-range index is stored but
            // triggers no refresh.
            if (items != null && selectedIndex >= 0 && selectedIndex < items.length) {
                notifyItemChanged(selectedIndex);
            }
            selectedIndex = index;
            if (items != null && selectedIndex >= 0 && selectedIndex < items.length) {
                notifyItemChanged(selectedIndex);
            }
        }

        static class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView titleView;
            ImageView checkView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                titleView = (TextView) itemView.findViewById(R.id.title);
                checkView = (ImageView) itemView.findViewById(R.id.check);
            }
        }
    }
}
