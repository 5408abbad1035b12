/*
 * Shows the palette from the `type_colors` integer array as rounded swatches. The selected swatch
 * is drawn without padding, so it fills its cell while the others sit inset. Colors are compared
 * with the alpha byte forced to opaque, so a palette entry or a requested color matches regardless
 * of its alpha. Tapping a swatch selects it, rebinds the old and new cells and posts a
 * `ColorChangedEvent`.
 */
package com.lormevio.accounting.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.event.ColorChangedEvent;
import com.lormevio.accounting.jz.JZApp;
import com.lormevio.accounting.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class ColorPickerAdapter extends RecyclerView.Adapter<ColorPickerAdapter.ColorViewHolder> {
    private final List<Integer> colors;
    private final Context context;
    /**
     * The paddings and the corner radius are converted from dp to pixels once here and reused on
     * every bind.
     */
    private final int horizontalPadding;
    private final int verticalPadding;
    private final int cornerRadius;

    /**
     * -1 has every bit set, so it equals an opaque white palette entry if the palette has one.
     */
    private int selectedColor = -1;

    static class ColorViewHolder extends RecyclerView.ViewHolder {
        final ImageView swatch;

        ColorViewHolder(View itemView) {
            super(itemView);
            swatch = (ImageView) itemView.findViewById(R.id.color_item);
        }
    }

    public ColorPickerAdapter(final Context context) {
        this.context = context;
        this.horizontalPadding = AppUtils.dpToPx(context, 5f);
        this.verticalPadding = AppUtils.dpToPx(context, 3f);
        this.cornerRadius = AppUtils.dpToPx(context, 4f);

        int[] colors = context.getResources().getIntArray(R.array.type_colors);
        this.colors = new ArrayList<>(colors.length);
        for (int color : colors) {
            this.colors.add(color);
        }
    }

    /**
     * Both indices are looked up before the field changes, so the previously selected cell and the
     * newly selected cell are each rebound once.
     */
    public void setSelectedColor(int color) {
        int lastIndex = indexOfColor(selectedColor);
        int curIndex = indexOfColor(color);
        // Stored with alpha forced to opaque: 0x00ff0000 becomes 0xffff0000. This makes the plain
        // equality check in `onBindViewHolder` match palette entries that carry another alpha.
        selectedColor = color | 0xff000000;
        notifyItemChanged(lastIndex);
        notifyItemChanged(curIndex);
    }

    public int getSelectedColor() {
        return selectedColor;
    }

    private int indexOfColor(int color) {
        for (int i = 0, cnt = colors.size(); i < cnt; i++) {
            int c = colors.get(i);
            // Alpha is ignored on both sides, so 0x80ff0000 and 0xffff0000 count as the same
            // color.
            if ((c | 0xff000000) == (color | 0xff000000)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public ColorViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater.from(context).inflate(R.layout.list_add_bill_type_colors, parent, false);
        final ColorViewHolder holder = new ColorViewHolder(root);
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position < 0) {
                    return;
                }
                setSelectedColor(colors.get(position));
                JZApp.getEBus().post(new ColorChangedEvent());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ColorViewHolder holder, int position) {
        int color = colors.get(position);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(cornerRadius);
        holder.swatch.setImageDrawable(drawable);

        // `selectedColor` is already opaque, so only the palette entry needs its alpha forced
        // here.
        if ((color | 0xff000000) == selectedColor) {
            holder.swatch.setPadding(0, 0, 0, 0);
        } else {
            holder.swatch.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        }
    }

    @Override
    public int getItemCount() {
        return colors.size();
    }
}
