/*
 * TextView whose state colors all derive from one base text color: pressed uses the base at a
 * lower alpha, and disabled uses either an explicit color or the base at a second alpha. The XML
 * attributes are read once in the constructor, which is why only the attribute-set constructor is
 * provided.
 */
package com.evrovan.mai.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.evrovan.mai.R;

/**
 * 一个会在press/disable时变色的TextView
 */
public class SelectorTextView extends TextView {

    public SelectorTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyleAttributes(attrs);
    }

    private void applyStyleAttributes(AttributeSet attrs) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.SelectorTextView);
        ColorStateList colors = array.getColorStateList(R.styleable.SelectorTextView_android_textColor);
        if (colors == null) {
            // no colour attribute: the text colour the view already has
            colors = getTextColors();
        }
        // Defaults: press alpha 128, about half opacity; disable alpha 255, which leaves the
        // disabled color equal to the base unless a disabled color is given.
        int pressAlpha = array.getInteger(R.styleable.SelectorTextView_selector_pressAlpha, 128);
        int disableAlpha = array.getInteger(R.styleable.SelectorTextView_selector_disableAlpha, 255);
        // -1 marks "no disabled color given" for the check below.
        int disabledTextColor = array.getColor(R.styleable.SelectorTextView_selector_disabledTextColor, -1);
        array.recycle();
        // ColorStateList takes the first entry that matches, so pressed wins over disabled, and
        // the empty set matches everything as the fallback; this order must match the colors array
        // in setStateColors.
        int[][] states = new int[][]{{android.R.attr.state_pressed}, {-android.R.attr.state_enabled}, new int[]{}};
        // Only the default color of the XML list is used; any per-state colors it defines are
        // replaced.
        int colorNormal = colors.getDefaultColor();
        int colorPressed = ColorUtils.setAlphaComponent(colorNormal, pressAlpha);
        int colorDisabled = disabledTextColor == -1 ? ColorUtils.setAlphaComponent(colorNormal, disableAlpha) : disabledTextColor;
        setStateColors(states, colorNormal, colorPressed, colorDisabled);
    }

    private void setStateColors(int[][] states, int normal, int pressed, int disabled) {
        // Same order as the states array: pressed, disabled, then the normal fallback.
        int[] colors = {pressed, disabled, normal};
        ColorStateList colorStateList = new ColorStateList(states, colors);
        setTextColor(colorStateList);
    }

}
