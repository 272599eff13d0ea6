package hu.melvono.itaxiku.fragments;

import android.support.v4.app.Fragment;

/**
 * The fragment every screen of MainActivity extends.
 */
public class BaseFragment extends Fragment {
}
