/*
 * Shows the user's uploaded photos in a grid, marks the one that is the current profile photo, and
 * lets the user act on the others. Tapping the profile photo only posts a sticky info-dialog
 * event. Tapping any other photo opens a dialog to delete it or make it the profile photo. Both
 * actions post a sticky progress event, run a background Parse call, then post a hide event and
 * tell PhotoGridAdapterListener so the owner can reload. The mark comes from mUser's profilePhoto,
 * not from the base class's selection map.
 */
package com.rallatix.datefordate.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.androidquery.AQuery;
import com.parse.DeleteCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.parse.SaveCallback;
import com.rallatix.datefordate.Events;
import com.rallatix.datefordate.R;
import com.rallatix.datefordate.components.ParseApplication;
import com.rallatix.datefordate.util.ParseErrorHandler;

import de.greenrobot.event.EventBus;

import java.util.List;

public class PhotoGridAdapter extends GridWithSelectionAbstractAdapter {
    private static final String TAG = "PhotoGridAdapter";

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        GridWithSelectionAbstractAdapter.ViewHolder holder;

            // Each bind refreshes holder.item, because the click handler takes the photo from the
            // view's tag and not from position i.
            if (view != null && view.getTag() != null) {
                holder = (GridWithSelectionAbstractAdapter.ViewHolder) view.getTag();
                holder.item = getItem(i);
            } else {
                holder = new GridWithSelectionAbstractAdapter.ViewHolder();
                view = mInflater.inflate(R.layout.photo_in_grid, null);
                holder.image = (ImageView) view.findViewById(R.id.photo_iv);
                holder.selected = (ImageView) view.findViewById(R.id.photo_selected_iv);
                holder.item = getItem(i);
                view.setTag(holder);
            }

        final ParseObject photo = getItem(i);

        String tbUrl = photo.getParseFile("file").getUrl();


        AQuery androidQuery = new AQuery(view);
        // Memory and file caching, a target width of 100 and placeholder_userphoto as the
        // fallback.
        androidQuery.id(R.id.photo_iv)
                .image(tbUrl, true, true, 100, R.drawable.placeholder_userphoto);


        // The user must have a profilePhoto pointer at this point; it is compared to this photo by
        // object id.
        final boolean isSelected = mUser.getParseObject("profilePhoto").getObjectId().equals(photo.getObjectId());
        androidQuery.id(R.id.photo_selected_iv).visibility(
                isSelected ? View.VISIBLE : View.GONE
        );

        // A new listener is set on every bind. It captures isSelected from this bind, while the
        // photo to act on is read from the tag when the click happens.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final ParseObject selectedPhotoForAction = ((GridWithSelectionAbstractAdapter.ViewHolder)v.getTag()).item;
                if (isSelected) {
                    // Posted as sticky, so a subscriber that registers later still gets the most
                    // recent dialog event.
                    EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent("Change Photo", "First change profile photo",
                            R.drawable.notification_infoicon));
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("What to do with that photo?")
                            .setMessage("")
                            .setNegativeButton("Delete", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent("Deleting photo", "It will be only few seconds",
                                            R.drawable.notification_infoicon));
                                    // Deletes only the photo object. mUser is not touched, because
                                    // the current profile photo never reaches this branch.
                                    selectedPhotoForAction.deleteInBackground(new DeleteCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            // Goes on when the call succeeds or when
                                            // ParseErrorHandler returns false for the error. When
                                            // it returns true, no hide event is posted here.
                                            if (e == null || !ParseErrorHandler.handleParseError(ParseApplication.getInstance().getApplicationContext(), TAG, e)) {
                                                EventBus.getDefault().postSticky(new Events.HideDialogStickyUiEvent());
                                                if (mListener != null)
                                                    mListener.onPhotoGridUpdated();
                                            }
                                        }
                                    });
                                }
                            })
                            .setPositiveButton("Set as profile picture", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    EventBus.getDefault().postSticky(new Events.ShowDialogStickyUiEvent("Setting image as profile",
                                            "It will be only few seconds",
                                            R.drawable.notification_infoicon));
                                    // Sets the pointer and copies its file into profilePhotoFile,
                                    // then saves both in one background save.
                                    mUser.put("profilePhoto", selectedPhotoForAction);
                                    mUser.put("profilePhotoFile", selectedPhotoForAction.getParseFile("file"));
                                    // saveInBackground saves every pending change on mUser, not
                                    // just these two fields.
                                    mUser.saveInBackground(new SaveCallback() {
                                        @Override
                                        public void done(ParseException e) {
                                            if (e == null || !ParseErrorHandler.handleParseError(ParseApplication.getInstance().getApplicationContext(), TAG, e)) {
                                                EventBus.getDefault().postSticky(new Events.HideDialogStickyUiEvent());
                                                // The listener is optional; when it is null, no
                                                // refresh request is sent.
                                                if (mListener != null)
                                                    mListener.onPhotoGridUpdated();
                                            }
                                        }
                                    });
                                }
                            })
                            .setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            })
                            .setCancelable(true);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
        return view;
    }

    @Override
    public String getItemFormattedKey() {
        // Format key the base class passes to ParseUserHelper in its selection methods.
        return "tvShow_%d";
    }

    @Override
    public int getItemsCount() {
        // The limit equals the number of loaded photos, so for selections drawn from this list
        // getBadgesLeftToGoCount counts the unselected photos.
        return mAllItems.size();
    }

    /**
     * Read by the click handlers; mUser is changed and saved in place when a new profile photo is
     * chosen.
     */
    ParseUser mUser = null;
    PhotoGridAdapterListener mListener = null;

    /**
     * Used to build the AlertDialog, so it has to be a context that can show dialogs, such as an
     * Activity.
     */
    Context mContext;

    public PhotoGridAdapter(Context context, List<ParseObject> items, ParseUser user, PhotoGridAdapterListener listener) {
        super(items);
        mUser = user;
        mListener = listener;

        mContext = context;
    }

    public interface PhotoGridAdapterListener {
        void onPhotoGridUpdated();
    }
}
