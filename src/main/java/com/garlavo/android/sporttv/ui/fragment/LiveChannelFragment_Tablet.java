/*
 * Shows the tablet live-TV screen: a row of channel logo tabs in a horizontal scroll view, a
 * header logo for the chosen channel, and a horizontal program guide list. onActivityCreated
 * selects the first channel and then builds the tabs. A tab click stores the channel id in shared
 * preferences, drops the guide adapter and calls selectChannel, which updates the header after the
 * base class has handled the switch. The base class calls back into displayEpg, currentEpgChanged,
 * the selectProgram overloads and isLive, and mCurrrentChannelPosition is the shared index that
 * ties tab views, mChannels and the highlight together.
 */
package com.garlavo.android.sporttv.ui.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.bean.channels.Channel;
import com.garlavo.android.sporttv.bean.epg.Program;
import com.garlavo.android.sporttv.manager.TypefaceManager;
import com.garlavo.android.sporttv.util.ChannelImageFetchingCallback;
import com.garlavo.android.sporttv.util.ChannelImagesFetchingUtil;
import com.garlavo.android.sporttv.util.SharedPreferceUtil;
import com.garlavo.common.connection.image.ImageFetcher;
import com.garlavo.common.connection.image.ImageTask;
import com.garlavo.common.widget.HorizontalListView;

import java.util.ArrayList;

public class LiveChannelFragment_Tablet extends LiveChannelFragment_Base {
	
	/**
	 * Guide list; it gets a new EpgAdapter after each channel switch because the tab click handler
	 * sets mAdapter to null.
	 */
	private HorizontalListView mEpgListView;
	
	/**
	 * Header logo; it is visible only for channels whose isEpg() is true, see selectChannel.
	 */
	private ImageView mChannelName;

	private HorizontalScrollView channels_group_scroll_view;

	/**
	 * Null until the first guide arrives and again after every tab change; displayEpg builds a new
	 * one when it is null, and the program methods below do nothing while it is null.
	 */
	private EpgAdapter mAdapter;
	
	private TextView watch_now;

