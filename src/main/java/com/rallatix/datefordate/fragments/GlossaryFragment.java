/*
 * Lets the user pick exactly ParseUserHelper.USER_BADGES_COUNT badges from all Badge objects
 * loaded from Parse, either as a sign-up step or as a standalone editing screen chosen by the
 * is_signup argument. onViewCreated loads the badges and the current user into BadgesGridAdapter,
 * which keeps the selection keyed by object id. Grid taps toggle that selection and post a sticky
 * dialog with the remaining count. Saving runs goForward, which checks the count with submitOk,
 * copies the selection onto the user and saves in the background. In sign-up the attached activity
 * serves as the navigation proxy; outside sign-up a successful save closes the screen through a
 * sticky EventBus event.
 */
package com.rallatix.datefordate.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.rallatix.datefordate.Events;
import com.rallatix.datefordate.R;
import com.rallatix.datefordate.SignUpNavigationInterface;
import com.rallatix.datefordate.model.Badge;
import com.rallatix.datefordate.util.LogUtils;
import com.rallatix.datefordate.util.ParseErrorHandler;
import com.rallatix.datefordate.util.ParseUserHelper;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements SignUpNavigationInterface itself so that forward navigation first validates and saves
 * before it reaches the activity.
 */
public class GlossaryFragment extends GridWithSelectionFragment implements SignUpNavigationInterface {

  private static final String TAG = LogUtils.makeLogTag(GlossaryFragment.class);

  /**
   * The activity's navigation, set only when the activity implements SignUpNavigationInterface; it
   * is null otherwise and after detach, and then goBack does nothing.
   */
  private SignUpNavigationInterface mProxySignUpNavigationInterface;
  /**
   * Created with the fragment, so a reload of the badge list within the same instance keeps the
   * selection made so far.
   */
  private BadgesGridAdapter mBadgesGridAdapter = new BadgesGridAdapter();

  /**
   * The is_signup flag decides whether the options menu appears, what the open event records and
   * whether a successful save without a proxy closes the screen.
   */
  public static GlossaryFragment newInstance(boolean isSignUp) {
    GlossaryFragment glossaryFragment = new GlossaryFragment();
    Bundle args = new Bundle();
    args.putBoolean("is_signup", isSignUp);
    glossaryFragment.setArguments(args);
    return glossaryFragment;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Missing arguments count as not sign-up.
    boolean isSignup = false;
    if(getArguments() != null){
      isSignup = getArguments().getBoolean("is_signup", false);
    }
    // Only outside sign-up does the fragment add its own save menu.
    if(!isSignup){
      setHasOptionsMenu(true);
    }

    JSONObject jsonObject = new JSONObject();
    try {
      jsonObject.put("signup", isSignup);
    } catch (JSONException e) {
      LogUtils.LOGE(TAG, "", e);
    }
    track("Glossary - open", jsonObject);
  }

