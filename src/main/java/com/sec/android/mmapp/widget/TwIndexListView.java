/*
 * Extends ListView so that a side index bar can jump through it and follow its scrolling. A
 * TwCursorIndexer built from a cursor column is registered as a data set observer on the adapter
 * and shared with the index bar. Selecting an entry on the bar moves the list to that position.
 * The view listens to its own scroll events and forwards them to the bar. Because setAdapter
 * discards the indexer, setIndexer must be called after setAdapter.
 */
package com.sec.android.mmapp.widget;

import android.content.Context;
import android.database.Cursor;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.sec.android.mmapp.R;
import com.sec.android.touchwiz.widget.TwCursorIndexer;
import com.sec.android.touchwiz.widget.TwLangIndexScrollView;

public class TwIndexListView extends ListView implements TwLangIndexScrollView.OnIndexSelectedListener, AbsListView.OnScrollListener {

    private TwCursorIndexer mIndexer;
    private TwLangIndexScrollView mIndexScrollView;
    /**
     * True when an extra shuffle row sits above the indexed items and shifts every position by
     * one.
     */
    private boolean mHasShuffleView = false;
    /**
     * Public so other code can read the current scroll state; it mirrors the last value passed to
     * onScrollStateChanged.
     */
    public int mScrollState = SCROLL_STATE_IDLE;

    public TwIndexListView(Context context) {
        super(context);
        setOnScrollListener(this);
    }

    public TwIndexListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnScrollListener(this);
    }

    public TwIndexListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnScrollListener(this);
    }

    /**
     * The indexer observes the old adapter, so it is unregistered and dropped here; it has to be
     * rebuilt with setIndexer against the new data.
     */
    public void setAdapter(ListAdapter adapter) {
        if (mIndexer != null) {
            Adapter oldAdapter = getAdapter();
            if (oldAdapter != null) {
                oldAdapter.unregisterDataSetObserver(mIndexer);
            }
            mIndexer = null;
        }
        super.setAdapter(adapter);
    }

    /**
     * A null cursor leaves the current indexer in place. Otherwise the old indexer's observer is
     * swapped for the new one, so only one indexer listens to the adapter at a time.
     */
    public void setIndexer(Cursor c, int columnIndex) {
        if (c != null) {
            int langIndex = 0;

            String [] index = getResources().getStringArray(R.array.index_string_array);
            TwCursorIndexer oldIndexer = mIndexer;
            // The section labels come from the index_string_array resource.
            mIndexer = new TwCursorIndexer(c,columnIndex,index,langIndex);
            
            Adapter adapter = getAdapter();
            if (adapter != null) {
                if (oldIndexer != null) {
                    adapter.unregisterDataSetObserver(oldIndexer);
                }
                adapter.registerDataSetObserver(mIndexer);
            }

            if (mIndexScrollView != null)
                mIndexScrollView.setIndexer(mIndexer);
        }
    }

    /**
     * Can be called before or after setIndexer: an indexer that already exists is handed over
     * immediately, and later ones are handed over in setIndexer.
     */
    public void setTwScrollView(TwLangIndexScrollView sv) {
        mIndexScrollView = sv;
        if (mIndexer != null)
            mIndexScrollView.setIndexer(mIndexer);

        mIndexScrollView.setOnIndexSelectedListener(this);
    }

    public void setHasShuffleView(boolean hasShuffleView) {
        mHasShuffleView = hasShuffleView;
    }

    @Override
    public void onIndexSelected(int sectionIndex) {
        // The value from the index bar is used directly as a list position. For example, 3 selects
        // row 4 when a shuffle row is present, and row 3 otherwise.
        setSelection(mHasShuffleView ? sectionIndex+1 : sectionIndex);
    }

    /**
     * Scroll callbacks are forwarded so the index bar can track the visible range; if no bar is
     * attached, they are ignored.
     */
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mIndexScrollView != null) {
            mIndexScrollView.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mScrollState != scrollState) {
            mScrollState = scrollState;
        }

        if (mIndexScrollView != null) {
            mIndexScrollView.onScrollStateChanged(view, scrollState);
        }
    }
}
