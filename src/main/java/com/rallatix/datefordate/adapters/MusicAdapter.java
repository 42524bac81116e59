/*
 * Shows the artists the user has chosen in a grid, each with a name, a poster and a checkmark that
 * is always visible. There is no separate selection: the artists list itself is the selection, so
 * changeSelection removes an artist and changeStateOfMusicArtist adds one. setSelectedItemsOnUser
 * turns the list into JSON with MusicArtist.listToJsonArray and puts it on the user under "music"
 * as an object holding an "artists" array. The user is not saved here.
 */
package com.rallatix.datefordate.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.parse.ParseUser;
import com.rallatix.datefordate.R;
import com.rallatix.datefordate.fragments.MusicFragment.MusicArtist;
import com.rallatix.datefordate.util.LogUtils;
import com.rallatix.datefordate.util.ParseUserHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicAdapter extends BaseAdapter {
    protected final LayoutInflater mInflater;
    protected Bitmap mPlaceholder;

    private static final String TAG = LogUtils.makeLogTag(MusicAdapter.class);

    protected float mItemImageSize;


    /**
     * Tapping a row removes that artist outright and then redraws; there is no unselected state.
     */
    public void changeSelection(int position) {
        MusicArtist item = getItem(position);
        artists.remove(item);
        refresh();
    }

    /**
     * Only puts the value on the user; saving is up to the caller. If a JSONException is thrown it
     * is logged and the user is left unchanged.
     */
    public void setSelectedItemsOnUser(ParseUser user) {
        JSONArray jsonArray = MusicArtist.listToJsonArray(artists);

        JSONObject data = new JSONObject();
        try {
            data.put("artists", jsonArray);
            user.put("music", data);
        } catch (JSONException e) {
            LogUtils.LOGE(TAG, "", e);
        }
    }

    /**
     * Appends without redrawing and without a duplicate check, so the same artist name can appear
     * twice unless removeIfExists ran first.
     */
    public void changeStateOfMusicArtist(MusicArtist musicArtistToChange) {
        artists.add(musicArtistToChange);
    }

    /**
     * An empty list invalidates the data set instead of reporting a change, so an attached
     * AdapterView treats its data as no longer valid.
     */
    public void refresh() {
        if (artists.size()  > 0) {
            this.notifyDataSetChanged();
        } else {
            this.notifyDataSetInvalidated();
        }
    }

    /**
     * Matches by artistName and removes only the first match. Returning right after the remove
     * also keeps the for-each iterator from throwing ConcurrentModificationException.
     */
    public boolean removeIfExists(MusicArtist musicArtistToChange) {
        for (MusicArtist musicArtist : artists) {
            if (musicArtistToChange.artistName.equals(musicArtist.artistName)) {
                artists.remove(musicArtist);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live list, so edits by the caller change what the grid shows.
     */
    public List<MusicArtist> getArtists() {
        return artists;
    }

    private final List<MusicArtist> artists;

    public MusicAdapter(Context context, List<MusicArtist> items, ParseUser user) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Holds the caller's list, so additions and removals made here are seen by the caller, and
        // the other way round.
        artists = items;
        // Read once here; its int value is the target width for poster loads.
        mItemImageSize = context.getResources().getDimension(
                R.dimen.glossary_item_size
        );
    }

    public int getItemsCount() {
        return ParseUserHelper.USER_MUSIC_COUNT;
    }
    public String getItemFormattedKey() { return "music_%d"; }


    @Override
    public int getCount() {
        return artists.size();
    }

    @Override
    public MusicArtist getItem(int position) {
        return artists.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder holder;
        if (view != null && view.getTag() != null) {
            holder = (ViewHolder) view.getTag();
        } else {
            holder = new MusicAdapter.ViewHolder();
            view = mInflater.inflate(R.layout.music_grid_item, null);
            // The music layout reuses the movie grid's view ids.
            holder.image = (ImageView) view.findViewById(R.id.movies_item_iv);
            holder.text = (TextView) view.findViewById(R.id.badge_text);
            holder.selected = (ImageView) view.findViewById(R.id.movies_item_selected_iv);
            view.setTag(holder);
        }

        // Always visible because every listed artist is selected.
        holder.selected.setVisibility(View.VISIBLE);
        AQuery androidQuery = new AQuery(view);
        // Placeholders:
        if (mPlaceholder == null)
            mPlaceholder = androidQuery.getCachedImage(R.drawable.placeholder_video);

        MusicArtist artist = getItem(i);
        holder.text.setText(artist.artistName);
        String tbUrl = artist.posterURL;

        // Loads every time, with no scroll delay. It uses memory and file caching, the fixed
        // target width and placeholder_video as the fallback.
        androidQuery.id(holder.image).image(tbUrl, true, true, (int) mItemImageSize, R.drawable.placeholder_video, mPlaceholder, 0);

        return view;
    }

    /**
     * View holder for the views we need access to
     */
    protected class ViewHolder {
        public ImageView image;
        public TextView  text;
        public ImageView selected;
    }

}
