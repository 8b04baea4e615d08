package com.meltevia.loadcell.Adapter;

import android.view.View;

/** Fills the rows of a CommonRecyclerAdapter; views holds the row's views in the order of setLayoutTextViews' ids. */
public interface PopulationListener<T> {
    void populateFrom(View view, int position, T item, View[] views);

    void onRowCreate(View[] views);

    void itemClick(int position, View view);
}
