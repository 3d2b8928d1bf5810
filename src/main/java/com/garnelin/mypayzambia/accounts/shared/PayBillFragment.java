/*
 * Lets the user choose a bill-payment product, enter the reference values that product asks for,
 * and settle the amount, then fills the shared confirmation for the "BP" command. The product list
 * comes from getProductsList and is refilled on resume and whenever the product list loads; an
 * empty list brings up a dialog that leads back. Choosing a product in the spinner calls
 * SetupProduct, which rebuilds the reference input rows into the inputs map and picks which amount
 * control is shown. CheckReady reads the same currentProduct and map, so it checks the fields that
 * the last selection built.
 */
package com.garnelin.mypayzambia.accounts.shared;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.adapters.BillPayAdapter;
import com.garnelin.mypayzambia.fragments.BaseTransactionalFragment;
import com.garnelin.mypayzambia.inputs.EditMoneyInput;
import com.garnelin.mypayzambia.inputs.EditStandardInput;
import com.garnelin.mypayzambia.interfaces.API;
import com.garnelin.mypayzambia.models.ConfirmList;
import com.garnelin.mypayzambia.models.Currency;
import com.garnelin.mypayzambia.models.Product;
import com.garnelin.mypayzambia.models.ProductFilter;
import com.garnelin.mypayzambia.models.ProductInput;
import com.garnelin.mypayzambia.validators.GeneralValidator;

import java.util.ArrayList;
import java.util.HashMap;

public class PayBillFragment extends BaseTransactionalFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener, API.OnProductLoadListener {
    private BillPayAdapter mAdapter;
    private ArrayList<Product> mProductList;
    private ArrayAdapter<String> mCostAdapter;
    private ArrayList<String> mCostList;
    private Spinner mCostSpinner;

    private LinearLayout mAmountText;
    private LinearLayout mAmountList;
    private LinearLayout mBillReferences;
    private EditMoneyInput txAmount;

