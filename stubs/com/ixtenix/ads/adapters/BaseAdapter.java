/*
 * Stand-in for the ads mediation SDK (com.ixtenix.ads): base of a provider adapter. An adapter
 * loads and shows the ads of one ad network for one format, and reports each step of the ad's
 * life cycle to the ad manager that drives it. Its parameters (account and placement ids) come
 * from the grid (see O7Ads.setupAdProviders).
 */
package com.ixtenix.ads.adapters;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.ixtenix.ads.interfaces.O7AdInfo;
import com.ixtenix.ads.interfaces.O7AdType;
import com.ixtenix.ads.interfaces.O7LoadStatus;

import com.ixtenix.funnetworks.util.Util;

import java.io.IOException;

import org.json.JSONObject;

public abstract class BaseAdapter<G extends BaseAdapter.GridParams> implements O7AdInfo {

    /** The adapter's grid parameters: its public String fields, filled from the grid. */
    public abstract static class GridParams {
        /** The parameters as shown in logs and reports. */
        protected abstract String getParams();
    }

    /** Hears the life cycle of the adapter's ads; the ad manager driving the adapter. */
    public interface Listener {
        void onAdLoadSuccess(BaseAdapter<?> adapter);

        void onAdLoadFailed(BaseAdapter<?> adapter, O7LoadStatus status);

        void onAdShowSuccess(BaseAdapter<?> adapter);

        void onAdShowFail(BaseAdapter<?> adapter);

        void onAdClicked(BaseAdapter<?> adapter);

        void onAdClosed(BaseAdapter<?> adapter, boolean rewarded);
    }

    protected final Context context;
    private final String sdk;
    private final O7AdType adType;
    private G gridParams;
    private Listener listener;
    private boolean setUp;

    protected BaseAdapter(Context context, String sdk, O7AdType adType) {
        this.context = context;
        this.sdk = sdk;
        this.adType = adType;
    }

    /** The provider's name, as the grid and the debug settings name it. */
    public String getName() {
        return sdk;
    }

    /** The provider's id on the backend. */
    public String getAdProviderBEIdentifier() {
        return sdk;
    }

    @Override
    public O7AdType getAdType() {
        return adType;
    }

    @Override
    public BaseAdapter<?> getAdapter() {
        return this;
    }

    /** Prepares the network before the first fetch. */
    public void setup(Activity activity) {
        setUp = true;
    }

    public boolean isSetUp() {
        return setUp;
    }

    /** Loads an ad; the result comes back through onAdLoadSuccess or onAdLoadFailed. */
    public abstract void fetch(Activity activity);

    public abstract String getPlacementId();

    protected abstract G newGridParams();

    public G getGridParams() {
        if (gridParams == null) {
            gridParams = newGridParams();
        }
        return gridParams;
    }

    /** Reads the grid parameters from the provider's grid object (its public fields by key). */
    @SuppressWarnings("unchecked")
    public void setGridParams(JSONObject params) {
        try {
            gridParams = (G) Util.JSONStringToObj(params.toString(), getGridParams().getClass());
        } catch (IOException e) {
            Log.w("O7Ads", "cannot read the grid params of " + sdk, e);
            return;
        }
        Log.d("O7Ads", sdk + " " + adType + " grid params: " + gridParams.getParams());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    protected void onAdLoadSuccess() {
        if (listener != null) {
            listener.onAdLoadSuccess(this);
        }
    }

    protected void onAdLoadFailed(O7LoadStatus status) {
        if (listener != null) {
            listener.onAdLoadFailed(this, status);
        }
    }

    protected void onAdShowSuccess() {
        if (listener != null) {
            listener.onAdShowSuccess(this);
        }
    }

    protected void onAdShowFail() {
        if (listener != null) {
            listener.onAdShowFail(this);
        }
    }

    protected void onAdClicked() {
        if (listener != null) {
            listener.onAdClicked(this);
        }
    }

    /** @param rewarded true when a rewarded ad was watched to the end */
    protected void onAdClosed(boolean rewarded) {
        if (listener != null) {
            listener.onAdClosed(this, rewarded);
        }
    }

    @Override
    public String toString() {
        return sdk + "/" + adType;
    }
}
