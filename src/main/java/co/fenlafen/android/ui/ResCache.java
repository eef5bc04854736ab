/*
 * Resolves six action colours from resources once, in the constructor, and exposes them as final
 * fields, so row binding reads plain ints instead of looking each colour up.
 */
package co.fenlafen.android.ui;

import android.content.Context;

import androidx.annotation.ColorInt;
import androidx.core.content.ContextCompat;

import co.fenlafen.android.R;

/** Colours the post rows use, resolved once per screen. */
public class ResCache {
    @ColorInt
    public final int mColorWhite, mColorBlack, mEdgeGreenColor, mColorEdgeOrange, mColorAccent, mColorDarkGrey;

    /**
     * The given context decides the values, and they are not refreshed afterwards.
     */
    public ResCache(Context context) {
        mColorWhite = ContextCompat.getColor(context, R.color.action_white);
        mColorBlack = ContextCompat.getColor(context, R.color.action_black);
        mEdgeGreenColor = ContextCompat.getColor(context, R.color.action_green);
        mColorEdgeOrange = ContextCompat.getColor(context, R.color.action_orange);
        mColorAccent = ContextCompat.getColor(context, R.color.action_accent);
        mColorDarkGrey = ContextCompat.getColor(context, R.color.action_dark_grey);
    }
}
