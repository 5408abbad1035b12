/*
 * Builds a verification-code input from codeLength single-character EditText boxes separated by
 * fixed-width spacer views. One shared index marks the current box. A character typed there moves
 * focus to the next box, and delete on an empty box moves focus back and clears the previous one.
 * The layout intercepts every touch, so the boxes never take taps themselves; a touch shows the
 * soft keyboard on the current box instead. Box backgrounds come from the skin resources when
 * available and are swapped again in apply.
 */
package com.lormevio.accounting.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.lormevio.accounting.R;
import com.g.a.SkinManager;
import com.g.a.SkinResources;
import com.g.a.app.SkinAware;

import java.util.ArrayList;
import java.util.List;

/**
 * 验证码布局
 */
public class CodeView extends LinearLayout implements TextWatcher, View.OnKeyListener, View.OnTouchListener, SkinAware {

    //验证码的输入位数
    private int codeLength;
    //每一个输入框之间的间隔
    private int separatorWidth;
    //每一个输入框的大小
    private int boxSize;
    /**
     * Read as a plain integer, then passed to setTextSize, which treats it as sp.
     */
    private float textSize;
    private int codeTextColor;
    private int textColor=Color.BLACK;
    private LinearLayout.LayoutParams codeParams;
    private LayoutParams spaceParams;
    //输入框的类型
    private int inputType=InputType.TYPE_CLASS_NUMBER;
    //存储当前视图里的所有输入框对象
    private List<EditText> codeBoxlist=new ArrayList<EditText>();
    private Context ctx;
    /**
     * The box that should hold focus. Only onTextChanged, onKey and clearCode move it, and it does
     * not follow whichever box fires an event.
     */
    private int index;
    private Drawable boxBackground;

    public void setCodeTextColor(int codeTextColor) {
        this.codeTextColor = codeTextColor;
        updateBoxStyle();
    }

