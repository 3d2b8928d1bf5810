/*
 * General text field with an optional regular expression. Empty text is always invalid, and when a
 * pattern is set, non-empty text must match it in full. The result of the pattern test is kept so
 * callers can tell a pattern failure apart from an empty field.
 */
package com.garnelin.mypayzambia.inputs;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garnelin.mypayzambia.R;

public class EditStandardInput extends BaseInput implements View.OnFocusChangeListener{
    /**
     * An empty pattern turns the regex check off, and calling setRegEx with an empty string turns
     * it off again.
     */
    private String regEx ="";
    private Boolean patternFailed= false;
    public EditStandardInput(Context context, EditText et) {
        super(context, et);
        et.setOnFocusChangeListener(this);
    }
    public EditStandardInput(Context context, EditText et, String pattern) {
        super(context, et);
        et.setOnFocusChangeListener(this);
        regEx=pattern;
    }

    public void setRegEx(String pattern){
        regEx=pattern;
    }

    public void setText(String value) {
        this.editText.setText(value);
    }
    public void setHint(String value) {
        this.editText.setHint(value);
    }

    public boolean hasPatternFailed() {
        return patternFailed;
    }

    public void setSelection(int end) {
        this.editText.setSelection(end);
    }



    public Boolean IsValid(){
        Boolean isvalid= !TextUtils.isEmpty(getText());

        if(isvalid && regEx.length()>0) {
            // String.matches requires the whole text to match; for example, the pattern \d{4}
            // accepts 1234 but rejects 12345.
            isvalid = getText().matches(regEx);
            // patternFailed changes only when the regex runs, so emptying the field keeps the
            // result of the previous pattern test.
            patternFailed=!isvalid;

        }

        if(isvalid) {
            editText.setBackgroundResource(R.drawable.input_edit_left);
        }
        else{
            editText.setBackgroundResource(R.drawable.input_edit_left_error);
        }

        return isvalid;
    }

    public String GetParameterVersion(){
        return getText().trim();
    }
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // As in EditMobileInput, validation runs only when the field loses focus.
        if(!hasFocus) IsValid();
    }
}
