/*
 * Fragment whose whole view is the inflated store sign-in hint layout, holding no state or
 * behaviour of its own.
 */
package com.alvelor.mpastore.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miderel.apps.mpa.R;

/**
 * "Sign in hint" fragment.
 */
public final class SignInHintFragment extends Fragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Passing false leaves attaching the view to the container to the fragment manager.
        return inflater.inflate(R.layout.store_sign_in_hint, container, false);
    }
}
