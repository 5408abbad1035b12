/*
 * Shows the intro pages in a ViewPager, with one dot per page below it and a begin button on the
 * last page. onCreateView builds the pager and its IntroPagerAdapter and creates the dots with the
 * first one marked. On each page change it tells the adapter the current page, marks the matching
 * dot and swaps the dots for the begin button on the final page. A tap on begin is forwarded to
 * the listener the host passed to setBeginClickListener, and BackgroundTransformer blends the
 * pager background between the entries of pageColors as a page is dragged.
 */
package com.lormevio.accounting.jz;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lormevio.accounting.R;
import com.lormevio.accounting.adapter.IntroPagerAdapter;
import com.lormevio.accounting.util.CalendarUtils;

public class IntroFragment extends Fragment {
    /**
     * One background colour per page, indexed by page position in BackgroundTransformer.
     */
    private final int[] pageColors = {0xFFF98811, 0xFFFEB724};

    private ViewPager viewPager;
    private IntroPagerAdapter adapter;
    private View.OnClickListener beginClickListener;

    /**
     * Can be called before or after the view exists, since the click handler reads the field at
     * tap time; if it is left null, a tap on begin does nothing.
     */
    public void setBeginClickListener(View.OnClickListener beginClickListener) {
        this.beginClickListener = beginClickListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_intro, container, false);

        viewPager = (ViewPager) view.findViewById(R.id.gallery);

        final LinearLayout bottomDots = (LinearLayout) view.findViewById(R.id.bottom_dot);

        final TextView beginButton = (TextView) view.findViewById(R.id.intro_begin);
        beginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (beginClickListener != null) {
                    beginClickListener.onClick(v);
                }
            }
        });

        adapter = new IntroPagerAdapter(getContext());
        viewPager.setAdapter(adapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                adapter.setCurrentPage(position);
                int dotCounts = bottomDots.getChildCount();
                // The dot count equals the page count from when the view was built, so dotCounts -
                // 1 is the last page: with 4 pages, position 3 shows the begin button and hides
                // the dots.
                if (dotCounts - 1 == position) {
                    beginButton.setVisibility(View.VISIBLE);
                    bottomDots.setVisibility(View.GONE);
                } else {
                    beginButton.setVisibility(View.GONE);
                    bottomDots.setVisibility(View.VISIBLE);
                }
                // Every dot is redrawn so that only the one at the selected position uses the
                // selected image.
                for (int i = 0; i < dotCounts; i++) {
                    ImageView imageView = (ImageView) bottomDots.getChildAt(i);
                    if (i == position) {
                        imageView.setImageResource(R.drawable.ic_dian_sel);
                    } else {
                        imageView.setImageResource(R.drawable.ic_dian_nor);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // 20 dp converted to pixels, used as both the width and the height of each dot.
        int dotSize = CalendarUtils.dip2px(getActivity(), 20f);
        // One dot per adapter page; dot 0 starts selected because no page change has happened yet.
        for (int i = 0; i < adapter.getCount(); i++) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.CENTER);
            if (i == 0) {
                imageView.setImageResource(R.drawable.ic_dian_sel);
            } else {
                imageView.setImageResource(R.drawable.ic_dian_nor);
            }
            bottomDots.addView(imageView, dotSize, dotSize);
        }
        return view;
    }

    private class BackgroundTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            int currentPosition = viewPager.getCurrentItem();
            // Only the page view whose id equals the current item index is handled, and every
            // other page returns at once, so the background is set once per scroll step.
            if (page.getId() != currentPosition) {
                return;
            }
            int startColor = pageColors[currentPosition];
            // Position 0 means the page is at rest, so the background is the plain page colour.
            if (position == 0) {
                viewPager.setBackgroundColor(startColor);
                return;
            }
            // A positive position picks the previous page and a negative one the next; min and max
            // keep the index within 0 to count - 1, so dragging page 0 toward an earlier page
            // blends page 0 with itself.
            int offset = position > 0 ? currentPosition - 1 : currentPosition + 1;
            offset = Math.min(offset, adapter.getCount() - 1);
            offset = Math.max(0, offset);
            int endColor = pageColors[offset];
            // Each colour channel is blended on its own, and alpha is fixed at 0xFF.
            int red = interpolate(Color.red(startColor), Color.red(endColor), position);
            int green = interpolate(Color.green(startColor), Color.green(endColor), position);
            int blue = interpolate(Color.blue(startColor), Color.blue(endColor), position);
            viewPager.setBackgroundColor(Color.argb(0xFF, red, green, blue));
        }

        private int interpolate(int start, int end, float fraction) {
            // Uses the absolute fraction, so -0.25 and 0.25 blend equally: start 100 and end 200
            // give 100 + 100 * 0.25 = 125, with the int cast truncating toward zero.
            return (int) (start + (end - start) * Math.abs(fraction));
        }
    }
}
