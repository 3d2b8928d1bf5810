package com.garnelin.mypayzambia.classes;

import java.util.ArrayList;

/**
 * The order in which the tabs were visited, most recent last. Each tab appears at most once.
 */
public class FragmentHistory {

    private ArrayList<Integer> stackArr = new ArrayList<>();

    /**
     * Puts the tab on top. A tab already in the history is moved there.
     */
    public void push(int entry) {
        stackArr.remove(Integer.valueOf(entry));
        stackArr.add(entry);
    }

    /**
     * Drops the top tab and returns the one below it, which stays in the history. Returns 0 (the
     * first tab) when there is none.
     */
    public int popPrevious() {
        if (!stackArr.isEmpty()) {
            stackArr.remove(stackArr.size() - 1);
        }
        return stackArr.isEmpty() ? 0 : stackArr.get(stackArr.size() - 1);
    }

    public int getStackSize() {
        return stackArr.size();
    }

    public boolean isEmpty() {
        return stackArr.isEmpty();
    }

    public void emptyStack() {
        stackArr.clear();
    }
}
