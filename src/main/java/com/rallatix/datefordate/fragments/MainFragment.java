/*
 * Hosts the five main tabs, mapping a tab index to a fragment and swapping that fragment into the
 * activity's content_fl container. Each tab fragment is created on first request and cached in a
 * field, so later switches reuse the same instance. Before each swap the outgoing D4DFragment is
 * asked to free memory, because its cached instance stays alive.
 */
package com.rallatix.datefordate.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rallatix.datefordate.R;

public class MainFragment extends D4DFragment {
  /**
   * Tab indexes accepted by getFragmentAtPosition; any other value yields null.
   */
  public static final int DATE_TAB = 0;
  public static final int PLAY_TAB = 1;
  public static final int CHATS_TAB = 2;
  public static final int BUZZ_TAB = 3;
  public static final int PROFILE_TAB = 4;

  //keep them alive, flip them fast:
  private FindADateFragment mFindADateFragment;
  private PlayFragment mPlayFragment;
  private ChatRoomsFragment mChatRoomsFragment;
  private BuzzFragment mBuzzFragment;
  private ProfileFragment mProfileFragment;

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mView = inflater.inflate(R.layout.fragment_main, container, false);

    return mView;
  }

  public void setFragmentBasedOnPosition(int position) {
    D4DFragment fragment = getFragmentAtPosition(position);

    replaceContentFragment(fragment);
  }

  /**
   * Example: PLAY_TAB, which is 1, creates a PlayFragment on the first call and returns that
   * cached instance on every later call.
   */
  public D4DFragment getFragmentAtPosition(int position) {
    D4DFragment fragment = null;
    switch (position) {
      case DATE_TAB:
        if(mFindADateFragment == null){
          mFindADateFragment = FindADateFragment.newInstance();
        }
        fragment = mFindADateFragment;
        break;

      case PLAY_TAB:
        if(mPlayFragment == null){
          mPlayFragment = PlayFragment.newInstance();
        }
        fragment = mPlayFragment;
        break;

      case CHATS_TAB:
        if(mChatRoomsFragment == null){
          mChatRoomsFragment = ChatRoomsFragment.newInstance();
        }
        fragment = mChatRoomsFragment;
        break;

      case BUZZ_TAB:
        if(mBuzzFragment == null){
          mBuzzFragment = BuzzFragment.newInstance();
        }
        fragment = mBuzzFragment;
        break;

      case PROFILE_TAB:
        if(mProfileFragment == null) {
          mProfileFragment = ProfileFragment.newInstance(null);
        }
        fragment = mProfileFragment;
        break;
    }
    return fragment;
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
  }


  protected void replaceContentFragment(D4DFragment newFragment){
    // The lookup and the swap use the activity's fragment manager, so the replace acts on whatever
    // currently occupies content_fl.
    Fragment oldFragment = getActivity().getSupportFragmentManager().findFragmentById(R.id.content_fl);
    //since we are not actually destroying the old fragment, we should manually free any unused memory
    if(oldFragment instanceof D4DFragment){
      ((D4DFragment)oldFragment).freeSomeMem();
    }

    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
    transaction.replace(R.id.content_fl, newFragment);
    transaction.commit();
  }

  public static MainFragment newInstance() {
    return new MainFragment();
  }
}
