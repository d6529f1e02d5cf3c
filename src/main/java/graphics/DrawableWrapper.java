/*
 * Wraps one Drawable and forwards drawing, sizing, state, level, alpha, filter, tint and hotspot
 * calls to it, so the wrapper looks and behaves like the drawable it holds. The wrapper registers
 * itself as the inner drawable's callback and relays that drawable's invalidate and schedule
 * requests up to the wrapper's own callback. Tint, hotspot and auto-mirror calls go through
 * DrawableCompat helpers rather than straight to the drawable.
 */
package graphics;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

public class DrawableWrapper extends Drawable implements Drawable.Callback {

    /**
     * Must be non-null before any forwarded call, since none of them check it. Assigning it
     * directly does not move the callback registration, which only the constructor does.
     */
    public Drawable drawable;

    public DrawableWrapper(Drawable drawable) {
        if (this.drawable != null) {
            this.drawable.setCallback(null);
        }
        this.drawable = drawable;
        if (drawable != null) {
            // This registration is what makes invalidateDrawable, scheduleDrawable and
            // unscheduleDrawable below receive the inner drawable's requests.
            drawable.setCallback(this);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        this.drawable.draw(canvas);
    }

    @Override
    public final int getChangingConfigurations() {
        return this.drawable.getChangingConfigurations();
    }

    @Override
    public final Drawable getCurrent() {
        return this.drawable.getCurrent();
    }

    @Override
    public int getIntrinsicHeight() {
        return this.drawable.getIntrinsicHeight();
    }

    @Override
    public int getIntrinsicWidth() {
        return this.drawable.getIntrinsicWidth();
    }

    @Override
    public final int getMinimumHeight() {
        return this.drawable.getMinimumHeight();
    }

    @Override
    public final int getMinimumWidth() {
        return this.drawable.getMinimumWidth();
    }

    @Override
    public final int getOpacity() {
        return this.drawable.getOpacity();
    }

    @Override
    public final boolean getPadding(Rect padding) {
        return this.drawable.getPadding(padding);
    }

    @Override
    public final int[] getState() {
        return this.drawable.getState();
    }

    @Override
    public final Region getTransparentRegion() {
        return this.drawable.getTransparentRegion();
    }

    /**
     * The argument is ignored, so any invalidation from the inner drawable redraws the whole
     * wrapper through its own callback.
     */
    @Override
    public final void invalidateDrawable(Drawable drawable) {
        invalidateSelf();
    }

    @Override
    public final boolean isAutoMirrored() {
        return DrawableCompat.isAutoMirrored(this.drawable);
    }

    @Override
    public final boolean isStateful() {
        return this.drawable.isStateful();
    }

    @Override
    public final void jumpToCurrentState() {
        this.drawable.jumpToCurrentState();
    }

    /**
     * Keeping the inner bounds equal to the wrapper's means a wrapper set to 0,0,48,48 draws its
     * child into exactly that rectangle.
     */
    @Override
    public final void onBoundsChange(Rect bounds) {
        this.drawable.setBounds(bounds);
    }

    /**
     * Returns the inner result, so the wrapper counts as changed only when its child does.
     */
    @Override
    public final boolean onLevelChange(int level) {
        return this.drawable.setLevel(level);
    }

    @Override
    public final boolean onStateChange(int[] state) {
        return this.drawable.setState(state);
    }

    /**
     * scheduleSelf hands the runnable to the wrapper's own callback, so the child's animation
     * frames run against the wrapper's host.
     */
    @Override
    public final void scheduleDrawable(Drawable drawable, Runnable runnable, long when) {
        scheduleSelf(runnable, when);
    }

    @Override
    public final void setAlpha(int alpha) {
        this.drawable.setAlpha(alpha);
    }

    @Override
    public final void setAutoMirrored(boolean mirrored) {
        DrawableCompat.setAutoMirrored(this.drawable, mirrored);
    }

    @Override
    public final void setChangingConfigurations(int configs) {
        this.drawable.setChangingConfigurations(configs);
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        this.drawable.setColorFilter(colorFilter);
    }

    @Override
    public final void setDither(boolean dither) {
        this.drawable.setDither(dither);
    }

    @Override
    public final void setFilterBitmap(boolean filter) {
        this.drawable.setFilterBitmap(filter);
    }

    @Override
    public void setHotspot(float x, float y) {
        DrawableCompat.setHotspot(this.drawable, x, y);
    }

    @Override
    public void setHotspotBounds(int left, int top, int right, int bottom) {
        DrawableCompat.setHotspotBounds(this.drawable, left, top, right, bottom);
    }

    @Override
    public final void setTint(int tintColor) {
        DrawableCompat.setTint(this.drawable, tintColor);
    }

    @Override
    public final void setTintList(ColorStateList colorStateList) {
        DrawableCompat.setTintList(this.drawable, colorStateList);
    }

    @Override
    public final void setTintMode(PorterDuff.Mode mode) {
        DrawableCompat.setTintMode(this.drawable, mode);
    }

    @Override
    public boolean setVisible(boolean visible, boolean restart) {
        return super.setVisible(visible, restart) || this.drawable.setVisible(visible, restart);
    }

    @Override
    public final void unscheduleDrawable(Drawable drawable, Runnable runnable) {
        unscheduleSelf(runnable);
    }
}
