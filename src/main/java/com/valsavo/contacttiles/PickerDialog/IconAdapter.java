/*
 * Binds a list of drawables, with optional parallel labels, to item_picker grid cells. getItem
 * returns the label, not the drawable, and getView uses it both as the text and to decide whether
 * the label view shows. Recycled cells are fully rebound, label visibility included, so a reused
 * cell never keeps an old label.
 */
package com.valsavo.contacttiles.PickerDialog;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valsavo.contacttilesplus.R;

import java.util.List;

/**
 * The cells of the picker's grids and of the studio's colours: an icon, with a label under it
 * where one is given.
 */
public class IconAdapter extends BaseAdapter {

    private final List<Drawable> icons;
    private final List<String> labels;

    /** labels may be null, or hold null for a cell without a label. */
    public IconAdapter(List<Drawable> icons, List<String> labels) {
        // The lists are kept by reference. icons sets the cell count, so labels, when given, must
        // be at least as long.
        this.icons = icons;
        this.labels = labels;
    }

    /** The circle drawable tinted with colour, as the settings row shows a single colour. */
    public static Drawable tintedCircle(Context context, int colour) {
        // mutate gives this drawable its own state, so the colour filter tints only this circle
        // and not others loaded from the same resource.
        Drawable circle = ContextCompat.getDrawable(context, R.drawable.circle).mutate();
        // MULTIPLY scales each pixel by the colour, so wherever the circle is white it shows
        // exactly that colour.
        circle.setColorFilter(colour, PorterDuff.Mode.MULTIPLY);
        return circle;
    }

    @Override
    public int getCount() {
        return icons.size();
    }

    @Override
    public Object getItem(int position) {
        return labels == null ? null : labels.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_picker, parent, false);
        }
        ((ImageView) view.findViewById(R.id.item_icon)).setImageDrawable(icons.get(position));
        TextView label = (TextView) view.findViewById(R.id.item_label);
        label.setText((String) getItem(position));
        label.setVisibility(getItem(position) == null ? View.GONE : View.VISIBLE);
        return view;
    }
}
