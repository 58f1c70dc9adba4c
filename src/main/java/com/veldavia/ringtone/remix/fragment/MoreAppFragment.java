/*
 * Shows a grid of other apps, loaded in the background from RingtoneRepository when resumed online
 * with nothing loaded yet. The loaded list is kept on the fragment instance, so later resumes
 * reuse it and only attach or refresh the adapter. A tap opens the item's link, if one is set, and
 * sends an ad-click request in the background, ignoring its response.
 */
package com.veldavia.ringtone.remix.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import app.rate.RateDialog;

import com.veldavia.ringtone.remix.AppUtils;
import com.veldavia.ringtone.remix.NetworkUtil;
import com.veldavia.ringtone.remix.R;
import com.veldavia.ringtone.remix.adapter.GrildViewMoreAppAdapter;
import com.veldavia.ringtone.remix.api.ApiConfig;
import com.veldavia.ringtone.remix.api.HttpFetcher;
import com.veldavia.ringtone.remix.api.RingtoneRepository;
import com.veldavia.ringtone.remix.model.ModelMoreApp;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MoreAppFragment extends AdsBaseFragment {

    private GridView gvMoreApp;
    /**
     * Starts empty and is replaced by each fetch result; its emptiness decides what onResume does.
     */
    private List<ModelMoreApp> listmodel = new ArrayList<>();
    private UpdateAdapterTask updateAdapterTask;

    @Override
    protected View getRootView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_more_app, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getInt(TAB_POSITION, 0);
        }
    }

    @Override
    public void onDestroyView() {
        if (updateAdapterTask != null) {
            updateAdapterTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // There are three cases. When empty and online, the list is fetched; when not empty, it is
        // shown; when empty and offline, the grid is hidden.
        if (listmodel.isEmpty() && NetworkUtil.isOnline(getContext(), true)) {
            updateAdapterTask = new UpdateAdapterTask(this);
            updateAdapterTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (!listmodel.isEmpty()) {
            gvMoreApp.setVisibility(View.VISIBLE);
            if (gvMoreApp.getAdapter() == null) {
                // The adapter is missing after the view is recreated, because the list outlives
                // the GridView on the fragment instance.
                gvMoreApp.setAdapter(new GrildViewMoreAppAdapter(getActivity(), listmodel));
            } else {
                ((GrildViewMoreAppAdapter) gvMoreApp.getAdapter()).notifyDataSetChanged();
            }
        } else {
            gvMoreApp.setVisibility(View.GONE);
        }
    }

    @Override
    protected void processCreateView(View view) {
        gvMoreApp = view.findViewById(R.id.gv_more_app);
        gvMoreApp.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The item model is read from the tapped view's tag under id_set_itemmodel.
                final ModelMoreApp itemModel = (ModelMoreApp) view.getTag(R.id.id_set_itemmodel);
                String pckName = itemModel.getLink();

                if (!AppUtils.isBlank(pckName)) {
                    // The link opens only when it is not blank, but the click request below is
                    // sent either way.
                    RateDialog.openLink(getActivity(), pckName);
                }

                // The request URL is built on the main thread from the item id and passed as
                // data[0]; a failed fetch is printed and not rethrown.
                new AsyncTask<String, Integer, Void>() {
                    @Override
                    protected Void doInBackground(String... data) {
                        try {
                            HttpFetcher.fetchText(data[0], false);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                        ApiConfig.getInstance().newAdClickRequest(String.valueOf(itemModel.getId())).getUrl());

            }
        });
    }

    /**
     * Holds the fragment weakly; onDestroyView cancels it, so onPostExecute does not touch a grid
     * whose view is gone.
     */
    private static class UpdateAdapterTask extends AsyncTask<String, Integer, List<ModelMoreApp>> {
        private WeakReference<MoreAppFragment> fragmentWeakReference;

        public UpdateAdapterTask(MoreAppFragment fragment) {
            fragmentWeakReference = new WeakReference<>(fragment);
        }

        @Override
        protected List<ModelMoreApp> doInBackground(String... data) {
            MoreAppFragment fragment = fragmentWeakReference.get();
            if (fragment == null) {
                return Collections.emptyList();
            }
            return RingtoneRepository.getMoreApps();
        }

        @Override
        protected void onPostExecute(List<ModelMoreApp> result) {
            super.onPostExecute(result);
            MoreAppFragment fragment = fragmentWeakReference.get();
            if (fragment == null) {
                return;
            }

            // An empty result is stored too, so the next online resume fetches again.
            fragment.listmodel = result;
            if (!fragment.listmodel.isEmpty()) {
                fragment.gvMoreApp.setVisibility(View.VISIBLE);
                fragment.gvMoreApp.setAdapter(new GrildViewMoreAppAdapter(fragment.getActivity(), fragment.listmodel));
            } else {
                fragment.gvMoreApp.setVisibility(View.GONE);
            }
        }
    }
}
