/*
 * Ties BeaconMonitoringService to this fragment's lifetime. onCreate starts the service and
 * onDestroy stops it, both through the host activity. onAttach requires the host to implement
 * OnFragmentInteractionListener and throws ClassCastException otherwise.
 */
package jp.jalbenor.members;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * 画面が生きている間、BeaconMonitoringServiceでビーコンを監視する
 */
public class RegionMonitoringFragment extends Fragment {

    private OnFragmentInteractionListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (!(activity instanceof OnFragmentInteractionListener)) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
        mListener = (OnFragmentInteractionListener) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startMonitoringBeacon();
    }

    @Override
    public void onDestroy() {
        // Stopped before super.onDestroy. onDetach has not run yet, so getActivity still returns
        // the host.
        stopMonitoringBeacon();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void startMonitoringBeacon() {
        // If the service is already running, startService does not create a second instance; it
        // only delivers another onStartCommand.
        getActivity().startService(new Intent(getActivity(), BeaconMonitoringService.class));
    }

    public void stopMonitoringBeacon() {
        // stopService stops the service however many times it was started.
        getActivity().stopService(new Intent(getActivity(), BeaconMonitoringService.class));
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
