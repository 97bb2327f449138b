/*
 * Shows one schedule entry in a small, centred, translucent dialog that closes on an outside
 * touch. newInstance stores the Schedule.EPG in the arguments under TAG. onActivityCreated then
 * binds the views, sizes the window and fills the views from that entry. The eye flag sets the
 * icon and background colour, and a replay icon appears when the entry ended within about a day of
 * the server date.
 */
package com.garlavo.android.sporttv.ui.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.application.CustomData;
import com.garlavo.android.sporttv.bean.channels.Schedule;
import com.garlavo.android.sporttv.manager.TypefaceManager;
import com.garlavo.common.util.DateUtil;
import com.garlavo.framework.application.config.ConfigManager;

import java.io.Serializable;
import java.util.Date;
import java.util.Locale;

public class ScheduleItemDialogFragmentTablet extends BaseSTDialogFragment {

    public static final int MSG_AUTO_DISMISS = 1000;
    public static final String TAG = ScheduleItemDialogFragmentTablet.class.getSimpleName();

    private TextView tvED;
    private TextView tvE;
    private TextView tvT;
    private TextView tvTime;
    private View item_schedule_container;
    private ImageView ivEye;
    private ImageView ivReplay;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, R.style.Translucent_Dialog);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.popup_schedule_cell_tablet, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initView();
        setWindowSizeAndPosition();
        Bundle bundle = getArguments();
        if (bundle != null) {
            Serializable obj = bundle.getSerializable(TAG);
            if (obj instanceof Schedule.EPG) {
                refreshUI((Schedule.EPG) obj);
            }
        }
    }

    private void setWindowSizeAndPosition() {
        final Dialog dialog = getDialog();
        // The width and height come from dimension resources. With CENTER gravity, x = 25 offsets
        // the window 25 pixels horizontally from centre.
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = getResources().getDimensionPixelSize(R.dimen.pop_webview_width_tablet);
        lp.height = getResources().getDimensionPixelSize(R.dimen.schedule_row_height);
        lp.gravity = Gravity.CENTER;
        lp.x = 25;
        window.setAttributes(lp);
    }

    /**
     * Needs the view created by onCreateView, which is why it is called from onActivityCreated.
     * Each typeface is applied only when TypefaceManager returns it non-null.
     */
    private void initView() {
        View rootView = getView();
        item_schedule_container = rootView.findViewById(R.id.item_schedule_container);
        tvED = (TextView) rootView.findViewById(R.id.item_schedule_ed);
        tvE = (TextView) rootView.findViewById(R.id.item_schedule_e);
        tvT = (TextView) rootView.findViewById(R.id.item_schedule_t);
        tvTime = (TextView) rootView.findViewById(R.id.item_schedule_time);
        ivEye = (ImageView) rootView.findViewById(R.id.director_eye);
        ivReplay = (ImageView) rootView.findViewById(R.id.iv_replay);
        if (TypefaceManager.getInstance() != null) {
            if (TypefaceManager.getInstance().getNewsGothicBTBold() != null) {
                tvE.setTypeface(TypefaceManager.getInstance().getNewsGothicBTBold());
            }
            if (TypefaceManager.getInstance().getDefaultTypeface() != null) {
                tvED.setTypeface(TypefaceManager.getInstance().getDefaultTypeface());
                tvT.setTypeface(TypefaceManager.getInstance().getDefaultTypeface());
                tvTime.setTypeface(TypefaceManager.getInstance().getDefaultTypeface());
            }
        }
    }

    /**
     * Does nothing for a null epg. The views must already be bound by initView.
     */
    public void refreshUI(Schedule.EPG epg) {
        if (epg != null) {
            tvED.setText(epg.textED);
            tvE.setText(epg.textE);
            tvT.setText(epg.textT);
            tvTime.setText(getStartTimeFormat(epg.startTime));
            if (epg.isShowEye) {
                ivEye.setVisibility(View.VISIBLE);
                item_schedule_container.setBackgroundColor(getResources().getColor(R.color.schedule_epg_background_eye));
            } else {
                ivEye.setVisibility(View.GONE);
                item_schedule_container.setBackgroundColor(getResources().getColor(R.color.schedule_epg_background_common));
            }
            Date curDate = CustomData.getCurrentInstance().getServerDate();
            // Whole hours since the entry ended, truncated toward zero. An entry that ended 90
            // minutes ago gives 5,400,000 ms, which is 1 hour, so replay shows. One that ended 24
            // h 59 min ago truncates to 24 and still shows. One that ends 30 minutes from now
            // gives -0.5, which truncates to 0, so it shows as well.
            int hours = (int) ((curDate.getTime() - epg.endTime) / 1000 / 60 / 60);
            if (hours >= 0 && hours <= 24) {
                ivReplay.setVisibility(View.VISIBLE);
            } else {
                ivReplay.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }

    /**
     * Formats the start time as HH:mm in the time zone named by the "timezone" config value, using
     * the device's default locale.
     */
    private String getStartTimeFormat(long time) {
        return DateUtil.format(new Date(time), "HH:mm", ConfigManager.getValue("timezone"), Locale.getDefault());
    }

    /**
     * The EPG is stored as a Serializable under TAG, which is the key onActivityCreated reads
     * back. Any other stored type leaves the views unfilled.
     */
    public static ScheduleItemDialogFragmentTablet newInstance(Schedule.EPG epg) {
        ScheduleItemDialogFragmentTablet fragment = new ScheduleItemDialogFragmentTablet();
        fragment.setCancelable(true);
        Bundle bundle = new Bundle();
        bundle.putSerializable(TAG, epg);
        fragment.setArguments(bundle);
        return fragment;
    }
}
