/*
 * Base list adapter for items that expose an ID. Subclasses draw the rows, while this class holds
 * the shown data, an optional ListFilter and a list of listeners. update sets new data and passes
 * it to the filter as its source, the filter later pushes matches back through updateFromFilter,
 * and every data change notifies the list and then each listener's onComplete.
 */
package com.garnelin.mypayzambia.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.garnelin.mypayzambia.interfaces.ListInterface;

import java.util.ArrayList;
import java.util.List;

public abstract class ListAdapter<T extends ListInterface> extends BaseAdapter implements Filterable {
    /**
     * Static, so each new adapter replaces the inflater that all adapters share.
     */
    protected static LayoutInflater _inflater;
    protected ArrayList<Listener> listeners = new ArrayList<>();
    /**
     * The list currently shown; after filtering it holds the filter's result, not the full source.
     */
    protected List<T> _data = new ArrayList<>();
    protected Activity _activity;
    protected int _LayoutView;
    protected ListFilter<T> filter;

    protected ListAdapter(Activity activity, int lv) {
        _activity = activity;
        _LayoutView = lv;
        _inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The list is kept by reference, not copied. Calling addFilter before update lets the filter
     * receive the source here.
     */
    public void update(List<T> datas) {
        Log.i("DATA-IN", datas.size() + "");

        _data = datas;

        if (filter != null)
            filter.setData(_data);

        notifyDataSetChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Listeners hear onComplete only after the base class has notified its observers.
        Complete();
    }

    public int getCount() {
        return _data.size();
    }

    public Object getItem(int i) {
        return _data.get(i);
    }

    /**
     * Row ids come from the items' own IDs.
     */
    public long getItemId(int i) {
        return _data.get(i).getID();
    }

    public void setListener(Listener list) {
        listeners.add(list);
    }

    public void removeListener(Listener list) {
        listeners.remove(list);
    }

    protected void Complete() {
        for (int i = 0; i < listeners.size(); i++)
            listeners.get(i).onComplete();
    }

    protected void Start() {
        for (int i = 0; i < listeners.size(); i++)
            listeners.get(i).onStart();
    }

    protected void Update(int position) {
        for (int i = 0; i < listeners.size(); i++)
            listeners.get(i).onUpdate(position);
    }

    /**
     * Links the filter back to this adapter so its results can arrive through updateFromFilter;
     * only one filter is kept, and a later call replaces it.
     */
    public void addFilter(ListFilter<T> filter) {
        this.filter = filter;
        this.filter.setAdapter(this);
    }

    public Filter getFilter() {
        return filter;
    }

    /**
     * Casts the filter's list to this adapter's item type without checking, then notifies the list
     * and listeners as update does.
     */
    public void updateFromFilter(List<?> filterdata) {
        _data = (List<T>) filterdata;
        notifyDataSetChanged();
    }

    public interface Listener {
        void onStart();

        void onComplete();

        void onUpdate(int position);
    }
}
