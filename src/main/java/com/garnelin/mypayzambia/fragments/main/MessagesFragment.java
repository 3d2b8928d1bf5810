/*
 * Lists the messages of one account and lets the user pick the account from a spinner, pull to
 * reload, tap a message to flip its read state, or long-press it to delete it after a
 * confirmation. All data comes from and goes back to the host through mFragmentActivityListener.
 * onStart and the account-load callback run InitList, which refills the account list and moves the
 * spinner to the current account. Picking an account makes the spinner call onItemSelected, which
 * tells the host and calls Refresh. Refresh loads that account's messages into the list adapter,
 * and a received push message runs it again.
 */
package com.garnelin.mypayzambia.fragments.main;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.adapters.AccountAdapter;
import com.garnelin.mypayzambia.adapters.MessagesListAdapter;
import com.garnelin.mypayzambia.fragments.BaseFragment;
import com.garnelin.mypayzambia.interfaces.API;
import com.garnelin.mypayzambia.interfaces.OnPushReceivedListener;
import com.garnelin.mypayzambia.models.Account;
import com.garnelin.mypayzambia.models.Message;

import java.util.ArrayList;

public class MessagesFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener , API.OnAccountLoadListener, AdapterView.OnItemLongClickListener, OnPushReceivedListener {

    /**
     * Static, so every instance of this fragment shares one adapter, and each onCreateView
     * replaces it with an adapter over that instance's messageList.
     */
    private static MessagesListAdapter mAdapter;
    private ListView myList;
    private SwipeRefreshLayout mSwipeRefresh;
    private ArrayList<Account> mAccountList;
    private ArrayList<Message> messageList;
    private Spinner mAccountSelect;
    private AccountAdapter mAAdapter;
    private Account currentAccount;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        messageList = new ArrayList<>();
        // The spinner adapter built in onCreateView wraps this same list object, so InitList
        // refreshes the spinner by changing the list in place rather than replacing it.
        mAccountList = mFragmentActivityListener.getAccountList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.main_messages, container, false);

        // Refresh later points messageList at a new list, so the adapter is updated through clear
        // and addAll, not through this reference.
        mAdapter = new MessagesListAdapter(getActivity().getApplicationContext(), messageList);
        myList = view.findViewById(R.id.list);
        myList.setAdapter(mAdapter);
        myList.setOnItemClickListener(this);
        myList.setOnItemLongClickListener(this);

        mSwipeRefresh = view.findViewById(R.id.swipe_refresh);
        mSwipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passing true makes Refresh scroll to the last message after reloading.
                Refresh(true);
            }
        });

        mAccountSelect = view.findViewById(R.id.spinner1);
        mAAdapter = new AccountAdapter(getContext(), mAccountList);
        mAccountSelect.setAdapter(mAAdapter);
        mAccountSelect.setOnItemSelectedListener(this);

        return view;
    }

    @Override
    public void onStart ()
    {
        super.onStart();
        // Runs on every start, so the account list and spinner position are synced again when the
        // fragment returns to the screen.
        InitList();
    }

    @Override
    public void onClick(View view)
    {
        // The back button is handled by the activity, and every other view id is passed to the
        // host.
        if(view.getId() != R.id.btn_back)
            mFragmentActivityListener.onButton(view.getId());
        else
            getActivity().onBackPressed();
    }


    /**
     * Needs currentAccount to be set, which InitList or a spinner selection does first. The list
     * is reloaded from the host, the pull indicator is stopped, and an empty result also shows an
     * informational dialog.
     */
    public void Refresh(boolean auto)
    {
        messageList = mFragmentActivityListener.getMessageList(currentAccount.AccountID);

        mAdapter.clear();
        mAdapter.addAll(messageList);
        mAdapter.notifyDataSetChanged();
        mSwipeRefresh.setRefreshing(false);
        
        if(messageList.size()<1)
        {
            AlertDialog dialog = new AlertDialog.Builder(getContext()).create();
            dialog.setCancelable(true);
            dialog.setTitle(R.string.dialog_no_message_title);
            String message = getString(R.string.dialog_no_message_prompt);
            dialog.setMessage(message);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Showing a dialog while the activity is finishing would attach it to a window that is
            // going away.
            if (!getActivity().isFinishing ()) dialog.show();

        }

        if(auto) {
            // Posting waits until the list has laid out the new data. With 5 messages this selects
            // position 4, the newest at the bottom.
            myList.post(new Runnable() {
                @Override
                public void run() {
                    myList.setSelection(mAdapter.getCount() - 1);
                }
            });
        }

    }

    private void InitList()
    {
        mAccountList.clear();
        mAccountList.addAll(mFragmentActivityListener.getAccountList());
        int i = 0;
        // With no account chosen yet the first one is used, so the account list must hold at least
        // one entry here, or get(0) throws.
        if(currentAccount == null)
            currentAccount = mAccountList.get(0);

        mAAdapter.notifyDataSetChanged();

        if(currentAccount != null) {
            // i starts at -1 and is raised before each comparison, so it stops at the match's
            // index. With accounts A, B, C and B current, i becomes 0 for A and then 1 for B, and
            // the loop breaks.
            i = -1;
            if (mAccountList.size() > 0) {
                for (Account a : mAccountList) {
                    i++;
                    if (a.AccountID.equals(currentAccount.AccountID)) {
                        break;
                    }
                }
            }
            // Any index outside the list falls back to the first spinner entry.
            if (i >= mAccountList.size() || i < 0) {
                i = 0;
            }

            mAccountSelect.setSelection(i);
        }
    }


    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Message msg = (Message) adapterView.getItemAtPosition(position);
        // The opposite of the message's current read state is sent, so each tap flips it.
        // Refresh(false) then reloads without jumping to the end.
        mFragmentActivityListener.setMessageRead(msg._recordID, !msg.GetRead());
        Refresh(false);
    }

    /** Callback method when an item of the spinner is selected */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The chosen account is stored and sent to the host before InitList, so the spinner keeps
        // this selection. The refresh indicator is switched on here and switched off again inside
        // Refresh.
        currentAccount = (Account) parent.getItemAtPosition(position);
        mFragmentActivityListener.setAccount(currentAccount);
        InitList();
        mSwipeRefresh.setRefreshing(true);
        Refresh(true);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    @Override
    public void OnAccountsLoad(Long count, ArrayList<Account> accountList) {
        // Skips the reload while the fragment is being removed or is detached, or when no host
        // listener is set.
        if(!isRemoving ()&&!isDetached () && mFragmentActivityListener!=null)
            InitList();
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // Final so the confirm button's callback can read the message's record id.
        final Message msg = (Message) adapterView.getItemAtPosition(position);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.dialog_delete_msg);
        builder.setMessage(R.string.dialog_delete_msg_prompt);
        builder.setPositiveButton(R.string.btn_ok,  new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The message is deleted by its record id first, so the reload that follows no
                // longer contains it.
                mSwipeRefresh.setRefreshing(true);
                mFragmentActivityListener.deleteMessage(msg._recordID);
                Refresh(false);
            }
        });
        builder.setNegativeButton(R.string.btn_cancel,  new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        if (!getActivity().isFinishing ()) builder.show();

        // The long press is consumed, so no item click follows it.
        return true;
    }


    @Override
    public void PushMessageReceived() {
        // Same attachment guard as OnAccountsLoad. New messages are shown by reloading and
        // scrolling to the end.
        if(!isRemoving ()&&!isDetached () && mFragmentActivityListener!=null)
            Refresh(true);
    }
}
