/*
 * Defers data loading until the fragment has both started and become visible to the user, then
 * calls the subclass's requestData once per view. Both onStart and setUserVisibleHint call
 * prepareRequestData, so whichever of the two comes last triggers the load. onDestroyView clears
 * both flags, so a recreated view loads again.
 */
package com.bravivio.hzz.fragment;

import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;

import com.bravivio.android.base.fragment.BravivioBaseFragment;

public abstract class BaseFragment extends BravivioBaseFragment {

    /**
     * Set in onStart and cleared in onDestroyView.
     */
    protected boolean isViewInitiated;
    /**
     * True once requestData has run for the current view, which stops repeat loads until
     * onDestroyView or a forced update.
     */
    protected boolean isDataLoaded;

    public BaseFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Must be set before prepareRequestData so the check can pass for a fragment that was
        // already visible.
        isViewInitiated = true;
        prepareRequestData();
        Log.d("STAG", "onStart");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Covers a fragment that started while hidden and only now becomes visible.
        prepareRequestData();
        if (isVisibleToUser) {
            Log.d("STAG", "setUserVisibleHint");
        }
    }

    public boolean prepareRequestData() {
        return prepareRequestData(false);
    }

    public boolean prepareRequestData(boolean forceUpdate) {
        // With forceUpdate true a visible, started fragment reloads even when isDataLoaded is
        // true; with false it returns false.
        if (getUserVisibleHint() && isViewInitiated && (!isDataLoaded || forceUpdate)) {
            requestData();
            isDataLoaded = true;
            Log.d("STAG", "重新加载数据！");
            return true;
        }
        return false;
    }

    public abstract void requestData();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        isDataLoaded = false;
        isViewInitiated = false;
        Log.d("STAG", "释放！" + getClass());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

}
