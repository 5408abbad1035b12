/*
 * Checks the amount input filter. Each case passes typed text and the field's current content to
 * `filter` and asserts that the typed text is kept or that an empty result refuses it.
 */
package com.lormevio.accounting.util;

import static org.junit.Assert.assertEquals;

import android.text.SpannableString;
import android.text.SpannedString;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecimalInputFilterTest {

    /**
     * Simulates typing at the end of the field: `dstart` and `dend` are both the current length,
     * so the text is appended.
     */
    private CharSequence type(DecimalInputFilter filter, String typed, String before) {
        return filter.filter(typed, 0, typed.length(), new SpannedString(before), before.length(), before.length());
    }

    @Test
    public void amountKeepsTwoDecimalsAndOnePoint() {
        DecimalInputFilter filter = new DecimalInputFilter();
        // "12.3" becomes "12.35", which has two decimals, so the digit is kept.
        assertEquals("5", type(filter, "5", "12.3").toString());
        assertEquals("", type(filter, "5", "12.34").toString());
        assertEquals("", type(filter, ".", "12.3").toString());
        assertEquals("", type(filter, "a", "12").toString());
        // With 100 passed to the constructor, appending 1 to "10" is refused.
        assertEquals("", type(new DecimalInputFilter(100), "1", "10").toString());
    }

    @Test
    public void aSecondPointOrAPastedAmountAfterOneIsRefused() {
        DecimalInputFilter filter = new DecimalInputFilter();
        // Same as typing a point into "12.3", but with a `Spannable` source, to cover that input
        // type too.
        assertEquals("", filter.filter(new SpannableString("."), 0, 1, new SpannedString("12.3"), 4, 4).toString());
        assertEquals("", type(filter, "1.5", "2.0").toString());
    }

    @Test
    public void typingOverASelectedAmountReplacesIt() {
        // The range 0 to 3 selects all of "125", so "8" replaces it and is checked on its own.
        assertEquals("8", new DecimalInputFilter().filter("8", 0, 1, new SpannedString("125"), 0, 3).toString());
    }
}
