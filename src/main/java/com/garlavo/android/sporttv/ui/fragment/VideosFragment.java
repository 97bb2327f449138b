/*
 * Browses a tree of video categories loaded page by page from a configured feed, showing either a
 * list of subcategories or a pull-to-refresh list of programs. Tapping a program fetches its
 * detail and stream URL and opens the player. One CategoryTask is reused for every load:
 * refreshVideo stops it, rewrites its parameters and runs it again, and its result decides which
 * list is visible. When a load is flagged to create a menu, it appends a breadcrumb entry tagged
 * with its index and category id. Clicking an entry or pressing back trims the later entries and
 * reloads that category. On tablets the breadcrumb is mirrored in a tip row driven by a back
 * button.
 */
package com.garlavo.android.sporttv.ui.fragment;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import antistatic.spinnerwheel.adapter.AbstractWheelTextAdapter;

import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringSystem;
import com.handmark.pulltorefresh.library.PullToRefreshAdapterViewBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.application.manager.SportTVAPIManager;
import com.garlavo.android.sporttv.bean.Tracking;
import com.garlavo.android.sporttv.bean.categorys.Category;
import com.garlavo.android.sporttv.bean.categorys.Categorys;
import com.garlavo.android.sporttv.bean.categorys.ProgramDetail;
import com.garlavo.android.sporttv.manager.TypefaceManager;
import com.garlavo.android.sporttv.ui.activity.MainActivity;
import com.garlavo.android.sporttv.ui.activity.STPlayerActivity;
import com.garlavo.android.sporttv.ui.player.STMediaRequest;
import com.garlavo.android.sporttv.ui.widget.ExtendListView;
import com.garlavo.android.sporttv.ui.widget.OverScrollView;
import com.garlavo.android.sporttv.ui.widget.ProgressDialogFragment;
import com.garlavo.android.sporttv.ui.widget.STLoadingView;
import com.garlavo.android.sporttv.util.DeviceTypeUtil;
import com.garlavo.common.component.task.TaskError;
import com.garlavo.common.connection.exception.ConnectionException;
import com.garlavo.common.connection.exception.NotFoundException;
import com.garlavo.common.parser.CommonParser;
import com.garlavo.common.parser.exception.ParserException;
import com.garlavo.common.util.DateUtil;
import com.garlavo.common.widget.LoadingView;
import com.garlavo.framework.application.config.ConfigManager;
import com.garlavo.framework.fragment.BaseFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class VideosFragment extends BaseSportTVFragment implements AdapterView.OnItemClickListener,
        LoadingView.OnRetryListener, MainActivity.OnBackPressedListener {
    /**
     * Program list; its pull mode switches between start-only and both ends depending on whether
     * more pages remain.
     */
    private PullToRefreshAdapterViewBase<AbsListView> mAbsListView;

    /**
     * Breadcrumb row. Each child is a TextView whose tag_first is its own index and whose
     * tag_second is the category id it reloads.
     */
    private LinearLayout mVideoMenu;

    private STLoadingView mLoadingView;

    private FrameLayout mVideosContent;

    private int mCurrentWheelItem;


    private OverScrollView videos_wheel;

    /** All of the current wheel items **/
    private ArrayList<Integer> mCurrentWheelItems = new ArrayList<Integer>();

    private ImageView mVideosBack;

    /**
     * Tablet-only copy of the breadcrumb. Entries are appended together with those in mVideoMenu,
     * so index i names the same level in both rows.
     */
    private LinearLayout mVideosTip;

    private VideosListAdapter mVideosListAdapter;

    /**
     * The single task behind every category load. It is created once in onActivityCreated and is
     * reconfigured and re-run by refreshVideo afterwards.
     */
    private CategoryTask mCategoryTask;

    private RelativeLayout mVideoWheelContainer;

    private String mRootCategoryId;

    private String mCurrentCategoryId;

    /**
     * Index of the item last tapped in either list; createMenu reads it against preCategorys.
     */
    private int mCurrentPosition;

    private ExtendListView videos_category_list;

    private BounceListAdapter bounceListAdapter;

    /** Wheel 第一次显示 **/
    private boolean isVideosWheelFirstTimeShow = true;

    private static final String DEFAULT_PAGE_NUMBER = "1";

    /**
     * Only inflates the layout; every view lookup and the first load happen in onActivityCreated,
     * once the view exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_videos, container, false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        outPageView("Videos");
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        trackPageViewed("Videos");
        mRootCategoryId = ConfigManager.getValue("catRoot");
        mCurrentCategoryId = mRootCategoryId;
        final View root = getView();

        if (!DeviceTypeUtil.isPhone(getActivity())) {
            root.findViewById(R.id.comp_videos_title_container).setVisibility(View.GONE);
            mVideosBack = (ImageView) root.findViewById(R.id.comp_videos_back);
            mVideosTip = (LinearLayout) root.findViewById(R.id.comp_videos_menu_tip);
            // Clicking the second-to-last tip routes through CategoryTask.onClick, which trims the
            // later tips and menu entries and reloads that level. With one tip left, both rows are
            // cleared and the root is loaded without adding an entry.
            mVideosBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    root.findViewById(R.id.comp_videos_title_container).setVisibility(View.GONE);
                    // 如果还存在上级子项，则点击上一级Tip；如果只剩下根目录，则清空菜单并刷新根目录

                    if (mVideosTip.getChildCount() > 1) {
                        mVideosTip.getChildAt(mVideosTip.getChildCount() - 2).performClick();
                    } else if (mVideosTip.getChildCount() == 1) {
                        mVideosTip.removeAllViews();
                        mVideoMenu.removeAllViews();
                        refreshVideo(mRootCategoryId, DEFAULT_PAGE_NUMBER, false, true, false);
                    }

                }
            });
        }
        mVideosContent = (FrameLayout) root.findViewById(R.id.comp_videos_content_container);
        mVideoWheelContainer = (RelativeLayout) root.findViewById(R.id.comp_videos_menu_displayview);


        videos_wheel = (OverScrollView) root.findViewById(R.id.videos_wheel);
        videos_category_list = (ExtendListView) root.findViewById(R.id.videos_category_list);

        // The subcategory list reloads the tapped child's first page and asks for a breadcrumb
        // entry for it.
        videos_category_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (parent != null && parent.getAdapter() instanceof BounceListAdapter) {
                    // createMenu names the new entry from this position when the response has none.
                    mCurrentPosition = position;
                    refreshVideo(
                            ((BounceListAdapter) parent.getAdapter()).getItemCategoryId(position),
                            DEFAULT_PAGE_NUMBER, true, true, false);
                }
            }
        });
        mLoadingView = (STLoadingView) root.findViewById(R.id.comp_videos_loading);
        // The loading view toggles between its spinner or error state and the content container
        // passed here.
        mLoadingView.applyContentPanel(mVideosContent);
        mLoadingView.showContent();
        mLoadingView.setOnRetryListener(this);
        mVideoMenu = (LinearLayout) root.findViewById(R.id.comp_videos_Menu);
        mAbsListView = (PullToRefreshAdapterViewBase<AbsListView>) root.findViewById(R.id.comp_videos_displayview);

        mVideosListAdapter = new VideosListAdapter();
        mAbsListView.setOnItemClickListener(this);
        mAbsListView.setAdapter(mVideosListAdapter);
        // Starts with pull-down only; onPostExecute enables pulling up once a program page reports
        // further pages.
        mAbsListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mAbsListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<AbsListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<AbsListView> refreshView) {
                // Pull-down reloads page 1 of the category currently held by the task, without the
                // full-screen loader, and replaces the list.
                refreshVideo(mCategoryTask.getCategoryId(), DEFAULT_PAGE_NUMBER, false, false, false);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<AbsListView> refreshView) {
                // Both values come from the last response as strings. For example, pageNumber "2"
                // and totalPages "5" request page "3", which is appended because isPaging is true.
                String pageNumber = mCategoryTask.getCategorys().getPageNumber();
                String totalPages = mCategoryTask.getCategorys().getTotalPages();
                if (pageNumber != null && totalPages != null
                        && Integer.parseInt(pageNumber) < Integer.parseInt(totalPages)) {
                    refreshVideo(mCategoryTask.getCategoryId(), String.valueOf(Integer.parseInt(pageNumber) + 1),
                            false, false, true);
                }
            }

        });

        // The constructor takes (isCreateMenu, isPaging, showLoading), whereas refreshVideo takes
        // (isCreateMenu, showLoading, isPaging). Here the root loads page 1 with the loader shown
        // and no menu entry.
        mCategoryTask = new CategoryTask(mCurrentCategoryId, DEFAULT_PAGE_NUMBER, false, false, true);
        mCategoryTask.execute();
    }

    /**
     * Stops any running load first, so a new request replaces the previous one rather than racing
     * it. It then overwrites every parameter on the shared task before executing it again.
     */
    public void refreshVideo(String categoryId, String pageNumber, boolean isCreateMenu, boolean showLoading,
                             boolean isPaging) {
        destoryVideoFeedTask();
        mCategoryTask.pageNumber = pageNumber;
        mCategoryTask.setCategoryId(categoryId);
        mCategoryTask.isCreateMenu = isCreateMenu;
        mCategoryTask.isPaging = isPaging;
        mCategoryTask.showLoading = showLoading;
        mCategoryTask.execute();
    }

    private void destoryVideoFeedTask() {
        if (mCategoryTask != null) {
            mCategoryTask.destroy();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mVideosListAdapter.getCategories()[position].getRuntime() != null) {
            new ProgramDetailTask(mVideosListAdapter.getCategories()[position].getId()).execute();
        } else {
            refreshVideo(mVideosListAdapter.getCategories()[position].getId(), DEFAULT_PAGE_NUMBER, true, true, false);
        }
        mCurrentPosition = position;
    }

    @Override
    public void onRetry(View retryView) {
        if (mCategoryTask != null) {
            refreshVideo(mCurrentCategoryId, DEFAULT_PAGE_NUMBER, false, true, false);
        }
    }

    /**
     * Wheel text adapter over a category array; item text is the category name uppercased with a
     * Portuguese locale.
     */
    private class VideowheelAdapter extends AbstractWheelTextAdapter {

        private Category[] subCategory;

        protected VideowheelAdapter(Context context, Category[] subCategory) {
            super(context, R.layout.item_video_wheel, NO_RESOURCE);
            this.subCategory = subCategory;
            setItemTextResource(R.id.videos_wheel_text);
        }

        /**
         * Accepts indexes from -length to 2*length-1 and wraps them onto the array. With length 5,
         * index -1 gives element 4 and index 6 gives element 1. It returns null when the array is
         * null, and when an index of 0 or more meets an empty array.
         */
        public String getItemCategoryId(int index) {
            String id = null;
            if (subCategory != null) {
                if (subCategory.length > index) {
                    if (index >= 0) {
                        id = subCategory[index].getId();
                    } else {
                        id = subCategory[subCategory.length + index].getId();
                    }
                } else if (subCategory.length <= index && subCategory.length > 0) {
                    id = subCategory[index - subCategory.length].getId();
                }
            }
            return id;
        }

        @Override
        public View getItem(int index, View cachedView, ViewGroup parent) {
            View view = super.getItem(index, cachedView, parent);
            TextView itemText = (TextView) view.findViewById(R.id.videos_wheel_text);
            itemText.setText(subCategory[index].getName().toUpperCase(new Locale("PT")));
            return view;
        }

        @Override
        public int getItemsCount() {
            return subCategory.length;
        }

        @Override
        protected CharSequence getItemText(int index) {
            return subCategory[index].getName();
        }
    }

    /**
     * Loads one page of a category, classifies the response as subcategories or programs, and
     * updates the lists, pull mode and breadcrumb. The pre* fields keep the previous response so
     * createMenu can name an entry from the list the user tapped in. It also handles clicks on
     * breadcrumb entries and tips.
     */
    public class CategoryTask extends BaseFragment.BaseTask<Category[]> implements View.OnClickListener {

        /**
         * Response of the current load. It is replaced with a fresh object at the start of each
         * doInBackground, so it is never null once a load has run.
         */
        private Categorys categorys;

        /**
         * Response from the load before this one; it is set after each success or error, after
         * createMenu has run.
         */
        private Categorys preCategorys;

        private String pageNumber;

        private String totalPages;

        private String categoryId;

        /** 是否創建Menu **/
        private boolean isCreateMenu;

        private boolean isPaging;

        private boolean isSubCategories;

        private boolean preIsSubCategories;

        private boolean preIsPrograms;

        private boolean isPrograms;

        private boolean showLoading;

        public Categorys getCategorys() {
            return categorys;
        }

        public void setCategorys(Categorys categorys) {
            this.categorys = categorys;
        }

        public String getCategoryId() {
            return categoryId;
        }

        public void setCategoryId(String categoryId) {
            this.categoryId = categoryId;
        }

        public CategoryTask(String categoryId, String pageNumber, boolean isCreateMenu, boolean isPaging,
                            boolean showLoading) {
            super();
            this.pageNumber = pageNumber;
            this.categoryId = categoryId;
            this.isCreateMenu = isCreateMenu;
            this.isPaging = isPaging;
            this.showLoading = showLoading;
        }

        @Override
        protected boolean onPreExecute(boolean refreshing) {
            if (showLoading && !isPaging) {
                mLoadingView.showLoading();
            }
            // Records the category before loading, so onRetry and the breadcrumb tags set in
            // createMenu both use it.
            mCurrentCategoryId = categoryId;
            return true;
        }

        @Override
        protected Category[] doInBackground() {
            Category[] categorys = null;
            this.categorys = new Categorys();
            try {
                CommonParser.parse(ConfigManager.getValue("videoUrl", null, new String[]{"categoryID",
                        categoryId}, new String[]{"pageNumber", pageNumber}), this.categorys);
            } catch (ConnectionException e) {
                e.printStackTrace();
            } catch (NotFoundException e) {
                e.printStackTrace();
            } catch (ParserException e) {
                e.printStackTrace();
            }
            if (this.categorys != null && this.categorys.getCategories() != null) {
                isSubCategories = true;
                isPrograms = false;
                categorys = this.categorys.getCategories();
            } else if (this.categorys != null && this.categorys.getProgram() != null) {
                isSubCategories = false;
                isPrograms = true;
                categorys = this.categorys.getProgram();
            } else {
                isSubCategories = false;
                isPrograms = false;
            }
            return categorys;
        }

        @Override
        protected void onError(TaskError error, boolean refreshing) {
            // The breadcrumb entry is still added when a load fails, so the back and breadcrumb
            // navigation keep one entry per level entered.
            if (isCreateMenu) {
                createMenu();
                getView().findViewById(R.id.comp_videos_title_container).setVisibility(View.VISIBLE);
            }

            mAbsListView.onRefreshComplete();
            // A failed geo check disables retry and shows its own message; connection and unknown
            // errors offer retry, while missing data does not change the retry setting.
            if (categorys.isFailedGeo()) {
                mLoadingView.setSupportRetryView(false);
                mLoadingView.showError(R.string.COMMON_DIALOG_MESSAGE_PROGRAM_FAILEDGET);
            } else if (error == TaskError.CONNECTION_ERROR) {
                mLoadingView.setSupportRetryView(true);
                mLoadingView.showError(R.string.LOADING_RETRY);
            } else if (error == TaskError.DATA_NOT_FOUND) {
                mLoadingView.showError(R.string.NO_AVAILABLE_DATA);
            } else {
                mLoadingView.setSupportRetryView(true);
                mLoadingView.showError(R.string.LOADING_RETRY);
            }
            preCategorys = categorys;
            preIsPrograms = isPrograms;
            preIsSubCategories = isSubCategories;
        }

        @Override
        protected void onPostExecute(Category[] result, boolean refreshing) {
            String label = getResources().getString(R.string.REFRESH_PREFIX)
                    + ": "
                    + new SimpleDateFormat("MM/dd/yyyy hh:mm a", Locale.US).format(Calendar.getInstance().getTime());
            totalPages = categorys.getTotalPages();
            if (result != null) {
                show(result, isSubCategories);
                mAbsListView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
                mAbsListView.onRefreshComplete();
                // Programs allow pulling up only while the page number is below the total; for
                // example, page "5" of "5" falls back to pull-down only.
                if (isPrograms) {
                    if (pageNumber != null && totalPages != null
                            && Integer.parseInt(pageNumber) < Integer.parseInt(totalPages)) {
                        mAbsListView.setMode(PullToRefreshBase.Mode.BOTH);
                    } else {
                        mAbsListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                } else {
                    if (isSubCategories) {
                        mAbsListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                    }
                }
            } else {
                mAbsListView.onRefreshComplete();
                if (categorys.isFailedGeo()) {
                    mLoadingView.setSupportRetryView(false);
                    mLoadingView.showError(R.string.COMMON_DIALOG_MESSAGE_PROGRAM_FAILEDGET);
                } else {
                    mLoadingView.setSupportRetryView(true);
                    mLoadingView.showError(R.string.NO_AVAILABLE_DATA);
                }
            }
            // The entry is added after show(), so on tablets the title bar state that show() set
            // is already in place.
            if (isCreateMenu) {
                createMenu();
            }
            // Saved last, because createMenu above must still read the response before this one.
            preCategorys = categorys;
            preIsPrograms = isPrograms;
            preIsSubCategories = isSubCategories;
        }

        private void createMenu() {
            // Builds one breadcrumb entry for the level just loaded and appends it to mVideoMenu;
            // tablets also get a matching tip.
            TextView menuText = new TextView(getActivity());
            // When the response has no name, the entry falls back to the item tapped in the
            // previous list. That list comes from preCategorys, and mCurrentPosition is the index
            // set by onItemClick or by the category list's click.
            if (categorys.getName() == null) {
                if (preIsPrograms) {
                    Category category = preCategorys.getProgram()[mCurrentPosition];
                    if (category != null) {
                        menuText.setText(category.getName().toUpperCase(new Locale("PT")));
                    }
                }
                if (preIsSubCategories) {
                    Category category = preCategorys.getCategories()[mCurrentPosition];
                    if (category != null) {
                        menuText.setText(category.getName().toUpperCase(new Locale("PT")));
                    }
                }
            } else {
                menuText.setText(categorys.getName().toUpperCase(new Locale("PT")));
            }
            if (DeviceTypeUtil.isPhone(getActivity())) {
                menuText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f);
                menuText.setTextColor(Color.WHITE);
            } else {
                menuText.setTextColor(Color.BLACK);
                menuText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24f);
                if (isSubCategories) {
                    menuText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.videos_menus_arrow, 0);
                    menuText.setCompoundDrawablePadding(30);
                    menuText.setPadding(30, 0, 0, 0);
                }
            }
            menuText.setGravity(Gravity.CENTER);
            menuText.setPadding(0, 0, 18, 0);
            menuText.setTypeface(TypefaceManager.getInstance().getNewsGothicBTBold());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            mVideoMenu.addView(menuText, params);
            // The index is taken after addView, so the newest entry stores its own position.
            // onClick uses it to know how many later entries to drop.
            menuText.setTag(R.id.tag_first, mVideoMenu.getChildCount() - 1);
            menuText.setTag(R.id.tag_second, mCurrentCategoryId);
            if (DeviceTypeUtil.isPhone(getActivity())) {
                menuText.setOnClickListener(this);
            }
            // On tablets the menu entry itself gets no click listener; navigation goes through the
            // yellow tip copy instead.
            if (!DeviceTypeUtil.isPhone(getActivity())) {
                TextView menuTip = new TextView(getActivity());
                menuTip.setText(menuText.getText());
                menuTip.setTextColor(getResources().getColor(R.color.common_yellow));
                menuTip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 28f);
                menuTip.setTypeface(TypefaceManager.getInstance().getNewsGothicBTBold());
                menuTip.setGravity(menuText.getGravity());
                menuTip.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.videos_tips_arrow, 0);
                menuTip.setCompoundDrawablePadding(20);
                menuTip.setPadding(20, 0, 0, 0);
                menuTip.setLayoutParams(menuText.getLayoutParams());
                menuTip.setOnClickListener(this);
                CreateMenuTip(menuTip);
            }

            TextView childAt = (TextView) mVideoMenu.getChildAt(mVideoMenu.getChildCount() - 1);
            // On phones every entry except the newest is recolored, so only the current level
            // keeps the white text.
            for (int i = 0; i < mVideoMenu.getChildCount() - 1; i++) {
                menuText = (TextView) mVideoMenu.getChildAt(i);
                if (DeviceTypeUtil.isPhone(getActivity())) {
                    menuText.setTextColor(Color.parseColor("#66ffffff"));
                }
            }
        }

        /**
         * Appends a tip and tags it like a menu entry with its index and the current category id,
         * keeping the tip row in step with mVideoMenu.
         */
        private void CreateMenuTip(TextView menuTip) {
            mVideosTip.addView(menuTip);
            menuTip.setTag(R.id.tag_first, mVideosTip.getChildCount() - 1);
            menuTip.setTag(R.id.tag_second, mCurrentCategoryId);
        }

        /**
         * Subcategories replace the wheel container's list with a new adapter and hide the program
         * list. Anything else resets the program list, appending only when paging.
         */
        private void show(Category[] result, boolean isSubCategory) {
            mLoadingView.showContent();
            if (isSubCategories) {
                if (!DeviceTypeUtil.isPhone(getActivity())) {
                    getView().findViewById(R.id.comp_videos_title_container).setVisibility(View.GONE);
                }

                mVideoWheelContainer.setVisibility(View.VISIBLE);
                mAbsListView.setVisibility(View.GONE);

                bounceListAdapter = new BounceListAdapter(getActivity(), result);
                videos_category_list.setAdapter(bounceListAdapter);
                scrollViewReset();

            } else {
                if (!DeviceTypeUtil.isPhone(getActivity())) {
                    getView().findViewById(R.id.comp_videos_title_container).setVisibility(View.VISIBLE);

                }

                mVideoWheelContainer.setVisibility(View.GONE);
                mAbsListView.setVisibility(View.VISIBLE);

                if (mVideosListAdapter != null) {
                    mVideosListAdapter.reset(result, isPaging);
                    mVideosListAdapter.notifyDataSetChanged();
                    // In this branch isSubCategories is false, so the view is tracked unless both
                    // the previous and the current load were program lists. Paging and refreshing
                    // within a program list are therefore not counted again.
                    if (((isSubCategories == true) && (preIsPrograms == false))
                            || ((preIsPrograms == true) && (isPrograms == true))) {
                        // continue
                    } else {
                        trackPageViewed(isPrograms ? "Programs" : "Videos");
                    }
                }
            }
        }

        @Override
        public void onClick(View v) {
            String tag = v.getTag(R.id.tag_first).toString();
            int position = Integer.valueOf(tag);
            int total = mVideoMenu.getChildCount();
            if (position < mVideoMenu.getChildCount() - 1) {
                for (int i = position + 1; i < total; i++) {
                    mVideoMenu.removeView(mVideoMenu.getChildAt(position + 1));
                    if (!DeviceTypeUtil.isPhone(getActivity())) {
                        mVideosTip.removeView(mVideosTip.getChildAt(position + 1));
                    }
                }
                if (DeviceTypeUtil.isPhone(getActivity())) {
                    ((TextView) mVideoMenu.getChildAt(position)).setTextColor(Color.WHITE);
                }
            }

            String categoryId = (String) v.getTag(R.id.tag_second);
            refreshVideo(categoryId, DEFAULT_PAGE_NUMBER, false, true, false);
        }
    }

    /**
     * Backing list for program rows; paging appends and every other load replaces the contents.
     */
    public class VideosListAdapter extends BaseAdapter {

        private List<Category> categories = new ArrayList<Category>();

        /**
         * Appending happens only when paging and the list already has items. Otherwise the list is
         * emptied by removing index 0 once per element and then refilled, so paging onto an empty
         * list still fills it.
         */
        public void reset(Category[] result, boolean isPaging) {
            if (categories.size() != 0 && isPaging) {
                categories.addAll(Arrays.asList(result));
            } else {
                int size = categories.size();
                for (int i = 0; i < size; i++) {
                    categories.remove(0);
                }
                categories.addAll(Arrays.asList(result));
            }
        }

        /**
         * Returns a new array on each call, so per-click lookups in onItemClick see the list as it
         * is at that moment.
         */
        public Category[] getCategories() {
            return categories.toArray(new Category[categories.size()]);
        }

        @Override
        public int getCount() {
            return categories.size() != 0 ? categories.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Returns null only when the list is empty; any other out-of-range position still
            // throws.
            return categories.size() != 0 ? categories.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Category category = categories.get(position);

            View view = null;
            if (DeviceTypeUtil.isPhone(getActivity())) {
                view = getActivity().getLayoutInflater().inflate(R.layout.item_videos, parent, false);
            } else {
                view = getActivity().getLayoutInflater().inflate(R.layout.item_videos_tablet, parent, false);
            }

            ImageHolder holder = new ImageHolder(view);
            view.setTag(holder);
            if (mCategoryTask.isPrograms) {
                // The release date is parsed with a fixed ISO-like pattern and shown on tablets as
                // month and day, uppercased.
                Date date = DateUtil.parse(category.getReleaseDate(), "yyyy-MM-dd'T'HH:mm:ss.SSS");
                // The image URL is the configured image server, a slash, and the category's image
                // suffix; the drawable is the placeholder.
                fetchPersistentImage(ConfigManager.getValue("locImgServer") + "/"
                        + category.getImagesuffix(getActivity()), holder.iImage, null, R.drawable.program_default);
                holder.iDescription.setText(category.getDescription());
                holder.iTime.setText(category.getRuntime());
                if (DeviceTypeUtil.isPhone(getActivity())) {
                    holder.iName.setText(category.getName());
                } else {
                    holder.iDate.setText(new SimpleDateFormat("MMM dd . ", Locale.ENGLISH).format((date))
                            .toUpperCase(Locale.getDefault()));
                    holder.iLogo.setImageResource(R.drawable.video_play);
                }
            }
            if (DeviceTypeUtil.isPhone(getActivity())) {
                // Phone rows alternate between two background colors by even or odd position.
                if (position % 2 == 0) {
                    view.setBackgroundColor(Color.parseColor("#343530"));
                } else {
                    view.setBackgroundColor(Color.parseColor("#242520"));
                }
            }

            final View anmiView = view;

            SpringSystem springSystem = SpringSystem.create();
            final Spring spring = springSystem.createSpring();
            spring.addListener(new SimpleSpringListener() {

                @SuppressLint("NewApi")
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onSpringUpdate(Spring spring) {
                    float value = (float) spring.getCurrentValue();
                    // The spring runs from 0 to 1 while pressed, so scale goes from 1.0 down to
                    // 0.9 and back on release.
                    float scale = 1f - (value * 0.1f);
                    anmiView.setScaleX(scale);
                    anmiView.setScaleY(scale);

                }
            });

            // The listener consumes every event by returning true, so the row's click is sent to
            // the list by hand on release, with the position as the id.
            view.setOnTouchListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            spring.setEndValue(1d);
                            break;
                        case MotionEvent.ACTION_UP:
                            AbsListView contentView = mAbsListView.getRefreshableView();
                            if (contentView != null) {
                                contentView.performItemClick(anmiView, position, position);
                            }
                            // falls through to release the spring
                        case MotionEvent.ACTION_CANCEL:
                            spring.setEndValue(0d);
                            break;
                        default:
                            break;
                    }
                    return true;
                }
            });
            return view;
        }
    }

    /**
     * Looks up the row's views once. Phones have a name field, while tablets have a date field and
     * a logo instead, so the other fields stay null.
     */
    private class ImageHolder {

        private ImageView iImage;

        private TextView iDescription;

        private TextView iName;

        private TextView iTime;

        private TextView iDate;

        private ImageView iLogo;

        public ImageHolder(View view) {
            iImage = (ImageView) view.findViewById(R.id.item_videos_image);
            iDescription = (TextView) view.findViewById(R.id.item_videos_description);
            iTime = (TextView) view.findViewById(R.id.item_videos_time);
            if (DeviceTypeUtil.isPhone(getActivity())) {
                iName = (TextView) view.findViewById(R.id.item_videos_name);
            } else {
                iDate = (TextView) view.findViewById(R.id.item_videos_date);
                iLogo = (ImageView) view.findViewById(R.id.item_videos_logo);
            }
        }

    }

    /**
     * Pairs a program's detail with its stream URL; the URL is null when access is denied or
     * missing.
     */
    public class DetailResult {

        public ProgramDetail detail;

        public String streamsUrl;

        public DetailResult(ProgramDetail detail, String streamsUrl) {
            this.detail = detail;
            this.streamsUrl = streamsUrl;
        }

    }

    /**
     * Fetches one program's detail and stream URL behind a progress dialog. On success it starts
     * the player; otherwise it shows a short toast.
     */
    public class ProgramDetailTask extends BaseFragment.BaseTask<DetailResult> {

        private String programId;

        private DialogFragment mProgressDialog;

        public ProgramDetailTask(String programId) {
            super();
            this.programId = programId;
            // The dialog is built in the constructor so that onPreExecute can show it and both
            // outcomes can dismiss it.
            mProgressDialog = ProgressDialogFragment.newInstance(getString(R.string.LOADING_PROGRAM_VIDEO));
        }

        @Override
        protected boolean onPreExecute(boolean refreshing) {
            mProgressDialog.show(getFragmentManager(), "loading_program");
            return true;
        }

        @Override
        protected DetailResult doInBackground() throws NotFoundException, ConnectionException, ParserException {
            ProgramDetail pd = CommonParser.parse(
                    ConfigManager.getValue("programDetailFeedUrl", null, new String[][]{{"id", programId}}),
                    new ProgramDetail());
            if (pd != null) {
                if (pd.isDeny() || pd.isNoAccess()) {
                    return new DetailResult(pd, null);
                }
                return new DetailResult(pd, SportTVAPIManager.getInstance().getPublishPoint(
                        SportTVAPIManager.getPublishPointRequest(getActivity(),
                                SportTVAPIManager.PUBLISHPOINT_TYPE.VOD, pd.getId())));
            }
            // A null parse result ends in onError, as a missing program does.
            throw new NotFoundException("No detail for program " + programId);
        }

        @Override
        protected void onError(TaskError error, boolean refreshing) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            Toast.makeText(getActivity(), R.string.PROGRAM_DETAIL_NO_AVAILABLE, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPostExecute(DetailResult result, boolean refreshing) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
            // Access checks run before the stream URL is read, because those results carry no URL.
            if (result.detail.isDeny()) {
                Toast.makeText(getActivity(), R.string.COMMON_DIALOG_MESSAGE_PROGRAM_FAILEDGET, Toast.LENGTH_SHORT)
                        .show();
                return;
            } else if (result.detail.isNoAccess()) {
                Toast.makeText(getActivity(), R.string.NOACCESS_FOR_CONTENT, Toast.LENGTH_SHORT).show();
                return;
            }
            String videoUrl = result.streamsUrl;
            // An empty or null URL falls through to the same toast as a failed fetch.
            if (!TextUtils.isEmpty(videoUrl)) {
                String streamDes = result.detail.getDescription();

                // The player request carries the stream URL, the program description, the full
                // detail, and tracking labeled as the program id, a colon and its name.
                STMediaRequest request = new STMediaRequest();
                request.setDataSource(videoUrl);
                request.setDataSourceType(1);
                request.setStreamDescription(streamDes);
                Tracking trackingParam = new Tracking(Tracking.TRACKING_CATEGORY.VIDEOS);
                trackingParam.setLabel(result.detail.getId() + ":" + result.detail.getName());
                request.setTrackingParams(trackingParam);
                request.setProgramDetail(result.detail);
                Intent intent = new Intent(getActivity(), STPlayerActivity.class);
                intent.putExtra(STPlayerActivity.PLAYER_KEY_VIDEOREQUEST, request);
                startActivity(intent);
            } else {
                Toast.makeText(getActivity(), R.string.PROGRAM_DETAIL_NO_AVAILABLE, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean backPressed() {
        boolean result = false;
        if (!DeviceTypeUtil.isPhone(getActivity())) {
            if (mVideosTip.getChildCount() > 0) {
                result = mVideosBack.performClick();
            }
        } else {
            if (mVideoMenu.getChildCount() == 1) {
                mVideoMenu.removeAllViews();
                refreshVideo(mRootCategoryId, DEFAULT_PAGE_NUMBER, false, true, false);
                result = true;
            } else if (mVideoMenu.getChildCount() > 1) {
                mVideoMenu.getChildAt(mVideoMenu.getChildCount() - 2).performClick();
                result = true;
            }
        }
        return result;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Called after each new subcategory adapter is set, so the wheel scroll view starts from its
     * reset position.
     */
    private void scrollViewReset() {
        if (videos_wheel != null)
            videos_wheel.resetAuto();
    }


    /**
     * Adapter for the subcategory list; its rows reuse the wheel item layout and show uppercased
     * names.
     */
    private class BounceListAdapter extends BaseAdapter {

        private Category[] subCategory;

        protected BounceListAdapter(Context context, Category[] subCategory) {
            this.subCategory = subCategory;
        }

        /**
         * Accepts the same wrapped index range as VideowheelAdapter.getItemCategoryId, from
         * -length to 2*length-1. With length 3, index -1 maps to element 2.
         */
        public String getItemCategoryId(int index) {
            String id = null;
            if (subCategory != null) {
                if (subCategory.length > index) {
                    if (index >= 0) {
                        id = subCategory[index].getId();
                    } else {
                        id = subCategory[subCategory.length + index].getId();
                    }
                } else if (subCategory.length <= index && subCategory.length > 0) {

                    id = subCategory[index - subCategory.length].getId();
                }
            }
            return id;
        }


        /**
         * Never returns null: out-of-range indexes, null elements and empty names all give an
         * empty string, so getView can uppercase the result safely.
         */
        public String getItemCategoryName(int index) {
            String categoryName = "";
            if (subCategory != null && index >= 0 && index < subCategory.length) {
                if (subCategory[index] != null) {
                    categoryName = subCategory[index].getName();
                }
            }
            if (TextUtils.isEmpty(categoryName)) {
                categoryName = "";
            }

            return categoryName;
        }

        @Override
        public int getCount() {
            return subCategory != null ? subCategory.length : 0;
        }

        @Override
        public Object getItem(int i) {
            return subCategory != null ? subCategory[i] : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Recycled rows are reused; a new row is inflated only when none is supplied.
            if (view == null) {
                view = LayoutInflater.from(getActivity()).inflate(R.layout.item_video_wheel, null);
            }
            TextView itemText = (TextView) view.findViewById(R.id.videos_wheel_text);
            itemText.setText(getItemCategoryName(position).toUpperCase(new Locale("PT")));
            return view;
        }
    }
}
