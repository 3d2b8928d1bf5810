package com.garnelin.mypayzambia.fragments;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.garnelin.mypayzambia.interfaces.OnFragmentToActivity;

/**
 * Base for the app's screens. The host activity must implement OnFragmentToActivity; it is
 * reachable from onAttach until onDetach.
 */
public class BaseFragment extends Fragment {

    protected OnFragmentToActivity mFragmentActivityListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mFragmentActivityListener = (OnFragmentToActivity) context;
        } catch (ClassCastException e) {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentToActivity");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.mFragmentActivityListener = null;
    }
}
