/*
 * Lists book types from an insertion-ordered id-to-name map and draws each name vertically, one
 * character per line. The row whose key equals the selected id is styled differently from the
 * rest. Row positions map to map entries by walking the entry set, so the map's insertion order is
 * the row order. A tap selects that row's key, rebinds every row and posts a `MessageSource`
 * carrying the id on the app event bus.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.MessageSource;
import com.lormevio.accounting.jz.JZApp;
import com.g.a.SkinManager;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class BookTypeAdapter extends RecyclerView.Adapter<BookTypeAdapter.BookTypeViewHolder> {
    /**
     * Keys are book type ids and values are display names. The linked map keeps positions stable
     * between binds.
     */
    private LinkedHashMap<Integer, String> bookTypes = new LinkedHashMap<>();
    private Context context;
    /**
     * Starts at 0. If no entry has key 0, no row is highlighted and `getSelectedName` returns
     * null.
     */
    private int selectedId = 0;

    static class BookTypeViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView arrow;

        BookTypeViewHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.bk_title);
            arrow = (ImageView) itemView.findViewById(R.id.bk_arrow);
        }
    }

    public BookTypeAdapter(Context context) {
        this.context = context;
    }

    /**
     * A null map is ignored and the current list stays. Otherwise the contents are copied in,
     * replacing the old list.
     */
    public void setBookTypes(LinkedHashMap<Integer, String> map) {
        if (map == null) {
            return;
        }
        bookTypes.clear();
        bookTypes.putAll(map);
        notifyDataSetChanged();
    }

    public void setSelectedId(int id) {
        this.selectedId = id;
        // Every row is rebound, because any row may need to gain or lose the selected style.
        notifyItemRangeChanged(0, getItemCount());
    }

    public int getSelectedId() {
        return selectedId;
    }

    public String getSelectedName() {
        return bookTypes.get(selectedId);
    }

    /**
     * Looks up the selected name in the short-name string array and returns its index there, or -1
     * when the name is null or absent from the array.
     */
    public int getSelectedIndex() {
        String[] names = context.getResources().getStringArray(R.array.booksTypeName_short);
        return Arrays.asList(names).indexOf(getSelectedName());
    }

    @Override
    public BookTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(context).inflate(R.layout.list_add_bill_type_books, parent, false);
        final BookTypeViewHolder holder = new BookTypeViewHolder(root);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // The position is negative when the holder no longer maps to an adapter position,
                // for example while the row is being removed. Such clicks are dropped.
                if (position < 0) {
                    return;
                }
                Map.Entry<Integer, String> entry = entryAt(position);
                setSelectedId(entry.getKey());
                JZApp.getEBus().post(new MessageSource(getSelectedId()));
            }
        });
        return holder;
    }

    /**
     * Walks the entry set one step per index, so each lookup costs O(index). Indexes at or past
     * the size throw.
     */
    private Map.Entry<Integer, String> entryAt(int index) {
        if (index >= bookTypes.size()) {
            throw new IllegalArgumentException("position bigger than bookTypes size!");
        }
        Iterator<Map.Entry<Integer, String>> iter = bookTypes.entrySet().iterator();
        for (int i = 0; i < index; i++) {
            iter.next();
        }
        return iter.next();
    }

    @Override
    public void onBindViewHolder(BookTypeViewHolder holder, int position) {
        Map.Entry<Integer, String> entry = entryAt(position);
        int id = entry.getKey();
        String name = entry.getValue();
        // Puts a newline after each character and then removes the trailing one, so "日常" becomes
        // "日\n常". An empty name yields empty text.
        StringBuilder sb = new StringBuilder();
        char[] chars = name.toCharArray();
        for (char c : chars) {
            sb.append(c).append("\n");
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        holder.title.setText(sb);
        // Unselected rows get a skin-colored box with a 1px divider-colored border and a
        // transparent arrow. The selected row gets a transparent background and the arrow icon.
        if (selectedId != id) {
            GradientDrawable gd = new GradientDrawable();//创建drawable
            int color = SkinManager.getInstance().getResources().getColor("skin_color_bg_white");
            gd.setStroke(1, SkinManager.getInstance().getResources().getColor("skin_color_divider"));
            gd.setColor(color);
            holder.title.setBackgroundDrawable(gd);
            holder.arrow.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
        } else {
            holder.title.setBackgroundColor(Color.TRANSPARENT);
            holder.arrow.setImageResource(R.drawable.ic_add_bill_type_arrow);
        }
    }

    @Override
    public int getItemCount() {
        return bookTypes.size();
    }
}
