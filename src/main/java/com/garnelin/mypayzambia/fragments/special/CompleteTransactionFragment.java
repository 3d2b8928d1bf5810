/*
 * Shows the result of a successful transaction. onCreate reads a TxComplete parcel stored under
 * "tx_result" in the fragment arguments. onCreateView fills the reference, date and message fields
 * from it. Both action rows pass their own view id to the hosting listener, which chooses where to
 * navigate.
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

public class CompleteTransactionFragment extends BaseAccountFragment implements View.OnClickListener {

	private TxComplete mTxComplete;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			// The key must match the one ConfirmationFragment uses when it pushes this screen;
			// arguments without that key give null here.
			mTxComplete = bundle.getParcelable( "tx_result" );
			if (mTxComplete == null) {
				// With no arguments at all this branch is skipped, so the view is still built but
				// left unfilled.
				mFragmentActivityListener.onButton( R.id.btn_back );
			}
		}
	}

	@Override
	public View onCreateView( LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState ) {

		View doneScreen = layoutInflater.inflate( R.layout.transaction_complete, viewGroup, false );

		LinearLayout viewHistory = doneScreen.findViewById( R.id.view_added_transaction_history );
		// Both listeners are attached before the null check below, so navigation still works on an
		// empty screen.
		viewHistory.setOnClickListener( this );

		LinearLayout viewMain = doneScreen.findViewById( R.id.view_do_another_payment );
		viewMain.setOnClickListener( this );

		// Without a result the screen has already asked to go back, and shows nothing.
		if (mTxComplete == null) return doneScreen;

		TextView ref = doneScreen.findViewById( R.id.txt_reference );
		ref.setText( mTxComplete.TransactionReference );

		TextView date = doneScreen.findViewById( R.id.txt_date );
		// The pattern gives the day, the month name abbreviated in the device locale, a four-digit
		// year and 24-hour time; the UTC zone keeps the shown time the same whatever the device's
		// zone is.
		SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy HH:mm:ss", Locale.getDefault());
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		date.setText(mTxComplete.getTransactionDate( format ));

		TextView info = doneScreen.findViewById( R.id.txt_confirm_output );
		info.setText( mTxComplete.Content );

		return doneScreen;
	}

	@Override
	public void onClick( View v ) {
		// The switch has only a default branch, so every click is forwarded unchanged.
		switch (v.getId()) {
			default:
				mFragmentActivityListener.onButton( v.getId() );
				break;
		}
	}
}
