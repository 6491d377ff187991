package cn.alvavo.quoteguy.widget.rangebar;

import android.view.View;

/** Measure spec modes of {@link View.MeasureSpec}. */
public enum MeasureSpecMode {
    /**
     * The view may be as large as it wants up to the given size.
     */
    AT_MOST(View.MeasureSpec.AT_MOST),

    /**
     * The view must be exactly the given size.
     */
    EXACTLY(View.MeasureSpec.EXACTLY),

    /**
     * Not specify any space.
     */
    UNSPECIFIED(View.MeasureSpec.UNSPECIFIED);

    private final int mModeValue;

    MeasureSpecMode(int modeValue) {
        this.mModeValue = modeValue;
    }

    public int getModeValue() {
        return mModeValue;
    }

    /**
     * Maps the mode bits of a View.MeasureSpec to the matching constant. Returns null if no
     * constant matches, so callers must check before using the result.
     */
    public static MeasureSpecMode getMode(int measureSpec) {
        int mode = View.MeasureSpec.getMode(measureSpec);
        for (MeasureSpecMode mesMode : MeasureSpecMode.values()) {
            if (mesMode.getModeValue() == mode) {
                return mesMode;
            }
        }
        return null;
    }
}
