package com.lormevio.accounting.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;

/**
 * Number keyboard of the record screen. Keys edit the amount in the NumInputView; "+" and "-"
 * start a sum shown in the NumEquationView (edit type 2), whose result the amount shows as it
 * is typed, and "=" (or confirm()) takes the result as the amount (edit type 1). The last key
 * saves, "再记" saves and starts a new record.
 */
public class NumKeyboardView extends LinearLayout implements View.OnClickListener {
    static final String KEY_DEL = "删除";
    static final String KEY_OK = "保存";
    static final String KEY_EQUALS = "=";
    static final String KEY_AGAIN = "再记";
    private static final int MAX_INTEGER_DIGITS = 9;

    NumInputView inputView;
    private NumEquationView equationView;
    private KeyboardListener listener;
    /**
     * 1 while typing the amount, 2 while typing a sum; restore() must follow each change to update
     * the sum line and last key.
     */
    private int editType = 1;
    private TextView okKey;

    public NumKeyboardView(Context context) {
        this(context, null);
    }

    public NumKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundColor(0xffdddddd);
        buildKeys(keyRows());
    }

    String[][] keyRows() {
        return new String[][]{{"1", "2", "3", KEY_DEL}, {"4", "5", "6", "+"}, {"7", "8", "9", "-"},
                {KEY_AGAIN, "0", ".", KEY_OK}};
    }

    private void buildKeys(String[][] rows) {
        float density = getResources().getDisplayMetrics().density;
        // At least 1 px, else half a dp: density 3 gives 1 px, density 4 gives 2 px.
        int gap = Math.max(1, (int) (density / 2));
        for (String[] row : rows) {
            LinearLayout line = new LinearLayout(getContext());
            LayoutParams lineParams = new LayoutParams(LayoutParams.MATCH_PARENT, (int) (52 * density));
            lineParams.topMargin = gap;
            addView(line, lineParams);
            for (String key : row) {
                TextView keyView = new TextView(getContext());
                keyView.setText(key);
                keyView.setTag(key);
                keyView.setGravity(Gravity.CENTER);
                // Labels longer than one character get smaller text.
                keyView.setTextSize(TypedValue.COMPLEX_UNIT_SP, key.length() > 1 ? 16 : 22);
                keyView.setTextColor(0xff333333);
                keyView.setBackgroundColor(0xffffffff);
                keyView.setOnClickListener(this);
                // Weight 3 only for "0" in a two-key row, so "0" and the last key keep four
                // columns: 3 plus 1.
                LayoutParams keyParams = new LayoutParams(0, LayoutParams.MATCH_PARENT, "0".equals(key) && row.length == 2 ? 3 : 1);
                keyParams.leftMargin = line.getChildCount() == 0 ? 0 : gap;
                line.addView(keyView, keyParams);
                // Kept so restore() can switch its label; its tag stays KEY_OK.
                if (KEY_OK.equals(key)) {
                    okKey = keyView;
                }
            }
        }
    }

    public void setInputView(NumInputView inputView, NumEquationView equationView) {
        this.inputView = inputView;
        this.equationView = equationView;
        restore();
    }

    public void setKeyboardListener(KeyboardListener listener) {
        this.listener = listener;
    }

    /**
     * 1 while the amount is typed directly, 2 while a sum is typed.
     */
    public int getEditType() {
        return editType;
    }

    /**
     * Ends a sum being typed: its result becomes the amount.
     */
    public void confirm() {
        // Does nothing while the amount is typed directly.
        if (editType == 2) {
            String result = evaluate(equationView.getText().toString());
            equationView.setText("");
            editType = 1;
            inputView.setText(result);
            inputView.refreshCursor();
            restore();
        }
    }

    /**
     * Clears the amount and any sum, for a new record.
     */
    public void reset() {
        editType = 1;
        if (equationView != null) {
            equationView.setText("");
        }
        if (inputView != null) {
            inputView.setText("");
        }
        restore();
    }

    /**
     * Shows the sum line and the last key as the edit type needs them.
     */
    public void restore() {
        if (equationView != null) {
            equationView.setVisibility(editType == 2 ? VISIBLE : GONE);
        }
        if (okKey != null) {
            okKey.setText(editType == 2 ? KEY_EQUALS : KEY_OK);
        }
    }

    @Override
    public void onClick(View v) {
        if (inputView == null) {
            return;
        }
        String key = (String) v.getTag();
        // Compares the tag, which stays KEY_OK while the key shows "=", so both labels come here.
        if (KEY_OK.equals(key)) {
            if (editType == 2) {
                confirm();
            } else {
                onConfirmKey();
            }
        } else if (KEY_AGAIN.equals(key)) {
            // A sum being typed is finished first, so its result is the amount that is saved.
            confirm();
            if (listener != null) {
                listener.onSaveAndContinue();
            }
        } else if (editType == 2) {
            editEquation(key);
        } else if ("+".equals(key) || "-".equals(key)) {
            startEquation(key);
        } else {
            editAmount(key);
        }
    }

    void onConfirmKey() {
        if (listener != null) {
            listener.onSave();
        }
    }

    /**
     * Edits the amount at the cursor: digits, one decimal point with at most two decimals, a
     * delete key, and for the simplified keyboard a leading minus.
     */
    void editAmount(String key) {
        if (inputView.takeClearOnNextChange()) {
            inputView.setText("");
        }
        String text = inputView.getText().toString();
        // Selection values can be -1 with no selection; the range is clamped so end is never
        // before cursor.
        int cursor = Math.max(0, inputView.getSelectionStart());
        int end = Math.max(cursor, inputView.getSelectionEnd());
        if (KEY_DEL.equals(key)) {
            if (end > cursor) {
                text = text.substring(0, cursor) + text.substring(end);
            } else if (cursor > 0) {
                text = text.substring(0, cursor - 1) + text.substring(cursor);
                cursor--;
            }
            inputView.setText(text);
            inputView.setSelection(Math.min(cursor, text.length()));
            return;
        }
        String next = text.substring(0, cursor) + key + text.substring(end);
        // A minus is only taken when it becomes the whole text, that is, typed into an empty
        // field.
        if ("-".equals(key) && !"-".equals(next)) {
            return;
        }
        // A point at the start becomes "0.": "-" then "." gives "-0.", and the cursor moves one
        // more.
        if (".".equals(key) && (cursor == 0 || text.startsWith("-") && cursor == 1)) {
            next = text.substring(0, cursor) + "0." + text.substring(end);
            cursor++;
        }
        if (!isValidNumber(next)) {
            return;
        }
        // Drops a leading zero before a digit: "0" then "5" gives "5"; "0." is kept.
        if (next.startsWith("0") && next.length() > 1 && next.charAt(1) != '.') {
            next = next.substring(1);
            cursor--;
        }
        inputView.setText(next);
        inputView.setSelection(Math.min(cursor + 1, next.length()));
    }

    private void startEquation(String op) {
        String amount = inputView.getText().toString();
        // An empty amount or a lone minus starts the sum from 0: "+" gives "0+".
        if (amount.isEmpty() || amount.equals("-")) {
            amount = "0";
        }
        editType = 2;
        // trimNumber drops trailing zeros: "12.50" then "+" gives "12.5+".
        equationView.setText(trimNumber(amount) + op);
        restore();
        equationView.requestFocus();
        equationView.setSelection(equationView.length());
    }

    private void editEquation(String key) {
        String eq = equationView.getText().toString();
        // An empty sum counts as ending in an operator.
        char last = eq.isEmpty() ? '+' : eq.charAt(eq.length() - 1);
        boolean lastIsOp = last == '+' || last == '-';
        if (KEY_DEL.equals(key)) {
            eq = eq.isEmpty() ? eq : eq.substring(0, eq.length() - 1);
            // Searching from index 1 skips a leading minus: deleting "+" from "-5+" goes back to
            // the amount "-5".
            if (eq.indexOf('+', 1) < 0 && eq.indexOf('-', 1) < 0) {
                // no operator left: back to typing the amount itself
                editType = 1;
                equationView.setText("");
                inputView.setText(eq);
                inputView.refreshCursor();
                restore();
                return;
            }
        } else if ("+".equals(key) || "-".equals(key)) {
            // A second operator replaces the last one: "12+" then "-" gives "12-".
            eq = lastIsOp ? eq.substring(0, eq.length() - 1) + key : eq + key;
        } else {
            // Start of the term after the last operator, or 0 when there is none (-1 + 1).
            int start = Math.max(eq.lastIndexOf('+'), eq.lastIndexOf('-')) + 1;
            String term = eq.substring(start);
            if (".".equals(key) && term.isEmpty()) {
                key = "0.";
            }
            // A lone "0" term is replaced by the next digit: "3+0" then "7" gives "3+7".
            String nextTerm = term.equals("0") && !".".equals(key) ? key : term + key;
            if (!isValidNumber(nextTerm)) {
                return;
            }
            eq = eq.substring(0, start) + nextTerm;
        }
        equationView.setText(eq);
        equationView.setSelection(eq.length());
        // The amount shows the running result after every key.
        inputView.setText(evaluate(eq));
    }

    private static boolean isValidNumber(String text) {
        String digits = text.startsWith("-") ? text.substring(1) : text;
        int dot = digits.indexOf('.');
        if (dot != digits.lastIndexOf('.')) {
            return false;
        }
        String integer = dot < 0 ? digits : digits.substring(0, dot);
        // One optional leading minus, one point, at most 9 integer digits and 2 decimals: "1.234"
        // fails.
        return integer.length() <= MAX_INTEGER_DIGITS && (dot < 0 || digits.length() - dot - 1 <= 2);
    }

    /**
     * Adds up a sum like "12+3.5-1" from left to right; a trailing operator is ignored. The
     * result has at most two decimals.
     */
    static String evaluate(String equation) {
        BigDecimal total = BigDecimal.ZERO;
        int sign = 1;
        StringBuilder term = new StringBuilder();
        for (int i = 0; i <= equation.length(); i++) {
            // A '+' after the end flushes the last term.
            char c = i < equation.length() ? equation.charAt(i) : '+';
            if ((c == '+' || c == '-') && (term.length() > 0 || i == equation.length())) {
                // A lone "." term adds nothing: "3+." gives 3.
                if (term.length() > 0 && !".".equals(term.toString())) {
                    BigDecimal value = new BigDecimal(term.toString());
                    total = sign > 0 ? total.add(value) : total.subtract(value);
                }
                term.setLength(0);
                sign = c == '+' ? 1 : -1;
            } else if (c == '+' || c == '-') {
                // An operator with no term before it flips the sign: "5--3" gives 8, "-5" gives
                // -5.
                sign = c == '+' ? sign : -sign;
            } else {
                term.append(c);
            }
        }
        // Rounded half up to two decimals, then trimmed: 1.005 gives "1.01", 2.50 gives "2.5".
        return trimNumber(total.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
    }

    private static String trimNumber(String number) {
        if (number.contains(".")) {
            // Only with a point, so "100" keeps its zeros.
            number = number.replaceAll("0+$", "");
            if (number.endsWith(".")) {
                number = number.substring(0, number.length() - 1);
            }
        }
        return number;
    }

    public interface KeyboardListener {
        void onSave();

        void onSaveAndContinue();
    }
}
