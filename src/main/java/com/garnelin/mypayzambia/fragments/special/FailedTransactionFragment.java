/*
 * Shows the result of a failed transaction. It reads the same "tx_result" TxComplete argument as
 * the success screen and shows the date and message, but no reference. The try-again and
 * do-another-payment rows forward their view ids to the hosting listener, which decides what each
 * one does.
 */
package com.garnelin.mypayzambia.fragments.special;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.fragments.BaseAccountFragment;
import com.garnelin.mypayzambia.models.TxComplete;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class FailedTransactionFragment extends BaseAccountFragment implements View.OnClickListener {

	private TxComplete mTxComplete;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate( savedInstanceState );
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			// The key has to match the one ConfirmationFragment.OnTransactionFailure puts in the
			// arguments.
			mTxComplete = bundle.getParcelable( "tx_result" );
			if (mTxComplete == null) {
				// Without any arguments this branch is skipped, and the screen is built but left
				// empty.
				mFragmentActivityListener.onButton( R.id.btn_back );
			}
		}
	}

	@Override
	public View onCreateView( LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState ) {

		View failScreen = layoutInflater.inflate( R.layout.transaction_fail, viewGroup, false );

		LinearLayout viewTryAgain = failScreen.findViewById( R.id.view_transaction_try_again );
		// The click listeners are set before the null check below, so both rows still work when
		// there is no result.
		viewTryAgain.setOnClickListener( this );

		LinearLayout viewMain = failScreen.findViewById( R.id.view_do_another_payment );
		viewMain.setOnClickListener( this );

		// Without a result the screen has already asked to go back, and shows nothing.
		if (mTxComplete == null) return failScreen;

		TextView date = failScreen.findViewById( R.id.txt_date );
		// Day, month name abbreviated in the device locale, year and 24-hour time, printed in UTC
		// rather than the device's own zone.
		SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault());
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		date.setText(mTxComplete.getTransactionDate( format ));

		TextView info = failScreen.findViewById( R.id.txt_confirm_output );
		info.setText( mTxComplete.Content );

		return failScreen;
	}

	@Override
	public void onClick( View v ) {
		// Only a default branch, so every click id goes to the listener unchanged.
		switch (v.getId()) {
			default:
				mFragmentActivityListener.onButton( v.getId() );
				break;
		}
	}
}
