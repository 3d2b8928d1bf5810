/*
 * Base for filters used by ListAdapter: holds the full source list to search and the adapter that
 * receives the results.
 */
package com.garnelin.mypayzambia.adapters;

import android.widget.Filter;

import java.util.List;

public abstract class ListFilter<T> extends Filter {
    protected List<T> _origData;
    protected ListAdapter<?> adapter;

    public void setAdapter(ListAdapter<?> ladapter) {
        adapter = ladapter;
    }

    public void setData(List<T> data) {
        _origData = data;
    }
}
