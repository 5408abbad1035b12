package com.lormevio.accounting.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Curve of the fund analysis; each line is a CurveItem (net assets, assets or debts) that can
 * be shown or hidden.
 */
public class FundCurveView extends View {

    public FundCurveView(Context context) {
        super(context);
    }

    public FundCurveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static class CurveItem {
        /**
         * visible is final and has no setter, so showing or hiding a line means a new CurveItem.
         */
        public final String typeName;
        private final boolean visible;

        public CurveItem(String typeName, boolean visible) {
            this.typeName = typeName;
            this.visible = visible;
        }

        public boolean isVisible() {
            return visible;
        }
    }
}