  public void onDetach() {
    super.onDetach();
    // Both references are dropped so a detached fragment no longer forwards navigation to its
    // former activity.
    mProxySignUpNavigationInterface = null;
    mSignUpNavigationInterface = null;
  }

  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Setting the inherited mSignUpNavigationInterface to this makes onViewCreated prepare the
    // sign-up action bar.
    if (activity instanceof SignUpNavigationInterface) {
      mProxySignUpNavigationInterface = (SignUpNavigationInterface) activity;
      mSignUpNavigationInterface = this;
    }
  }

  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    // Inflate the menu; this adds items to the action bar if it is present.
    inflater.inflate(R.menu.only_save_menu, menu);
    fixIconColor(menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean ret = false;
    switch (item.getItemId()) {
      case R.id.menu_save:
        //send user forward
        goForward();
        ret = true;
        break;
      default:
        ret = super.onOptionsItemSelected(item);
        break;
    }
    return ret;
  }

  /**
   * Passes only when the selected count equals ParseUserHelper.USER_BADGES_COUNT exactly, so too
   * few and too many both post the sticky dialog and return false.
   */
  @Override protected boolean submitOk() {
    boolean ok = true;
    if(mBadgesGridAdapter.getBadgesLeftToGoCount() != 0){
      ok = false;
      Events.ShowDialogStickyUiEvent popup = new Events.ShowDialogStickyUiEvent("Exactly 6",
          "Please pick exactly 6 badges that describe you the best.",
          R.drawable.notification_infoicon, Events.RefreshDialogClickedEvent.class, true);
      EventBus.getDefault().postSticky(popup);
    }
    return ok;
  }

  /**
   * Copies the selection onto the user before saving. On success, sign-up moves to the next step,
   * unless the fragment has left its activity since; outside sign-up a sticky event closes the
   * screen. The toast appears only if ParseErrorHandler did not deal with the error.
   */
  @Override public void goForward() {
    if (submitOk()) {

      mBadgesGridAdapter.setSelectedBadgesOnUser(user);
      //start save action
      showProgress();
      user.saveInBackground(new SaveCallback() {
        @Override public void done(ParseException e) {
          // The spinner is hidden first so it goes away on both failure and success.
          hideProgress();
          if (e != null) {
            boolean handled = ParseErrorHandler.handleParseError(getContext(), TAG, e);
            if(!handled){
              Toast.makeText(mContext,
                  "There was an error while saving that great selection. Please try again.",
                  Toast.LENGTH_SHORT).show();
            }
          } else {
            if(mProxySignUpNavigationInterface != null) {
              mProxySignUpNavigationInterface.goForward();
            }else if (!getArguments().getBoolean("is_signup")) {
              EventBus.getDefault().postSticky(new Events.FinishActivityStickyUiEvent());
            }
          }
        }
      });
    }
  }

  /**
   * Without a sign-up activity there is nowhere to go back to, so this does nothing.
   */
  @Override public void goBack() {
    if(mProxySignUpNavigationInterface != null) {
      mProxySignUpNavigationInterface.goBack();
    }
  }

  @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    mView = inflater.inflate(R.layout.glossary_fragment, container, false);
    return mView;
  }

  @Override public void onResume() {
    super.onResume();
    setLeftIcon(false);
  }

  /**
   * Builds the title from the remaining count: with two badges still missing it reads "2 more",
   * and at zero it reads "That's all!".
   */
  private void showLeftBadgesCount() {
    String title;
    // show how many more badges need to be picked
    if(mBadgesGridAdapter.getBadgesLeftToGoCount() == 0){
      title = "That's all!";
    } else {
      title = String.format("%d more", mBadgesGridAdapter.getBadgesLeftToGoCount());
    }
    EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent(
            title,
            "Nice badges!",
            R.drawable.notification_posicon, Events.RefreshDialogClickedEvent.class, true));
  }

  /**
   * Handles OnSaveClicked, the event bound to the save item that onViewCreated sets up outside
   * sign-up.
   */
  public void onEventMainThread(Events.OnSaveClicked event) {
    goForward();
  }

  @Override public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    // A sign-up activity gets the sign-up action bar; otherwise sticky events set the badges
    // title, the up arrow and a save item bound to OnSaveClicked.
    if(mSignUpNavigationInterface != null){
      prepareActionBarForSignUpFlow();
    } else {
      EventBus.getDefault().postSticky(new Events.SetABTitleStickyUiEvent(getResources().getString(R.string.me_badges)));
      EventBus.getDefault().postSticky(new Events.SetABUpArrowVisibleStickyUiEvent(true));
      EventBus.getDefault().postSticky(new Events.SetItemStickyUiEvent(getResources().getString(R.string.save), Events.OnSaveClicked.class));
    }
    mGrid = (GridView) mView.findViewById(R.id.badges_grid);
    mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The cap blocks only new picks: once the limit is reached, tapping an unselected badge
        // shows a dialog, while tapping a selected one still removes it.
        if (mBadgesGridAdapter != null) {
          // onClick handle 6 badges only
          if (mBadgesGridAdapter.getSelectedCount() >= ParseUserHelper.USER_BADGES_COUNT && !mBadgesGridAdapter.isSelected(position)) {
            // if 6 items are already selected and another one is picked -
            //popup to handle.
            EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent(
                    "No more than 6",
                    "Please pick exactly 6 badges that describe you the best.",
                    R.drawable.notification_infoicon, Events.RefreshDialogClickedEvent.class, true));
          } else {
            mBadgesGridAdapter.changeSelection(position);
            // Redraws the grid so the selection marks follow the toggled state, then reports what
            // is left.
            mBadgesGridAdapter.notifyDataSetChanged();
            showLeftBadgesCount();
          }
        }
      }
    });

    // The user is set before the query starts so the callback can seed the selection from that
    // user's badges.
    user = ParseUser.getCurrentUser();
    ParseQuery<Badge> query = ParseQuery.getQuery(Badge.class);
    query.orderByAscending("title");
    // Badges come back sorted by title; the adapter is attached only after a successful load, so
    // on failure the grid stays empty.
    query.findInBackground(new FindCallback<Badge>() {
      public void done(List<Badge> list, ParseException e) {
        hideProgress();
        if (e != null) {
          ParseErrorHandler.handleParseError(getContext(), TAG, e);
        } else {
          mBadgesGridAdapter.setBadges(list, user);
          mGrid.setAdapter(mBadgesGridAdapter);
        }
      }
    });
    // The spinner starts after the query is launched; the callback hides it whatever the result.
    showProgress();
  }

  /**
   * Holds the badge list in query order and the selection as a map from object id to badge, so a
   * badge counts once however often it is seeded or toggled.
   */
  class BadgesGridAdapter extends BaseAdapter {
    private final Map<String, Badge> mSelectedBadgesMap = new HashMap<String, Badge>();
    private final List<Badge> mBadges = new ArrayList<Badge>();

    public void setBadges(List<Badge> badges, ParseUser user) {
      mBadges.clear();
      mBadges.addAll(badges);

      // The user's badges are the first selection only; a reload keeps the selection made since.
      // Duplicate ids collapse into one.
      List<Badge> userBadges = ParseUserHelper.getUserBadges(user);
      if (mSelectedBadgesMap.isEmpty()) {
        for (Badge b : userBadges) {
          mSelectedBadgesMap.put(b.getObjectId(), b);
        }
      }
      // An empty list invalidates the grid instead of merely refreshing it.
      if (mBadges.isEmpty()) {
        notifyDataSetInvalidated();
      } else {
        notifyDataSetChanged();
      }
    }

    @Override
    public int getCount() {
      return mBadges.size();
    }

    @Override public Badge getItem(int position) {
      return mBadges.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Ids are plain positions and change when the list is replaced.
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder viewHolder;
      // A recycled view without a ViewHolder tag is treated as new and inflated again.
      if (convertView == null || convertView.getTag() == null) {
        viewHolder = new ViewHolder();
        convertView =
            LayoutInflater.from(mContext).inflate(R.layout.glossary_grid_item, null, true);

        viewHolder.image = (ImageView) convertView.findViewById(R.id.glossary_item_iv);
        viewHolder.text = (TextView) convertView.findViewById(R.id.badge_text);
        viewHolder.selected = (ImageView) convertView.findViewById(R.id.glossary_item_selected_iv);

        convertView.setTag(viewHolder);
      } else {
        viewHolder = (ViewHolder) convertView.getTag();
      }

      Badge badge = getItem(position);

      viewHolder.text.setText(badge.getString("title"));
      // Selection is matched by object id, not by position or instance, so it still holds after
      // the list is reloaded.
      boolean isSelected = mSelectedBadgesMap.containsKey(badge.getObjectId());
      viewHolder.selected.setVisibility(isSelected ? View.VISIBLE : View.GONE);

      AQuery androidQuery = new AQuery(convertView);
      // The badge photo loads through AQuery bound to this cell, from the URL of its Parse file.
      androidQuery.id(viewHolder.image).image(badge.getParseFile("photo").getUrl());
      return convertView;
    }

    private class ViewHolder {
      public ImageView image;
      public TextView text;
      public ImageView selected;
    }

    public int getSelectedCount() {
      return mSelectedBadgesMap.size();
    }

    /**
     * Negative when more badges are selected than the limit, as when the user's stored badges
     * outnumber it; submitOk rejects any nonzero value.
     */
    public int getBadgesLeftToGoCount() {
      return ParseUserHelper.USER_BADGES_COUNT - getSelectedCount();
    }

    /**
     * Toggles by object id: a selected badge is removed and any other is added; the grid's click
     * listener checks the limit before calling this.
     */
    public void changeSelection(int position) {
      Badge badge = getItem(position);
      if (mSelectedBadgesMap.containsKey(badge.getObjectId())) {
        mSelectedBadgesMap.remove(badge.getObjectId());
      } else {
        mSelectedBadgesMap.put(badge.getObjectId(), badge);
      }
    }

    public boolean isSelected(int position) {
      Badge badge = getItem(position);
      return mSelectedBadgesMap.containsKey(badge.getObjectId());
    }

    public void setSelectedBadgesOnUser(ParseUser user) {
      // The list follows HashMap order, not grid order.
      ArrayList<Badge> badges = new ArrayList<Badge>(mSelectedBadgesMap.values());
      ParseUserHelper.setBadgesFromList(badges, user);
    }
  }
}