    /**
     * Set only by SetupProduct; it stays null until the spinner selects something.
     */
    private Product currentProduct;
    /**
     * Keyed by the product's input parameter names; CheckReady looks the fields up by the same
     * names.
     */
    private HashMap<String,EditStandardInput> inputs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is only the starting currency; SetupProduct replaces it with the selected product's
        // currency.
        mConfirmation.Currency = currentAccount.Currency;
        mProductList = new ArrayList<>();
        mCostList = new ArrayList<>();
        inputs = new HashMap<>();
        // The command is fixed once here and CheckReady does not change it.
        mConfirmation.Command = GetAccountTypeText(currentAccount, "BP");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.tx_fragment_pay_bill, container, false);
        tvAccountBalance = rootView.findViewById(R.id.txt_amount_balance);
        tvCurrencySymbol = rootView.findViewById(R.id.txt_amount_symbol);

        Button button = rootView.findViewById(R.id.btn_back);
        button.setOnClickListener(this);
        button = rootView.findViewById(R.id.tx_next);
        button.setOnClickListener(this);

        TextView textView = rootView.findViewById(R.id.title);
        mConfirmation.Title = textView.getText().toString();

        mConfirmation.resourceIcon = R.drawable.ic_pay_bill;

        mAmountText = rootView.findViewById(R.id.bill_amount_edittext);
        mAmountList = rootView.findViewById(R.id.bill_amount_dropdown);
        mBillReferences = rootView.findViewById(R.id.bill_references);

        textView = rootView.findViewById(R.id.tx_symbol);
        // The symbol label and the amount input start with vCurrency; SetupProduct later sets the
        // product currency on the input only.
        textView.setText(vCurrency.Symbol);

        txAmount = new EditMoneyInput(getContext(), rootView.findViewById(R.id.tx_amount), vCurrency);

        mCostSpinner = rootView.findViewById(R.id.amount_list);
        // The amount dropdown is backed by mCostList, which SetupProduct refills in place.
        mCostAdapter = new ArrayAdapter<String>(getActivity(), R.layout.dropdown_bill_amount, mCostList);
        mCostAdapter.setDropDownViewResource(R.layout.dropdown_bill_amount);
        mCostSpinner.setAdapter(mCostAdapter);

        Spinner spinner = rootView.findViewById(R.id.product_list);
        mAdapter = new BillPayAdapter(getContext(), mProductList);
        spinner.setAdapter(mAdapter);
        spinner.setOnItemSelectedListener(this);

        // Both amount sections stay hidden until a product is selected.
        mAmountText.setVisibility(View.GONE);
        mAmountList.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onResume() {
        InitList();
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_back:
            case R.id.tx_next:
                break;
        }
        // Each click is passed to the activity listener by view id.
        mFragmentActivityListener.onButton(view.getId());
    }

    @Override
    public boolean CheckReady() {
        mConfirmation.Inputs.clear();

        // With no product selected this returns false without any message.
        if (currentProduct == null) {
            return false;
        }
        // The product is shown under the translation of "Product." plus its identifier, and the
        // identifier is the value.
        mConfirmation.Inputs.add(new ConfirmList("TxProductCode", getString(R.string.txt_product_code), mFragmentActivityListener.getTranslation("Product." + currentProduct.ProductIdentifier), currentProduct.ProductIdentifier));
        if (!currentProduct.InputParameters.isEmpty()) {
            EditStandardInput input;
            for(String item: currentProduct.InputParameters) {
                // Parameter names with no field in the map are skipped without validation;
                // SetupProduct leaves out names the listener cannot resolve.
                if (inputs.containsKey(item)) {
                    input = inputs.get(item);
                    if (input != null) {
                        if (!input.IsValid()) {
                            if (input.hasPatternFailed()) {
                                Toast.makeText(getContext(), R.string.error_invalid_format, Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getContext(), R.string.error_field_required, Toast.LENGTH_LONG).show();
                            }
                            input.requestFocus();
                            return false;
                        }
                        // Every reference entry reuses the key "TxProductCode"; its label is
                        // translated from "ProductInputType." plus the parameter name.
                        mConfirmation.Inputs.add(new ConfirmList("TxProductCode", mFragmentActivityListener.getTranslation("ProductInputType." + item), input.getText(), input.GetParameterVersion()));
                    }
                }
            }
        }
        Currency currency = mFragmentActivityListener.getCurrency(currentProduct.Currency);
        String value;
        // There are three amount cases. A VARIABLE product with no ValidAmounts takes a typed
        // amount, and one with a list takes the chosen item. Any other product adds its fixed Cost
        // as an entry only when Cost is above zero.
        if (currentProduct.RateType.contentEquals("VARIABLE")) {
            if (currentProduct.ValidAmounts.isEmpty()) {
                if (!txAmount.IsValid()) {
                    Toast.makeText(getContext(), R.string.error_money_bad, Toast.LENGTH_LONG).show();
                    txAmount.requestFocus();
                    return false;
                }
                mConfirmation.Inputs.add(new ConfirmList("TxAmount", getString(R.string.tx_amount), txAmount.GetFormattedAmount(), txAmount.GetParameterVersion()));
            } else {
                Log.w("PRODUCT", "this is list of choosable amounts");
                value = (String) mCostSpinner.getSelectedItem();
                if (TextUtils.isEmpty(value)) {
                    Toast.makeText(getContext(), R.string.error_field_required, Toast.LENGTH_LONG).show();
                    mCostSpinner.requestFocus();
                    return false;
                }
                // The chosen item is display text. Its digits are stripped out and used as the
                // value, then parsed and formatted again for display.
                value = GeneralValidator.RemoveNonNumber(value);
                mConfirmation.Inputs.add(new ConfirmList("TxAmount", getString(R.string.tx_amount), getString(R.string.user_balance_symbol, currency.Symbol, currency.FormatCurrency(Long.parseLong(value))), value));
            }
        } else if (currentProduct.Cost > 0){
            // The fixed cost is shown, but its parameter value is empty.
            mConfirmation.Inputs.add(new ConfirmList("TxAmount", getString(R.string.tx_amount), getString(R.string.user_balance_symbol, currency.Symbol, currency.FormatCurrency(currentProduct.Cost)), "", true));
        }

        return true;
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Each selection rebuilds the reference fields and the amount controls for that product.
        SetupProduct((Product) adapterView.getItemAtPosition(position));
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void OnProductListLoad(Long count, ArrayList<Product> data) {
        // The refresh is skipped when the fragment is being removed or detached, or has no
        // activity listener.
        if (!isRemoving() && !isDetached() && mFragmentActivityListener != null) {
            InitList();
        }
    }

    private void InitList() {
        mProductList.clear();
        mProductList.addAll(getProductsList());
        // With no products, a dialog offers OK, which dismisses it and sends the back button id to
        // the activity. The dialog is not shown while the activity is finishing.
        if (mProductList.size() < 1) {
            AlertDialog noProductsDialog = new AlertDialog.Builder(getContext()).create();
            noProductsDialog.setCancelable(true);
            noProductsDialog.setTitle(R.string.dialog_no_products_title);
            noProductsDialog.setMessage(getString(R.string.dialog_no_products_prompt));
            noProductsDialog.setButton(AlertDialog.BUTTON_POSITIVE, getContext().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    mFragmentActivityListener.onButton(R.id.btn_back);
                }
            });
            if (!getActivity().isFinishing()) {
                noProductsDialog.show();
            }
        }
        // The adapter is notified whether or not the list is empty.
        mAdapter.notifyDataSetChanged();
    }

    private void SetupProduct(Product product) {
        currentProduct = product;
        // The previous product's fields and rows are dropped first, so no stale references remain.
        inputs.clear();
        mBillReferences.removeAllViews();
        if (!product.InputParameters.isEmpty()) {
            EditStandardInput input;
            View view;
            TextView textView;
            for(String item: product.InputParameters) {
                ProductInput inputProduct = mFragmentActivityListener.getProductInputByName(item);
                // Parameter names the listener cannot resolve get no row and no map entry.
                if (inputProduct != null) {
                    view = getLayoutInflater().inflate(R.layout.partial_layout_bill_input, null);
                    textView = view.findViewById(R.id.bill_text);
                    textView.setText(mFragmentActivityListener.getTranslation("ProductInputType." + inputProduct.RawName));
                    input = new EditStandardInput(getContext(), view.findViewById(R.id.bill_input), inputProduct.RegEx);
                    // The regex hint is shown only for a non-empty pattern, though the pattern is
                    // always passed to the input.
                    if (inputProduct.RegEx.length() > 0) {
                        input.setHint(getString(R.string.hint_regex, inputProduct.RegEx));
                    }
                    inputs.put(item, input);
                    mBillReferences.addView(view);
                }
            }
        }

        Currency currency = mFragmentActivityListener.getCurrency(product.Currency);
        if (product.RateType.contentEquals("VARIABLE")) {
            if (product.ValidAmounts.isEmpty()) {
                mAmountText.setVisibility(View.VISIBLE);
                mAmountList.setVisibility(View.GONE);
                txAmount.setCurrency(currency);
            } else {
                mAmountText.setVisibility(View.GONE);
                mAmountList.setVisibility(View.VISIBLE);
                String value;
                ArrayList<String> strings = new ArrayList<>();
                for (String amount: product.ValidAmounts) {
                    // Each valid amount is parsed as a long and shown with the product currency's
                    // symbol. A value that is not numeric throws NumberFormatException here.
                    value = getString(R.string.user_balance_symbol, currency.Symbol, currency.FormatCurrency(Long.parseLong(amount)));
                    strings.add(value);
                }
                mCostList.clear();
                mCostList.addAll(strings);
                mCostAdapter.notifyDataSetChanged();
            }
        } else {
            // Products that are not VARIABLE show neither amount control; their Cost is used only
            // in CheckReady.
            mAmountText.setVisibility(View.GONE);
            mAmountList.setVisibility(View.GONE);
            Log.w("COST", "" + product.Cost);
        }
        // The confirmation currency follows the selected product from here on.
        mConfirmation.Currency = product.Currency;
    }

    /**
     * Asks the listener for "BILLPAY" products for the account type, leaving out the ELECTRICITY
     * and AIRTIME categories; subclasses can override it to change the filter.
     */
    protected ArrayList<Product> getProductsList() {
        ProductFilter filter = new ProductFilter();
        filter.addExclude("ELECTRICITY");
        filter.addExclude("AIRTIME");
        return mFragmentActivityListener.getBillProductList("BILLPAY", currentAccount.Type, filter);
    }
}
