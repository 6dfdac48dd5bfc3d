// Stand-in for the Google Maps renderer: a fragment holding a GoogleMap over an empty FrameLayout.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** The map, or null while the fragment has no activity. */
    public GoogleMap getMap() {
        if (getActivity() == null) return null;
        if (map == null) map = new GoogleMap(this);
        return map;
    }
}
