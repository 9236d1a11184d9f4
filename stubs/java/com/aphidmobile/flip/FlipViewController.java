// Stands in for the aphid flip view (the modified copy with refreshCards): shows the adapter's current page as its only
// child, without GL or animation; a vertical drag up flips to the next page, down to the previous one.
package com.aphidmobile.flip;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Adapter;
import android.widget.AdapterView;

public class FlipViewController extends AdapterView<Adapter> {
    public interface ViewFlipListener {
        void onViewFlipped(View view, int position);
    }

    private Adapter adapter;
    private ViewFlipListener flipListener;
    private int position;
    private View page;
    private float downX, downY;
    private final int touchSlop;
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            showPage(position);
        }

        @Override
        public void onInvalidated() {
            showPage(position);
        }
    };

    public FlipViewController(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
        this.adapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(observer);
        showPage(0);
    }

    @Override
    public View getSelectedView() {
        return page;
    }

    @Override
    public int getSelectedItemPosition() {
        return position;
    }

    /** Shows the page without calling the flip listener, as upstream. */
    @Override
    public void setSelection(int position) {
        showPage(position);
    }

    public void setOnViewFlipListener(ViewFlipListener flipListener) {
        this.flipListener = flipListener;
    }

    /** Nothing to do: this view has no flip animation to carry past the first or last page. */
    public void setOverFlipEnabled(boolean overFlipEnabled) {
    }

    /** Redraws the shown page from its current views (as upstream's texture reload); the adapter is not asked again. */
    public void refreshCards(int position) {
        if (position == this.position) invalidate();
    }

    private void showPage(int pos) {
        int count = adapter == null ? 0 : adapter.getCount();
        position = Math.max(0, Math.min(pos, count - 1));
        View view = count == 0 ? null : adapter.getView(position, page, this);
        if (view != page) {
            removeAllViewsInLayout();
            if (view != null) addViewInLayout(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            page = view;
        }
        requestLayout();
        invalidate();
    }

    private void flip(int pos) {
        if (adapter == null || pos < 0 || pos >= adapter.getCount()) return;
        showPage(pos);
        if (flipListener != null) flipListener.onViewFlipped(page, position);
    }

    private boolean isVerticalDrag(MotionEvent ev) {
        float dy = Math.abs(ev.getY() - downY);
        return dy > touchSlop && dy > Math.abs(ev.getX() - downX);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && isVerticalDrag(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && isVerticalDrag(ev)) {
            flip(ev.getY() < downY ? position + 1 : position - 1);
        }
        return true;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (page != null) page.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (page != null) page.layout(0, 0, right - left, bottom - top);
    }
}
