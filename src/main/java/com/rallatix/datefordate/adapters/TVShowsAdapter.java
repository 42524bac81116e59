/*
 * Shows a grid of TV show ParseObjects with a selection mark, built on
 * GridWithSelectionAbstractAdapter. The constructor hands the items to the base class and then
 * marks the ones taken from the given user through selectItemsFromUser. Each cell shows the
 * object's "title", a tick when its object id is a key of mSelectedItemsMap, and its "photo" file
 * loaded through AQuery. getItemsCount reports the constant cap rather than the list size.
 */
package com.rallatix.datefordate.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.rallatix.datefordate.Constants;
import com.rallatix.datefordate.R;
import com.rallatix.datefordate.components.ParseApplication;

import java.util.List;

public class TVShowsAdapter extends GridWithSelectionAbstractAdapter {

    @Override
    public String getItemFormattedKey() {
        // A format pattern with one integer placeholder for the base class to fill.
        return "tvShow_%d";
    }

    public TVShowsAdapter(List<ParseObject> items, ParseUser user) {
        super(items);
        selectItemsFromUser(user);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A recycled view that carries no ViewHolder tag is inflated again rather than cast.
        if (convertView == null || convertView.getTag() == null) {
            vh = new ViewHolder();
            convertView = mInflater.inflate(R.layout.movies_grid_item, null);

            vh.image = (ImageView) convertView.findViewById(R.id.movies_item_iv);
            vh.text = (TextView) convertView.findViewById(R.id.badge_text);
            vh.selected = (ImageView) convertView.findViewById(R.id.movies_item_selected_iv);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }

        ParseObject item = getItem(position);

        vh.text.setText(item.getString("title"));

        boolean isSelected = mSelectedItemsMap.containsKey(item.getObjectId());
        vh.selected.setVisibility(isSelected ? View.VISIBLE : View.GONE);

        AQuery aq = new AQuery(convertView);

        // The placeholder bitmap is read from AQuery's cache once and then kept in the shared
        // field.
        if (mPlaceholder == null) {
            mPlaceholder = aq.getCachedImage(R.drawable.placeholder_video);
        }
        mItemImageSize = ParseApplication.getInstance().getApplicationContext()
                .getResources().getDimension(R.dimen.glossary_item_size);
        final String tbUrl = item.getParseFile("photo").getUrl();

        // AQuery delays the network load while the list is scrolling fast; the cell shows the
        // placeholder until it is bound again.
        if (aq.shouldDelay(position, convertView, parent, tbUrl)) {
            aq.id(vh.image).image(mPlaceholder);
        } else {
            // Uses the memory and file caches, targets the glossary item size, uses the
            // placeholder drawable as fallback and the cached bitmap as preset, with no animation.
            aq.id(vh.image).image(tbUrl, true, true,
                    (int) mItemImageSize, R.drawable.placeholder_video, mPlaceholder, 0);
        }
        return convertView;
    }

    @Override
    public int getItemsCount() {
        // The cap constant, not the number of items passed in.
        return Constants.MAX_TV_SHOWS;
    }
}
