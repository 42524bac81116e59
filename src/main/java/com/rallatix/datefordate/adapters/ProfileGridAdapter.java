/*
 * A RecyclerView adapter that shows user profile photos in circles, with a frame that marks active
 * users. Tapping a photo posts a ProfileClickedEvent carrying that user's object id. setUsers
 * swaps in a new list and redraws everything; until it is called the list is null and the grid is
 * empty. Images load through Glide with a user placeholder.
 */
package com.rallatix.datefordate.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.rallatix.datefordate.Events;
import com.rallatix.datefordate.R;
import com.rallatix.datefordate.components.SquareImageView;
import com.rallatix.datefordate.model.D4DUser;

import de.greenrobot.event.EventBus;

import java.util.List;

public class ProfileGridAdapter extends RecyclerView.Adapter<ProfileGridAdapter.ProfileViewHolder> {
    private List<D4DUser> mProfiles;
    private Context mContext;

    public ProfileGridAdapter(Context context) {
        mContext = context;
    }

    public void setUsers(List<D4DUser> profiles) {
        // Keeps the caller's list; later changes to it show only after another setUsers or notify
        // call.
        mProfiles = profiles;
        notifyDataSetChanged();
    }

    @Override
    public ProfileViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Inflated with a null parent, so the inflater does not apply the layout's root
        // parameters.
        View itemLayoutView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.photo_circle_grid, null);
        ProfileViewHolder vh = new ProfileViewHolder(itemLayoutView);
        return vh;
    }

    @Override
    public void onBindViewHolder(final ProfileViewHolder holder, int i) {
            String tbUrl = mProfiles.get(i).mPhotoUrl;

            // Both branches set the frame, because a recycled holder keeps the previous user's
            // frame.
            if (mProfiles.get(i).isActive()) {
                holder.onlineStatusImageFrame.setImageResource(R.drawable.photo_circle_frame_online);
            } else {
                holder.onlineStatusImageFrame.setImageResource(R.drawable.photo_circle_frame);
            }

            // Glide's into clears any earlier request on this recycled ImageView before it starts
            // the new load.
            Glide.with(mContext)
                    .load(tbUrl)
                    .placeholder(R.drawable.placeholder_userphoto)
                    .into(holder.image);


            // A new listener is set on each bind.
            holder.image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time, because the bound index can go stale
                    // after items move. Between setUsers and the next layout it is unknown, and
                    // the tap is dropped.
                    int position = holder.getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        EventBus.getDefault().post(new Events.ProfileClickedEvent(mProfiles.get(position).mObjectId));
                    }
                }
            });

    }

    @Override
    public int getItemCount() {
        // Returns zero until setUsers is first called.
        return mProfiles != null ? mProfiles.size():0;
    }

    class ProfileViewHolder extends RecyclerView.ViewHolder {
        protected SquareImageView image;
        protected ImageView onlineStatusImageFrame;

        public ProfileViewHolder(View v) {
            super(v);
            image =  (SquareImageView) v.findViewById(R.id.photo_circle_iv);
            onlineStatusImageFrame = (ImageView) v.findViewById(R.id.profile_photo_frame);
        }
    }


}
