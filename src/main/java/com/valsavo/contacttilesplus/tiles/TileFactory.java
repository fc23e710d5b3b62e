/*
 * Builds TileColors tiles from explicit arguments or from the settings Config holds for a context,
 * setting the shared Tile.SIZE first.
 */
package com.valsavo.contacttilesplus.tiles;

import android.content.Context;

import com.valsavo.contacttilesplus.Config;

public class TileFactory {
    public static Tile makeTile(int tileColor, int size, boolean letterStyle, Context context, int tileStyle) {
        // Must precede construction because the constructor sizes its font from SIZE; being
        // static, the value also reaches tiles already made.
        Tile.SIZE = size;
        return new TileColors(letterStyle, tileColor, context, tileStyle);
    }

    public static Tile makeTile(Context context) {
        final Config config = Config.getInstance(context);
        return makeTile(config.getTileColor(), config.getTileSize(), config.getLetterStyle(), context, config.getTileStyle());
    }
}
