/*
 * Collects the PIN for a prepared transaction and submits it. onCreate turns the Confirmation
 * parcel from the arguments into a Transaction whose parameters are the command followed by each
 * non-ignored input value, and it loads the stored secrets. Pressing confirm tries to attach the
 * last known location. BeginTransaction then checks the network, the PIN and the secrets before
 * handing the transaction to the hosting listener. The outcome arrives through the success,
 * failure and request-failed callbacks, which close the progress dialog and, for success or
 * failure, push the matching result screen with the result under "tx_result".
 */
package com.garnelin.mypayzambia.fragments.subviews;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.adapters.ConfirmAdapter;
import com.garnelin.mypayzambia.classes.APIManager;
import com.garnelin.mypayzambia.classes.AppManager;
import com.garnelin.mypayzambia.fragments.BaseTransactionalFragment;
import com.garnelin.mypayzambia.fragments.special.CompleteTransactionFragment;
import com.garnelin.mypayzambia.fragments.special.FailedTransactionFragment;
import com.garnelin.mypayzambia.helpers.Utils;
import com.garnelin.mypayzambia.interfaces.API;
import com.garnelin.mypayzambia.models.ConfirmList;
import com.garnelin.mypayzambia.models.Confirmation;
import com.garnelin.mypayzambia.models.SecureData;
import com.garnelin.mypayzambia.models.Transaction;
import com.garnelin.mypayzambia.models.TxComplete;
import com.garnelin.mypayzambia.validators.GeneralValidator;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.List;

public class ConfirmationFragment extends BaseTransactionalFragment implements View.OnClickListener, API.OnRunTransactionListener, API.OnRequestFailedListener {

	private ProgressDialog dialog;
	private EditText mPin;
	private ViewGroup mainLayout;

	private Transaction mTransaction;
	private Confirmation mTransactionConfirmation;

	private SecureData secrets;

	@Override
	public void onCreate( @Nullable Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );

		mTransaction = new Transaction();

		Bundle bundle = this.getArguments();
		if (bundle != null) {
			mTransactionConfirmation = bundle.getParcelable( "confirm_result" );
			if (mTransactionConfirmation == null) {
				mFragmentActivityListener.onButton( R.id.btn_back );
			}
		}

		// The inherited currentAccount is dereferenced here, so it has to be non-null by the time
		// onCreate runs.
		mTransaction.AccountID = currentAccount.AccountID;
		mTransaction.CustomerID = currentAccount.CustomerID;
		mTransaction.Currency = mTransactionConfirmation.Currency;

		// The command always comes first, then the inputs in list order, skipping those flagged
		// Ignore: inputs [a, b (Ignore), c] give parameters [command, a, c].
		mTransaction.Parameters.add( mTransactionConfirmation.Command );
		for (ConfirmList confirmList : mTransactionConfirmation.Inputs) {
			if (!confirmList.Ignore)
				mTransaction.Parameters.add( confirmList.Value );
		}

		dialog = new ProgressDialog(getContext());
		dialog.setProgressStyle( ProgressDialog.STYLE_SPINNER);
		// The dialog is not cancelable, so the user cannot dismiss the spinner while a transaction
		// runs; only showProgress(false) closes it.
		dialog.setCancelable(false);

