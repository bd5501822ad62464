/*
 * Paints a divider over each visible row of a RecyclerView, using one grey Paint set in the
 * constructor and reused on every frame.
 */
package com.quabero.quabero_livechat;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Draws a one-pixel divider under every row of a list, in the app's grey.
 */
public class ItemDecoration extends RecyclerView.ItemDecoration {
    private final Paint paint = new Paint();

    public ItemDecoration(Context context) {
        paint.setColor(context.getResources().getColor(R.color.colorGrey));
    }

    @Override
    public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            // The rectangle spans only the row's bottom pixel, from bottom minus 1 to bottom, and
            // runs across the list's width minus its left and right padding.
            canvas.drawRect(parent.getPaddingLeft(), child.getBottom() - 1,
                    parent.getWidth() - parent.getPaddingRight(), child.getBottom(), paint);
        }
    }
}
