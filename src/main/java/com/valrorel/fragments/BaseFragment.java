package com.valrorel.fragments;

import android.os.Bundle;
import android.support.v4.a.i;
import android.view.View;

import com.valrorel.fdm.MainActivity;

public class BaseFragment extends i {

    private View rootView;

    @Override
    public void a(Bundle savedInstanceState) {
        super.a(savedInstanceState);
    }

    @Override
    public void a(View view, Bundle savedInstanceState) {
        super.a(view, savedInstanceState);
        rootView = view;
    }

    /**
     * Only valid once a(View, Bundle) has stored rootView; calling it earlier throws
     * NullPointerException.
     */
    public final <T extends View> T findView(int id) {
        return rootView.findViewById(id);
    }

    public boolean isInteractive() {
        return false;
    }

    public MainActivity getMainActivity() {
        return (MainActivity) i();
    }
}
