/*
 * Builds a settings-style row in code: an icon on the left and a vertical column holding a title
 * and an optional summary, filled from styled attributes at inflation. The constructor reads the
 * attributes by position, tints its own copy of the icon and lays the views out. Later calls
 * change the title, the summary text and visibility, and the icon tint.
 */
package com.valsavo.contacttiles;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valsavo.contacttilesplus.R;

public class TextViewRow extends LinearLayout{

    private Context context;
    private int accentColor;
    private int disabledColor;
    /**
     * Field initializers run after the superclass constructor, so getContext already returns the
     * inflating context here.
     */
    private ImageView iconView = new ImageView(getContext());
    private TextView titleView = new TextView(getContext());
    private TextView summaryView = new TextView(getContext());
    private int iconTint;
    private Drawable iconDrawable;

    /**
     * Reads attributes by position in the styleable array: 0 title, 1 summary, 2 icon, 3 icon
     * tint, 4 spacing in dp.
     */
    public TextViewRow(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                PalettesFragment.TextViewStyleable.TextViewRow,
                0, 0);

        //Init parameters
        accentColor = ContextCompat.getColor(this.context, R.color.colorAccent);
        disabledColor = ContextCompat.getColor(this.context, R.color.md_grey_400);
        // Icon color
        iconTint = a.getColor(3, 0);

        //Convert dip to px
        int spacing = a.getInt(4, 16);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // The default is 16 dp; at a density of 2.0 the text column's left margin becomes 32 px.
        spacing = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacing, metrics));

        LayoutParams textParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textParams.setMargins(spacing, 0, 0, 0);
        titleView.setText(a.getString(0));
        titleView.setTextSize(16);
        titleView.setTextColor(Color.BLACK);
        summaryView.setText(a.getString(1));
        summaryView.setTextSize(14);
        summaryView.setTextColor(0xff757575);
        summaryView.setVisibility(TextView.GONE);
        // The summary is shown only when the attribute gave non-empty text.
        if (summaryView.getText().length() > 0) {
            summaryView.setVisibility(View.VISIBLE);
        }
        iconDrawable = DrawableCompat.wrap(a.getDrawable(2));
        a.recycle();
        // Wrapping and mutating keep the tint on this row's copy only, not on other users of the
        // same drawable.
        iconDrawable.mutate();
        DrawableCompat.setTint(iconDrawable, iconTint);
        iconView.setBackground(iconDrawable);

        LinearLayout textNode = new LinearLayout(getContext());
        textNode.setOrientation(LinearLayout.VERTICAL);
        textNode.setGravity(Gravity.CENTER_VERTICAL);
        textNode.addView(titleView);
        textNode.addView(summaryView);

        addView(iconView);
        addView(textNode, textParams);
    }

    /**
     * A disabled row greys both title and icon; an enabled one turns black with the accent tint,
     * replacing the tint from attributes.
     */
    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        if (clickable) {
            titleView.setTextColor(Color.BLACK);
            DrawableCompat.setTint(iconDrawable, accentColor);
        }else {
            titleView.setTextColor(disabledColor);
            DrawableCompat.setTint(iconDrawable, disabledColor);
        }
    }

    /**
     * Replaces the shown background, while setIconColor and setClickable keep tinting the drawable
     * from attributes.
     */
    public void setIcon(Drawable icon) {
        iconView.setBackground(icon);
    }

    public void setIconColor(int color) {
        DrawableCompat.setTint(iconDrawable, color);
    }

    public void setSummary(String summary) {
        // Null hides the summary line; any other value shows it.
        if (summary != null){
            summaryView.setVisibility(VISIBLE);
            summaryView.setText(summary);
        }else {
            summaryView.setVisibility(GONE);
        }
    }

    public void setTitle(String title){
        titleView.setText(title);
    }

}
