/*
 * Renders square contact tiles by hashing each name string to pick a background from a palette
 * chosen at construction, then drawing on top either the uppercased first character, a vector icon
 * chosen by tile style, or nothing. generateTileBitmap allocates a fresh SIZE×SIZE bitmap per call
 * and draws into it through one reused Canvas and TextPaint, so calls on one instance share that
 * drawing state. generateTileByteArray wraps it to produce bytes. The text paint is configured
 * once from the SIZE in effect at construction, while bitmap and icon dimensions read SIZE again
 * at each draw.
 */
package com.valsavo.contacttilesplus.tiles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.text.TextUtils;

import com.valsavo.contacttilesplus.R;

public class TileColors extends Tile {

    private static final int TILE_FONT_COLOR = Color.WHITE;
    /**
     * pickColor indexes these palettes by name hash modulo array length, so adding, removing or
     * reordering entries changes which color every existing name maps to.
     */
    private static final int[] COLORS_MESSENGER = {
            Color.parseColor("#ff333333"), Color.parseColor("#424242"), Color.parseColor("#ffE62565"), Color.parseColor("#ffC35E7E"), Color.parseColor("#ffA37C82"),
            Color.parseColor("#ffA29497"), Color.parseColor("#ffFC464B"), Color.parseColor("#ff9D44B6"), Color.parseColor("#ff983BCA"), Color.parseColor("#ffA969CA"),
            Color.parseColor("#ff1A57B6"), Color.parseColor("#ff6568C9"), Color.parseColor("#ff754CB2"), Color.parseColor("#ff8266C9"), Color.parseColor("#ff1789CE"),
            Color.parseColor("#ff1993E7"), Color.parseColor("#ff199ACA"), Color.parseColor("#ff3CB6E3"), Color.parseColor("#ff70B3B8"), Color.parseColor("#ff1897A6"),
            Color.parseColor("#ff66B393"), Color.parseColor("#ff20AA66"), Color.parseColor("#ff13874B"), Color.parseColor("#ff67971B"), Color.parseColor("#ff53A527"),
            Color.parseColor("#ff87B043"), Color.parseColor("#ffCA7620"), Color.parseColor("#ffC79C38"), Color.parseColor("#ffC8B654"), Color.parseColor("#ff9ACA28"),
            Color.parseColor("#ffFD8A26"), Color.parseColor("#ffEC6C20"), Color.parseColor("#ffCA4318"), Color.parseColor("#ffC41915")
    };

    private static final int[] COLORS_AOSP = {
            Color.parseColor("#ff90A4AE"), Color.parseColor("#ff7BAAF7"), Color.parseColor("#ff4DD0E1"), Color.parseColor("#ff4DB6AC"), Color.parseColor("#ffAED581"),
            Color.parseColor("#ffFDD835"), Color.parseColor("#ffF2A600"), Color.parseColor("#ffFF8A65"), Color.parseColor("#ffF48FB1"), Color.parseColor("#ff7986CB")
    };

    private static final int[] COLORS_GMAIL = {
            Color.parseColor("#ffA1887F"), Color.parseColor("#ff90A4AE"), Color.parseColor("#ff5E97F6"), Color.parseColor("#ff4DD0E1"), Color.parseColor("#ff4DB6AC"),
            Color.parseColor("#ff57BB8A"), Color.parseColor("#ffAED581"), Color.parseColor("#ffF6BF26"), Color.parseColor("#ffFF8A65"), Color.parseColor("#ffE06055"),
            Color.parseColor("#ffF06292"), Color.parseColor("#ffB39DDB"), Color.parseColor("#ff9FA8DA"), Color.parseColor("#ff7986CB"), Color.parseColor("#ff9575CD"),
            Color.parseColor("#ffBA68C8")
    };

    private static final int[] COLORS_ICS = {
            Color.parseColor("#ff33b5e5"), Color.parseColor("#ffaa66cc"), Color.parseColor("#ff99cc00"), Color.parseColor("#ffffbb33"),
            Color.parseColor("#ffff4444"), Color.parseColor("#0099cc"), Color.parseColor("#9933cc"), Color.parseColor("#669900"),
            Color.parseColor("#ffff8800"), Color.parseColor("#ffcc0000")
    };

