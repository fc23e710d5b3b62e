/*
 * Registers the app's avatar icon font with Iconics. The Icon enum maps each name to a character
 * of the bundled font, and the ITypeface methods give the library those names, the mapping prefix
 * and the font file. The name map and the Typeface are each built once, on first use, and kept in
 * static fields, so every instance shares them. Every Icon name must begin with the prefix that
 * getMappingPrefix returns, because Iconics uses that prefix to find this font for a name such as
 * "cta_star".
 */
package com.mikepenz.ct_avatars_typeface_library;

import android.content.Context;
import android.graphics.Typeface;

import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.ITypeface;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * The app's own Iconics font of avatars, prefix "cta". Its file, assets/fonts/ct_avatars.ttf, is
 * a copy of DejaVu Sans, whose symbol glyphs serve as the avatars.
 */
public class ct_avatars implements ITypeface {

    /**
     * The path is relative to the app's assets folder, as createFromAsset expects.
     */
    private static final String TTF_FILE = "fonts/ct_avatars.ttf";
    private static Typeface typeface = null;
    private static HashMap<String, Character> mChars;

    @Override
    public IIcon getIcon(String key) {
        // Enum lookup by exact constant name, so an unknown key throws IllegalArgumentException
        // rather than returning null.
        return Icon.valueOf(key);
    }

    @Override
    public HashMap<String, Character> getCharacters() {
        // Built on the first call and reused after that; it holds one entry per Icon constant,
        // from name to character.
        if (mChars == null) {
            HashMap<String, Character> aChars = new HashMap<>();
            for (Icon v : Icon.values()) {
                aChars.put(v.name(), v.character);
            }
            mChars = aChars;
        }
        return mChars;
    }

    @Override
    public String getMappingPrefix() {
        // Must match the part before the first underscore of every Icon name.
        return "cta";
    }

    @Override
    public String getFontName() {
        return "Contact Tiles Avatars";
    }

    @Override
    public String getVersion() {
        return "1.0";
    }

    @Override
    public int getIconCount() {
        return Icon.values().length;
    }

    @Override
    public Collection<String> getIcons() {
        Collection<String> icons = new LinkedList<>();
        for (Icon value : Icon.values()) {
            icons.add(value.name());
        }
        return icons;
    }

    @Override
    public String getAuthor() {
        return "DejaVu fonts";
    }

    @Override
    public String getUrl() {
        return "https://dejavu-fonts.github.io/";
    }

    @Override
    public String getDescription() {
        return "Avatars drawn from the symbol glyphs of DejaVu Sans";
    }

    @Override
    public String getLicense() {
        return "Bitstream Vera Fonts License";
    }

    @Override
    public String getLicenseUrl() {
        return "https://dejavu-fonts.github.io/License.html";
    }

    @Override
    public Typeface getTypeface(Context context) {
        // A failed load returns null without caching anything, so the next call tries the asset
        // again.
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), TTF_FILE);
            } catch (Exception e) {
                return null;
            }
        }
        return typeface;
    }

    /**
     * Each constant's name carries the "cta" prefix, and its character is the code point drawn
     * from the font.
     */
    public enum Icon implements IIcon {
        cta_smile('\u263a'),
        cta_face('\u263b'),
        cta_heart('\u2665'),
        cta_star('\u2605'),
        cta_sun('\u2600'),
        cta_note('\u266b');

        char character;

        Icon(char character) {
            this.character = character;
        }

        /**
         * The braced form that Iconics replaces inside text, e.g. "{cta_star}".
         */
        public String getFormattedName() {
            return "{" + name() + "}";
        }

        public char getCharacter() {
            return character;
        }

        public String getName() {
            return name();
        }

        // remember the typeface so we can use it later
        private static ITypeface typeface;

        /**
         * One ct_avatars object is created on first call and then shared by every constant.
         */
        public ITypeface getTypeface() {
            if (typeface == null) {
                typeface = new ct_avatars();
            }
            return typeface;
        }
    }
}
