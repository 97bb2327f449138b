/*
 * Defines view groups whose children are built from a ListAdapter, and a Helper that does the
 * work. The Helper registers for adapter changes, rebuilds the children in place on each change,
 * and reports clicks by child index. A host creates one Helper with itself as the root, then
 * supplies its default layout params and a way to add a child during layout.
 */
package com.garlavo.android.sporttv.ui.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface AdapterLayout {
    interface OnItemClickListener {
        void onItemClick(AdapterLayout parent, View v, int position);
    }

    void setAdapter(ListAdapter adapter);

    ListAdapter getAdapter();

    void setOnItemClickListener(OnItemClickListener listener);

    static abstract class Helper {
        private final ViewGroup mRoot;
        private ListAdapter mAdapter;
        private DataSetObserver mDataSetObserver;
        private OnItemClickListener mOnItemClickListener;
        /**
         * One listener serves all children and uses the child's current index as the position, so
         * positions stay right after rebuilds; views no longer in the root give -1 and are
         * ignored.
         */
        private final View.OnClickListener mOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final int index = mRoot.indexOfChild(v);
                if (index >= 0) {
                    if (mOnItemClickListener != null) {
                        mOnItemClickListener.onItemClick((AdapterLayout) mRoot, v, index);
                    }
                }
            }
        };

        /**
         * The check fails at construction, since click reporting casts the root to AdapterLayout.
         */
        public Helper(ViewGroup root) throws ClassCastException {
            mRoot = root;
            if (!(mRoot instanceof AdapterLayout)) {
                throw new ClassCastException("Root must instance of AdapterLayout.");
            }
        }

        public void setAdapter(final ListAdapter adapter) {
            // Leaving the old adapter first stops its changes from rebuilding this root.
            if (mAdapter != null) {
                mAdapter.unregisterDataSetObserver(mDataSetObserver);
                mDataSetObserver = null;
            }
            this.mAdapter = adapter;
            if (adapter != null) {
                mDataSetObserver = new DataSetObserver();
                adapter.registerDataSetObserver(mDataSetObserver);
            }
            // Rebuilds at once, so passing null removes every child.
            onDataSetChanged();
        }

        public ListAdapter getAdapter() {
            return mAdapter;
        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            mOnItemClickListener = listener;
        }

        /**
         * Existing children are passed to getView as convertViews. Example: 5 children and 3 items
         * reuse children 0 to 2 and drop the last 2 in one call; 3 children and 5 items create
         * items 3 and 4 with no convertView and append them. Returns whether anything was
         * replaced, removed or added.
         */
        protected boolean onDataSetChanged() {
            final ViewGroup root = this.mRoot;
            final ListAdapter adapter = this.mAdapter;
            final View.OnClickListener clickListener = this.mOnClickListener;
            int adapterCount = adapter != null ? adapter.getCount() : 0;
            boolean changed = false;
            View oldView, newView;
            int i = 0, c = root.getChildCount();
            for (; i < c; i++) {
                oldView = root.getChildAt(i);
                if (i < adapterCount) {
                    newView = adapter.getView(i, oldView, root);
                    // A view returned unchanged keeps its place and listener; only a different
                    // view is swapped in at the same index.
                    if (oldView != newView) {
                        changed = true;
                        // The in-layout remove and add calls do not request a layout for each
                        // change; the single requestLayout below covers them.
                        root.removeViewsInLayout(i, 1);
                        newView.setOnClickListener(clickListener);
                        innerAddView(newView, i);
                    }
                } else {
                    // drop all surplus children at once
                    changed = true;
                    root.removeViewsInLayout(i, c - i);
                    break;
                }
            }
            for (; i < adapterCount; i++) {
                changed = true;
                newView = adapter.getView(i, null, root);
                newView.setOnClickListener(clickListener);
                innerAddView(newView, i);
            }
            if (changed) {
                root.requestLayout();
                root.invalidate();
            }
            return changed;
        }

        private void innerAddView(View view, int index) {
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Params the adapter's view already has are kept; only views without any get the
            // host's defaults.
            if (params == null) {
                params = generateChildLayoutParams();
            }
            addChildInLayout(view, index, params);
        }

        protected abstract ViewGroup.LayoutParams generateChildLayoutParams();

        protected abstract void addChildInLayout(View child, int index, ViewGroup.LayoutParams params);

        /**
         * A change and an invalidation both rebuild the children the same way.
         */
        private class DataSetObserver extends android.database.DataSetObserver {
            public DataSetObserver() {
            }

            @Override
            public void onChanged() {
                onDataSetChanged();
            }

            @Override
            public void onInvalidated() {
                onDataSetChanged();
            }
        }
    }
}