    private static final int[] COLORS_MATERIAL = {
            Color.parseColor("#ffF44336"), Color.parseColor("#ffE91E63"), Color.parseColor("#ff9C27B0"), Color.parseColor("#ff673AB7"), Color.parseColor("#ff3F51B5"),
            Color.parseColor("#ff2196F3"), Color.parseColor("#ff03A9F4"), Color.parseColor("#ff00BCD4"), Color.parseColor("#ff009688"), Color.parseColor("#ff4CAF50"),
            Color.parseColor("#ff8BC34A"), Color.parseColor("#ffCDDC39"), Color.parseColor("#ffFDD835"), Color.parseColor("#ffFFC107"), Color.parseColor("#ffFF9800"),
            Color.parseColor("#ffFF5722"), Color.parseColor("#ff795548"), Color.parseColor("#ff616161"), Color.parseColor("#ff607D8B")
    };

    private static final int[] COLORS_METRO = {
            Color.parseColor("#ffa4c400"), Color.parseColor("#ff60a917"), Color.parseColor("#ff008a00"), Color.parseColor("#ff00aba9"), Color.parseColor("#ff1ba1e2"),
            Color.parseColor("#ff0050ef"), Color.parseColor("#ff6a00ff"), Color.parseColor("#ffaa00ff"), Color.parseColor("#fff472d0"), Color.parseColor("#ffd80073"),
            Color.parseColor("#ffa20025"), Color.parseColor("#ffe51400"), Color.parseColor("#fffa6800"), Color.parseColor("#fff0a30a"), Color.parseColor("#ffe3c800"),
            Color.parseColor("#ff825a2c"), Color.parseColor("#ff6d8764"), Color.parseColor("#ff647687"), Color.parseColor("#ff76608a"), Color.parseColor("#ffa0522d")
    };

    private static final int[] COLORS_FRUIT = {
            Color.parseColor("#ff54c7fc"), Color.parseColor("#ffffcd00"), Color.parseColor("#ffff9600"), Color.parseColor("#ffff2851"), Color.parseColor("#ff0076ff"),
            Color.parseColor("#ff44db5e"), Color.parseColor("#ffff3824"), Color.parseColor("#ff8e8e93")
    };

    private static final int[] COLORS_CALENDAR = {
            Color.parseColor("#ffac725e"), Color.parseColor("#ffd06b64"), Color.parseColor("#fff83a22"), Color.parseColor("#fffa573c"), Color.parseColor("#ffff7537"),
            Color.parseColor("#ffffad46"), Color.parseColor("#ff42d692"), Color.parseColor("#ff16a765"), Color.parseColor("#ff7bd148"), Color.parseColor("#ffb3dc6c"),
            Color.parseColor("#fffbe983"), Color.parseColor("#fffad165"), Color.parseColor("#ff92e1c0"), Color.parseColor("#ff9fe1e7"), Color.parseColor("#ff9fc6e7"),
            Color.parseColor("#ff4986e7"), Color.parseColor("#ff9a9cff"), Color.parseColor("#ffb99aff"), Color.parseColor("#ffc2c2c2"), Color.parseColor("#ffcabdbf"),
            Color.parseColor("#ffcca6ac"), Color.parseColor("#fff691b2"), Color.parseColor("#ffcd74e6"), Color.parseColor("#ffa47ae2")
    };

    /**
     * Fallback used by pickColor when the computed index falls outside the palette.
     */
    private static final int DEFAULT_COLOR = Color.parseColor("#ff009688");

    private final Rect mBounds = new Rect();
    /**
     * One canvas for the instance; generateTileBitmap retargets it at each new bitmap before
     * drawing.
     */
    private final Canvas mCanvas = new Canvas();
    private final TextPaint mPaint = new TextPaint();

    private int[] mColors;
    private Context mContext;
    private int mTileStyle;
    private boolean mLetterStyle;

    /**
     * tileColor selects the palette by index 0 through 7; letterStyle enables drawing over the
     * background, and tileStyle then picks the letter (0) or one of the icons 1 through 6.
     */
    public TileColors(boolean letterStyle, int tileColor, Context context, int tileStyle) {
        switch (tileColor) {
            case 0:
                mColors = COLORS_MESSENGER;
                break;
            case 1:
                mColors = COLORS_GMAIL;
                break;
            case 2:
                mColors = COLORS_AOSP;
                break;
            case 3:
                mColors = COLORS_MATERIAL;
                break;
            case 4:
                mColors = COLORS_METRO;
                break;
            case 5:
                mColors = COLORS_ICS;
                break;
            case 6:
                mColors = COLORS_FRUIT;
                break;
            case 7:
                mColors = COLORS_CALENDAR;
                break;
        }

        mContext = context;
        mTileStyle = tileStyle;
        mLetterStyle = letterStyle;

        Typeface tileTypeface = Typeface.create("sans-serif-light", Typeface.NORMAL);
        mPaint.setTypeface(tileTypeface);

        // Text size is 69% of the tile edge in integer math: with SIZE 256 it is 256*69/100 = 176.
        // Later changes to SIZE do not resize this paint.
        int tileLetterFontSize = SIZE * 69 / 100;
        mPaint.setTextSize(tileLetterFontSize);
        mPaint.setColor(TILE_FONT_COLOR);
        // Center alignment makes the x passed to drawText the glyph's horizontal middle, so SIZE /
        // 2 centers it across the tile.
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setAntiAlias(true);
    }

