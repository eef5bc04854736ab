package co.fenlafen.android.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;

/** A switch whose label can carry a drawable (android:drawableStart), e.g. the auto-close switch. */
public class SwitchWDrawableView extends SwitchCompat {

    public SwitchWDrawableView(Context context) {
        super(context);
    }

    public SwitchWDrawableView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchWDrawableView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
