/*
 * Shows a static help screen: onCreateView inflates its layout, and onResume sets the action bar
 * title from a string resource each time the screen comes to the front.
 */
package com.rallatix.datefordate.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rallatix.datefordate.R;

public class HelpUsGrowFragment extends D4DFragment  {


  public HelpUsGrowFragment() {
  }

  /**
   * Takes no arguments; the return type is the base D4DFragment.
   */
  public static D4DFragment newInstance() {
    HelpUsGrowFragment helpUsGrowFragment = new HelpUsGrowFragment();
    return helpUsGrowFragment;
  }

  @Override public void onResume() {
    super.onResume();
    setTitle(getResources().getString(R.string.help_us_grow_ab_title));
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.help_us_grow_fragment, container, false);

    return v;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }
}
