// Stand-in for the SimpleRatingBar library's SimpleRatingBar: a row of ten stars that the user taps to rate.
package com.iarcuschin.simpleratingbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Ten stars, drawn filled up to the rating (rounded to whole stars). A touch lifted over a star
 * sets the rating to that star's number. Every change, by setRating too, goes to the
 * OnRatingBarChangeListener; fromUser tells a touch apart.
 */
public class SimpleRatingBar extends View {

    /**
     * Fixed at ten stars here, and the layout's attributes are never read for it; the library's
     * bar takes its number of stars from an attribute.
     */
    private static final int STARS = 10;
    private static final float STAR_DP = 28;

    private final Paint filled = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint empty = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path star = new Path();
    private float rating = 0;
    private OnRatingBarChangeListener listener;

    public SimpleRatingBar(Context context) {
        this(context, null);
    }

    public SimpleRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        filled.setColor(Color.rgb(0xFF, 0xB3, 0x00));
        empty.setColor(Color.rgb(0x9E, 0x9E, 0x9E));
        empty.setStyle(Paint.Style.STROKE);
        empty.setStrokeWidth(getResources().getDisplayMetrics().density * 1.5f);
    }

    public float getRating() {
        return rating;
    }

    public void setRating(float rating) {
        changeRating(rating, false);
    }

    public void setOnRatingBarChangeListener(OnRatingBarChangeListener listener) {
        this.listener = listener;
    }

    private void changeRating(float newRating, boolean fromUser) {
        rating = Math.max(0, Math.min(STARS, newRating));
        invalidate();
        if (listener != null) {
            listener.onRatingChanged(this, rating, fromUser);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = Math.round(STAR_DP * getResources().getDisplayMetrics().density);
        setMeasuredDimension(resolveSize(size * STARS + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(size + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    private float starWidth() {
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / (float) STARS;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = starWidth();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float radius = Math.min(width, height) * 0.45f;
        // Drawing rounds the rating to whole stars, so 6.4 shows six filled stars and 6.5 shows
        // seven; the library's bar fills stars in part for fractional ratings.
        int full = Math.round(rating);
        for (int i = 0; i < STARS; i++) {
            float cx = getPaddingLeft() + width * (i + 0.5f);
            float cy = getPaddingTop() + height / 2;
            star.reset();
            // Five outer points with inner points between them, starting at the top.
            for (int p = 0; p < 10; p++) {
                double angle = Math.PI * p / 5 - Math.PI / 2;
                float r = p % 2 == 0 ? radius : radius * 0.45f;
                float x = cx + (float) (r * Math.cos(angle));
                float y = cy + (float) (r * Math.sin(angle));
                if (p == 0) {
                    star.moveTo(x, y);
                } else {
                    star.lineTo(x, y);
                }
            }
            star.close();
            canvas.drawPath(star, i < full ? filled : empty);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float width = starWidth();
            if (width > 0) {
                int touched = (int) ((event.getX() - getPaddingLeft()) / width) + 1;
                touched = Math.max(1, Math.min(STARS, touched));
                if (touched != rating) {
                    changeRating(touched, true);
                }
            }
            performClick();
        }
        return true;
    }

    public interface OnRatingBarChangeListener {
        void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser);
    }
}
