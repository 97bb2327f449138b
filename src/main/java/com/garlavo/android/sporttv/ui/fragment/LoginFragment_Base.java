/*
 * Shows the available TV providers (MVPDs) from SportTVAPIManager in a ListView and runs the
 * sign-in for the one the user taps. A touch handler on each row swaps its logo between an
 * unselected (light background) bitmap and a selected (dark background) bitmap cached in
 * MVPDLogoUtil. A tap goes through performItemClick and the list's item click listener to
 * onMVPDItemClick, which subclasses override. Subclasses then run ProviderInfoTask or
 * ProviderInfoTaskExt to load provider info in the background. ProviderInfoTask continues into the
 * WebView OAuth login, and on success SubscriptionsTask opens MainActivity.
 */
package com.garlavo.android.sporttv.ui.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.api.bean.MVPD;
import com.garlavo.android.sporttv.api.bean.ProviderInfo;
import com.garlavo.android.sporttv.api.bean.Subscriptions;
import com.garlavo.android.sporttv.api.callback.OauthWebViewCallback;
import com.garlavo.android.sporttv.application.CustomData;
import com.garlavo.android.sporttv.application.manager.SportTVAPIManager;
import com.garlavo.android.sporttv.application.manager.TrackingManager;
import com.garlavo.android.sporttv.ui.activity.MainActivity;
import com.garlavo.android.sporttv.ui.widget.ProgressDialogFragment;
import com.garlavo.android.sporttv.util.MVPDLogoUtil;
import com.garlavo.common.component.task.TaskError;
import com.garlavo.common.connection.exception.ConnectionException;
import com.garlavo.common.connection.exception.NotFoundException;
import com.garlavo.common.connection.image.ImageTask;
import com.garlavo.common.parser.exception.ParserException;
import com.garlavo.common.util.ParseUtil;
import com.garlavo.framework.application.config.ConfigManager;
import com.garlavo.framework.fragment.BaseFragment;

import java.util.ArrayList;

public abstract class LoginFragment_Base extends BaseSportTVFragment {
    protected ProviderAdapter mAdapter;
    protected ListView mProviderListView;
    protected ProgressBar mProgressBar;

    /**
     * Hook called with the tapped provider by the list's item click listener; it does nothing
     * here, and subclasses override it to start the login flow.
     */
    public void onMVPDItemClick(MVPD item) {

    }

    /**
     * Callbacks around ProviderInfoTask: onPreExecute runs before the progress dialog is shown,
     * and onPostExecute runs after provider info loads, receiving only the MVPD.
     */
    public interface AsyncTaskListener {
        public void onPreExecute();

        public void onPostExecute(MVPD mvpd);
    }

    /**
     * Same as AsyncTaskListener, but onPostExecute also receives the loaded ProviderInfo, because
     * ProviderInfoTaskExt leaves the login step to the listener.
     */
    public interface AsyncTaskListenerExt {
        public void onPreExecute();

        public void onPostExecute(ProviderInfo providerInfo, MVPD mvpd);
    }

    /**
     * Adapter over the provider list; rows whose MVPD is not enabled are reported as disabled, and
     * the touch handler also skips the click for them.
     */
    private class ProviderAdapter extends BaseAdapter {
        private ArrayList<MVPD> mvpdList = new ArrayList<MVPD>();

        public ProviderAdapter(ArrayList<MVPD> list) {
            // Keeps the caller's list reference rather than copying it, so a null list would make
            // getCount throw; onActivityCreated always passes a non-null list.
            this.mvpdList = list;
        }

        @Override
        public int getCount() {
            return this.mvpdList.size();
        }

        @Override
        public MVPD getItem(int position) {
            return this.mvpdList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, which matches the id passed to performItemClick
            // below.
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            MVPD item = getItem(position);
            return item.isEnable();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = getActivity().getLayoutInflater().inflate(R.layout.item_provider, parent, false);
            }