		BuildSecret();
	}

	@Override
	public View onCreateView( LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState ) {
		View confirmScreen = layoutInflater.inflate( R.layout.transaction_confirm, viewGroup, false );

		// The container is kept as the parent view for the permission snackbars shown in
		// onRequestPermissionsResult.
		mainLayout = viewGroup;

		tvAccountBalance = confirmScreen.findViewById( R.id.txt_amount_balance );
		tvCurrencySymbol = confirmScreen.findViewById( R.id.txt_amount_symbol );

		TextView title = confirmScreen.findViewById( R.id.title );
		title.setText( mTransactionConfirmation.Title );

		ImageView icon = confirmScreen.findViewById( R.id.icon );
		icon.setImageResource( mTransactionConfirmation.resourceIcon );

		ArrayList<ConfirmList> confirmLists = new ArrayList<>();
		for (ConfirmList confirmList : mTransactionConfirmation.Inputs) {
			// DisplayIgnore is separate from the Ignore flag used in onCreate, so an input can be
			// sent without being shown, or shown without being sent.
			if (!confirmList.DisplayIgnore)
				confirmLists.add( confirmList );
		}

		ConfirmAdapter adapter = new ConfirmAdapter( getActivity().getApplicationContext(), confirmLists );

		ListView list = confirmScreen.findViewById( R.id.list );
		list.setAdapter( adapter );

		mPin = confirmScreen.findViewById( R.id.txt_pin );

		Button btnBack = confirmScreen.findViewById( R.id.btn_back );
		btnBack.setOnClickListener( this );

		Button action = confirmScreen.findViewById( R.id.tx_confirm );
		action.setOnClickListener( this );

		return confirmScreen;
	}

	@Override
	public boolean CheckReady() {
		// This screen always reports ready, whatever the PIN field holds; the PIN is only checked
		// in BeginTransaction.
		return true;
	}

	@Override
	public void onClick( View v ) {
		switch (v.getId()) {
			case R.id.tx_confirm:
				mPin.clearFocus();

				// The location is read at once only if a permission is already granted. Otherwise
				// the request dialog answers later, after BeginTransaction below has already run,
				// so that transaction goes out without a location.
				if (checkPermissionsOk()) {
					getUserLocation();
				} else {
					requestLocationPermission();
				}

				BeginTransaction();
				break;
			default:
				mFragmentActivityListener.onButton( v.getId() );
				break;
		}
	}


	/**
	 * Each failed check shows a message and returns. The checks before the spinner return before
	 * it opens; the secrets check runs after it and closes it again.
	 */
	public void BeginTransaction() {
		InputMethodManager imm = (InputMethodManager) getActivity ().getSystemService (Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow (getActivity ().getCurrentFocus () == null ? null : getActivity ().getCurrentFocus ().getWindowToken (), InputMethodManager.HIDE_NOT_ALWAYS);

		if(!Utils.isNetworkOnline(getContext())) {
			Toast.makeText( getContext(), R.string.error_network_offline, Toast.LENGTH_LONG ).show();
			return;
		}

		// Store the entered PIN on the transaction.
		mTransaction.Pin = mPin.getText().toString();

		// check for a valid PIN.
		if (TextUtils.isEmpty( mTransaction.Pin ) || !GeneralValidator.isPasswordValid( mTransaction.Pin )) {
			Toast.makeText( getContext(), R.string.error_invalid_pin, Toast.LENGTH_LONG ).show();
			mPin.requestFocus();
			return;
		}

		if(mTransaction.Parameters.isEmpty()){
			Toast.makeText( getContext(), R.string.error_empty_params, Toast.LENGTH_LONG ).show();
			mPin.requestFocus();
			return;
		}

		// Show a progress spinner while the transaction runs.
		showProgress( true );

		// The PIN must be able to unlock the stored secrets.
		if (!secrets.isEmpty()) {
			secrets.setPin( mTransaction.Pin );
			// An empty password is turned into an exception, so it and any exception from
			// getPassword share one handler, which reports an incorrect PIN and closes the dialog.
			try {
				if (TextUtils.isEmpty( secrets.getPassword() )) {
					throw new Exception( "DECRYPT INVALID" );
				}
			} catch (Exception ex) {
				Utils.showMessageBox( getContext(), getString( R.string.error_incorrect_pin ) );
				showProgress( false );
				return;
			}
		}

		// The field is cleared only after every check passes, so a rejected PIN stays editable;
		// the value lives on in mTransaction.Pin.
		mPin.setText( "" );

		try {
			// The result comes back later through the callbacks below; only an exception thrown
			// synchronously by this call is handled here.
			mFragmentActivityListener.RunTransaction( mTransaction );
		} catch (Exception ex) {
			showProgress( false );
			Utils.showMessageBox( getContext(), ex.getMessage() );
		}
	}

	/**
	 * Shows or hides the transaction progress dialog.
	 */
	private void showProgress( final boolean show ) {
		if (show) {
			dialog.setMessage (getResources ().getString (R.string.progress_transaction_attempt));
			dialog.show ();
		} else {
			dialog.dismiss ();
		}
	}

	@Override
	public void OnTransactionSuccess( TxComplete result ) {

		// The dialog is closed before the lifecycle check, so it does not outlive a fragment that
		// is being removed.
		showProgress( false );

		if (isRemoving() || isDetached () || this.mFragmentActivityListener == null)
			return;

		Bundle args = new Bundle();

		if( currentAccount != null)
			args.putParcelable("account_result", currentAccount);

		// A null result leaves "tx_result" out, and CompleteTransactionFragment then asks to go
		// back as soon as it is created.
		if( result != null)
			args.putParcelable("tx_result", result);

		CompleteTransactionFragment completeTrans = new CompleteTransactionFragment();
		completeTrans.setArguments(args);
		mFragmentActivityListener.pushFragment(completeTrans);
	}

	@Override
	public void OnTransactionFailure( TxComplete result ) {

		showProgress( false );

		if (isRemoving() || isDetached () || this.mFragmentActivityListener == null)
			return;

		Bundle args = new Bundle();

		if( currentAccount != null)
			args.putParcelable("account_result", currentAccount);

		// As in the success path, a null result makes FailedTransactionFragment ask to go back on
		// creation.
		if( result != null)
			args.putParcelable("tx_result", result);

		FailedTransactionFragment failTrans = new FailedTransactionFragment();
		failTrans.setArguments(args);
		mFragmentActivityListener.pushFragment(failTrans);
	}

	/**
	 * Reads the serialized secrets from the app preferences, defaulting to an empty string, and
	 * parses them into a fresh SecureData that BeginTransaction checks the PIN against.
	 */
	protected void BuildSecret(){
		String secretsJSON = AppManager.LoadPreference( "str_x_1234", "" );
		secrets = new SecureData();
		secrets.BuildFromJSON(secretsJSON);
	}

	private String[] checkPermissions = new String[]{
			Manifest.permission.ACCESS_COARSE_LOCATION,
			Manifest.permission.ACCESS_FINE_LOCATION
	};

	/**
	 * Returns true when at least one of coarse or fine location is granted; either one is enough
	 * to read a location.
	 */
	private boolean checkPermissionsOk() {

		List<String> checkedList = new ArrayList<String>();

		for (String permission : checkPermissions) {
			int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), permission);
			if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
				checkedList.add( permission );
			}
		}

		return !checkedList.isEmpty();
	}

	/**
	 * Requests only the permissions that are still missing; if none are missing, it reads the
	 * location directly.
	 */
	private void requestLocationPermission() {

		List<String> permissionList = new ArrayList<String>();
		for (String permission : checkPermissions) {
			int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), permission);
			if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
				permissionList.add( permission );
			}
		}

		if (!permissionList.isEmpty()) {

			requestPermissions(permissionList.toArray( new String[permissionList.size()] ),
					MY_PERMISSION_REQUEST_LOCATION);

		} else {
			getUserLocation();
		}
	}

	/**
	 * This request code is matched in onRequestPermissionsResult; results for any other code are
	 * ignored there.
	 */
	private static final int MY_PERMISSION_REQUEST_LOCATION = 10;

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   @NonNull String[] permissions, @NonNull int[] grantResults) {

		switch (requestCode) {
			case MY_PERMISSION_REQUEST_LOCATION: {
				// A snackbar appears for each permission that is now granted. Then the location is
				// read, only if one of them is granted, so a denial is not asked again.
				for (String permission : checkPermissions) {
					int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), permission);
					if (permissionCheck != PackageManager.PERMISSION_DENIED) {
						Snackbar.make(mainLayout, getString( R.string.permissions_location_multi, permission ), Snackbar.LENGTH_SHORT).show();
					}
				}
				if (checkPermissionsOk()) getUserLocation();
			}
		}
	}

	private void getUserLocation() {

		LocationManager locationManager = ( LocationManager ) getActivity().getSystemService( Context.LOCATION_SERVICE );

		Criteria criteria = new Criteria();
		// Unless fine or coarse location is granted, this goes back to a permission request
		// instead of calling getLastKnownLocation, which needs one of them.
		if (ActivityCompat.checkSelfPermission( getContext() , Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED
				&& ActivityCompat.checkSelfPermission( getContext() , Manifest.permission.ACCESS_COARSE_LOCATION ) != PackageManager.PERMISSION_GRANTED) {

			requestLocationPermission();
			return;
		}

		if( locationManager != null ) {
			// Getting the name of the best provider
			String provider = locationManager.getBestProvider( criteria, false );
			Location location = locationManager.getLastKnownLocation(provider);

			if (location != null)
				mTransaction.Location = new LatLng( location.getLatitude(), location.getLongitude());
		}
	}

	@Override
	public void OnRequestFailed(APIManager.RequestType type, String resultMessage) {

		// The message passed in is not shown; the user always sees the same generic error.
		showProgress( false );

		Utils.showMessageBox( getContext(), getString(R.string.error_transaction_no_process) );
	}
}
