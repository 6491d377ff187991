/*
 * Abstract data source for TableFixHeaders: the table reads counts, sizes and views from it, and
 * notifyDataSetChanged tells every registered observer to reload.
 */
package cn.alvavo.quoteguy.widget.tablefixheader;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * TableFixHeaders 的数据适配器：第 -1 行是表头行，第 -1 列是固定的首列。
 */
public abstract class BaseTableAdapter {

    private final DataSetObservable mDataSetObservable = new DataSetObservable();

    /**
     * Package-private, so only classes in this package attach observers.
     */
    void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.registerObserver(observer);
    }

    void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.unregisterObserver(observer);
    }

    public void notifyDataSetChanged() {
        mDataSetObservable.notifyChanged();
    }

    public abstract int getRowCount();

    public abstract int getColumnCount();

    public abstract View getView(int row, int column, View convertView, ViewGroup parent);

    /**
     * Also called with -1 for the fixed first column; getHeight is likewise called with -1 for the
     * header row.
     */
    public abstract int getWidth(int column);

    public abstract int getHeight(int row);

    public abstract int getItemViewType(int row, int column);

    public abstract int getViewTypeCount();
}
