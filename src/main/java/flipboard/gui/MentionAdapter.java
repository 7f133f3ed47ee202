/*
 * Holds one list of search results, filled through clearItems, addItem and addItems, each of which
 * asks the list view to redraw at once. The row type is worked out from each item's feed type on
 * every call, so getItemViewType, isEnabled and getView always agree without a stored flag. The
 * filter copies the current items and, on publish, only asks for a redraw, leaving the list as it
 * was.
 */
package flipboard.gui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import flipboard.core.R;
import flipboard.model.SearchResultItem;
import flipboard.util.ImageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The drop-down of the comment box's @-mentions: the profiles found for the mention being typed
 * (avatar, name, description), or one loading row while the search runs. The search happens on
 * the server, so the list's filter lets every row through as it is.
 */
class MentionAdapter extends BaseAdapter implements Filterable {
    private static final int TYPE_PROFILE = 0;
    private static final int TYPE_LOADING = 1;

    private final Context context;
    /**
     * Changed only through the three methods below; getCount and getItem read it directly, so its
     * size is the number of rows.
     */
    private final List<SearchResultItem> items = new ArrayList<>();

    MentionAdapter(Context context) {
        this.context = context;
    }

    void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    void addItem(SearchResultItem item) {
        items.add(item);
        notifyDataSetChanged();
    }

    void addItems(List<SearchResultItem> results) {
        items.addAll(results);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public SearchResultItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so an item's id changes when rows before it are added or removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types let the list view recycle loading rows and profile rows apart, so getView
        // can reuse convertView without checking which layout it holds.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        return SearchResultItem.FEED_TYPE_LOADING.equals(items.get(position).feedType) ? TYPE_LOADING : TYPE_PROFILE;
    }

    /** The loading row can't be picked. */
    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) == TYPE_PROFILE;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SearchResultItem item = items.get(position);
        if (getItemViewType(position) == TYPE_LOADING) {
            // A loading row shows nothing from its item, so a recycled one is returned as it is.
            return convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.user_list_row_loading, parent, false);
        }
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.user_list_row, parent, false);
        ((TextView) row.findViewById(R.id.user_list_row_title)).setText(item.title);
        TextView description = row.findViewById(R.id.user_list_row_description);
        description.setText(item.description);
        // A null or empty description hides its line, so the row shows only the title.
        description.setVisibility(item.description == null || item.description.isEmpty() ? View.GONE : View.VISIBLE);
        ImageView avatar = row.findViewById(R.id.user_list_row_avatar);
        ImageManager.newRequestBuilder(context)
                .placeholderRes(R.drawable.avatar_default)
                .withImageUrl(item.imageURL)
                .intoImageView(avatar);
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The constraint is ignored: the results are a copy of every current item, and the
                // filter passes them all.
                FilterResults results = new FilterResults();
                List<SearchResultItem> all = new ArrayList<>(items);
                results.values = all;
                results.count = all.size();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                notifyDataSetChanged();
            }
        };
    }
}