    public CodeView(Context context) {
        this(context, null);
    }
    public CodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ctx=context;
        TypedArray typedArray = ctx.obtainStyledAttributes(attrs, R.styleable.CodeView);
        // Defaults are 4 boxes, 20 px gaps and 50 px square boxes.
        codeLength = typedArray.getInteger(R.styleable.CodeView_codeLength, 4);
        separatorWidth = typedArray.getDimensionPixelSize(R.styleable.CodeView_codeSeparatorWidth, 20);
        boxSize = typedArray.getDimensionPixelSize(R.styleable.CodeView_codeBoxSize, 50);
        textSize = typedArray.getInteger(R.styleable.CodeView_codeTextSize, 20);
        codeTextColor = typedArray.getColor(R.styleable.CodeView_codeTextColor, textColor);
        inputType = typedArray.getInteger(R.styleable.CodeView_codeInputType, InputType.TYPE_CLASS_NUMBER);
        typedArray.recycle();
        // One LayoutParams object is shared by every box, and another by every spacer.
        codeParams = new LinearLayout.LayoutParams(boxSize, boxSize);
        spaceParams = new LinearLayout.LayoutParams(separatorWidth, boxSize);
        boxBackground = SkinManager.getInstance().getResources().getDrawable("skin_shape_code_edit");
        // Falls back to the bundled drawable when the skin lookup returns null.
        boxBackground = boxBackground == null ? ContextCompat.getDrawable(context, R.drawable.skin_shape_code_edit) : boxBackground;
        addCodeBoxes();
        setOnTouchListener(this);
    }



    /*
     *<p>Description:根据验证码位数,增加对应数量的验证码输入框</p>
     */
    private void  addCodeBoxes(){
        for(int i=0;i<codeLength;i++){
            EditText codeBoxtext=new EditText(ctx);
            codeBoxtext.setCursorVisible(false);
            codeBoxtext.setOnKeyListener(this);
            codeBoxtext.setTextSize(textSize);
            codeBoxtext.setTextColor(codeTextColor);
            //设置输入框的类型
            codeBoxtext.setInputType(inputType);
            codeBoxtext.setPadding(0, 0, 0, 0);
            //设置输入框最多只能允许一位字符
            InputFilter inputFilter = new InputFilter.LengthFilter(1);
            codeBoxtext.setFilters(new InputFilter[]{inputFilter});
            codeBoxtext.addTextChangedListener(this);
            codeBoxtext.setLayoutParams(codeParams);
            codeBoxtext.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
            codeBoxtext.setBackgroundDrawable(boxBackground);
            addView(codeBoxtext);
            codeBoxlist.add(codeBoxtext);
            //为输入框之间添加间隙
            if(i!=(codeLength-1)){
                View spaceView=new View(ctx);
                spaceView.setLayoutParams(spaceParams);
                addView(spaceView);
            }
        }
    }

    private void updateBoxStyle() {
        if (codeBoxlist.size() > 0) {
            for (EditText editText : codeBoxlist) {
                editText.setBackgroundDrawable(boxBackground);
                editText.setTextColor(codeTextColor);
            }
        }
    }

    /**
     * 输入框输入完成后,自动让输入框焦点切换到下一个
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // With the one-character filter, start 0 and count of at least 1 mean a character landed
        // in an empty box. Focus then moves on unless the current box is last. Clearing a box
        // gives count 0 and never advances.
        if(start==0&&count>=1){
            if(index!=codeBoxlist.size()-1){
                index++;
                codeBoxlist.get(index).requestFocus();
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }


    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        EditText editText=(EditText)v;
        if(keyCode==KeyEvent.KEYCODE_DEL){
            //当前输入框为空时按下删除键, 焦点回到上一个输入框并清空其内容
            if(editText.getText().length()==0){
                int action = event.getAction();
                // Acts only on ACTION_DOWN and never on the first box. E.g. index 2 is empty and
                // delete is pressed: index becomes 1, and box 1 gets focus and is cleared.
                if(index==0||action!=KeyEvent.ACTION_DOWN){
                }else{
                    --index;
                    codeBoxlist.get(index).requestFocus();
                    codeBoxlist.get(index).setText("");
                }
            }
        }
        // Returning false lets the EditText handle the key as usual.
        return false;
    }


    /**
     * Empties every box, returns focus and index to the first box, then asks for the soft keyboard
     * on it.
     */
    public void clearCode() {
        if(codeBoxlist!=null&&codeBoxlist.size()>0){
            for(EditText et:codeBoxlist){
                et.setText("");
            }
            codeBoxlist.get(0).requestFocus();
            index=0;
        }
        InputMethodManager inputManager = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.showSoftInput(codeBoxlist.get(0),InputMethodManager.SHOW_IMPLICIT);
    }

    /*
     *<p>Description:获取输入完成后的验证码</p>
     */
    public String getVerificationCode(){
        // Joins the box texts with two spaces, e.g. 1, 2, 3, 4 gives "1  2  3  4". Empty boxes
        // still keep their separators.
        StringBuffer verificatioCode=new StringBuffer();
        for(int i=0;i<codeBoxlist.size();i++){
            if(i<(codeBoxlist.size()-1)){
                verificatioCode.append(codeBoxlist.get(i).getText().toString()+"  ");
            }else{
                verificatioCode.append(codeBoxlist.get(i).getText().toString());
            }
        }
        return verificatioCode.toString();
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        InputMethodManager inputManager = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shows the keyboard for the box at index, which keeps focus. Returning false leaves the
        // touch unconsumed.
        inputManager.showSoftInput(codeBoxlist.get(index),InputMethodManager.SHOW_IMPLICIT);
        return false;
    }

    /**
     * 拦截所有触摸事件, 交给自身的onTouch处理
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Because of this, tapping a box can't move focus out of step with index; every touch
        // reaches onTouch instead.
        return true;
    }

    @Override
    public void apply(SkinResources resources) {
        Drawable drawable = resources.getDrawable("skin_shape_code_edit");
        // A skin without this drawable leaves the current background in place.
        if (drawable != null) {
            this.boxBackground = drawable;
            updateBoxStyle();
            invalidate();
        }
    }
}
