/*
 * Shows an amount form for the current account and, when the generate button is pressed, turns the
 * command from the fragment arguments, the account and the validated amount into a string with
 * QRFormatter, then draws that string as a QR image with a logo. onCreate reads the title, icon
 * and command from the arguments before onCreateView puts them on screen. Account info is redrawn
 * on every resume, and the generate button is the only click handled locally; every other click
 * goes to the host's listener by view id.
 */
package com.garnelin.mypayzambia.accounts.shared;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.fragments.BaseAccountFragment;
import com.garnelin.mypayzambia.helpers.QRFormatter;
import com.garnelin.mypayzambia.inputs.EditMoneyInput;
import com.github.sumimakito.awesomeqr.AwesomeQrRenderer;
import com.github.sumimakito.awesomeqr.RenderResult;
import com.github.sumimakito.awesomeqr.option.RenderOption;
import com.github.sumimakito.awesomeqr.option.color.Color;
import com.github.sumimakito.awesomeqr.option.logo.Logo;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

public class QRPayFragment extends BaseAccountFragment implements View.OnClickListener {
    /**
     * Read from the "command_set" argument and passed unchanged to QRFormatter each time a code is
     * generated.
     */
    private String command;
    private EditMoneyInput txAmount;
    private ImageView qrCode;
    private String payTitle;
    private int iconRes;

    public QRPayFragment() {
        //required empty constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments all three fields keep their defaults: null strings and icon resource
        // 0.
        Bundle args = getArguments();
        if (args != null) {
            command = args.getString("command_set");
            payTitle = args.getString("pay_title");
            iconRes = args.getInt("pay_icon");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tx_fragment_pay_by_qr, container, false);

        tvAccountBalance = view.findViewById(R.id.txt_amount_balance);
        tvCurrencySymbol = view.findViewById(R.id.txt_amount_symbol);

        Button back = view.findViewById(R.id.btn_back);
        back.setOnClickListener(this);
        Button next = view.findViewById(R.id.tx_generate);
        next.setOnClickListener(this);

        TextView title = view.findViewById(R.id.title);
        title.setText(payTitle);

        ImageView iconView = view.findViewById(R.id.icon);
        iconView.setImageResource(iconRes);

        qrCode = view.findViewById(R.id.qrcode);

        TextView tx_symbol = view.findViewById(R.id.tx_symbol);
        tx_symbol.setText(vCurrency.Symbol);

        // Enforce rules for input to match currency presets
        EditText et = view.findViewById(R.id.tx_amount);
        // The wrapper supplies both the validity check and the parameter form of the amount used
        // when building the QR data.
        txAmount = new EditMoneyInput(getContext(), et, vCurrency);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not only on first creation, so the account info is shown again
        // after returning to this screen.
        DisplayAccountInfo();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tx_generate: {
                GenerateBarcode();
                break;
            }
            default: {
                // The back button and any other view land here and are handed to the host by their
                // id.
                mFragmentActivityListener.onButton(view.getId());
            }
        }
    }

    public void GenerateBarcode() {

        // The keyboard is hidden before validation, so it closes whether or not the amount passes.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow((getActivity().getCurrentFocus() == null) ? null : getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // An invalid amount draws nothing, and any code drawn earlier stays on screen.
        if (!txAmount.IsValid()) {
            Toast.makeText(getContext(), R.string.error_money_bad,
                    Toast.LENGTH_LONG).show();
            txAmount.requestFocus();
            return;
        }

        // The amount goes in as its parameter version rather than the text the user sees.
        String data = QRFormatter.GetTransactionQR(command, currentAccount, txAmount.GetParameterVersion());

        DrawQRCode(data);

    }

    private void DrawQRCode(String data) {
        RenderOption renderOption = new RenderOption();
        renderOption.setContent(data);
        // An 800 pixel code with a 20 pixel border.
        renderOption.setSize(800);
        renderOption.setBorderWidth(20);
        // Medium error correction lets the code still scan with its centre covered by the logo.
        renderOption.setEcl(ErrorCorrectionLevel.M);
        renderOption.setPatternScale(1.0f);
        renderOption.setRoundedPatterns(false);
        Color qrColor = new Color();
        qrColor.setLight(android.graphics.Color.WHITE);
        qrColor.setDark(android.graphics.Color.BLACK);
        qrColor.setBackground(android.graphics.Color.WHITE);
        // Fixed black on white colours are used instead of automatic ones.
        qrColor.setAuto(false);
        renderOption.setColor(qrColor);

        Logo logo = new Logo();
        // The logo bitmap is decoded from the drawable again on every draw.
        logo.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.b_ball));
        logo.setBorderRadius(10);
        logo.setBorderWidth(10);
        logo.setScale(0.2f);
        renderOption.setLogo(logo);

        try {
            // Rendering runs on the thread that handled the click; if it throws, the stack trace
            // is printed and the image view keeps its previous picture.
            RenderResult render = AwesomeQrRenderer.render(renderOption);
            qrCode.setImageBitmap(render.getBitmap());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
