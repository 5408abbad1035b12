/*
 * Lets the user pick a two-colour gradient for a book from a fixed grid of preset pairs and
 * returns the choice to the caller. The book name is shown one character per line beside a preview
 * card drawn from the book's current pair. The grid enlarges the matching preset, or the first one
 * when nothing matches. Tapping a card updates the preview, puts the chosen pair in the result
 * under EXTRA_BOOK_COLOR_ARRAY and closes the screen at once.
 */
package com.lormevio.accounting.jz;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.SimpleListAdapter;
import com.lormevio.accounting.ui.ShadowGradientDrawable;
import com.lormevio.accounting.util.AppUtils;
import com.lormevio.accounting.util.EventTracker;

import java.util.ArrayList;
import java.util.List;

public class ColorCardListActivity extends BaseActivity {

    /**
     * Public so the caller can read the two-element colour array out of the result intent.
     */
    public static final String EXTRA_BOOK_COLOR_ARRAY = "PARAM_BOOK_COLOR_ARRAY";
    private static final String EXTRA_BOOK_NAME = "PARAM_BOOK_NAME";
    private static final String EXTRA_BOOK_COLOR = "PARAM_BOOK_COLOR";

    /**
     * Each entry is the first and second colour of a gradient as a #rrggbb string for
     * Color.parseColor; the grid shows them in this order, and positions index straight into it.
     */
    private static String[][] COLOR_PAIRS = new String[][]{
            {"#fc6eac", "#fb92bd"},
            {"#f96566", "#ff8989"},
            {"#7c91f8", "#9fb0fc"},
            {"#7fb4f1", "#8ddcf0"},
            {"#39d4da", "#7fe8e0"},
            {"#55d696", "#9be2a1"},
            {"#f9b656", "#f7cf70"},
            {"#fc8258", "#feb473"},
            {"#bfaa37", "#e8d785"},
            {"#8d79ff", "#afabff"},
            {"#c260e3", "#e8a8fe"},
            {"#4ea2ff", "#84befd"}
    };

    /**
     * bookColor is read as two colours joined by a comma; see setupViews for the fallback.
     */
    public static Intent createIntent(Context context, String bookName, String bookColor) {
        Intent intent = new Intent(context, ColorCardListActivity.class);
        intent.putExtra(EXTRA_BOOK_NAME, bookName);
        intent.putExtra(EXTRA_BOOK_COLOR, bookColor);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_color_card_list);
        Intent intent = getIntent();
        String bookName = intent.getStringExtra(EXTRA_BOOK_NAME);
        String bookColor = intent.getStringExtra(EXTRA_BOOK_COLOR);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        setupViews(bookName, bookColor);
    }

    private void setupViews(String bookName, String bookColor) {
        //book name
        if (!TextUtils.isEmpty(bookName)) {
            // The newline goes before every character except the first, so a three-character name
            // becomes three stacked lines.
            char[] chars = bookName.toCharArray();
            StringBuilder sb = new StringBuilder();
            for (char c : chars) {
                if (sb.length() > 0) {
                    sb.append("\n");
                }
                sb.append(c);
            }
            TextView tv = (TextView) findViewById(R.id.tv_book_name);
            tv.setText(sb);
        }
        //book color
        String bookColor0 = null, bookColor1 = null;
        // The book colour is expected as "c0,c1". A missing or comma-free value falls back to the
        // first pair. Only the first two parts are used, and a value such as "c0," that splits to
        // one element also falls back to the first pair.
        String[] bookColors = TextUtils.isEmpty(bookColor) ? new String[0] : bookColor.split(",");
        if (bookColors.length > 1) {
            bookColor0 = bookColors[0];
            bookColor1 = bookColors[1];
        } else {
            bookColor0 = COLOR_PAIRS[0][0];
            bookColor1 = COLOR_PAIRS[0][1];
        }
        showColorPreview(bookColor0, bookColor1);
        GridView gridView = (GridView) findViewById(R.id.color_grid);
        final ColorCardAdapter adapter = new ColorCardAdapter(this);
        gridView.setAdapter(adapter);
        // If the pair is not one of the presets, selectedIndex stays at 0, so the first card is
        // still enlarged.
        adapter.setSelectedColor(bookColor0, bookColor1);
        //处理点击选中颜色事件
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                adapter.setSelectedIndex(position);
                // Reads back the pair at the index just set, which is the tapped card.
                String[] colors = (String[]) adapter.getItems().get(adapter.getSelectedIndex());
                showColorPreview(colors[0], colors[1]);
                Intent data = new Intent();
                data.putExtra(EXTRA_BOOK_COLOR_ARRAY, colors);
                setResult(Activity.RESULT_OK, data);
                finish();
                // finish() only schedules the close, so this tracking call still runs after it.
                EventTracker.trackEvent(JZApp.getAppContext(), "sb_create_share_book_bookcolor", "共享记账-新建账本颜色");
            }
        });
    }

    private void showColorPreview(String color1, String color2) {
        ImageView iv = (ImageView) findViewById(R.id.iv_book_color);
        iv.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        ShadowGradientDrawable d = new ShadowGradientDrawable(this, Color.parseColor(color1), Color.parseColor(color2), false, true);
        // No shadow on the preview, unlike the 4dp shadow on each grid card.
        d.setShadowSize(AppUtils.dip2px(this, 0));
        iv.setBackgroundDrawable(d);
    }

    /**
     * Grid adapter over COLOR_PAIRS that scales the selected card up by 10%; selectedIndex starts
     * at 0.
     */
    static class ColorCardAdapter extends SimpleListAdapter {

        private int selectedIndex = 0;

        public ColorCardAdapter(Context ctx) {
            super(ctx);
            List<String[]> simples = new ArrayList<>(COLOR_PAIRS.length);
            for (String[] c : COLOR_PAIRS) {
                simples.add(c);
            }
            addItems(simples, false);
        }

        /**
         * Both colours must match by exact, case-sensitive string. E.g. "#FC6EAC" and "#FB92BD" do
         * not match the first pair, so the previous index is kept.
         */
        public void setSelectedColor(String color1, String color2) {
            int index = 0;
            for (String[] cs : COLOR_PAIRS) {
                if (cs[0].equals(color1) && cs[1].equals(color2)) {
                    setSelectedIndex(index);
                    break;
                }
                index += 1;
            }
        }

        private void setSelectedIndex(int position) {
            selectedIndex = position;
            // notifyDataSetChanged rebinds the visible cards so the enlarged state moves to the
            // new index.
            notifyDataSetChanged();
        }

        private int getSelectedIndex() {
            return selectedIndex;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Views are recycled, so every bind must reset the scale; the else branch shrinks a
            // card that was enlarged earlier back to 1.
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.view_account_item_color_card, parent, false);
            }
            ImageView cardImg = (ImageView) convertView.findViewById(R.id.card_img);
            cardImg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            //background
            String[] colors = (String[]) getItems().get(position);
            ShadowGradientDrawable d = new ShadowGradientDrawable(getContext(), Color.parseColor(colors[0]), Color.parseColor(colors[1]), false);
            d.setShadowSize(AppUtils.dip2px(getContext(), 4));
            cardImg.setBackgroundDrawable(d);
            if (selectedIndex == position) {
                ViewCompat.animate(cardImg).scaleX(1.1f).scaleY(1.1F).start();
            } else {
                ViewCompat.animate(cardImg).scaleX(1F).scaleY(1F).start();
            }
            return convertView;
        }
    }
}
