/*
 * The rows list passed in is the one the adapter shows, so changes to it appear after
 * notifyDataSetChanged.
 */
package com.zalmelio.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.zalmelio.R;

import java.util.ArrayList;

/**
 * The base adapter fills the layout's textSSID with each row's toString(), its SSID.
 */
public class ListViewArrayAdapter extends ArrayAdapter<ListViewElements> {

    public ListViewArrayAdapter(Context context, int layout, ArrayList<ListViewElements> rows) {
        super(context, layout, R.id.textSSID, rows);
    }
}
