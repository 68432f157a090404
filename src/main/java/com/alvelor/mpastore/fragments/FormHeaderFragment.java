/*
 * Fragment that inflates the store form header layout and sets the header text view's font to the
 * shared store typeface, which StoreTypefaces loads once and reuses.
 */
package com.alvelor.mpastore.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miderel.apps.mpa.R;

public class FormHeaderFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // False for attachToRoot, because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.store_form_header, container, false);
        ((TextView) rootView.findViewById(R.id.header)).setTypeface(StoreTypefaces.getTypeface(getActivity()));
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }
}
