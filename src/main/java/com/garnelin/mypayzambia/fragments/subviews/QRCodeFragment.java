/*
 * Shows a QR code for one of the customer's accounts, chosen from a spinner. onResume copies the
 * account list from the hosting listener and selects the current account. Choosing an entry makes
 * it the current account both here and in the listener, refreshes the balance and renders the text
 * that QRFormatter builds from the account and the customer. OnAccountsLoad repeats the list
 * refresh when the accounts are reloaded.
 */
package com.garnelin.mypayzambia.fragments.subviews;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.annotation.Nullable;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.adapters.AccountAdapter;
import com.garnelin.mypayzambia.fragments.BaseAccountFragment;
import com.garnelin.mypayzambia.helpers.QRFormatter;
import com.garnelin.mypayzambia.interfaces.API;
import com.garnelin.mypayzambia.models.Account;
import com.github.sumimakito.awesomeqr.AwesomeQrRenderer;
import com.github.sumimakito.awesomeqr.RenderResult;
import com.github.sumimakito.awesomeqr.option.RenderOption;
import com.github.sumimakito.awesomeqr.option.color.Color;
import com.github.sumimakito.awesomeqr.option.logo.Logo;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.ArrayList;

public class QRCodeFragment extends BaseAccountFragment implements AdapterView.OnItemSelectedListener, View.OnClickListener, API.OnAccountLoadListener {

	private Spinner mAccountSelect;
	private ArrayList<Account> mAccountList;
	private AccountAdapter mAdapter;

	private ImageView qrCode;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mAccountList = new ArrayList<>();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View qrCodeScreen = inflater.inflate(R.layout.sub_qr_code, container, false);

		qrCode = qrCodeScreen.findViewById( R.id.qrcode );

		tvAccountBalance = qrCodeScreen.findViewById( R.id.txt_amount_balance );
		tvCurrencySymbol = qrCodeScreen.findViewById( R.id.txt_amount_symbol );

		Button btnBack = qrCodeScreen.findViewById( R.id.btn_back );
		btnBack.setOnClickListener( this );

		mAccountSelect = qrCodeScreen.findViewById( R.id.spinner1 );

		// The adapter holds the same list object that InitList clears and refills, so
		// notifyDataSetChanged is enough to show new accounts.
		mAdapter = new AccountAdapter(this.getContext(), mAccountList);
		mAccountSelect.setAdapter( mAdapter );
		mAccountSelect.setOnItemSelectedListener( this);

		return qrCodeScreen;
	}

	@Override
	public void onResume() {
		// InitList runs first so the index below is looked up in the fresh list.
		InitList();

		if(this.currentAccount != null) {
			// Select the current account in the spinner, falling back to the first entry.
			int index = -1;
			if(mAccountList.size() > 0){
				for (Account account:mAccountList) {
					// The index is incremented before the comparison, so it stops on the match.
					// With [A, B, C] and current B it ends at 1; with no match it ends at 2, which
					// the test below rejects.
					index++;
					if(account.AccountID.equals(this.currentAccount.AccountID))
						break;
				}
			}

			// -1 occurs only for an empty list; that case and the no-match case both select entry
			// 0.
			index = index < 0 || !mAccountList.get(index).AccountID.equals(this.currentAccount.AccountID) ? 0 : index;

			mAccountSelect.setSelection( index );
		}

		super.onResume();
	}

	@Override
	public void onClick( View v ) {
		switch (v.getId()) {
			default:
				mFragmentActivityListener.onButton( v.getId() );
				break;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// Whichever entry the spinner reports becomes the current account here and in the
		// listener, so other screens see the same choice.
		currentAccount = (Account) parent.getItemAtPosition(position);

		mFragmentActivityListener.setAccount(currentAccount);

		DisplayAccountInfo();

		String data = QRFormatter.GetQR(currentAccount, mFragmentActivityListener.getCurrentCustomer());

		DrawQRCode( data );
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}

	private void InitList(){
		mAccountList.clear();
		mAccountList.addAll(mFragmentActivityListener.getAccountList());

		// The first entry is used only when no account is selected yet; an existing choice is kept
		// even if the new list lacks it, and onResume then falls back to index 0.
		if(currentAccount == null)
			currentAccount = mAccountList.get(0);

		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void OnAccountsLoad(Long result, ArrayList<Account> accountData) {

		// Loads that arrive after the fragment is removed or detached are ignored.
		if(isRemoving() || isDetached () || this.mFragmentActivityListener == null)
			return;

		InitList();

		DisplayAccountInfo();
	}

	private void DrawQRCode( String data) {

		RenderOption renderOption = new RenderOption();
		renderOption.setContent(data);
		// The code is 800 pixels square with a 20-pixel border; medium error correction adds
		// redundancy so the code can still be read under the logo drawn at 0.2 of its size.
		renderOption.setSize(800);
		renderOption.setBorderWidth(20);
		renderOption.setEcl(ErrorCorrectionLevel.M);

		renderOption.setPatternScale(1.0f);
		renderOption.setRoundedPatterns(false);

		Color color = new Color();
		color.setLight(0xFFFFFFFF);
		color.setDark(0xFF000000);
		color.setBackground(0xFFFFFFFF);
		// Auto colouring is turned off, so these fixed black-on-white values are used.
		color.setAuto(false);
		renderOption.setColor(color);

		Logo logo = new Logo();
		logo.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.b_ball));
		logo.setBorderRadius(10);
		logo.setBorderWidth(10);
		logo.setScale(0.2f);
		renderOption.setLogo(logo);


		try {
			RenderResult render = AwesomeQrRenderer.render(renderOption);
			qrCode.setImageBitmap( render.getBitmap() );
		} catch (Exception e) {
			// A render failure is only logged, and the image view keeps what it showed before.
			e.printStackTrace();
		}
	}
}
