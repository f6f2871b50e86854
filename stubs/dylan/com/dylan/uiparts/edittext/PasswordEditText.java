// Stand-in for the com.dylan uiparts library (not served by any registry): a six-digit password field that reports when it is full.
package com.dylan.uiparts.edittext;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

public class PasswordEditText extends EditText {
    public static final int LENGTH = 6;
    private OnEnoughListener onEnoughListener;

    public interface OnEnoughListener {
        void onEnough(PasswordEditText view);
    }

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(LENGTH)});
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() == LENGTH && onEnoughListener != null) onEnoughListener.onEnough(PasswordEditText.this);
            }
        });
    }

    public void setOnEnoughListener(OnEnoughListener listener) {
        onEnoughListener = listener;
    }
}
