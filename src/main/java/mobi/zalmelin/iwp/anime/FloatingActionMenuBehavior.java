/*
 * Moves the floating share menu up while a Snackbar shows, so the bar does not cover it.
 * CoordinatorLayout asks layoutDependsOn which views to watch, then calls onDependentViewChanged
 * as a watched Snackbar moves. The casts require the child to be a FloatingActionMenu.
 */
package mobi.zalmelin.iwp.anime;

import android.content.Context;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.util.AttributeSet;
import android.view.View;

import com.github.clans.fab.FloatingActionMenu;

public class FloatingActionMenuBehavior extends CoordinatorLayout.Behavior {

    public FloatingActionMenuBehavior(Context context, AttributeSet attrs) {
        super();
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        return isSnackbarDependency(parent, (FloatingActionMenu) child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        return moveAboveSnackbar(parent, (FloatingActionMenu) child, dependency);
    }

    public boolean isSnackbarDependency(CoordinatorLayout parent, FloatingActionMenu fab, View dependency) {
        return dependency instanceof Snackbar.SnackbarLayout;
    }

    public boolean moveAboveSnackbar(CoordinatorLayout parent, FloatingActionMenu fab, View dependency) {
        // Example: a 48 px Snackbar at rest gives 0 - 48 = -48, so the menu rises 48 px. As the
        // bar slides out its translation grows to 48, giving 0. min keeps the menu from moving
        // down.
        final float translationY = Math.min(0, dependency.getTranslationY() - dependency.getHeight());
        fab.setTranslationY(translationY);
        return true;
    }
}
