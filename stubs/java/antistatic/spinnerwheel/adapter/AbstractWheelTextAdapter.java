/*
 * Stand-in for android-spinnerwheel's antistatic.spinnerwheel.adapter.AbstractWheelTextAdapter
 * (not served by any registry): wheel items inflated from an item layout, with the item's text put
 * into a TextView of it.
 */
package antistatic.spinnerwheel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter extends AbstractWheelAdapter {

    /**
     * As the item layout: the item is a plain TextView made in code. As the text view id: the item
     * view itself is the TextView.
     */
    protected static final int NO_RESOURCE = 0;

    private Context context;
    private LayoutInflater inflater;
    private int itemResourceId;
    private int itemTextResourceId;

    protected AbstractWheelTextAdapter(Context context, int itemResource, int itemTextResource) {
        this.context = context;
        itemResourceId = itemResource;
        itemTextResourceId = itemTextResource;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setItemTextResource(int itemTextResourceId) {
        this.itemTextResourceId = itemTextResourceId;
    }

    /** The text of the item at the index. */
    protected abstract CharSequence getItemText(int index);

    @Override
    public View getItem(int index, View convertView, ViewGroup parent) {
        if (index < 0 || index >= getItemsCount()) {
            return null;
        }
        if (convertView == null) {
            convertView = getView(itemResourceId, parent);
        }
        TextView textView = getTextView(convertView, itemTextResourceId);
        if (textView != null) {
            CharSequence text = getItemText(index);
            textView.setText(text == null ? "" : text);
        }
        return convertView;
    }

    private TextView getTextView(View view, int textResource) {
        if (textResource == NO_RESOURCE) {
            return view instanceof TextView ? (TextView) view : null;
        }
        return (TextView) view.findViewById(textResource);
    }

    private View getView(int resource, ViewGroup parent) {
        if (resource == NO_RESOURCE) {
            return new TextView(context);
        }
        return inflater.inflate(resource, parent, false);
    }
}
