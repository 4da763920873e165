/*
 * Adapts a list of maps for auto-completion, showing each map's "name" value in the given text
 * view. The filter matches the typed text anywhere in the name, ignoring case. It searches a copy
 * of the list made in the constructor, so one filter never narrows the next search. A non-empty
 * result replaces the adapter's rows with the matches, and an empty result leaves them as they
 * were.
 */
package ru.midelix.classes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PeopleAdapter extends ArrayAdapter<Map<String, String>> {
    Context context;
    int resource;
    int textViewResourceId;
    /**
     * tempItems is the full snapshot that each filter searches, while items is the list given to
     * ArrayAdapter and read by getView.
     */
    List<Map<String, String>> items, tempItems, suggestions;

    /**
     * Reads the rows shown, the last published suggestions.
     */
    public Map<String, String> getCurRow(int position){
        return getItem(position);
    }
    public PeopleAdapter(Context context, int resource, int textViewResourceId, List<Map<String, String>> items) {
        super(context, resource, items);
        this.context = context;
        this.resource = resource;
        this.textViewResourceId = textViewResourceId;
        this.items = items;
        tempItems = new ArrayList<>(items);
        suggestions = new ArrayList<>();
    }
    /**
     * Reuses convertView when given and returns null when no inflater is available; a null map
     * leaves the row's old text.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater == null) {
                return null;
            }
            convertView = inflater.inflate(resource, parent, false);
        }
        Map<String, String> map = items.get(position);
        if (map != null) {
            TextView lblName = (TextView) convertView.findViewById(textViewResourceId);
            if (lblName != null)
                lblName.setText(map.get("name"));
        }
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return nameFilter;
    }

    Filter nameFilter = new Filter() {
        // Puts the chosen row's name into the text field.
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((Map<String, String>) resultValue).get("name");
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            if (constraint != null) {
                // A new list each pass, so a pass never changes the list that an earlier pass
                // is publishing.
                suggestions = new ArrayList<>();
                for (Map<String, String> map : tempItems) {
                    if (map.get("name").toLowerCase().contains(constraint.toString().toLowerCase())) {
                        suggestions.add(map);
                    }
                }
                FilterResults filterResults = new FilterResults();
                filterResults.values = suggestions;
                filterResults.count = suggestions.size();
                return filterResults;
            } else {
                // A null constraint yields empty results with count 0, so publishResults changes
                // nothing.
                return new FilterResults();
            }
        }
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            List<Map<String, String>> filterList = (List<Map<String, String>>) results.values;
            // A count of 0 keeps the current rows.
            if (results != null && results.count > 0) {
                // clear and add change the adapter's own list, which getView reads through items,
                // while tempItems stays whole.
                clear();
                for (Map<String, String> map : filterList) {
                    add(map);
                    notifyDataSetChanged();
                }
            }
        }
    };
}
