/*
 * Dropdown dialog listing channels just below the page header. Tapping a row stores the choice in
 * shared preferences for the live or EPG page, notifies the ChannelChangedListener and dismisses.
 * newInstance sets the page flags before setChannels because setChannels filters by them. The list
 * and flags are restored from the saved state bundle after recreation; the listener is not saved
 * there. Row images come from ChannelImagesFetchingUtil's cache when present, or else from the
 * persistent fetcher.
 */
package com.garlavo.android.sporttv.ui.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.bean.channels.Channel;
import com.garlavo.android.sporttv.util.ChannelImageFetchingCallback;
import com.garlavo.android.sporttv.util.ChannelImagesFetchingUtil;
import com.garlavo.android.sporttv.util.SharedPreferceUtil;
import com.garlavo.common.connection.image.ImageFetcher;
import com.garlavo.common.connection.image.ImageTask;

import java.util.ArrayList;

public class ChannelsSpinnerFragment extends BaseSTDialogFragment {

	private ArrayList<Channel> mChannels;
	private ListView mListView;
	private ChannelsAdapter mAdapter;
	private ChannelChangedListener mChannelChangedListener;
	/**
	 * The page flags drive both the filtering in setChannels and which preference a click writes;
	 * if neither is set, setChannels leaves mChannels untouched.
	 */
	private boolean mIsEPGPage;
    private boolean mIsLivePage;
    /**
     * Left margin in pixels applied to each row image, set by the host before the dialog is shown.
     */
    private int mLeftMargins ;

	public interface ChannelChangedListener {
		public void channelChanged(Channel channel, int index);
		public void dialogDismissed();
	}

	public void setChannelChangedListener(
			ChannelChangedListener channelChangedListener) {
		this.mChannelChangedListener = channelChangedListener;
	}

	/**
	 * Example: with the EPG flag and channels A (isEpg true), B (false) and C (true), mChannels
	 * becomes a new list [A, C]. With the live flag the caller's list object is kept as is. Live
	 * is checked first, so if both flags are true nothing is filtered.
	 */
	public void setChannels(ArrayList<Channel> channels) {
        if (mIsLivePage) {
            this.mChannels = channels;
        } else if (mIsEPGPage) {
            this.mChannels = new ArrayList<Channel>();
            for (Channel item: channels) {
                if (item.isEpg()) {
                    this.mChannels.add(item);
                }
            }
        }
	}

    public void setLeftMargins(int leftMargins) {
        this.mLeftMargins = leftMargins;
    }

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		super.onCancel(dialogInterface);
		if (null != mChannelChangedListener) {
			mChannelChangedListener.dialogDismissed();
		}
	}

	public static ChannelsSpinnerFragment newInstance(
			ArrayList<Channel> channels, ChannelChangedListener listener, boolean isEPGPage, boolean isLivePage) {
		ChannelsSpinnerFragment fragment = new ChannelsSpinnerFragment();
        // The flags are assigned before setChannels because that call branches on them.
        fragment.mIsEPGPage = isEPGPage;
        fragment.mIsLivePage = isLivePage;
		fragment.setChannelChangedListener(listener);
		fragment.setChannels(channels);
		return fragment;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The translucent, no-title theme is set here; initComponent then replaces the window
		// background with a partly transparent colour.
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar);
		// A popup rebuilt by the framework gets back the list and flags it had.
		if (savedInstanceState != null) {
			mChannels = (ArrayList<Channel>) savedInstanceState.getSerializable("channels");
			mIsEPGPage = savedInstanceState.getBoolean("isEPGPage");
			mIsLivePage = savedInstanceState.getBoolean("isLivePage");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("channels", mChannels);
		outState.putBoolean("isEPGPage", mIsEPGPage);
		outState.putBoolean("isLivePage", mIsLivePage);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.popup_channels_spinner, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initComponent needs the view from onCreateView. The window position reads the heights of
		// the host's header views, which are only nonzero once those views have been laid out.
		initComponent();
		setWindowSizeAndPosition();
	}

	/**
	 * Notifies the listener with the channel at index without storing a preference or dismissing;
	 * index must lie within mChannels.
	 */
	public void selectChannel(int index) {
		Channel channle = mChannels.get(index);
		if (null != mChannelChangedListener) {
			mChannelChangedListener.channelChanged(channle, index);
		}
	}

	private void initComponent() {
		getDialog().getWindow().setBackgroundDrawable(
				new ColorDrawable(getResources().getColor(R.color.bg_transparent_alpa)));
		mListView = (ListView) getView().findViewById(R.id.channels_list);
		mAdapter = new ChannelsAdapter();
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The row position indexes mChannels directly, as getItemId also returns the
				// position.
				Channel item =mAdapter.getItem(position);
                if (mIsEPGPage) {
                    SharedPreferceUtil.setEPGSelectedChannlID(getActivity(), item.getId());
                }
                if (mIsLivePage) {
                    SharedPreferceUtil.setLiveSelectedChannlID(getActivity(), item.getId());
                }
                if (mChannelChangedListener != null) {
                    mChannelChangedListener.channelChanged(item, position);
                }
				// dismiss does not go through onCancel, so dialogDismissed fires only for back
				// presses and touches outside, not after a selection.
				dismiss();
			}
		});
	}

	// Places the popup directly below the header and the channel selector block.
	private void setWindowSizeAndPosition() {
		Dialog dialog = getDialog();
		dialog.setCanceledOnTouchOutside(true);
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();

		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.gravity = Gravity.TOP | Gravity.CENTER;

		// Example: a 120 px header, a 90 px selector block and a 50 px status bar give lp.y = 260,
		// measured from the top because gravity includes TOP.
		lp.y = getActivity().findViewById(R.id.main_header).getHeight()
				+ getActivity().findViewById(R.id.channels_spinner_block)
						.getHeight();
		lp.y+=getstatusBarHeight();

		window.setAttributes(lp);
	}

	/**
	 * The top of the activity window's visible display frame is taken as the status bar height.
	 */
	private int getstatusBarHeight() {
		Rect frame = new Rect();
		Activity act = getActivity();
		act.getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
		return frame.top;
	}

	private class ChannelsAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return mChannels.size();
		}

		@Override
		public Channel getItem(int position) {
			return mChannels.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse their inflated view; only the image layout params and bitmap are
            // refreshed below.
            if (convertView == null) {
			    LayoutInflater inflater = getActivity().getLayoutInflater();
			    convertView = inflater.inflate(
                        R.layout.item_popup_channels_channel, parent, false);
            }
            ImageView image = (ImageView) convertView.findViewById(R.id.item_popup_channel_image);
            // New params are made on every bind so the margin follows the current mLeftMargins
            // value.
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
            lp.setMargins(mLeftMargins, 0, 0, 0);
            image.setLayoutParams(lp);
            Channel channel = getItem(position);
            // A cache hit shows the bitmap at once. Otherwise the selected-state image URL is
            // loaded by the persistent fetcher through ChannelImageFetchingCallback. This task is
            // built with new rather than obtainImageTask, so it is not created with this
            // fragment's image context.
            if (ChannelImagesFetchingUtil.getSelectedChannelImage(channel.getId()) == null) {
                ImageTask imageTask = new ImageTask();
                imageTask.uri = channel.getChannelImageSelectedUrl();
                imageTask.callback = new ChannelImageFetchingCallback(channel, true, getActivity());
                imageTask.view = image;
                ImageFetcher.getPersistentFetcher().execute(imageTask);
            }
            else {
                image.setImageBitmap(ChannelImagesFetchingUtil.getSelectedChannelImage(channel.getId()));
            }

			return convertView;
		}
	}
}
