/*
 * A custom view that paints the background of a speed limit sign in one of four styles. The styles
 * are a red-ringed round sign, a white square sign with a black border and a LIMIT heading, a
 * round no-limit sign with three diagonal bars, and a dark grey inactive-license sign with a
 * scrolling message and a seconds countdown. The speed number itself is not drawn here.
 * setWidthHeight must run before the first draw, because it builds the rectangles, clip path, text
 * sizes and scroll animation that onDraw uses. The inactive-license state takes precedence over
 * unlimited, and unlimited takes precedence over shape.
 */
package com.zennolix.mapsspeedlimits;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

public class SpeedSignView extends View {
    int diameter;
    private int offsetY, offsetX;
    RectF outerRect;

    RectF innerRect;
    float strokeWidth;
    float textSize;
    Path clipPath;

    Paint mainPaint = new Paint();
    Paint textPaint = new Paint();

    Path linePath = new Path();
    private final Rect textBounds = new Rect();
    boolean unlimited = false;
    boolean inactiveLicense = false;
    String shape = "round";
    /**
     * Seconds left in the inactive-license countdown; countdownTask decrements it and onDraw shows
     * it plus one.
     */
    private Integer countdown = 0;
    String licenseLine1 = "";
    String licenseLine2 = "";
    String licenseMessage = "";
    int textWidth = 10;
    ValueAnimator scrollAnimator = new ValueAnimator();
    /**
     * Left x position of the scrolling license message; the scroll animator overwrites it on every
     * frame.
     */
    int textX = 10;
    Context context;
    public SpeedSignView(Context context) {
        super(context);
        this.context = context;
        mainPaint.setAntiAlias(true);
        mainPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        licenseLine1 = this.getResources().getString(R.string.licenseSignMessageLine1);
        licenseLine2 = this.getResources().getString(R.string.licenseSignMessageLine2);
        licenseMessage = this.getResources().getString(R.string.licenseSignMessage);
    }
    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        int radius = diameter / 2;
        if (inactiveLicense) {
            mainPaint.setColor(Color.DKGRAY);
            mainPaint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(radius, radius, radius, mainPaint);
            mainPaint.setColor(Color.BLACK);
            // The circle clip at 85 percent of the radius cuts the scrolling message off at the
            // sign's rim. It is set after the disc is painted so that the disc itself is not
            // clipped.
            canvas.clipPath(clipPath);
            mainPaint.setColor(Color.WHITE);
            mainPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(Color.WHITE);
            canvas.drawText(licenseMessage, textX, diameter*0.45f, textPaint);
            mainPaint.setTextSize(diameter/3f);
            // Shows countdown+1 because countdownTask decrements before the redraw happens:
            // starting from 15, the first frame shows 15 and the last shows 1.
            canvas.drawText(String.valueOf(countdown+1),  radius, diameter*0.84f, mainPaint);
        } else {
            if (unlimited) {
                mainPaint.setColor(Color.WHITE);
                mainPaint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(radius, radius, radius, mainPaint);
                mainPaint.setColor(Color.BLACK);
                // A white disc, then a black disc at 90 percent, then a white disc at 80 percent
                // leave a black ring between 80 and 90 percent of the radius.
                canvas.drawCircle(radius, radius, (float) (radius * 0.9), mainPaint);
                mainPaint.setColor(Color.WHITE);
                canvas.drawCircle(radius, radius, (float) (radius * 0.8), mainPaint);
                mainPaint.setColor(Color.BLACK);
                canvas.clipPath(clipPath);
                mainPaint.setStrokeWidth((float) (diameter * 0.05));
                // Three parallel diagonals from lower left to upper right, a tenth of the diameter
                // apart, are clipped to the inner circle to form the no-limit bars.
                canvas.drawLine(0,diameter,diameter,0,mainPaint);
                canvas.drawLine(0,(float) (diameter*0.9),(float) (diameter*0.9),0,mainPaint);
                canvas.drawLine(0,(float) (diameter*1.1),(float) (diameter*1.1),0,mainPaint);
            } else {
                if (shape.equals("round")) {
                    mainPaint.setColor(Color.RED);
                    mainPaint.setStyle(Paint.Style.FILL);
                    canvas.drawCircle(radius, radius, radius, mainPaint);
                    mainPaint.setColor(Color.WHITE);
                    // Painting the white disc at 80 percent over the red one leaves a red ring one
                    // fifth of the radius wide.
                    canvas.drawCircle(radius, radius, (float) (radius * 0.8), mainPaint);
                } else {
                    mainPaint.setColor(Color.WHITE);
                    mainPaint.setStyle(Paint.Style.FILL);
                    canvas.drawRoundRect(outerRect, (float) (diameter * 0.05), (float) (diameter * 0.05), mainPaint);
                    mainPaint.setColor(Color.BLACK);
                    mainPaint.setStyle(Paint.Style.STROKE);
                    mainPaint.setStrokeWidth(strokeWidth);
                    canvas.drawRoundRect(innerRect, (float) (diameter * 0.05), (float) (diameter * 0.05), mainPaint);
                    mainPaint.setStyle(Paint.Style.FILL);
                    // LIMIT is centred horizontally at radius because setWidthHeight sets the text
                    // alignment to CENTER; its baseline sits at diameter/3.5.
                    canvas.drawText("LIMIT", radius, (int) (diameter / 3.5), mainPaint);
                }
            }
        }
        super.onDraw(canvas);
    }
    /**
     * Reposts itself every 1000 ms while countdown is positive, redrawing before each decrement;
     * at 0 it stops without posting again.
     */
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (countdown > 0) {
                invalidate();  // Repeat every second
                countdown--;
                postDelayed(this, 1000);
            }
        }
    };
    /**
     * Acts only when the state changes. Switching on resets the countdown to trialSeconds, places
     * the message just right of the sign, and starts the countdown and the scroll. Switching off
     * only clears the flag and redraws.
     */
    public void setInactiveLicense(boolean _inactiveLicense) {
        if (_inactiveLicense == inactiveLicense) return;
        if (_inactiveLicense) {
            countdown = SpeedLimitHelper.trialSeconds;
            textX = (int) Math.ceil(this.diameter+10);
            countdownTask.run();
            scrollAnimator.start();
        }
        inactiveLicense = _inactiveLicense;
        invalidate();
    };
    public void setShape(String _shape) {
        // Requests no redraw, so the new shape shows on the next draw; any value other than round
        // draws the square sign.
        shape = _shape;
    }
    public void setUnlimited(boolean _unlimited) {
        if (_unlimited == unlimited) return;
        unlimited = _unlimited;
        invalidate();
    }
    public void setWidthHeight(int widthAndHeight)
        {
        int w = widthAndHeight - getPaddingLeft() - getPaddingRight();
        int h = widthAndHeight - getPaddingTop() - getPaddingBottom();
        if (w > h) {
            diameter = h;
            offsetY = getPaddingTop();
            offsetX = getPaddingLeft() + (w - h) / 2;
        } else {
            this.diameter = w;
            offsetX = getPaddingLeft();
            offsetY = getPaddingTop() + (h - w) / 2;
        }
        diameter = widthAndHeight;
        this.setLayoutParams(new LinearLayout.LayoutParams(widthAndHeight,widthAndHeight));
        // All geometry follows the given size. Example for 200: the stroke is 3.6, the inner
        // border rectangle spans 4.6 to 195.4, the heading text is 50 (integer division), the clip
        // circle has radius 85 and the license text is about 66.7.
        outerRect = new RectF(0,0,widthAndHeight,widthAndHeight);
        strokeWidth = (float) (widthAndHeight*0.018);
        innerRect = new RectF(strokeWidth+1,strokeWidth+1,widthAndHeight-1-strokeWidth,widthAndHeight-1-strokeWidth);
        textSize = widthAndHeight/4;
        mainPaint.setTextSize(textSize);
        mainPaint.setTextAlign(Paint.Align.CENTER);
        clipPath = new Path();
        clipPath.addCircle(widthAndHeight/2,widthAndHeight/2,(float) ((widthAndHeight/2)*0.85), Path.Direction.CW);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(widthAndHeight/3f);
        textPaint.getTextBounds(licenseMessage, 0, licenseMessage.length(), textBounds);
        textWidth = textBounds.width();
        // The message width measured at that text size sets the scroll range. The text runs
        // linearly over trialSeconds seconds, from 20 pixels right of the sign until its right end
        // is 20 pixels past the left edge.
        this.scrollAnimator.setIntValues(widthAndHeight + 20, -textWidth - 20);
        this.scrollAnimator.setInterpolator(new LinearInterpolator());
        this.scrollAnimator.setDuration(SpeedLimitHelper.trialSeconds * 1000);
        this.scrollAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                textX = (Integer) animation.getAnimatedValue();
                invalidate();
            }
        });
    }
}
