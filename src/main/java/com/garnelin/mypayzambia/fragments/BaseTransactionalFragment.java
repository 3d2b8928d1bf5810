/*
 * Adds a Confirmation to the account fragment and, on request, hands it on to a confirmation
 * screen. ProcessConfirmation runs when the subclass's CheckReady passes or force is set. It
 * bundles the account and the confirmation under the keys the next screen reads, then pushes a
 * ConfirmationFragment through the host. onResume redraws the account info each time the fragment
 * returns to the foreground.
 */
package com.garnelin.mypayzambia.fragments;

import android.os.Bundle;

import com.garnelin.mypayzambia.fragments.subviews.ConfirmationFragment;
import com.garnelin.mypayzambia.models.Account;
import com.garnelin.mypayzambia.models.Confirmation;

public abstract class BaseTransactionalFragment extends BaseAccountFragment {

    protected Confirmation mConfirmation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mConfirmation = new Confirmation();
    }

    public void ProcessConfirmation(boolean force) {

        // With force set, CheckReady is never called; otherwise a false result makes the whole
        // call do nothing.
        if(force || CheckReady()) {

            Bundle extra = new Bundle();
            ConfirmationFragment cFragment = new ConfirmationFragment();

            if (this.currentAccount != null) {
                //Customer Account
                extra.putParcelable("account_result", currentAccount);
            }

            if (mConfirmation != null) {
                extra.putParcelable("confirm_result", mConfirmation);
            }

            cFragment.setArguments(extra);

            mFragmentActivityListener.pushFragment(cFragment);
        }

    }

    public abstract boolean CheckReady();

    protected String GetAccountTypeText(Account a, String text){
        // Prefixes the text with the first character of the account type, e.g. type "AGENT" and
        // text "123" give "A123".
        return a.Type.charAt(0)+text;
    }

    @Override
    public void onResume() {
        super.onResume();
        DisplayAccountInfo();
    }

}
