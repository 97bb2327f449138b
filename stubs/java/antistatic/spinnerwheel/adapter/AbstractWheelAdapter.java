/*
 * Stand-in for android-spinnerwheel's antistatic.spinnerwheel.adapter.AbstractWheelAdapter (not
 * served by any registry): the base of AbstractWheelTextAdapter, keeping the data-set observers.
 */
package antistatic.spinnerwheel.adapter;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractWheelAdapter implements WheelViewAdapter {

    private List<DataSetObserver> dataSetObservers;

    /** No empty items by default. */
    @Override
    public View getEmptyItem(View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        if (dataSetObservers == null) {
            dataSetObservers = new ArrayList<>();
        }
        dataSetObservers.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        if (dataSetObservers != null) {
            dataSetObservers.remove(observer);
        }
    }
}
