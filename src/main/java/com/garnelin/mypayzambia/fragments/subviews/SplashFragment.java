/*
 * Shows the splash page while the app's startup data loads, then hands over to SplashActivity once
 * every required load has reported. Each load callback sets its bit in runApp and adds to
 * progress; HandleLoad then updates the bar and calls startTimer. When all six bits are set, the
 * first run waits one second through MyCount before runApp switches activity. Later runs in the
 * same process switch at once, because AlreadyRun is static.
 */
package com.garnelin.mypayzambia.fragments.subviews;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.SplashActivity;
import com.garnelin.mypayzambia.classes.AppManager;
import com.garnelin.mypayzambia.helpers.Utils;
import com.garnelin.mypayzambia.interfaces.API;
import com.garnelin.mypayzambia.models.Currency;
import com.garnelin.mypayzambia.models.KYCType;
import com.garnelin.mypayzambia.models.MapPoint;
import com.garnelin.mypayzambia.models.Product;
import com.garnelin.mypayzambia.models.ProductInput;

import java.util.ArrayList;

public class SplashFragment extends Fragment implements API.OnSettingsLoadListener, API.OnTranslationsLoadListener, API.OnKYCLoadListener, API.OnProductLoadListener, API.OnMapPointsLoadListener, API.OnProductInputLoadListener {
	/**
	 * Static, so it outlives this fragment within the process and lets a later splash skip the
	 * one-second wait.
	 */
	private static boolean AlreadyRun;

	// Bit positions in runApp for each finished load.
	private static byte HEX_SETTINGS = 0;
	private static byte HEX_LANGUAGE = 1;
	private static byte HEX_KYC_LIST = 2;
	private static byte HEX_PRODUCT_LIST = 3;
	private static byte HEX_MAP_POINTS = 4;
	private static byte HEX_PRODUCT_INPUTS = 5;
	/**
	 * Bits 0 to 5 all set: 1+2+4+8+16+32 = 63.
	 */
	private static byte HEX_ALL_COMPLETE = 63;//11_1111

	private static String TAG = "SPLASH";

	/**
	 * For example, after settings and translations have loaded, runApp is 0b11 = 3.
	 */
	protected byte runApp = 0;
	/**
	 * If each of the seven callbacks, currencies included, fires once, the steps add up to
	 * 10+10+20+10+20+20+10 = 100.
	 */
	protected byte progress = 0;
	private MyCount counter;

	protected ProgressBar mProgressBar;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View splashScreen = inflater.inflate(R.layout.obj_splash_page, container, false);

		TextView version = splashScreen.findViewById(R.id.txt_version);
		version.setText(getString(R.string.dev_app_version, AppManager.getInfo().versionName));

		mProgressBar = splashScreen.findViewById(R.id.progressBar);
		mProgressBar.setProgress(progress);

		return splashScreen;
	}

	public void startTimer() {
		Log.e(TAG,"Run App IS: "+runApp);
		// The counter == null test lets the timer be created only once, so callbacks arriving
		// after completion do nothing more.
		if(runApp == HEX_ALL_COMPLETE && counter == null) {

			// One interval of one second, so onFinish calls runApp after a single tick.
			counter = new MyCount(1000,1000);

			if (!AlreadyRun)
				counter.start();
			else
				runApp();
		}
	}

	public void runApp() {

		AlreadyRun = true;

		// The cast needs the host to be SplashActivity; the null check skips the handover when the
		// fragment is no longer attached.
		if (getActivity() != null)
			((SplashActivity) getActivity()).ExecuteChange();
	}

	public class MyCount extends CountDownTimer {
		private MyCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}
		@Override
		public void onFinish() {
			runApp();
		}
		@Override
		public void onTick(long millisUntilFinished) {
		}
	}

	protected void HandleLoad(){
		mProgressBar.setProgress(progress);
		startTimer();
	}

	@Override
	public void OnSettingsLoad(Long result) {

		// A zero result shows the error and leaves the settings bit clear, so runApp never reaches
		// 63 and the splash stays up.
		if (result == 0) {
			Utils.showMessageBox( getContext(), getResources().getString(R.string.error_internet_needed));
		} else {
			runApp |= (1 << HEX_SETTINGS);
			Log.w("Settings", "Loaded "+runApp);
			progress+=10;
		}

		HandleLoad();
	}

	@Override
	public void OnCurrencyLoad(Long result, ArrayList<Currency> currencyData) {
		// Currencies add progress but set no bit, so the handover does not wait for them.
		progress+=10;
		Log.w("Currencies", "Loaded "+runApp);
		HandleLoad();
	}

	@Override
	public void OnTranslationsLoad(Long result) {
		runApp |= (1 << HEX_LANGUAGE);
		progress+=20;
		Log.w("Translations", "Loaded "+runApp);
		HandleLoad();
	}

	@Override
	public void OnProductListLoad(Long result, ArrayList<Product> productData) {
		// Each bit is ORed in, so a repeated callback leaves runApp unchanged but still adds to
		// progress.
		runApp |= (1 << HEX_PRODUCT_LIST);
		progress+=10;
		Log.w("Products", "Loaded");
		HandleLoad();
	}

	@Override
	public void OnKYCListLoad(Long result, ArrayList<KYCType> kycData) {
		runApp |= (1 << HEX_KYC_LIST);
		progress+=20;
		Log.w("KYC", "Loaded "+runApp);
		HandleLoad();
	}

	@Override
	public void OnMapPointsLoad(Long result, ArrayList<MapPoint> MapPoints) {
		runApp |= (1 << HEX_MAP_POINTS);
		progress+=20;
		Log.w("Maps", "Loaded "+runApp);
		HandleLoad();
	}

	@Override
	public void OnProductInputListLoad(Long result, ArrayList<ProductInput> productInputData) {
		runApp |= (1 << HEX_PRODUCT_INPUTS);
		progress+=10;
		Log.w("ProductInputs", "Loaded "+runApp);
		HandleLoad();
	}
}
