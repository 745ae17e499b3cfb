/*
 * Draws a round checkable view from one boolean. A click toggles it through setChecked, which
 * stores the value, schedules a redraw and tells the single listener. onDraw then picks a filled
 * or outlined circle, and its colour, from that value.
 */
package app.talvevio.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import androidx.core.content.ContextCompat;

import app.talvevio.R;

/**
 * A round check box: a filled green circle when checked, a gray ring when not. A tap toggles it.
 */
public class SmoothCheckBox2 extends View implements Checkable {

    public interface OnCheckedChangeListener {
        void onCheckedChanged(SmoothCheckBox2 checkBox, boolean isChecked);
    }

    /**
     * One paint serves every draw. onDraw resets its width, style and colour each time, so no
     * earlier state carries over.
     */
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean mChecked;
    private OnCheckedChangeListener mListener;

    public SmoothCheckBox2(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        setOnClickListener(v -> toggle());
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the same value returns here, so neither a redraw nor a listener call happens.
        if (mChecked == checked) return;
        mChecked = checked;
        invalidate();
        if (mListener != null) mListener.onCheckedChanged(this, checked);
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // For a 100 by 60 view the radius is 30, the stroke 6 and the drawn circle radius 24, so
        // the stroke stays inside the shorter side.
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        mPaint.setStrokeWidth(radius / 5);
        mPaint.setStyle(mChecked ? Paint.Style.FILL : Paint.Style.STROKE);
        mPaint.setColor(ContextCompat.getColor(getContext(), mChecked ? R.color.kc_green : R.color.textlght1));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius - radius / 5, mPaint);
    }
}
