/*
 * Shows ListItem entries as single text rows in the platform's simple_list_item_1 layout. Each
 * inflated row stores a ViewHolder in its tag, so recycled rows skip the findViewById lookup.
 */
package com.valrorel.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valrorel.event.ListItem;

public class ItemListAdapter extends ArrayAdapter<ListItem> {

    public ItemListAdapter(Context context) {
        // The resource id is 0 because getView inflates its own layout.
        super(context, 0);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext())
                    .inflate(android.R.layout.simple_list_item_1, parent, false);

            holder = new ViewHolder();
            holder.textView = convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);

        } else {
            // A recycled view always carries the holder set when it was first inflated.
            holder = (ViewHolder) convertView.getTag();
        }

        final ListItem item = getItem(position);

        holder.textView.setText(item.text);

        return convertView;
    }

    class ViewHolder {
        TextView textView;
    }
}
