/*
 * The intro's drawing: the app's name fading in on the dark background. While suspended it stops
 * asking to be redrawn.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.View;

import com.aistudio.adeemtv.app.R;

public final class OverlayView extends View {
    /**
     * Time over which the title's alpha rises from 0 to 255.
     */
    public static final long FADE_MS = 900L;

    public volatile boolean suspended;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final String title;
    /**
     * Taken at construction, so the fade runs from when the view is created, not from its first
     * draw.
     */
    public final long startTime = SystemClock.uptimeMillis();

    public OverlayView(Context context) {
        super(context);
        title = context.getString(R.string.app_name);
        setBackgroundColor(CinemaWebView.BACKGROUND);
        paint.setColor(Color.WHITE);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(48f * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        long elapsed = SystemClock.uptimeMillis() - startTime;
        // Example: at 450 ms elapsed the alpha is (int)(255 * 0.5) = 127; from 900 ms on it stays
        // 255.
        paint.setAlpha((int) (255 * Math.min(1f, elapsed / (float) FADE_MS)));
        // The y argument is the text baseline, so the title sits just above the vertical centre.
        canvas.drawText(title, getWidth() / 2f, getHeight() / 2f, paint);
        // New frames are requested only until the fade completes or the view is suspended; after
        // that it draws only when invalidated from outside.
        if (!suspended && elapsed < FADE_MS) {
            postInvalidateOnAnimation();
        }
    }
}
