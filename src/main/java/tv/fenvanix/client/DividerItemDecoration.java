/*
 * Draws a horizontal divider under every visible child of a RecyclerView, spanning the list's
 * width inside its left and right padding. The drawable comes either from the theme's list divider
 * or from a drawable resource.
 */
package tv.fenvanix.client;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    /**
     * Attribute array for obtainStyledAttributes; index 0 of the result is the theme's list
     * divider drawable.
     */
    private static final int[] ATTRS = new int[]{
            android.R.attr.listDivider
    };

    private Drawable divider;

    public DividerItemDecoration(Context context) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        divider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
    }
    public DividerItemDecoration(Context context,int resId) {
        divider = ContextCompat.getDrawable(context,resId);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i=0;i<childCount;i++) {
            View v = parent.getChildAt(i);
            RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) v.getLayoutParams();
            // The divider starts below the child's bottom margin: a child with bottom 300 and
            // bottomMargin 10 and a divider 2 pixels high gets bounds from 310 to 312.
            int top = v.getBottom() + p.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left,top,right,bottom);
            divider.draw(c);
        }
    }
}
