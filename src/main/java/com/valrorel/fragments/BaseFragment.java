/*
 * Keeps the root view handed to onViewCreated so subclasses can look up child views by id through
 * findView, and exposes the host activity as MainActivity. Subclasses that override onViewCreated
 * must call super first before using findView.
 */
package com.valrorel.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.valrorel.fdm.MainActivity;

public class BaseFragment extends Fragment {

    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rootView = view;
    }

    /**
     * Only valid once onViewCreated(View, Bundle) has stored rootView; calling it earlier throws
     * NullPointerException.
     */
    public final <T extends View> T findView(int id) {
        return rootView.findViewById(id);
    }

    public boolean isInteractive() {
        return false;
    }

    public MainActivity getMainActivity() {
        // The cast throws ClassCastException under any other activity type and yields null while
        // the fragment is detached.
        return (MainActivity) getActivity();
    }
}
