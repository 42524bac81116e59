/*
 * Base for grid screens, holding the grid view and the Parse user being edited.
 */
package com.rallatix.datefordate.fragments;

import android.widget.GridView;

import com.parse.ParseUser;

public abstract class GridWithSelectionFragment extends D4DFragment {
  protected GridView mGrid;
  protected ParseUser user;
}
