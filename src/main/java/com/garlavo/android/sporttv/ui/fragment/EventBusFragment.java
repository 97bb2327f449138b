package com.garlavo.android.sporttv.ui.fragment;

import android.os.Bundle;
import android.view.View;

import de.greenrobot.event.EventBus;

/**
 * The class mainly for supporting {@link de.greenrobot.event.EventBus}.
 */
public abstract class EventBusFragment extends BaseSportTVFragment {

    /**
     * One shared listener forwards every bound view's click to onClickBoundView along with the
     * view's id.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onClickBoundView(v, v.getId());
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Type 2 registers here and unregisters in onDestroy, so it stays registered while the
        // view is recreated; a recreated view runs this again, which must not register it twice.
        if (getEventBusType() == 2 && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Type 1 registers every time a view is created and unregisters in onDestroyView, so the
        // two calls stay balanced.
        if (getEventBusType() == 1) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroyView() {
        if (getEventBusType() == 1) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (getEventBusType() == 2) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    // 0: no registration, 1: registered while the view exists, 2: registered from activity creation until destroy.
    protected int getEventBusType() {
        return 0;
    }

    /**
     * Ids not found under rootView are ignored.
     */
    protected final void bindOnClickListener(View rootView, int id) {
        bindOnClickListener(rootView.findViewById(id));
    }

    private final void bindOnClickListener(View view) {
        if (view != null) {
            view.setOnClickListener(mOnClickListener);
        }
    }

    protected void onClickBoundView(View view, int id) {

    }
}
