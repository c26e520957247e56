// Stand-in for androidx's RecyclerView (androidx is not served): a ViewGroup that stacks its children
// vertically and scrolls them. Its scroll listeners hear each scroll, and the dx = dy = 0 call that
// RecyclerView makes after a layout.
package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();

    public RecyclerView(Context context) {
        super(context);
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childTop = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(0, childTop, child.getMeasuredWidth(), childTop += child.getMeasuredHeight());
        }
        dispatchOnScrolled(0, 0);
    }

    /** The height of all children, or the view's own height without any. */
    @Override
    public int computeVerticalScrollRange() {
        return getChildCount() == 0 ? getHeight() : getChildAt(getChildCount() - 1).getBottom();
    }

    @Override
    public int computeVerticalScrollOffset() {
        return getScrollY();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        dispatchOnScrolled(l - oldl, t - oldt);
    }

    private void dispatchOnScrolled(int dx, int dy) {
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
            listener.onScrolled(this, dx, dy);
        }
    }

    public abstract static class OnScrollListener {
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        }

        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        }
    }
}
