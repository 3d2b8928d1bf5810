/*
 * Account-reference field that is valid only when it is non-empty and accepted by
 * AccountValidator.IsValidAccount. The check runs on focus loss and sets the background to match.
 */
package com.garnelin.mypayzambia.inputs;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.validators.AccountValidator;

public class EditReferenceInput extends BaseInput implements View.OnFocusChangeListener{
    public EditReferenceInput(Context context, EditText et) {
        super(context, et);
        et.setOnFocusChangeListener(this);
    }
    public void setText(String value) {
        this.editText.setText(value);
    }



    public Boolean IsValid(){
        Boolean isvalid= !TextUtils.isEmpty(getText());
        if(isvalid) {
            // The validator receives the untrimmed text, but GetParameterVersion sends the trimmed
            // text, so leading and trailing spaces reach the check and not the outgoing value.
            isvalid= AccountValidator.IsValidAccount(getText());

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
        if(!hasFocus){
            IsValid();
        }
    }
}
