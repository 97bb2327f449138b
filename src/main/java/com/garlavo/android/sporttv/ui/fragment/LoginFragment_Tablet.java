/*
 * Tablet login screen that inflates fragment_login_tablet, applies the default typeface to two
 * texts, and keeps only one provider-info task at a time. Tapping a provider runs
 * ProviderInfoTaskExt, and the loaded info opens a LoginDialogFragment as a child dialog. When
 * that dialog reports success, MainActivity starts and the hosting activity finishes. Page views
 * are tracked for "MVPD" while the screen is shown and for "Login" when the dialog opens.
 */
package com.garlavo.android.sporttv.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garlavo.android.sporttv.R;
import com.garlavo.android.sporttv.api.bean.MVPD;
import com.garlavo.android.sporttv.api.bean.ProviderInfo;
import com.garlavo.android.sporttv.manager.TypefaceManager;
import com.garlavo.android.sporttv.ui.activity.MainActivity;

public class LoginFragment_Tablet extends LoginFragment_Base implements LoginDialogFragment.OnLoginSuccessListener {
    private ProviderInfoTaskExt providerInfoTaskExt;
    private TextView mvpd_provider_selector_tips;
    private TextView tv_multiscreen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_login_tablet, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The base call must run first; it sets up the provider list from the same inflated root.
        super.onActivityCreated(savedInstanceState);
        View root = getView();
        trackPageViewed("MVPD");
        mvpd_provider_selector_tips = (TextView) root.findViewById(R.id.mvpd_provider_selector_tips);
        tv_multiscreen = (TextView) root.findViewById(R.id.tv_multiscreen);
        TypefaceManager manager = TypefaceManager.getInstance();
        mvpd_provider_selector_tips.setTypeface(manager.getDefaultTypeface());
        tv_multiscreen.setTypeface(manager.getDefaultTypeface());
    }

    @Override
    public boolean onBackPressed() {
        // Only the base ProviderInfoTask's OAuth error path calls this, and this class uses
        // ProviderInfoTaskExt, which never does.
        return false;
    }

    @Override
    public void onMVPDItemClick(MVPD item) {
        // Read before the task starts so the listener, which runs later, captures a final value
        // that chooses the dialog size.
        final boolean isLargeWeb = item.isLargeDialog();
        // Any task from an earlier tap is destroyed before being replaced, so only one is tracked.
        if (providerInfoTaskExt != null) {
            providerInfoTaskExt.destroy();
        }
        providerInfoTaskExt = new ProviderInfoTaskExt(item, new LoginFragment_Base.AsyncTaskListenerExt() {
            @Override
            public void onPreExecute() {

            }

            @Override
            public void onPostExecute(ProviderInfo result, MVPD mvpd) {
                trackPageViewed("Login");
                LoginDialogFragment dialogFragment = LoginDialogFragment.newInstance(LoginFragment_Tablet.this, result, isLargeWeb);
                dialogFragment.show(getChildFragmentManager(), "MVPD dialog");
            }
        });
        providerInfoTaskExt.execute();
        // The base implementation is empty.
        super.onMVPDItemClick(item);
    }

    @Override
    public void onLoginSuccess() {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        startActivity(intent);
        getActivity().finish();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Destroys any pending provider-info task when the fragment leaves its activity.
        if (providerInfoTaskExt != null) {
            providerInfoTaskExt.destroy();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with trackPageViewed("MVPD") in onActivityCreated.
        outPageView("MVPD");
    }
}
