package hu.welroro.utils;

import android.content.Context;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.SearchView;

/**
 * The action bar's search view, whose query field shows suggestions from an ArrayAdapter.
 */
public class ArrayAdapterSearchView extends SearchView {
    private SearchAutoComplete queryField;

    public ArrayAdapterSearchView(Context context) {
        super(context);
        queryField = findViewById(androidx.appcompat.R.id.search_src_text);
    }

    public void setAdapter(ArrayAdapter<?> adapter) {
        queryField.setAdapter(adapter);
    }

    /**
     * Replaces the search view's own suggestion click handling.
     */
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        queryField.setOnItemClickListener(listener);
    }

    public void setText(String text) {
        queryField.setText(text);
    }
}
