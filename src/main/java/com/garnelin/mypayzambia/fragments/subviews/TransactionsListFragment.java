/*
 * Lists the current account's transactions, limited to a day window chosen in a spinner. onResume
 * shows the balance and asks the activity listener to refresh the statement. When the listener
 * calls back through OnTransactionsLoad, GetTransactions copies the listener's transactions for
 * the account and the current DayCount into the list and notifies the adapter. Tapping a row
 * pushes TransactionInfoFragment with that row's record id, and a swipe forces a reload.
 */
package com.garnelin.mypayzambia.fragments.subviews;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.adapters.DaysAdapter;
import com.garnelin.mypayzambia.adapters.TransactionListAdapter;
import com.garnelin.mypayzambia.dialogs.ViewDialogs;
import com.garnelin.mypayzambia.fragments.BaseAccountFragment;
import com.garnelin.mypayzambia.interfaces.API;
import com.garnelin.mypayzambia.models.Days;
import com.garnelin.mypayzambia.models.TransactionHistory;

import java.util.ArrayList;

public class TransactionsListFragment  extends BaseAccountFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener,
        AdapterView.OnItemSelectedListener,
        API.OnTransactionsLoadListener
{
    /**
     * Starts at 7 to match the first entry PopulateDays adds to the spinner.
     */
    private int DayCount = 7;
    private TransactionListAdapter mAdapter;
    private ArrayList<TransactionHistory> mTransactionList;
    private ArrayList<Days> mDays;
    private SwipeRefreshLayout mSwipeRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both lists are created once per fragment instance in onCreate. onCreateView then builds
        // the spinner and list adapters over these same objects.
        mDays = new ArrayList<>();
        mTransactionList = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sub_transactions, container, false);
        // set texts and values
        tvAccountBalance = view.findViewById(R.id.txt_amount_balance);
        tvCurrencySymbol = view.findViewById(R.id.txt_amount_symbol);

        Button btnBack = view.findViewById(R.id.btn_back);
        btnBack.setOnClickListener(this);

        // Days spinner
        PopulateDays();
        Spinner spinner = view.findViewById(R.id.days_spinner);
        spinner.setAdapter(new DaysAdapter(getActivity().getApplicationContext(),mDays));
        spinner.setOnItemSelectedListener(this);

        // Swipe refresh
        ListView list = view.findViewById(R.id.list);
        mSwipeRefresh = view.findViewById(R.id.swipe_refresh);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull by the user counts as a forced refresh.
                Refresh(true);
            }
        });

        // List view
        mAdapter = new TransactionListAdapter(getActivity().getApplicationContext(), this.mTransactionList);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);

        return view;
    }
    public void onResume() {
        super.onResume();
        DisplayAccountInfo();
        // The automatic reload on resume is not forced, so the spinner indicator stays hidden.
        Refresh(false);
    }
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            // Back is handled locally by the activity. Every other id falls through to the
            // listener.
            case R.id.btn_back:{
                getActivity().onBackPressed();
                break;
            }
            default:{
                mFragmentActivityListener.onButton(v.getId());
            }
        }

    }
    public void Refresh(boolean forced){
        // The indicator is shown only for forced reloads. OnTransactionsLoad turns it off when
        // results arrive.
        mSwipeRefresh.setRefreshing(forced);
        // reload account statement
        mFragmentActivityListener.RefreshTransactionsList(forced, currentAccount.AccountID);
    }
    public void GetTransactions() {
        // The list is refilled in place rather than replaced, then the adapter is told to redraw.
        // For example, choosing the 30-day entry sets DayCount to 30 and reruns this method
        // without calling Refresh.
        mTransactionList.clear();
        mTransactionList.addAll(mFragmentActivityListener.getTransactions(currentAccount.AccountID, DayCount));
        mAdapter.notifyDataSetChanged();
    }
    protected void PopulateDays() {
        mDays.clear();
        // Each Days entry pairs its window in days with a label string. onItemSelected copies the
        // number into DayCount.
        mDays.add(new Days(7, getString(R.string.days_seven)));
        mDays.add(new Days(14, getString(R.string.days_fourteen)));
        mDays.add(new Days(30, getString(R.string.days_thirty)));
        mDays.add(new Days(60, getString(R.string.days_sixty)));
        mDays.add(new Days(90, getString(R.string.days_ninety)));
    }
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
        Days days = (Days) parent.getItemAtPosition(position);
        if (days != null) {
            DayCount= days.value;
            GetTransactions();
        }
    }
    @Override
    public  void onItemClick(AdapterView<?> parent, View view, int position, long id){
        TransactionHistory tran = (TransactionHistory) parent.getItemAtPosition(position);
        Bundle extras = new Bundle();
        // Two values are passed on: the current account as a Parcelable, and the tapped row's
        // record id, which TransactionInfoFragment reads under "transaction_result".
        extras.putParcelable("account_result", mFragmentActivityListener.getCurrentAccount());
        extras.putLong("transaction_result", tran.getRecordID());

        // push new fragment
        Fragment newFragment = new TransactionInfoFragment();
        // Arguments are attached only when a current account exists. Otherwise the info fragment
        // gets no bundle and its Record stays 0.
        if (mFragmentActivityListener.getCurrentAccount() != null) {
            newFragment.setArguments(extras);
        }
        mFragmentActivityListener.pushFragment(newFragment);

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }
    @Override
    public void OnTransactionsLoad(Long count,  ArrayList<TransactionHistory> transactions) {
        // The indicator is stopped before the guard, so it also stops when the fragment is being
        // removed or detached.
        mSwipeRefresh.setRefreshing(false);
        if(isRemoving() ||  isDetached() || mFragmentActivityListener == null) return;
        GetTransactions();
        // An empty result after filtering shows an empty-content alert, but only while the
        // activity is not finishing.
        if(mTransactionList.size() < 1){
            AlertDialog dialog = ViewDialogs.getEmptyContentAlert(getContext());
            if(!getActivity().isFinishing()){
                dialog.show();
            }

        }
    }
}
