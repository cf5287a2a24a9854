// Stand-in for the Android-Image-Cropper library written for this app: shows a picture with a crop window that is dragged to move and by its corners to resize.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;

import android.widget.ImageView;

public class CropImageView extends ImageView {

    /** What a crop gave: the saved picture's Uri, or the error that stopped it. */
    public static class CropResult {
        private final Uri uri;
        private final Exception error;

        CropResult(Uri uri, Exception error) {
            this.uri = uri;
            this.error = error;
        }

        public Uri getUri() {
            return uri;
        }

        public Exception getError() {
            return error;
        }
    }

    private static final int NONE = 0, MOVE = 1, LEFT = 2, TOP = 4, RIGHT = 8, BOTTOM = 16;

    private final Paint shade = new Paint();
    private final Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix toView = new Matrix();
    /** The crop window, in the bitmap's pixels. */
    private final RectF window = new RectF();
    private final RectF shown = new RectF();
    private Bitmap bitmap;
    private int dragging = NONE;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        shade.setColor(0x99000000);
        frame.setColor(Color.WHITE);
        frame.setStyle(Paint.Style.STROKE);
        frame.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /** Shows the picture with the crop window over all of it. */
    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        // The crop window starts over the whole picture here, whereas the library by default
        // starts it inset from the picture's edges.
        window.set(0, 0, bm.getWidth(), bm.getHeight());
        super.setImageBitmap(bm);
        fit();
    }

    /** The part of the picture inside the crop window. */
    public Bitmap getCroppedImage() {
        // With no picture set, this stub throws because bitmap is null, whereas the library's
        // getCroppedImage returns null.
        Rect r = new Rect();
        window.round(r);
        r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, r.left, r.top, Math.max(1, r.width()), Math.max(1, r.height()));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    private void fit() {
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || getHeight() == 0) return;
        toView.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        setImageMatrix(toView);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null) return;
        toView.mapRect(shown, window);
        canvas.drawRect(0, 0, getWidth(), shown.top, shade);
        canvas.drawRect(0, shown.bottom, getWidth(), getHeight(), shade);
        canvas.drawRect(0, shown.top, shown.left, shown.bottom, shade);
        canvas.drawRect(shown.right, shown.top, getWidth(), shown.bottom, shade);
        canvas.drawRect(shown, frame);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) return false;
        float[] p = {event.getX(), event.getY()};
        Matrix toBitmap = new Matrix();
        toView.invert(toBitmap);
        toBitmap.mapPoints(p);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = grab(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                drag(p[0] - lastX, p[1] - lastY);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = NONE;
                break;
        }
        lastX = p[0];
        lastY = p[1];
        return true;
    }

    /** Which edges a touch at view point (x, y) takes hold of: those within reach, else the whole window. */
    private int grab(float x, float y) {
        toView.mapRect(shown, window);
        float reach = 24 * getResources().getDisplayMetrics().density;
        RectF reachable = new RectF(shown);
        reachable.inset(-reach, -reach);
        if (!reachable.contains(x, y)) return NONE;
        int edges = NONE;
        if (x - shown.left < reach) edges |= LEFT;
        else if (shown.right - x < reach) edges |= RIGHT;
        if (y - shown.top < reach) edges |= TOP;
        else if (shown.bottom - y < reach) edges |= BOTTOM;
        return edges == NONE ? MOVE : edges;
    }

    /** Moves the held edges (or the window) by (dx, dy) bitmap pixels, inside the picture and no smaller than minimum. */
    private void drag(float dx, float dy) {
        float w = bitmap.getWidth(), h = bitmap.getHeight();
        float min = Math.min(Math.min(w, h), 32f);
        if (dragging == MOVE) {
            dx = Math.max(-window.left, Math.min(dx, w - window.right));
            dy = Math.max(-window.top, Math.min(dy, h - window.bottom));
            window.offset(dx, dy);
        } else {
            if ((dragging & LEFT) != 0) window.left = Math.max(0, Math.min(window.left + dx, window.right - min));
            if ((dragging & RIGHT) != 0) window.right = Math.min(w, Math.max(window.right + dx, window.left + min));
            if ((dragging & TOP) != 0) window.top = Math.max(0, Math.min(window.top + dy, window.bottom - min));
            if ((dragging & BOTTOM) != 0) window.bottom = Math.min(h, Math.max(window.bottom + dy, window.top + min));
        }
        invalidate();
    }
}
