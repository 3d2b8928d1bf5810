package com.garnelin.mypayzambia.inputs;

import android.content.Context;
import android.widget.EditText;

/**
 * Wraps an EditText of a form. Subclasses add the checks and the value sent to the server.
 */
public class BaseInput {
    protected Context ctx;
    protected EditText editText;

    public BaseInput(Context context, EditText et) {
        ctx = context;
        editText = et;
    }

    public String getText() {
        return editText.getText().toString();
    }

    public void requestFocus() {
        editText.requestFocus();
    }
}