            final ImageView providerImg = (ImageView) convertView.findViewById(R.id.provider_img);
            final MVPD item = getItem(position);
            // Besides showing the unselected logo, this starts a download of the selected logo, so
            // it is usually cached before the first touch.
            fetchLogo(item, providerImg);
            final View logoContainer = convertView;
            // Every branch returns true, so the row consumes the whole gesture, and a click
            // reaches the ListView only through performItemClick on ACTION_UP.
            logoContainer.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        // On press the row turns yellow and shows the dark-background logo, taken
                        // from the cache when present.
                        case MotionEvent.ACTION_DOWN:
                            logoContainer.setBackgroundColor(getResources().getColor(R.color.common_yellow));
                            if (providerImg != null) {
                                String mvpdId = item.getId();
                                if (!TextUtils.isEmpty(mvpdId)) {
                                    Bitmap selectedLogo = MVPDLogoUtil.getSelectedLogo(mvpdId);
                                    if (selectedLogo != null) {
                                        providerImg.setImageBitmap(selectedLogo);
                                        return true;
                                    }
                                    // Cache miss: download the dark-background logo straight into
                                    // the row's image view, using the same callback flag that
                                    // fetchLogo uses for the selected logo.
                                    ImageTask task = new ImageTask();
                                    task.uri = item.getDarkBgLogoUrl();
                                    task.callback = MVPDLogoUtil.createCallBack(mvpdId, true);
                                    task.view = providerImg;
                                    fetchTemporaryImage(task);
                                    return true;
                                }
                            }
                            return true;
                        case MotionEvent.ACTION_MOVE:
                            // Moving keeps the highlight; the break leads to the final return
                            // true.
                            break;
                        case MotionEvent.ACTION_UP:
                            // There is no break after this block: after the click, control falls
                            // into ACTION_CANCEL, which clears the highlight and restores the
                            // unselected logo. The isEnabled check stops disabled providers from
                            // firing clicks.
                            if (mProviderListView != null && isEnabled(position)) {
                                mProviderListView.performItemClick(logoContainer, position, position);
                            }
                        case MotionEvent.ACTION_CANCEL:
                            // Also reached from ACTION_UP; if no unselected logo is cached, the
                            // image is left as it is.
                            logoContainer.setBackgroundColor(Color.TRANSPARENT);
                            if (providerImg != null) {
                                String mvpdId = item.getId();
                                if (!TextUtils.isEmpty(mvpdId)) {
                                    Bitmap unSelectedLogo = MVPDLogoUtil.getUnSelectedLogo(mvpdId);
                                    if (unSelectedLogo != null) {
                                        providerImg.setImageBitmap(unSelectedLogo);
                                    }
                                }
                            }
                            return true;
                    }
                    return true;
                }
            });
            return convertView;
        }

        /**
         * Sets up both logo states for a row, doing nothing if the item or the view is null. It
         * shows the cached unselected logo or downloads the light-background logo into the view.
         * Independently, it prefetches the dark-background logo when that is not cached.
         */
        private void fetchLogo(final MVPD item, final ImageView providerImg) {
            if (item != null && providerImg != null) {
                final String id = item.getId();
                Bitmap unSelectedBitmap = MVPDLogoUtil.getUnSelectedLogo(id);
                Bitmap selectedBitmap = MVPDLogoUtil.getSelectedLogo(id);
                if (unSelectedBitmap == null) {
                    ImageTask task = new ImageTask();
                    task.uri = item.getLightBgLogoUrl();
                    task.callback = MVPDLogoUtil.createCallBack(id, false, mProgressBar, mProviderListView);
                    task.view = providerImg;
                    fetchTemporaryImage(task);
                } else {
                    providerImg.setImageBitmap(unSelectedBitmap);
                }
                if (selectedBitmap == null) {
                    ImageTask task = new ImageTask();
                    task.uri = item.getDarkBgLogoUrl();
                    task.callback = MVPDLogoUtil.createCallBack(id, true);
                    // With no target view this download only fills the cache, and the row keeps
                    // showing the unselected logo.
                    task.view = null;
                    fetchTemporaryImage(task);
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Requires the subclass layout to contain provider_list and mvpd_progressbar; getView() is
        // only non-null if onCreateView returned a view.
        View root = getView();
        mProviderListView = (ListView) root.findViewById(R.id.provider_list);
        mProgressBar = (ProgressBar) root.findViewById(R.id.mvpd_progressbar);
        // Falls back to an empty list when the manager or its MVPD list is missing, so the adapter
        // never wraps null.
        if (SportTVAPIManager.getInstance() != null && SportTVAPIManager.getInstance().getAvailableMVPDs() != null) {
            mAdapter = new ProviderAdapter(SportTVAPIManager.getInstance().getAvailableMVPDs());
        } else {
            mAdapter = new ProviderAdapter(new ArrayList<MVPD>());
        }
        mProviderListView.setAdapter(mAdapter);
        // Item clicks arrive from the row touch listener's performItemClick, not from normal
        // ListView touch handling.
        mProviderListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MVPD item = mAdapter.getItem(position);
                onMVPDItemClick(item);
            }
        });
    }

    /**
     * Loads ProviderInfo for one MVPD off the main thread behind a progress dialog, then hands it
     * to loginWithMVPD, which runs OAuth in the given WebView and reports progress on the given
     * bar.
     */
    public class ProviderInfoTask extends BaseFragment.BaseTask<ProviderInfo> {
        private DialogFragment mProgressDialog;
        private AsyncTaskListener mListener;
        private MVPD mvpd;
        private WebView mWebView;
        private ProgressBar mWebViewProgressBar;

        public ProviderInfoTask(MVPD mvpd, AsyncTaskListener listener, WebView webview, ProgressBar webviewBar) {
            this.mvpd = mvpd;
            this.mListener = listener;
            this.mWebView = webview;
            mWebViewProgressBar = webviewBar;
            // The dialog is built in the constructor, and getString needs the fragment attached
            // when the task is created.
            mProgressDialog = ProgressDialogFragment.newInstance(getString(R.string.LOADING_MVPD_INFO));
        }

        @Override
        protected boolean onPreExecute(boolean needShowLoading) {
            if (mListener != null) {
                mListener.onPreExecute();
            }
            mProgressDialog.show(getFragmentManager(), "load_provider_info");
            return true;
        }

        @Override
        protected ProviderInfo doInBackground() throws NotFoundException, ConnectionException, ParserException {
            return SportTVAPIManager.getInstance().getProviderInfo(mvpd);
        }

        @Override
        protected void onError(TaskError error, boolean needShowLoading) {
            // Covers network, not-found and parse failures: the dialog closes, a toast is shown,
            // and the listener's onPostExecute is never called.
            mProgressDialog.dismiss();
            Toast.makeText(getActivity(), R.string.PROVIDER_NO_AVAILABLE, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPostExecute(ProviderInfo result, boolean needShowLoading) {
            mProgressDialog.dismiss();
            if (mListener != null) {
                mListener.onPostExecute(mvpd);
            }
            SportTVAPIManager.getInstance().loginWithMVPD(result, mWebView, new OauthWebViewCallback() {
                @Override
                public void onSuccess(String id, String name) {
                    new SubscriptionsTask().execute();
                    SportTVAPIManager.startCheckSession(LoginFragment_Base.this.getActivity().getApplication(), ParseUtil.parseLong(ConfigManager.getValue("sessionPollInterval"), 2 * 60 * 1000l));
                    CustomData.getCurrentInstance().setLogout(false);
                    TrackingManager.getInstance().updateNLTrackingAccountInfo();
                }

                @Override
                public void onError(String errorCode, String errorMessage) {
                    // An empty error message falls back to the SIGNIN_FAILED string; afterwards
                    // the subclass's onBackPressed decides how to leave the login screen.
                    String s = TextUtils.isEmpty(errorMessage) ? getString(R.string.SIGNIN_FAILED) : errorMessage;
                    Toast.makeText(getActivity(), s, Toast.LENGTH_SHORT).show();
                    onBackPressed();
                }
            }, mWebViewProgressBar);
        }
    }

    /**
     * Same loading, dialog and error handling as ProviderInfoTask, but it stops after passing
     * ProviderInfo and MVPD to the listener, so the caller drives the login itself.
     */
    public class ProviderInfoTaskExt extends BaseFragment.BaseTask<ProviderInfo> {
        private DialogFragment mProgressDialog;
        private AsyncTaskListenerExt mListener;
        private MVPD mvpd;

        public ProviderInfoTaskExt(MVPD mvpd, AsyncTaskListenerExt listener) {
            this.mvpd = mvpd;
            this.mListener = listener;
            mProgressDialog = ProgressDialogFragment.newInstance(getString(R.string.LOADING_MVPD_INFO));
        }

        @Override
        protected boolean onPreExecute(boolean needShowLoading) {
            if (mListener != null) {
                mListener.onPreExecute();
            }
            mProgressDialog.show(getFragmentManager(), "load_provider_info");
            return true;
        }

        @Override
        protected ProviderInfo doInBackground() throws NotFoundException, ConnectionException, ParserException {
            return SportTVAPIManager.getInstance().getProviderInfo(mvpd);
        }

        @Override
        protected void onError(TaskError error, boolean needShowLoading) {
            mProgressDialog.dismiss();
            Toast.makeText(getActivity(), R.string.PROVIDER_NO_AVAILABLE, Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onPostExecute(ProviderInfo result, boolean needShowLoading) {
            mProgressDialog.dismiss();
            if (mListener != null) {
                mListener.onPostExecute(result, mvpd);
            }
        }
    }

    /**
     * Last step after a successful OAuth login; it moves the user from this screen to
     * MainActivity.
     */
    private class SubscriptionsTask extends BaseFragment.BaseTask<Subscriptions> {
        private DialogFragment mProgressDialog;

        @Override
        protected boolean onPreExecute(boolean needShowLoading) {
            // The dialog is only created here, not in a constructor, which is why onError checks
            // it for null.
            mProgressDialog = ProgressDialogFragment.newInstance(getString(R.string.LOADING_SUBSCRIPTIONS));
            mProgressDialog.show(getFragmentManager(), "load_subscriptions");
            return true;
        }

        @Override
        protected Subscriptions doInBackground() throws NotFoundException, ConnectionException, ParserException {
            // Subscriptions are fetched first and then the session is checked to update the server
            // date; a failure in either call ends in onError.
            Subscriptions sub = SportTVAPIManager.getInstance().getSubscriptions();
            SportTVAPIManager.updateServerDate(SportTVAPIManager.getInstance().checkSession());
            return sub;
        }

        @Override
        protected void onError(TaskError error, boolean needShowLoading) {
            // On failure only the dialog closes, so the user stays on the login screen.
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
            }
        }

        @Override
        protected void onPostExecute(Subscriptions result, boolean needShowLoading) {
            // Opens MainActivity and finishes the hosting activity so that back does not return to
            // login.
            Intent intent = new Intent(LoginFragment_Base.this.getActivity(), MainActivity.class);
            startActivity(intent);
            LoginFragment_Base.this.getActivity().finish();
        }
    }

    /**
     * Called from the OAuth error path in ProviderInfoTask after the failure toast.
     */
    public abstract boolean onBackPressed();
}
