/*
 * Amount field that reformats its own text on every edit through MoneyValidator.FormatAmountInput
 * for the current Currency, then revalidates at once. The value sent onward is the text passed
 * through MoneyValidator.RemoveNonNumber. Validation also runs when focus is lost.
 */
package com.garnelin.mypayzambia.inputs;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.models.Currency;
import com.garnelin.mypayzambia.validators.MoneyValidator;

import java.util.Locale;

public class EditMoneyInput  extends BaseInput implements TextWatcher, View.OnFocusChangeListener{

    private Currency currency;
    public EditMoneyInput(Context context, EditText et, Currency c) {
        super(context, et);
        currency=c;
        et.setOnFocusChangeListener(this);
        et.addTextChangedListener(this);
    }

    /**
     * Changing the currency does not reformat the text already in the field; the new currency only
     * takes effect on the next edit.
     */
    public void setCurrency(Currency c) {
       currency = c;
    }


    public Boolean IsValid(){
        // The field is invalid when it is empty or when the stripped value is exactly the string
        // "0". The zero test is a plain string comparison.
        Boolean isvalid= !(TextUtils.isEmpty(getText()) || GetParameterVersion().contentEquals("0"));

        if(isvalid) {
            editText.setBackgroundResource(R.drawable.input_edit_left);
        }
        else{
            editText.setBackgroundResource(R.drawable.input_edit_left_error);
        }
        return isvalid;
    }

    public String GetParameterVersion(){
        return MoneyValidator.RemoveNonNumber(getText());
    }
    public String GetFormattedAmount(){
        return ctx.getString(R.string.user_balance_symbol,currency.Symbol, MoneyValidator.FormatAmountInput(currency, getText()));
    }

    @Override
    public void afterTextChanged(Editable s) {
        String amountText = getText().toLowerCase(Locale.getDefault());


        // The listener is removed while setText runs, because otherwise the rewrite would call
        // afterTextChanged again and loop. It is added back only after the cursor has been moved.
        editText.removeTextChangedListener(this);
        if(amountText.length()>0) {
            editText.setText(MoneyValidator.FormatAmountInput(currency, amountText));
        }
        IsValid();
        // Formatting can change the text length, so the cursor is placed at the end of the new
        // text.
        editText.setSelection(editText.getText().length());
        editText.addTextChangedListener(this);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(!hasFocus){
            IsValid();
        }
    }
}
