/*
 * Feeds a list with two kinds of rows: user tiles and plain text labels. Items are held as
 * Objects, and the view type is decided by their class: a D4DUser is shown in a ProfilePhoto whose
 * click posts a ProfileClickedEvent with that user's object id on the default EventBus, and any
 * other item is shown through its toString in an inflated label layout. Callers replace the whole
 * content through setUsers, or through setUsersWithLabels, which shows whatever list
 * ParseUserHelper builds from the users and the last known location.
 */
package com.rallatix.datefordate.adapters;

import android.content.Context;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.rallatix.datefordate.Events;
import com.rallatix.datefordate.R;
import com.rallatix.datefordate.components.ProfilePhoto;
import com.rallatix.datefordate.model.D4DUser;
import com.rallatix.datefordate.util.ParseUserHelper;

import de.greenrobot.event.EventBus;

import java.util.List;

public class ProfilesWithDistanceAdapter extends ArrayAdapter<Object> {
    /**
     * View type ids must run from 0 to getViewTypeCount() - 1, so these two are 0 and 1.
     */
    public final static int VIEW_TYPE_PROFILE_PHOTO = 0;
    public final static int VIEW_TYPE_DISTANCE_LABEL = VIEW_TYPE_PROFILE_PHOTO + 1;
    private final LayoutInflater mInflater;

    public ProfilesWithDistanceAdapter(final Context context) {
        // The resource id 0 is never inflated by ArrayAdapter because getView below builds every
        // row itself.
        super(context, 0);
        mInflater = LayoutInflater.from(context);
    }

    public void setUsers(final List<D4DUser> users) {
        setItems(users);
    }

    public void setUsersWithLabels(final List<D4DUser> users, final Location lastKnownLocation) {
        setItems(ParseUserHelper.nearbyPeopleStructureWithSectionTitles(users, lastKnownLocation));
    }

    /**
     * The raw List type lets both a plain D4DUser list and a mixed list of users and labels pass
     * through.
     */
    protected void setItems(final List items) {
        clear();
        for (final Object i : items) {
            add(i);
        }
        // An empty result invalidates the data set; otherwise observers are told to redraw with
        // the new items.
        if (isEmpty()) {
            notifyDataSetInvalidated();
        } else {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getItemViewType(final int position) {
        final Object i = getItem(position);
        // Anything that is not a D4DUser, such as a section title, is treated as a label.
        return (i instanceof D4DUser) ? VIEW_TYPE_PROFILE_PHOTO : VIEW_TYPE_DISTANCE_LABEL;
    }

    @Override
    public int getViewTypeCount() {
        // Must stay equal to the number of VIEW_TYPE constants, or ListView would recycle views
        // across types.
        return 2;
    }

    @Override
    public View getView(final int position, View convertView,
                        final ViewGroup parent) {
        String userId = null;

        switch (getItemViewType(position)) {
            case VIEW_TYPE_PROFILE_PHOTO:
                // A recycled view comes from the pool for the same view type, so the cast below
                // holds.
                if (convertView == null) {
                    convertView = new ProfilePhoto(parent.getContext());
                }
                final ProfilePhoto v = (ProfilePhoto) convertView;
                final Object i = getItem(position);
                if (i instanceof D4DUser) {
                    D4DUser user = (D4DUser) i;
                    userId = user.mObjectId;
                    v.setUser(user, false, position, convertView, parent);
                }
                // The listener is replaced on every bind, so a recycled tile posts the id of the
                // user it shows now.
                final String profileUserId = userId;
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        EventBus.getDefault().post(new Events.ProfileClickedEvent(profileUserId));
                    }
                });
                break;
            case VIEW_TYPE_DISTANCE_LABEL:
                if (convertView == null) {
                    // Inflated without a parent, so the layout's root must be a TextView for the
                    // cast that follows.
                    convertView = mInflater.inflate(R.layout.distance_label_item, null);
                }
                ((TextView)convertView).setText(getItem(position).toString());
                break;
            default:
                break;
        }

        return convertView;

    }
}