    @Override
    public Bitmap generateTileBitmap(String str) {
        // An empty or null name returns null before any bitmap is allocated.
        if (TextUtils.isEmpty(str))
            return null;

        // A new bitmap each call keeps every returned tile separate from later draws through the
        // shared canvas.
        final Bitmap surface = getBitmap();
        final Canvas c = mCanvas;
        c.setBitmap(surface);
        // The whole surface is filled first, so a tile has its name's background even when
        // letterStyle is off and nothing else is drawn.
        c.drawColor(pickColor(str));

        /*Draw letter or icon*/
        if (mLetterStyle) {
            if (mTileStyle == 0) {
                final char[] chr = {
                        Character.toUpperCase(str.charAt(0))
                };
                mPaint.getTextBounds(chr, 0, 1, mBounds);
                // The baseline sits half the glyph's measured height below the center, which
                // centers the ink vertically: with SIZE 256 and bounds top -120, bottom 0, y = 128
                // + 60 = 188.
                c.drawText(chr, 0, 1, SIZE / 2, SIZE / 2 + (mBounds.bottom - mBounds.top) / 2, mPaint);
            } else {
                Drawable drawable = null;
                // Icon bounds are in sixteenths of the tile edge; the default 2 to 14 leaves two
                // sixteenths of margin per side, styles 1 and 4 narrow it to 3 to 13, and style 6
                // spans 0 to 16, the full tile.
                int left = 2;
                int right = 14;

                switch (mTileStyle) {
                    case 1:
                        left = 3;
                        right = 13;
                        drawable = ContextCompat.getDrawable(mContext, R.drawable.vector_contact);
                        break;
                    case 2:
                        drawable = ContextCompat.getDrawable(mContext, R.drawable.vector_contact_tile);
                        break;
                    case 3:
                        drawable = ContextCompat.getDrawable(mContext, R.drawable.vector_circle_contact);
                        break;
                    case 4:
                        left = 3;
                        right = 13;
                        drawable = ContextCompat.getDrawable(mContext, R.drawable.vector_girl);
                        break;
                    case 5:
                        drawable = ContextCompat.getDrawable(mContext, R.drawable.vector_boy);
                        break;
                    case 6:
                        left = 0;
                        right = 16;
                        drawable = ContextCompat.getDrawable(mContext, R.drawable.colorful_cut);
                        // Alpha 100 of 255 lets the background color show through this full-tile
                        // drawable.
                        drawable.setAlpha(100);
                }

                // SIZE / 16 is integer division: for SIZE 256 the unit is 16 and the default box
                // spans 32 to 224, but for SIZE 100 the unit is 6 and it spans 12 to 84, leaving a
                // wider margin at the right and bottom.
                drawable.setBounds( left * (SIZE / 16),   left * (SIZE / 16),
                                    right * (SIZE / 16),  right * (SIZE / 16));
                drawable.draw(c);
            }
        }
        return surface;
    }

    @Override
    public byte[] generateTileByteArray(String str) {
        Bitmap bitmap = generateTileBitmap(str);
        return bitmapToByteArray(bitmap);
    }

    /**
     * Maps a name to a palette entry through String.hashCode, so a name keeps its color for a
     * given palette: for "A" the hash is 65, and with the ten-entry COLORS_AOSP the index is 65 %
     * 10 = 5.
     */
    private int pickColor(String str) {
        // Math.abs(Integer.MIN_VALUE) stays negative, so the index can be below zero
        final int index = Math.abs(str.hashCode()) % mColors.length;
        // Out-of-range indices fall back to DEFAULT_COLOR instead of indexing the array.
        return index >= 0 && index < mColors.length
                ? mColors[index]
                : DEFAULT_COLOR;
    }

    /**
     * Square 32-bit ARGB bitmap whose edge is read from SIZE at call time.
     */
    private Bitmap getBitmap() {
        return Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
    }
}
