/*
 * Gathers the preference key strings shared by the settings screen and the tile services, so both
 * read and write the same entries.
 */
package com.valsavo.contacttiles;

/**
 * Keys of the settings kept in PreferencesStore.
 */
public class PrefKeys {

    /** Read under this literal by BootCompletedReceiver. */
    public static final String OBSERVE_CONTACTS = "autoCreation";
    /**
     * Holds a full Iconics name with its prefix, e.g. "gmd_person".
     */
    public static final String ICON_NAME = "iconName";
    public static final String USE_LETTER = "useLetter";
    public static final String LETTER_FONT = "letterFont";
    public static final String CUSTOM_PALETTE_NAME = "customPaletteName";
    public static final String PALETTE = "palette";
    public static final String PALETTE_ICON = "paletteIcon";
    public static final String USE_PALETTE = "usePalette";
    public static final String COLOR = "color";
    /**
     * The edge of the drawn tile in pixels; ServiceCreateTiles uses 96 when it is unset.
     */
    public static final String AVATAR_SIZE = "avatarSize";

    /**
     * Creating tiles for chosen contacts is an edition feature; this source is the Plus edition.
     */
    public static boolean isEditingAllowed() {
        return "pluss".equals("pluss");
    }
}