	/**
	 * Index into both mChannels and the children of the tab row, which match because tabs are
	 * added in array order; it starts at 0.
	 */
	private int mCurrrentChannelPosition;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_livechannel_tablet, container, false);
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		outPageView("Watch Live");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		trackPageViewed("Watch Live");
		// read current layout
		View root = getView();
		if (root != null) {
			mEpgListView = (HorizontalListView) root.findViewById(R.id.schedule_list);
			mChannelName = (ImageView) root.findViewById(R.id.channel_name);
			channels_group_scroll_view = (HorizontalScrollView) root.findViewById(R.id.channels_group_scroll_view);
			watch_now = (TextView) root.findViewById(R.id.watch_now);
			TypefaceManager typefaceManager = TypefaceManager.getInstance();
			watch_now.setTypeface(typefaceManager.getDefaultTypeface());
			// Default select the first channel
			mCurrrentChannelPosition = 0;
			// Reads mChannels[0], so it needs at least one channel, as createChannelTabs does.
			if (mChannels != null && mChannels.length != 0) {
				// The header gets the cached selected logo here with no local fallback;
				// selectChannel below sets it again, with the local fallback, for guide channels.
				mChannelName.setImageBitmap(ChannelImagesFetchingUtil.getSelectedChannelImage(mChannels[mCurrrentChannelPosition].getId()));
				selectChannel(mChannels[mCurrrentChannelPosition]);
			}
			// Tabs are built after the selection so the highlight code marks index 0; with no
			// channels nothing is added.
			createChannelTabs();
		}
	}
	
	private void createChannelTabs(){
		if (mChannels != null && mChannels.length != 0) {
            // Each tab's click listener captures this group to restyle the previously selected
            // tab, so the tabs must stay its children.
            final LinearLayout mChannelsGroup = new LinearLayout(getActivity());
            for (int i = 0; i < mChannels.length; i++) {
                Channel item = mChannels[i];
                final int currentPosition=i;
                final ImageView image = (ImageView) getActivity().getLayoutInflater().inflate(R.layout.tab_live_channels_radio_button, mChannelsGroup, false);
                //download the Unselected channel image
                if(ChannelImagesFetchingUtil.getUnselectedChannelImage(item.getId())== null){
	                ImageTask imageTask = new ImageTask();
	            	imageTask.uri =item.getChannelImageUnselectedUrl();
	            	imageTask.callback = new ChannelImageFetchingCallback(item,false,getActivity());
	            	imageTask.view = image;
	            	ImageFetcher.getPersistentFetcher().execute(imageTask);
                }else{
                	image.setImageBitmap(ChannelImagesFetchingUtil.getUnselectedChannelImage(item.getId()));
                }
                final Channel channel=item;
                image.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Tapping the tab that is already selected does nothing, so the guide is
						// not reloaded.
						if(!(currentPosition==mCurrrentChannelPosition)){
							SharedPreferceUtil.setLiveSelectedChannlID(getActivity(), channel.getId());
							// Clearing the adapter makes the next displayEpg call build a fresh
							// adapter for the new channel instead of updating the old one.
							mAdapter = null;
							isLive =true;//reset islive flag
							//click another channel ,refresh the epg data
							selectChannel(channel);
							// The selected logo comes from the cache when present, otherwise from
							// the local copy.
							if(ChannelImagesFetchingUtil.getSelectedChannelImage(channel.getId())!= null){
								image.setImageBitmap(ChannelImagesFetchingUtil.getSelectedChannelImage(channel.getId()));
							}else{
								image.setImageBitmap(ChannelImagesFetchingUtil.getLocalSelectedChannelImage(channel.getId(), getActivity()));
							}
							image.setBackgroundColor(Color.parseColor("#000000"));
							//set former channel to white
							((ImageView) mChannelsGroup.getChildAt(mCurrrentChannelPosition)).setImageBitmap(ChannelImagesFetchingUtil.getUnselectedChannelImage(mChannels[mCurrrentChannelPosition].getId()));
							// The old tab is reset before mCurrrentChannelPosition moves;
							// reversing the order would restyle the new tab instead. For example,
							// going from tab 2 to tab 5 whitens child 2 and then stores 5.
							mChannelsGroup.getChildAt(mCurrrentChannelPosition).setBackgroundColor(Color.parseColor("#ffffff"));
							mCurrrentChannelPosition = currentPosition;
						}
						
					}
				});
				mChannelsGroup.addView(image);
            }

			//mark the current tab as selected
			if( ChannelImagesFetchingUtil.getSelectedChannelImage(mChannels[mCurrrentChannelPosition].getId())!= null){
				((ImageView) mChannelsGroup.getChildAt(mCurrrentChannelPosition)).setImageBitmap(ChannelImagesFetchingUtil.getSelectedChannelImage(mChannels[mCurrrentChannelPosition].getId()));	
			}else{
				((ImageView) mChannelsGroup.getChildAt(mCurrrentChannelPosition)).setImageBitmap(ChannelImagesFetchingUtil.getLocalSelectedChannelImage(mChannels[mCurrrentChannelPosition].getId(), getActivity()));	
			}
			// A black background marks the selected tab and a white one an unselected tab.
			mChannelsGroup.getChildAt(mCurrrentChannelPosition).setBackgroundColor(Color.parseColor("#000000"));
			Resources resource=getResources();
			int count_channels=resource.getInteger(R.integer.count_channels);
			int count_channels_width=resource.getInteger(R.integer.count_channels_width);
			//the layout params type depends on whether the channel number exceeds the limit
			if(mChannels.length>count_channels){
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, count_channels_width);
				params.gravity=Gravity.CENTER_HORIZONTAL;
				params.gravity=Gravity.CENTER;
				mChannelsGroup.setLayoutParams(params);
				mChannelsGroup.setOrientation(LinearLayout.HORIZONTAL);
				mChannelsGroup.setGravity(Gravity.CENTER_HORIZONTAL);
			}else{
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, count_channels_width);
				params.gravity=Gravity.CENTER_HORIZONTAL;
				params.gravity=Gravity.CENTER;
				mChannelsGroup.setLayoutParams(params);
				mChannelsGroup.setOrientation(LinearLayout.HORIZONTAL);
				mChannelsGroup.setGravity(Gravity.CENTER_HORIZONTAL);
			}
			channels_group_scroll_view.addView(mChannelsGroup);
		}
	}

	@Override
	public void selectChannel(Channel channel) {
		// The base class handles the channel first; this override only updates the header logo,
		// and does nothing more for a null channel.
		super.selectChannel(channel);
		if (channel != null) {
			// Guide channels show the selected logo, cached if possible and local otherwise; other
			// channels hide the header with GONE so it takes no space.
			if (channel.isEpg()) {
				Bitmap image = ChannelImagesFetchingUtil.getSelectedChannelImage(channel.getId());
				mChannelName.setImageBitmap(image != null ? image
						: ChannelImagesFetchingUtil.getLocalSelectedChannelImage(channel.getId(), getActivity()));
				mChannelName.setVisibility(View.VISIBLE);
			} else {
				mChannelName.setVisibility(View.GONE);				
			}
		}
	}
	
	@Override
	protected void displayEpg(final ArrayList<Program> list) {
		// A null adapter means first load or a new channel, so the adapter is created, attached
		// and given its click listener; otherwise the existing adapter takes the new list.
		if (mAdapter == null) {
			mAdapter = new EpgAdapter(list);

			mEpgListView.setAdapter(mAdapter);
			mEpgListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Items the adapter reports as disabled do not open DVR playback.
					// After a channel switch the old list has no adapter until the new guide comes.
					if (mAdapter != null && mAdapter.isEnabled(position)) {
						selectEpgDVR(mAdapter.getItem(position));
					}
				}
			});
		} else {
			mAdapter.notifyDataSetChanged(list);
		}
	}
	
	@Override
	protected void currentEpgChanged(final int curPos, final ArrayList<Program> list) {
		final int size = list.size();
		// Positions outside the list are ignored, so an empty list never scrolls.
		if (0 <= curPos && curPos < size) {
			// Posting with zero delay runs the scroll later on this thread's looper, after
			// messages already queued there, and isAdded skips it if the fragment was removed
			// meanwhile.
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					if (isAdded()) {
						mEpgListView.scrollTo(getFixedScrollX(curPos,size),0);
					}
				}
				
			}, 0);
		}
	}
	
	/**
	 * Scroll offset for the current program, limited so the list does not scroll past its last item
	 * nor, when all items fit, before its first.
	 */
	private int getFixedScrollX(int curPos, int size){
		// Example with 200 px items and a 900 px list: 10 items with current 8 give 1600, but only
		// 400 px remain, which fits, so the offset becomes 2000 - 900 = 1100 and the last item
		// ends at the right edge. 3 items with current 1 give 200, 400 remain, and max(0, 600 -
		// 900) yields 0.
		int item_width = getResources().getDimensionPixelSize(R.dimen.epg_item_width);
		int allScrollX = size * item_width;
		int contanierWidth =mEpgListView.getWidth() ;
		int scrollX = curPos * item_width;
		if(allScrollX - scrollX <= contanierWidth ){
			scrollX = Math.max(0, allScrollX- contanierWidth);
		}	    	
		return scrollX;
	}
	
	@Override
	protected void selectProgram(Program program) {
		// Both selectProgram overloads only forward to the adapter and are ignored while it is
		// null, such as right after a tab change.
		if (mAdapter != null) {
			mAdapter.setCurrentProgram(program);
		}
	}
	
	@Override
	protected void selectProgram(int position) {
		if (mAdapter != null) {
			mAdapter.setCurrentPosition(position);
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
		// Once a guide is shown the adapter decides; before that, or between a tab change and the
		// next guide, the base class answers.
		return mAdapter != null ? mAdapter.isLive() : super.isLive();
	}

}
