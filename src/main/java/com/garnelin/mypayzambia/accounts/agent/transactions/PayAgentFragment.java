/*
 * Reuses the withdraw screen to pay an agent: once the parent's onCreate and layout have run, it
 * puts the account's currency and a command derived from the account into the inherited
 * confirmation, and shows a pay-agent heading with the withdraw icon.
 */
package com.garnelin.mypayzambia.accounts.agent.transactions;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garnelin.mypayzambia.R;
import com.garnelin.mypayzambia.accounts.shared.WithdrawFragment;

public class PayAgentFragment extends WithdrawFragment {
    public PayAgentFragment() { }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mConfirmation.Currency = currentAccount.Currency;
        // The command comes from the inherited helper applied to the current account and the code
        // "PA", not from a fixed string; both lines run after the parent's onCreate so they take
        // precedence over its values.
        mConfirmation.Command = GetAccountTypeText(currentAccount,"PA");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = super.onCreateView(inflater, container, savedInstanceState);

        TextView txtTitle = view.findViewById(R.id.title);
        txtTitle.setText(R.string.heading_pay_agent);

        ImageView imageIcon = view.findViewById(R.id.icon);
        imageIcon.setImageResource(R.drawable.ic_withdraw);

        mConfirmation.Title = txtTitle.getText().toString();
        mConfirmation.resourceIcon = R.drawable.ic_withdraw;

        return view;
    }
}
