/*
 * Draws a scrolling chart of recent speeds: one pixel-wide vertical bar per sample in speeds,
 * green below maxSpeed and red at or above it, over gray grid lines every 10 units. addSpeed
 * appends a sample and records the latest speed. setMaxSpeed sets the red threshold and scales the
 * vertical range. After drawing, onDraw trims the list to the view width, so the oldest samples
 * drop off the left edge.
 */
package valnorex.android.speedlimit2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChartView extends View {


    /**
     * Threshold at which bars turn red; the red horizontal line is drawn at this speed.
     */
    int maxSpeed = 60;
    /**
     * Latest sample; the green horizontal line marks it.
     */
    int speed = 40;
    /**
     * Speed mapped to the top edge; setMaxSpeed makes it 1.4 times the limit so the limit line
     * sits below the top.
     */
    int maxSpeedView = 100;
    List<Integer> speeds = Collections.synchronizedList(new ArrayList<>());


    public ChartView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Paint grayPaint = new Paint();
        grayPaint.setColor(getResources().getColor(R.color.grayColor));
        grayPaint.setStrokeWidth(1);

        Paint greenPaint = new Paint();
        greenPaint.setColor(getResources().getColor(R.color.greenColor));
        greenPaint.setStrokeWidth(1);

        Paint redPaint = new Paint();
        redPaint.setColor(getResources().getColor(R.color.redColor));
        redPaint.setStrokeWidth(1);

        // With maxSpeedView 100 this gives 10, and lines are drawn at 10 through 90; the bottom
        // and top edges get no line.
        int maxCntLines = maxSpeedView / 10;
        for (int i = 1; i < maxCntLines; i++) {
            float y = speedToHeight(i * 10);
            canvas.drawLine(0f, y, getWidth(), y, grayPaint);
        }

        synchronized (speeds) {
            int i = 0;
            for (Integer speed : speeds) {

                int verHeight = speedToHeight(speed);
                // A speed above maxSpeedView gives a negative y, which is clamped to the top edge.
                if (verHeight < 0) verHeight = 0;
                // Here speed is the loop sample, not the field; a sample equal to maxSpeed is
                // drawn red.
                if (speed < maxSpeed) {

                    // x is the sample index, so each sample takes one pixel column, oldest at the
                    // left.
                    canvas.drawLine(i, verHeight, i, getHeight(), greenPaint);
                } else {
                    canvas.drawLine(i, verHeight, i, getHeight(), redPaint);
                }
                i++;
            }

            // Removes the oldest samples until at most one per pixel column remains.
            while (speeds.size() > getWidth()) {
                speeds.remove(0);
            }
        }

        float y = speedToHeight(maxSpeed);
        canvas.drawLine(0, y, getWidth(), y, redPaint);

        y = speedToHeight(speed);
        canvas.drawLine(0, y, getWidth(), y, greenPaint);
    }

    private int speedToHeight(Integer speed) {
        // Linear mapping with 0 at the bottom and maxSpeedView at the top; e.g. height 200,
        // maxSpeedView 100 and speed 40 give 200 - 80 = 120. Integer division truncates.
        return getHeight() - getHeight() * speed / maxSpeedView;
    }


    public void addSpeed(int speed) {
        this.speed = speed;
        // synchronized with onDraw to avoid ConcurrentModificationException
        synchronized (speeds) {
            speeds.add(speed);
        }

    }

    public void setMaxSpeed(int maxSpeedArg) {
        // E.g. 100 gives maxSpeedView 140, so the limit line is drawn at 100/140 of the height
        // above the bottom.
        maxSpeedView = (int) (maxSpeedArg * 1.4);
        this.maxSpeed = maxSpeedArg;
    }
}
