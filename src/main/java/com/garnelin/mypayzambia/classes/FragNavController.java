package com.garnelin.mypayzambia.classes;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Stack;

/**
 * Keeps one stack of fragments per tab in a single container. The tab roots come from the
 * RootFragmentListener. Fragments of the tabs not shown, and those under the top of a stack, are
 * detached; they get their views back when shown again.
 */
public class FragNavController {

    private static final String EXTRA_SELECTED_TAB_INDEX = "com.garnelin.mypayzambia.classes.FragNavController:SELECTED_TAB_INDEX";
    private static final String EXTRA_TAG_COUNT = "com.garnelin.mypayzambia.classes.FragNavController:TAG_COUNT";
    private static final String EXTRA_STACK_TAGS = "com.garnelin.mypayzambia.classes.FragNavController:STACK_TAGS_";

    public enum TransactionType {
        PUSH,
        POP
    }

    public interface RootFragmentListener {
        Fragment getRootFragment(int index);
    }

    public interface TransactionListener {
        void onTabTransaction(Fragment fragment, int index);

        void onFragmentTransaction(Fragment fragment, TransactionType transactionType);
    }

    private final FragmentManager mFragmentManager;
    private final int mContainerId;
    private final ArrayList<Stack<Fragment>> mFragmentStacks = new ArrayList<>();
    private final RootFragmentListener mRootFragmentListener;
    private final TransactionListener mTransactionListener;
    private int mSelectedTabIndex = -1;
    private int mTagCount = 0;

    private FragNavController(Builder builder) {
        mFragmentManager = builder.mFragmentManager;
        mContainerId = builder.mContainerId;
        mRootFragmentListener = builder.mRootFragmentListener;
        mTransactionListener = builder.mTransactionListener;

        for (int i = 0; i < builder.mNumberOfTabs; i++) {
            mFragmentStacks.add(new Stack<Fragment>());
        }

        Bundle state = builder.mSavedInstanceState;
        if (state != null) {
            // The fragment manager has restored the fragments themselves; find them by their tags.
            mSelectedTabIndex = state.getInt(EXTRA_SELECTED_TAB_INDEX, -1);
            mTagCount = state.getInt(EXTRA_TAG_COUNT, 0);
            for (int i = 0; i < mFragmentStacks.size(); i++) {
                ArrayList<String> tags = state.getStringArrayList(EXTRA_STACK_TAGS + i);
                if (tags == null) continue;
                for (String tag : tags) {
                    Fragment fragment = mFragmentManager.findFragmentByTag(tag);
                    if (fragment != null) {
                        mFragmentStacks.get(i).push(fragment);
                    }
                }
            }
        }
    }

    public static Builder newBuilder(Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
        return new Builder(savedInstanceState, fragmentManager, containerId);
    }

    /**
     * Shows the top fragment of the tab, creating its root the first time. Switching to the tab
     * already shown does nothing.
     */
    public void switchTab(int index) {
        if (index < 0 || index >= mFragmentStacks.size()) {
            throw new IndexOutOfBoundsException("Can't switch to a tab that doesn't exist: " + index);
        }
        Fragment current = getCurrentFrag();
        if (index == mSelectedTabIndex && current != null) return;

        FragmentTransaction ft = mFragmentManager.beginTransaction();
        if (current != null) {
            ft.detach(current);
        }

        mSelectedTabIndex = index;
        Stack<Fragment> stack = mFragmentStacks.get(index);
        Fragment fragment;
        if (stack.isEmpty()) {
            fragment = mRootFragmentListener.getRootFragment(index);
            stack.push(fragment);
            ft.add(mContainerId, fragment, generateTag(fragment));
        } else {
            fragment = stack.peek();
            ft.attach(fragment);
        }
        ft.commit();

        if (mTransactionListener != null) {
            mTransactionListener.onTabTransaction(fragment, index);
        }
    }

    /**
     * Puts the fragment on top of the current tab's stack and shows it.
     */
    public void pushFragment(Fragment fragment) {
        if (fragment == null || mSelectedTabIndex < 0) return;

        FragmentTransaction ft = mFragmentManager.beginTransaction();
        Fragment current = getCurrentFrag();
        if (current != null) {
            ft.detach(current);
        }
        ft.add(mContainerId, fragment, generateTag(fragment));
        ft.commit();

        mFragmentStacks.get(mSelectedTabIndex).push(fragment);

        if (mTransactionListener != null) {
            mTransactionListener.onFragmentTransaction(fragment, TransactionType.PUSH);
        }
    }

    public void popFragment() {
        popFragments(1);
    }

    /**
     * Removes up to depth fragments from the current tab's stack. The root always stays.
     */
    public void popFragments(int depth) {
        if (mSelectedTabIndex < 0) return;
        Stack<Fragment> stack = mFragmentStacks.get(mSelectedTabIndex);
        if (depth < 1 || stack.size() < 2) return;

        FragmentTransaction ft = mFragmentManager.beginTransaction();
        for (int i = 0; i < depth && stack.size() > 1; i++) {
            ft.remove(stack.pop());
        }
        Fragment fragment = stack.peek();
        ft.attach(fragment);
        ft.commit();

        if (mTransactionListener != null) {
            mTransactionListener.onFragmentTransaction(fragment, TransactionType.POP);
        }
    }

    /**
     * Pops the current tab back to its root fragment.
     */
    public void clearStack() {
        if (mSelectedTabIndex < 0) return;
        popFragments(mFragmentStacks.get(mSelectedTabIndex).size() - 1);
    }

    /**
     * The fragment on top of the current tab, or null before the first switchTab.
     */
    public Fragment getCurrentFrag() {
        if (mSelectedTabIndex < 0) return null;
        Stack<Fragment> stack = mFragmentStacks.get(mSelectedTabIndex);
        return stack.isEmpty() ? null : stack.peek();
    }

    public boolean isRootFragment() {
        if (mSelectedTabIndex < 0) return true;
        return mFragmentStacks.get(mSelectedTabIndex).size() <= 1;
    }

    /**
     * Saves the current tab and the tags of every stack, for the builder to restore.
     */
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(EXTRA_SELECTED_TAB_INDEX, mSelectedTabIndex);
        outState.putInt(EXTRA_TAG_COUNT, mTagCount);
        for (int i = 0; i < mFragmentStacks.size(); i++) {
            ArrayList<String> tags = new ArrayList<>();
            for (Fragment fragment : mFragmentStacks.get(i)) {
                tags.add(fragment.getTag());
            }
            outState.putStringArrayList(EXTRA_STACK_TAGS + i, tags);
        }
    }

    private String generateTag(Fragment fragment) {
        return fragment.getClass().getName() + ++mTagCount;
    }

    public static final class Builder {
        private final Bundle mSavedInstanceState;
        private final FragmentManager mFragmentManager;
        private final int mContainerId;
        private RootFragmentListener mRootFragmentListener;
        private TransactionListener mTransactionListener;
        private int mNumberOfTabs = 0;

        private Builder(Bundle savedInstanceState, FragmentManager fragmentManager, int containerId) {
            mSavedInstanceState = savedInstanceState;
            mFragmentManager = fragmentManager;
            mContainerId = containerId;
        }

        public Builder transactionListener(TransactionListener listener) {
            mTransactionListener = listener;
            return this;
        }

        /**
         * Sets where the tab roots come from and how many tabs there are.
         */
        public Builder rootFragmentListener(RootFragmentListener listener, int numberOfTabs) {
            mRootFragmentListener = listener;
            mNumberOfTabs = numberOfTabs;
            return this;
        }

        public FragNavController build() {
            return new FragNavController(this);
        }
    }
}
