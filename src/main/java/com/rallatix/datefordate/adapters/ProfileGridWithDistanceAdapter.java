/*
 * A BaseAdapter version of the circular profile grid. Each cell shows a user's photo through
 * AQuery, with a frame that marks active users, and a tap posts a ProfileClickedEvent with that
 * user's object id. setUsers and setUsersWithLabels both replace the list and redraw the grid.
 * Image loads are held back while the grid is being flung.
 */
package com.rallatix.datefordate.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.rallatix.datefordate.Events;
import com.rallatix.datefordate.R;
import com.rallatix.datefordate.components.RoundedImageView;
import com.rallatix.datefordate.model.D4DUser;

import de.greenrobot.event.EventBus;

import java.util.List;

public class ProfileGridWithDistanceAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private Context mContext;

    /**
     * Null until a list is set; getCount and getItem treat null as empty.
     */
    private List<D4DUser> mProfiles = null;

    private Bitmap mPlaceholder;

    private float mItemImageSize;

    public ProfileGridWithDistanceAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    public void setUsers(List<D4DUser> profiles) {
        mProfiles = profiles;
        notifyDataSetChanged();
    }

    /**
     * Replaces the list and notifies exactly as setUsers does.
     */
    public void setUsersWithLabels(List<D4DUser> profiles, Location currentLocation) {
        mProfiles = profiles;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mProfiles != null?mProfiles.size():0;
    }

    @Override
    public D4DUser getItem(int position) {
        return mProfiles != null?mProfiles.get(position):null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        // A recycled view with a holder tag is reused; otherwise a new cell is inflated and
        // tagged.
        if (view != null && view.getTag() != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            holder = new ViewHolder();
            view = mInflater.inflate(R.layout.photo_circle_grid, null);
            holder.image = (RoundedImageView) view.findViewById(R.id.photo_circle_iv);
            holder.onlineStatusImageFrame = (ImageView) view.findViewById(R.id.profile_photo_frame);
            view.setTag(holder);
        }

        AQuery aQuery = new AQuery(view);

        // Fetched once, then reused for every cell.
        if (mPlaceholder == null)
            mPlaceholder = aQuery.getCachedImage(R.drawable.placeholder_userphoto);

        // Read on each bind; its int value is the target width for image loads.
        mItemImageSize = mContext.getResources().getDimension(R.dimen.glossary_item_size);

        String tbUrl = mProfiles.get(i).mPhotoUrl;

        // Both branches set the frame, so a recycled cell does not keep the previous user's state.
        if (mProfiles.get(i).isActive()) {
            holder.onlineStatusImageFrame.setImageResource(R.drawable.photo_circle_frame_online);
        } else {
            holder.onlineStatusImageFrame.setImageResource(R.drawable.photo_circle_frame);
        }



        // While the grid is being flung and the image is not cached, the cell shows only the
        // placeholder until a later bind.
        if (aQuery.shouldDelay(i, view, viewGroup, tbUrl)) {
            aQuery.id(holder.image).image(mPlaceholder);

            // Load the real thing:
        } else {
            // Memory and file caching, the width from mItemImageSize, placeholder_userphoto as the
            // fallback and no animation.
            aQuery.id(holder.image).image(
                    tbUrl, true, true, (int) mItemImageSize, R.drawable.placeholder_userphoto, mPlaceholder, 0
            );
        }

        // The listener captures position i from this bind and is replaced each time getView binds
        // the view again.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new Events.ProfileClickedEvent(getItem(i).mObjectId));
            }
        });
        return view;
    }

    /**
     * View holder for the views we need access to
     */
    private class ViewHolder {
        public RoundedImageView image;
        public ImageView onlineStatusImageFrame;
    }
}
