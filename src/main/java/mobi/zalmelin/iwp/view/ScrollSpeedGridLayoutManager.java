/*
 * A StaggeredGridLayoutManager whose layout pass catches any IndexOutOfBoundsException thrown by
 * the parent layout and logs it instead of letting it escape to the RecyclerView. Both
 * constructors only forward to the parent and keep the context.
 */
package mobi.zalmelin.iwp.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.util.AttributeSet;

import mobi.zalmelin.common_module.utils.Slog;

public class ScrollSpeedGridLayoutManager extends StaggeredGridLayoutManager {

    private float scrollSpeed = 0.03f;
    private Context context;
    private String getTag() {
        return "ScrollSpeedGridLayoutManager";
    }
    public ScrollSpeedGridLayoutManager(Context context, int spanCount, int orientation) {
        super(spanCount, orientation);
        this.context = context;
    }

    public ScrollSpeedGridLayoutManager(Context context,
                                         AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs,defStyleAttr, defStyleRes);
        this.context = context;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // A caught exception is logged under the class tag and not rethrown, so the layout call
        // returns normally to the RecyclerView.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Slog.e(getTag(), "meet a IOOBE in RecyclerView");
        }
    }
}
