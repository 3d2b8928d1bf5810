/*
 * Turns a plain EditText into a date field: a tap, or the field gaining focus, opens a
 * DatePickerDialog seeded from the held Calendar. The chosen date is written back into that
 * Calendar and shown as day/month/year text. When the field loses focus, the emptiness check runs
 * and sets a normal or error background.
 */
package com.garnelin.mypayzambia.inputs;

import android.app.DatePickerDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.validators.GeneralValidator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class EditDatePicker  extends BaseInput implements View.OnClickListener, DatePickerDialog.OnDateSetListener, View.OnFocusChangeListener {

    /**
     * This Calendar is the single source of the date: the dialog reads from it and onDateSet
     * changes it in place, so a Calendar passed to the second constructor is modified as well.
     */
    private Calendar myCalendar;
    private boolean startYear=false;
    public EditDatePicker(Context context, EditText et) {
        super(context, et);
        et.setOnClickListener(this);
        et.setOnFocusChangeListener(this);
        myCalendar = Calendar.getInstance();

    }

    public EditDatePicker(Context context, EditText et, Calendar selected) {
        super(context, et);
        et.setOnClickListener(this);
        et.setOnFocusChangeListener(this);
        myCalendar = selected;

    }

    public void setShowYearFirst(boolean showYearFirst){
        startYear= showYearFirst;
    }

    public void invokeText(){
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        editText.setText(sdf.format(myCalendar.getTime()));
        editText.setBackgroundResource(R.drawable.input_edit);
    }
    public Calendar GetCalendar(){
        return myCalendar;
    }

    public Boolean IsValid(){
        Boolean isvalid= !TextUtils.isEmpty(getText());
        if(isvalid) {
            editText.setBackgroundResource(R.drawable.input_edit);
        }
        else{
            editText.setBackgroundResource(R.drawable.input_edit_error);
        }
        return isvalid;
    }

    /**
     * The outgoing value comes from the dd/MM/yyyy text filtered by
     * GeneralValidator.RemoveNonNumber, so its field order follows that format and not the
     * Calendar.
     */
    public String GetParameterVersion(){
        return GeneralValidator.RemoveNonNumber(getText());
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        myCalendar.set(Calendar.YEAR, year);
        myCalendar.set(Calendar.MONTH, month);
        myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

        invokeText();
    }



    @Override
    public void onClick(View v) {

        DatePickerDialog dialog =new DatePickerDialog(ctx, this, myCalendar
                .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                myCalendar.get(Calendar.DAY_OF_MONTH));
        dialog.show();
        if(startYear) {
            // After the dialog is shown, this simulates a tap on the picker's first touchable
            // view; which view that is depends on the platform's picker layout.
            dialog.getDatePicker().getTouchables().get(0).performClick();
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if(hasFocus){
            // Gaining focus goes through onClick, so moving focus into the field opens the dialog
            // just as a tap does.
            editText.performClick();
        }
        else {
            IsValid();
        }
    }
}
