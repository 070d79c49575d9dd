/*
 * Fragment base that keeps its attach context and gives subclasses view lookup, an intent builder
 * and short toasts.
 */
package com.bravivio.android.base.fragment;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bravivio.android.base.activity.BravivioBaseActivity;

/**
 * 基础 Fragment，不自动注册 EventBus
 */
public class BravivioBaseFragment extends Fragment {

    /**
     * Set in onAttach and never cleared here, so it is null only before the first attach.
     */
    protected Context context;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    public <T extends View> T getView(int id) {
        // Fragment.getView() is null before onCreateView returns a view and after that view is
        // destroyed.
        return getView().findViewById(id);
    }

    public <T extends View> T findViewById(int id) {
        return getView(id);
    }

    public BravivioBaseActivity.IntentBuilder getActivity(Class<?> cls) {
        return new BravivioBaseActivity.IntentBuilder(context, cls);
    }

    public void toast(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
