/*
 * Wraps a phone-number EditText and normalises it through MobileValidator.GetCleanMobileNumber
 * with the shared ValidNumberSettings. The boolean flag picks between the form shown in the field
 * (false) and the form sent onward (true). Validation runs when focus is lost and switches between
 * the normal and error backgrounds.
 */
package com.garnelin.mypayzambia.inputs;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.models.ValidNumberSettings;
import com.garnelin.mypayzambia.validators.MobileValidator;

public class EditMobileInput extends BaseInput implements View.OnFocusChangeListener{
    private ValidNumberSettings vns;
    public EditMobileInput(Context context, EditText et, ValidNumberSettings s) {
        super(context, et);
        et.setOnFocusChangeListener(this);
        vns=s;
    }

    public void setNumber(String number) {
        this.editText.setText(MobileValidator.GetCleanMobileNumber(number,vns, false));
    }

    public String getText(){
        // Puts a plus sign in front of the true-flag form, while GetParameterVersion returns the
        // same form without it.
        return "+"+MobileValidator.GetCleanMobileNumber(editText.getText().toString(), vns, true);
    }
    public Boolean IsValid(){
        Boolean isvalid= !TextUtils.isEmpty(MobileValidator.GetCleanMobileNumber(editText.getText().toString(), vns, false));
        // When FixedLength is set, a non-empty number must also have exactly ValidLength
        // characters in its true-flag form.
        if(isvalid && vns.FixedLength) {
            isvalid= MobileValidator.GetCleanMobileNumber(editText.getText().toString(), vns, true).length() == vns.ValidLength;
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
        return MobileValidator.GetCleanMobileNumber(editText.getText().toString(), vns, true);
    }
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(!hasFocus){
            IsValid();
        }
    }
}
