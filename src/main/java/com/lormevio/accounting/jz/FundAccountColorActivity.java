/*
 * Lets the user choose a two-colour gradient for a fund account: it shows the account's name and a
 * money string from the Intent on a card preview, highlights the matching pair in a grid of twelve
 * presets, and repaints the preview when another pair is tapped. Choices are written into the
 * FundAccount taken from the Intent. OK returns that object under EXTRA_FUND_ACCOUNT with
 * RESULT_OK, and leaving any other way sets no result in this class.
 */
package com.lormevio.accounting.jz;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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
import com.lormevio.accounting.db.FundAccount;
import com.lormevio.accounting.util.CalendarUtils;
import com.lormevio.accounting.ui.CardGradientDrawable;

import java.util.ArrayList;
import java.util.List;

public class FundAccountColorActivity extends BaseActivity {
    public static final String EXTRA_FUND_ACCOUNT = "PARAM_FUND_ACCOUNT";
    private static final String EXTRA_ACCOUNT_MONEY = "PARAM_ACCOUNT_MONEY";
    private FundAccount fundAccount;
    /**
     * Fallback pair used when the account has no start or end colour; it equals the first preset,
     * so such an account opens with index 0 highlighted.
     */
    private String[] defaultColors = {"#fc6eac", "#fb92bd"};

    /**
     * money is display text only; it is shown as given and never parsed.
     */
    public static Intent newIntent(Context context, String money, FundAccount account) {
        Intent intent = new Intent(context, FundAccountColorActivity.class);
        intent.putExtra(EXTRA_ACCOUNT_MONEY, money);
        intent.putExtra(EXTRA_FUND_ACCOUNT, account);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fund_account_color);
        fundAccount = getIntent().getParcelableExtra(EXTRA_FUND_ACCOUNT);
        // Without an account there is nothing to edit, so the screen closes before any view is
        // touched.
        if (fundAccount == null) {
            finish();
            return;
        }
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        TextView name = (TextView) findViewById(R.id.account_name);
        TextView money = (TextView) findViewById(R.id.account_money);
        name.setText(fundAccount.getAccountName());
        money.setText(getIntent().getStringExtra(EXTRA_ACCOUNT_MONEY));
        final View accountBg = findViewById(R.id.account_bg);
        accountBg.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // Each end falls back separately, so an account with only a start colour pairs it with the
        // default end colour. Color.parseColor throws on a string it cannot parse, so stored
        // colours must be in a form such as "#rrggbb".
        String startColor = TextUtils.isEmpty(fundAccount.getStartColor()) ? defaultColors[0] : fundAccount.getStartColor();
        String endColor = TextUtils.isEmpty(fundAccount.getEndColor()) ? defaultColors[1] : fundAccount.getEndColor();
        CardGradientDrawable drawable = new CardGradientDrawable(FundAccountColorActivity.this, Color.parseColor(startColor), Color.parseColor(endColor), true);
        // The preview radius is 5 dp converted to pixels, while grid cells use a raw 10.
        drawable.setCornerRadius(CalendarUtils.dip2px(FundAccountColorActivity.this, 5.0F));
        accountBg.setBackgroundDrawable(drawable);
        GridView gridView = (GridView) findViewById(R.id.account_colors);
        final ColorCardAdapter adapter = new ColorCardAdapter(this);
        gridView.setAdapter(adapter);
        // If the current pair matches no preset, the selection stays at index 0 while the preview
        // still shows the account's own colours.
        adapter.selectByColors(startColor, endColor);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The selection is stored first so that the pair read back is the tapped one.
                // setColor receives the start colour as the account's single colour.
                adapter.setSelectedIndex(position);
                String[] colors = (String[]) adapter.getItems().get(adapter.getSelectedIndex());
                CardGradientDrawable drawable = new CardGradientDrawable(getContext(),
                        Color.parseColor(colors[0]), Color.parseColor(colors[1]), true);
                drawable.setCornerRadius(CalendarUtils.dip2px(getContext(), 5.0F));
                accountBg.setBackgroundDrawable(drawable);
                fundAccount.setStartColor(colors[0]);
                fundAccount.setEndColor(colors[1]);
                fundAccount.setColor(colors[0]);
            }
        });

        findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_FUND_ACCOUNT, fundAccount);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Grid adapter whose items are the preset pairs in table order; selectedIndex decides which
     * cell is drawn in its selected state.
     */
    static class ColorCardAdapter extends SimpleListAdapter {

        private int selectedIndex = 0;
        private String[][] colorPairs = new String[][]{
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

        private void setSelectedIndex(int position) {
            selectedIndex = position;
            notifyDataSetChanged();
        }

        /**
         * Both ends must match exactly, including letter case, and the first matching pair wins.
         */
        private void selectByColors(String startColor, String endColor) {
            for (int i = 0; i < colorPairs.length; i++) {
                String[] colors = colorPairs[i];
                if (startColor.equals(colors[0]) && endColor.equals(colors[1])) {
                    setSelectedIndex(i);
                    break;
                }
            }
        }

        private int getSelectedIndex() {
            return selectedIndex;
        }

        /**
         * Items are added in table order, so a grid position equals the index into colorPairs.
         */
        ColorCardAdapter(Context context) {
            super(context);
            List<String[]> list = new ArrayList<>(colorPairs.length);
            for (String[] colorPair : colorPairs) {
                list.add(colorPair);
            }
            addItems(list, false);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled views are reused, but the drawable is rebuilt on every call, so a reused
            // cell never keeps another position's colours or selection.
            if (convertView == null) {
                convertView = getInflater().inflate(R.layout.view_account_item_color_card, parent, false);
            }
            ImageView imageView = (ImageView) convertView.findViewById(R.id.card_img);
            String[] colors = (String[]) getItems().get(position);
            boolean selected = selectedIndex == position;
            CardGradientDrawable drawable = new CardGradientDrawable(getContext(), Color.parseColor(colors[0]), Color.parseColor(colors[1]), selected);
            drawable.setCornerRadius(10);
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            imageView.setBackgroundDrawable(drawable);
            return convertView;
        }
    }
}
