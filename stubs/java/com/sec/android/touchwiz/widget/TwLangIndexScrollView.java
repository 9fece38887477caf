/*
 * Stand-in for the TouchWiz index strip: a vertical strip of the indexer's letters. Touching a
 * letter tells the listener the first list position of that letter's section; scrolling the list
 * marks the section of the first visible row.
 */
package com.sec.android.touchwiz.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

public class TwLangIndexScrollView extends View {
    public interface OnIndexSelectedListener {
        void onIndexSelected(int sectionIndex);
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private TwCursorIndexer mIndexer;
    private OnIndexSelectedListener mListener;
    private int mCurrentSection = -1;

    public TwLangIndexScrollView(Context context) {
        super(context);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public void setIndexer(TwCursorIndexer indexer) {
        mIndexer = indexer;
        invalidate();
    }

    public void setOnIndexSelectedListener(OnIndexSelectedListener listener) {
        mListener = listener;
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (mIndexer != null && totalItemCount > 0) {
            mCurrentSection = mIndexer.getSectionForPosition(Math.min(firstVisibleItem, totalItemCount - 1));
            invalidate();
        }
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mIndexer == null || getHeight() == 0) {
            return false;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
            int count = mIndexer.getSections().length;
            int section = (int) (event.getY() * count / getHeight());
            section = Math.max(0, Math.min(count - 1, section));
            if (mListener != null) {
                mListener.onIndexSelected(mIndexer.getPositionForSection(section));
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mIndexer == null) {
            return;
        }
        Object[] sections = mIndexer.getSections();
        float step = (float) getHeight() / sections.length;
        for (int i = 0; i < sections.length; i++) {
            mPaint.setColor(i == mCurrentSection ? Color.BLUE : Color.DKGRAY);
            canvas.drawText(sections[i].toString(), getWidth() / 2f, step * (i + 1) - step / 4, mPaint);
        }
    }
}
