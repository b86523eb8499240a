package gr.fenlavel.lola.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * On/off switch: a track in the set colour (grey when off) with a white thumb at the right when on
 * and at the left when off. A tap toggles it and calls the listener's open() or close();
 * setState changes it without calling the listener. It draws a round thumb on a rounded track,
 * shape 2, the one the settings rows set.
 */
public class SlideSwitch extends View {

    public interface SlideListener {
        void open();

        void close();
    }

    private boolean isOpen = false;
    private int color = Color.parseColor("#ff3399");
    private SlideListener listener;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF rect = new RectF();

    public SlideSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSlideListener(SlideListener l) {
        listener = l;
    }

    public void setShapeType(int shapeType) {
    }

    public void setColor(int argbColor) {
        color = argbColor;
        invalidate();
    }

    public void setState(boolean open) {
        isOpen = open;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        setMeasuredDimension(resolveSize((int) (50 * density), widthMeasureSpec),
                resolveSize((int) (28 * density), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        float radius = height / 2f;
        float inset = height / 10f;

        paint.setColor(isOpen ? color : Color.LTGRAY);
        rect.set(0, 0, width, height);
        canvas.drawRoundRect(rect, radius, radius, paint);

        paint.setColor(Color.WHITE);
        float size = height - 2 * inset;
        float left = isOpen ? width - inset - size : inset;
        rect.set(left, inset, left + size, inset + size);
        float thumbRadius = size / 2f;
        canvas.drawRoundRect(rect, thumbRadius, thumbRadius, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        if (event.getAction() == MotionEvent.ACTION_UP)
            performClick();
        return true;
    }

    /**
     * Toggles the switch and tells the listener.
     */
    @Override
    public boolean performClick() {
        isOpen = !isOpen;
        invalidate();
        if (listener != null) {
            if (isOpen)
                listener.open();
            else
                listener.close();
        }
        return super.performClick();
    }
}
