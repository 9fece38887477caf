/*
 * Builds a list page from list_content and adds an index strip at the end edge, reserving the
 * strip's width as the list container's right margin. The adapter lives in a field, so it can be
 * set before or after the views exist; onCreateView applies it, and onDestroyView drops every view
 * reference but keeps the adapter. setListShown, setEmptyText, setIndexer and
 * setIndexViewVisibility use the views directly, so they work only between onCreateView and
 * onDestroyView. Item clicks go to onListItemClick for subclasses to override.
 */
package com.sec.android.mmapp.widget;

import android.app.Fragment;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sec.android.mmapp.R;
import com.sec.android.touchwiz.widget.TwLangIndexScrollView;

/**
 * List page with an index strip: a TwIndexListView beside a TwLangIndexScrollView, a progress
 * view shown while the list loads and an empty text.
 */
public class TwIndexListFragment extends Fragment {
    /**
     * Converted to pixels in onCreateView; for example, 24 dp at density 2.0 rounds to 48 px.
     */
    private static final int INDEX_VIEW_WIDTH_DP = 24;

    private TwIndexListView mList;
    private TwLangIndexScrollView mIndexView;
    private View mProgressContainer;
    private View mListContainer;
    private TextView mEmptyView;
    /**
     * Outlives the views, so an adapter set while no view exists is applied by the next
     * onCreateView.
     */
    private ListAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = (FrameLayout) inflater.inflate(R.layout.list_content, container, false);
        mProgressContainer = root.findViewById(R.id.progressContainer);
        mListContainer = root.findViewById(R.id.listContainer);
        mEmptyView = (TextView) root.findViewById(R.id.internalEmpty);
        mList = (TwIndexListView) root.findViewById(R.id.list);
        // The empty text is shown in place of the list when the adapter has no items.
        mList.setEmptyView(mEmptyView);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The cast holds because the parent is mList, a ListView.
                onListItemClick((AbsListView) parent, v, position, id);
            }
        });

        int width = Math.round(INDEX_VIEW_WIDTH_DP * getResources().getDisplayMetrics().density);
        mIndexView = new TwLangIndexScrollView(getActivity());
        // The strip spans the full height, and the list container gets a margin of the same width
        // so the two do not overlap.
        root.addView(mIndexView, new FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT,
                Gravity.END));
        ((FrameLayout.LayoutParams) mListContainer.getLayoutParams()).rightMargin = width;
        mList.setTwScrollView(mIndexView);
        // Applies an adapter that was set before the view existed.
        if (mAdapter != null) {
            mList.setAdapter(mAdapter);
        }
        return root;
    }

    @Override
    public void onDestroyView() {
        // After this, the view-using methods below throw NullPointerException until onCreateView
        // runs again.
        mList = null;
        mIndexView = null;
        mProgressContainer = null;
        mListContainer = null;
        mEmptyView = null;
        super.onDestroyView();
    }

    /**
     * Called when an item of the list is clicked.
     */
    public void onListItemClick(AbsListView l, View v, int position, long id) {
    }

    public ListView getListView() {
        return mList;
    }

    public ListAdapter getListAdapter() {
        return mAdapter;
    }

    public void setListAdapter(ListAdapter adapter) {
        mAdapter = adapter;
        // Before onCreateView, or after onDestroyView, only the field is updated.
        if (mList != null) {
            mList.setAdapter(adapter);
        }
    }

    /**
     * Shows the list, or the progress view while the list is loading.
     */
    public void setListShown(boolean shown) {
        // Exactly one of the two containers is visible: the progress view while loading, the list
        // otherwise.
        mProgressContainer.setVisibility(shown ? View.GONE : View.VISIBLE);
        mListContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the text shown when the list of the given list type and key has no item.
     */
    public void setEmptyText(CharSequence text, int list, String key) {
        // This version ignores list and key and just sets the text.
        mEmptyView.setText(text);
    }

    public void setIndexer(Cursor c, int columnIndex) {
        mList.setIndexer(c, columnIndex);
    }

    public void setIndexViewVisibility(int visibility) {
        mIndexView.setVisibility(visibility);
    }
}
