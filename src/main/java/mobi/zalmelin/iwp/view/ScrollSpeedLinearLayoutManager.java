/*
 * A LinearLayoutManager that catches any IndexOutOfBoundsException raised during the parent's
 * layout pass and logs it rather than propagating it. Both constructors forward to the parent and
 * keep the context.
 */
package mobi.zalmelin.iwp.view;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import mobi.zalmelin.common_module.utils.Slog;

public class ScrollSpeedLinearLayoutManager extends LinearLayoutManager {

    private float scrollSpeed = 0.03f;
    private Context context;
    private String getTag() {
        return "ScrollSpeedLinearLayoutManager";
    }
    public ScrollSpeedLinearLayoutManager(Context context) {
        super(context);
        this.context = context;
    }

    public ScrollSpeedLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
        this.context = context;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // When the exception is caught, this pass simply returns after logging. No retry is made.
        try {
            super.onLayoutChildren(recycler, state);
        } catch (IndexOutOfBoundsException e) {
            Slog.e(getTag(), "meet a IOOBE in RecyclerView");
        }
    }
}
