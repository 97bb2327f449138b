/*
 * Live channel screen showing a channel selector above a program guide list. On activity creation
 * it finds its views, builds a ChannelsSpinnerFragment in live mode and selects the first channel.
 * Tapping the selector block refills the spinner with every channel except the current one, sets
 * its row margin, shows it and flips the arrows. Picking a channel drops the adapter, so the next
 * displayEpg from the base class builds a fresh adapter and click handler. Guide calls from the
 * base class (selectProgram, refreshProgramListState, isLive) are forwarded to the adapter and do
 * nothing while it is null.
 */
package com.garlavo.android.sporttv.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.bean.channels.Channel;
import com.garlavo.android.sporttv.bean.epg.Program;
import com.garlavo.android.sporttv.manager.TypefaceManager;
import com.garlavo.android.sporttv.util.ChannelImagesFetchingUtil;

import java.util.ArrayList;
import java.util.Arrays;

public class LiveChannelFragment extends LiveChannelFragment_Base {

    private LiveChannelFragment_Base.EpgAdapter mAdapter;
    private View mChannelArrowDown;
    private View mChannelArrowUp;
    private ImageView mChannelSelector;
    private LinearLayout mChannelSpinnerBlock;
    private ChannelsSpinnerFragment mChannelsSpinner;
    private ListView mEpgListView;
    private TextView watch_now;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_livechannel, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Paired with outPageView in onDestroyView under the same page name.
        trackPageViewed("Watch Live");
        View root = getView();
        if (root != null) {
            mEpgListView = (ListView) root.findViewById(R.id.schedule_list);
            mChannelSelector = (ImageView) root.findViewById(R.id.channels_spinner);
            mChannelSpinnerBlock = (LinearLayout) root.findViewById(R.id.channels_spinner_block);
            mChannelArrowUp = root.findViewById(R.id.channle_arrow_up);
            mChannelArrowDown = root.findViewById(R.id.channle_arrow_down);
            watch_now = (TextView) root.findViewById(R.id.watch_now);
            TypefaceManager manager = TypefaceManager.getInstance();
            watch_now.setTypeface(manager.getDefaultTypeface());
            createChannelSpinner();
            mChannelSpinnerBlock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Example: a 1080 px wide fragment and a 600 px wide block give a margin of
                    // 240, the left offset of a centred block.
                    mChannelsSpinner.setLeftMargins((getView().getWidth() - mChannelSpinnerBlock.getWidth()) / 2);
                    // The list is rebuilt on each open so that it leaves out the channel current
                    // at that moment.
                    setChannels();
                    mChannelsSpinner.show(getChildFragmentManager(), "channel spinner");
                    channelDirectionHide();
                }
            });
        }
    }

    public void setChannels() {
        if (mChannels != null && mCurChannel != null) {
            ArrayList<Channel> arrChannels = new ArrayList<Channel>();
            for (int i = 0; i < mChannels.length; i++) {
                // Channels are compared by reference. The whole refill is skipped while mChannels
                // or mCurChannel is null, leaving the spinner with its previous list.
                if (mChannels[i] != mCurChannel) {
                    arrChannels.add(mChannels[i]);
                }
            }
            mChannelsSpinner.setChannels(arrChannels);
        }
    }

    private void createChannelSpinner() {
        // The initial list wraps every entry of mChannels, so the base class must already have
        // filled that array when this runs.
        mChannelsSpinner = ChannelsSpinnerFragment.newInstance(
                new ArrayList<Channel>(Arrays.asList(mChannels)),
                new ChannelsSpinnerFragment.ChannelChangedListener(){
                    @Override
                    public void channelChanged(Channel channel, int index) {
                        // Clearing mAdapter before selectChannel makes the next displayEpg create
                        // a new adapter for the new channel's guide.
                        mAdapter = null;
                        isLive = true;
                        selectChannel(channel);
                        channelDirectionShow();
                    }

                    @Override
                    public void dialogDismissed() {
                        channelDirectionShow();
                    }
                },
                false, true);
        // Picking index 0 at creation sends the first channel through the same channelChanged path
        // as a user pick.
        mChannelsSpinner.selectChannel(0);
    }

    @Override
    public void selectChannel(Channel channel) {
        super.selectChannel(channel);
        // The selector shows the cached selected image if there is one, otherwise the local one
        // from getLocalSelectedChannelImage.
        if (ChannelImagesFetchingUtil.getSelectedChannelImage(channel.getId()) != null) {
            mChannelSelector.setImageBitmap(ChannelImagesFetchingUtil.getSelectedChannelImage(channel.getId()));
        }
        else {
            mChannelSelector.setImageBitmap(ChannelImagesFetchingUtil.getLocalSelectedChannelImage(channel.getId(), getActivity()));
        }
    }

    @Override
    protected void displayEpg(ArrayList<Program> epgs) {
        // The first call after the adapter is cleared builds the adapter and item click handler;
        // later calls only swap in the new programs.
        if (mAdapter == null) {
            mAdapter = new EpgAdapter(epgs);
            mEpgListView.setAdapter(mAdapter);
            mEpgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // After a channel switch the old list has no adapter until the new guide comes.
                    if (mAdapter != null)
                        selectEpgDVR(mAdapter.getItem(position));
                }
            });
        }
        else {
            mAdapter.notifyDataSetChanged(epgs);
        }
    }

    @Override
    protected void currentEpgChanged(final int curPos, final ArrayList<Program> epgs) {
        // curPos must lie in 0 to size minus 1. The selection is posted so it runs after the
        // current message, once the list has taken the new data.
        final int size = epgs.size();
        if (curPos >= 0 && curPos < size) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mEpgListView.setSelection(curPos);
                }
            });
        }
    }

    /**
     * While the spinner is open the up arrow shows; channelDirectionShow restores the down arrow
     * after a pick or cancel.
     */
    private void channelDirectionHide() {
        if (mChannelArrowUp != null && mChannelArrowDown != null) {
            mChannelArrowUp.setVisibility(View.VISIBLE);
            mChannelArrowDown.setVisibility(View.GONE);
        }
    }

    private void channelDirectionShow() {
        if (mChannelArrowUp != null && mChannelArrowDown != null) {
            mChannelArrowUp.setVisibility(View.GONE);
            mChannelArrowDown.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void selectProgram(Program program) {
        if (mAdapter != null) {
            mAdapter.setCurrentProgram(program);
        }
    }

    @Override
    protected void selectProgram(int curPos) {
        if (mAdapter != null) {
            mAdapter.setCurrentPosition(curPos);
        }
    }

    @Override
    protected void refreshProgramListState() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected boolean isLive() {
        // Without an adapter the base class's own answer is used.
        return mAdapter != null ? mAdapter.isLive() : super.isLive();
    }

    @Override
    public void onDestroyView() {
        // Ends the page view opened by trackPageViewed in onActivityCreated.
        super.onDestroyView();
        outPageView("Watch Live");
    }
}
