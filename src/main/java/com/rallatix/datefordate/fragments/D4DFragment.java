package com.rallatix.datefordate.fragments;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.rallatix.datefordate.DateForDateFragmentActivity;
import com.rallatix.datefordate.Events;
import com.rallatix.datefordate.SignUpNavigationInterface;

import de.greenrobot.event.EventBus;

import java.util.List;

import org.json.JSONObject;

/**
 * Base of every fragment. Like the activities, it is registered with EventBus (sticky) only while
 * resumed, so the onEventMainThread handlers of the subclasses get their events then.
 */
public class D4DFragment extends Fragment {
    protected View mView;
    protected Context mContext;
    /**
     * Set by a sign-up fragment to itself when its activity runs the sign-up flow, null elsewhere.
     * While set, the forward item and the up arrow become its goForward() and goBack().
     */
    protected SignUpNavigationInterface mSignUpNavigationInterface;

    @Override
    public void onAttach(Context context) {
        // Set before super, which goes on to the subclasses' onAttach(Activity).
        mContext = context;
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Forward item of the sign-up action bar. Outside sign-up the event is left alone.
     */
    public void onEventMainThread(Events.OnForwardClicked event) {
        if (mSignUpNavigationInterface != null) {
            EventBus.getDefault().removeStickyEvent(event);
            mSignUpNavigationInterface.goForward();
        }
    }

    /**
     * Up arrow: a step back in sign-up, otherwise the activity decides (MainFragmentActivity does
     * nothing here and toggles its drawer on the same event).
     */
    public void onEventMainThread(Events.UpArrowClickedEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        if (mSignUpNavigationInterface != null) {
            mSignUpNavigationInterface.goBack();
        } else if (getD4DActivity() != null) {
            getD4DActivity().upWasClicked();
        }
    }

    /**
     * The host activity, or null when detached or hosted by another kind of activity.
     */
    public DateForDateFragmentActivity getD4DActivity() {
        return (getActivity() instanceof DateForDateFragmentActivity) ? (DateForDateFragmentActivity) getActivity() : null;
    }

    public void setTitle(String title) {
        if (getD4DActivity() != null) {
            getD4DActivity().setActionBarTitle(title);
        }
    }

    /**
     * true: the drawer's menu icon, false: the back arrow.
     */
    public void setLeftIcon(boolean menu) {
        if (getD4DActivity() != null) {
            getD4DActivity().setLeftIcon(menu);
        }
    }

    protected void showProgress() {
        if (getD4DActivity() != null) {
            getD4DActivity().showProgress();
        }
    }

    protected void hideProgress() {
        if (getD4DActivity() != null) {
            getD4DActivity().hideProgress();
        }
    }

    public void track(String eventName) {
        track(eventName, null);
    }

    /**
     * Sent through the activity's Mixpanel instance; nothing is sent while detached.
     */
    public void track(String eventName, JSONObject properties) {
        if (getD4DActivity() != null) {
            MixpanelAPI mixpanelAPI = getD4DActivity().getMixpanelAPI();
            if (mixpanelAPI != null) {
                mixpanelAPI.track(eventName, properties);
            }
        }
    }

    /**
     * Checks the input before it is saved. Fragments with input override it.
     */
    protected boolean submitOk() {
        return true;
    }

    /**
     * Called before a cached fragment is swapped out. Fragments holding lists or images override it.
     */
    public void freeSomeMem() {
    }

    /**
     * The sign-up look: the back arrow on the left and the activity's forward item on the right.
     */
    public void prepareActionBarForSignUpFlow() {
        setLeftIcon(false);
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
    }

    /**
     * For example ["email", "password"] and ", " give "email, password".
     */
    protected static String join(List<String> items, String separator) {
        return TextUtils.join(separator, items);
    }

    /**
     * Tints every icon of the menu for the dark action bar. Items without an icon are skipped.
     */
    public static void fixIconColor(Menu menu) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getIcon() != null) {
                item.setIcon(applyColorFilter(item.getIcon()));
            }
        }
    }

    /**
     * Mutated first, so other users of the same drawable keep their colour. Applying it twice
     * gives the same result.
     */
    public static Drawable applyColorFilter(Drawable drawable) {
        Drawable tinted = drawable.mutate();
        tinted.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        return tinted;
    }
}
