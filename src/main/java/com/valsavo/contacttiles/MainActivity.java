/*
 * Hosts the main settings screen: it registers icon fonts, starts or stops the contact-observer
 * service from a stored flag, counts launches for a rate prompt, and then shows either a
 * permission prompt or the settings list. The nested SettingsFragment reads and writes the shared
 * PreferencesStore held in the static settings field. Picker choices come back through
 * applySetting, which stores them and then refreshes the fragment's preview icons. Tile creation
 * and removal are handed to services, each with a GLOBAL extra. The settings list can only be
 * shown after onCreateOptionsMenu has set autoSyncItem, because showMainFragment enables that
 * item.
 */
package com.valsavo.contacttiles;

import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.valsavo.contacttiles.PickerDialog.ColorPickerDialog;
import com.valsavo.contacttiles.Studio.StudioActivity;
import com.valsavo.contacttiles.TileFactory.ServiceCreateTiles;
import com.valsavo.contacttiles.TileFactory.ServiceObserveContacts;
import com.valsavo.contacttiles.TileFactory.ServiceRemoveTiles;
import com.valsavo.contacttilesplus.R;
import com.mikepenz.ct_avatars_typeface_library.ct_avatars;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.Iconics;
import com.mikepenz.iconics.IconicsDrawable;

import java.io.File;

public class MainActivity extends AppCompatActivity {

    /**
     * Mirrors the stored OBSERVE_CONTACTS flag read in onCreate, so the menu check box can start
     * in the same state.
     */
    private boolean observeContacts;
    /**
     * Set only in onCreateOptionsMenu, and showMainFragment dereferences it, which is why the
     * fragment choice is made from there rather than from onCreate.
     */
    private MenuItem autoSyncItem;
    /**
     * Static so SettingsFragment can reach the store through its own class scope; the fragment
     * refills it when it is still null.
     */
    public static PreferencesStore settings;
    Toolbar toolbar;
    private int rateCount;
    /**
     * Three avatar edge lengths in pixels from loadAvatarSizes, shared statically with
     * SettingsFragment, whose size preference cycles through them.
     */
    static int[] avatarSizes;


    //*********************************************************************************
    // Activity events
    //*********************************************************************************


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Init icons
        Iconics.registerFont(new GoogleMaterial());
        // Registered before any fragment builds IconicsDrawable icons, whose names such as
        // gmd_person resolve through these fonts.
        Iconics.registerFont(new ct_avatars());

        // Init actionbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        // Must be set before the observer flag and the launch counter below are read.
        settings = PreferencesStore.getInstance(this);

        // Start or stop observing contacts
        observeContacts = settings.getBoolean(PrefKeys.OBSERVE_CONTACTS, false);

        // Applied on each creation so the running service matches the stored flag.
        if (observeContacts) {
            startService(new Intent(this, ServiceObserveContacts.class));
        } else {
            stopService(new Intent(this, ServiceObserveContacts.class));
        }

        // Show rate dialog after 15 runs
        rateCount = settings.getInt("rateDialog", 1);

        // The counter defaults to 1 and is bumped before the check, so on a fresh install it is 2
        // on the first launch and reaches 16 on the fifteenth. After the prompt it is reset to 0,
        // so the prompt returns sixteen launches later; an answer that stores -9999 puts it more
        // than ten thousand launches away.
        rateCount = rateCount + 1;
        settings.putInt("rateDialog", rateCount);
        if (rateCount == 16) {
            settings.putInt("rateDialog", 0);
            buildRateDialog().show();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Takes the first menu item as the auto-sync toggle and checks it to match the stored
        // flag; the permission check that follows may call showMainFragment, which needs this
        // field set.
        autoSyncItem = menu.getItem(0);
        autoSyncItem.setChecked(observeContacts);

        // Check version and if necessary request run time permission
        checkContactsPermission();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {


        switch (item.getItemId()) {

            case R.id.action_auto:

                // The item is flipped by hand, then its new state is both saved and used to start
                // or stop the observer, so the stored flag and the service stay in step.
                item.setChecked(!item.isChecked());
                settings.putBoolean(PrefKeys.OBSERVE_CONTACTS, item.isChecked());
                if (item.isChecked()) {
                    startService(new Intent(this, ServiceObserveContacts.class));
                } else {
                    stopService(new Intent(this, ServiceObserveContacts.class));
                }
                break;

            case R.id.action_studio:
                startActivity(new Intent(this, StudioActivity.class));
                break;

            case R.id.action_about:
                startActivity(new Intent(MainActivity.this, AboutActivity.class));
                break;


        }
        // Every item, handled or not, reports the event as consumed.
        return true;
    }

    private void checkContactsPermission() {
        // Check write_contact permission
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            // On Android 6.0 and later contact write access is a runtime permission; without it
            // the prompt fragment fills the container instead of the settings.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                // replace() drops a prompt restored after a rotation or added for an earlier menu.
                // showMainFragment later uses replace() too, which removes it once access is granted.
                getFragmentManager().beginTransaction().replace(R.id.fragment_container, new PermissionFragment(), "perm").commit();
            } else {
                showMainFragment();
            }
        } else {
            // Below Android 6.0 the permission is granted at install time, so the settings show at
            // once.
            showMainFragment();
        }
    }

    //*********************************************************************************
    // Get result of permission dialog
    //*********************************************************************************

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            // 0 is the request code passed by requestContactsPermission; a denial or an empty
            // result leaves the prompt in place so the user can tap again.
            case 0: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showMainFragment();
                }
            }
        }
    }

    private void showMainFragment() {
        // Sizes are loaded before the fragment is added so its onCreate finds avatarSizes filled.
        // The tag main_fragment is the one applySetting looks up.
        autoSyncItem.setEnabled(true);
        avatarSizes = loadAvatarSizes();
        getFragmentManager().beginTransaction().replace(R.id.fragment_container, new SettingsFragment(), "main_fragment").commit();
    }

    /**
     * Rate and Never both store -9999, so the counter in onCreate has to climb back from there;
     * Not now leaves it at its reset value of 0.
     */
    private AlertDialog buildRateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(R.string.rate_message);
        builder.setTitle(R.string.rate_title);
        builder.setCancelable(true);

        builder.setPositiveButton(R.string.rate_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                settings.putInt("rateDialog", -9999);
                // Opens the store listing for this app's own package name.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
            }
        });

        builder.setNegativeButton(R.string.rate_not_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
            }
        });

        builder.setNeutralButton(R.string.rate_never, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface di, int i) {
                settings.putInt("rateDialog", -9999);
            }
        });

        return builder.create();
    }

    /**
     * Stores a picker choice and mirrors it in the preview. Icon and letter exclude each other
     * through USE_LETTER, palette and color through USE_PALETTE. An unknown type saves nothing but
     * still reaches the preview call, which casts the fragment tagged main_fragment, so this must
     * only run while SettingsFragment is showing.
     */
    public void applySetting(String type, int intVal, String strVal) {


        switch (type) {

            case "icon":

                settings.putString(PrefKeys.ICON_NAME, strVal);
                settings.putBoolean(PrefKeys.USE_LETTER, false);
                break;

            case "letter":

                settings.putBoolean(PrefKeys.USE_LETTER, true);
                settings.putString(PrefKeys.LETTER_FONT, strVal);
                break;


            case "palette":

                // -666 marks a custom palette, which is kept by name in CUSTOM_PALETTE_NAME rather
                // than by resource id.
                if (intVal == -666) {
                    settings.putString(PrefKeys.CUSTOM_PALETTE_NAME, strVal);
                    settings.putInt(PrefKeys.PALETTE, intVal);

                } else {
                    // intVal is a drawable id; the palette itself is the array resource with the
                    // same entry name, and getIdentifier gives 0 when no such array exists. The
                    // drawable id is kept separately for the preview icon.
                    String arrayName = getResources().getResourceEntryName(intVal);
                    int paletteArray = getResources().getIdentifier(arrayName, "array", getPackageName());
                    settings.putInt(PrefKeys.PALETTE_ICON, intVal);
                    settings.putInt(PrefKeys.PALETTE, paletteArray);
                }

                settings.putBoolean(PrefKeys.USE_PALETTE, true);

                break;

            case "color":

                settings.putInt(PrefKeys.COLOR, intVal);
                settings.putBoolean(PrefKeys.USE_PALETTE, false);

                break;
        }

        ((MainActivity.SettingsFragment) getFragmentManager().findFragmentByTag("main_fragment")).applySettingPreview(type, intVal, strVal);
    }

    public void showColorPicker(boolean avatar) {
        // avatar selects the picker's mode: true from the avatar preference, false from the color
        // preference.
        ColorPickerDialog.newInstance(avatar).show(getSupportFragmentManager(), "GLOBAL");
    }

    /**
     * 0 removes tiles and 1 creates them; any other value builds the intent but starts nothing.
     */
    public void startTileService(int action) {
        Intent i = new Intent();
        i.putExtra("GLOBAL", true);

        switch (action) {
            case 0:
                // Remove tiles
                i.setClass(this, ServiceRemoveTiles.class);
                startService(i);
                break;

            case 1:
                // Create tiles
                i.setClass(this, ServiceCreateTiles.class);
                startService(i);
                break;
        }
    }

    /**
     * Derives small, medium and large avatar sizes from the largest display photo edge the
     * contacts provider reports. Without a cursor the fallback is 384, giving 96, 192 and 384; a
     * reported limit of 720 gives 96, 360 and 720.
     */
    public int[] loadAvatarSizes() {

        int max = 384;
        Uri uri = ContactsContract.DisplayPhoto.CONTENT_MAX_DIMENSIONS_URI;
        String[] projection = new String[]{ContactsContract.DisplayPhoto.DISPLAY_MAX_DIM};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
        if (cursor != null) {
            // Only the first row's first column is read.
            cursor.moveToFirst();
            max = cursor.getInt(0);
            cursor.close();
        }

        int[] sizes = new int[3];
        sizes[0] = 96;
        sizes[1] = max / 2;
        sizes[2] = max;

        return sizes;
    }

    public void requestContactsPermission() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            String permissions[] = {android.Manifest.permission.WRITE_CONTACTS};
            // Request code 0 is what onRequestPermissionsResult matches; older releases request
            // nothing, as checkContactsPermission never shows the prompt there.
            requestPermissions(permissions, 0);
        }
    }


    //**************************************************************************************************************************
    // Settings fragment
    //**************************************************************************************************************************

    public static class SettingsFragment extends PreferenceFragment {
        /**
         * Kept so applySettingPreview and updateIcons can swap the avatar and color icons after
         * creation.
         */
        Preference avatarPreference;
        Preference colorPreference;
        /**
         * Index in avatarSizes of the stored size; stays 0 when the stored size matches none of
         * them.
         */
        int sizeIndex;


        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preference_screen_main);
            avatarPreference = findPreference("pref_avatars_set");

            // Both pickers open the same dialog; the flag passed to showColorPicker tells it which
            // kind of choice to offer.
            avatarPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((MainActivity) getActivity()).showColorPicker(true);
                    return false;
                }
            });

            colorPreference = findPreference("pref_color_set");
            colorPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((MainActivity) getActivity()).showColorPicker(false);
                    return false;
                }
            });


            final Preference sizePreference = findPreference("pref_size_set");

            // After the process was killed, the activity's super.onCreate restores this fragment
            // before the activity has set these static fields.
            if (avatarSizes == null) {
                settings = PreferencesStore.getInstance(getActivity());
                avatarSizes = ((MainActivity) getActivity()).loadAvatarSizes();
            }

            // Defaults to the smallest size. The loop finds the index whose size equals the stored
            // one; with sizes 96, 192, 384 and 192 stored, the summary becomes the second label
            // plus 192x192.
            int currentSize = settings.getInt(PrefKeys.AVATAR_SIZE, avatarSizes[0]);
            final String[] sizeLabels = getResources().getStringArray(R.array.avatar_sizes);

            for (int i = 0; i < avatarSizes.length; i++) {

                if (avatarSizes[i] == currentSize) {
                    sizePreference.setSummary(sizeLabels[i] + " " + avatarSizes[i] + "x" + avatarSizes[i]);
                    sizeIndex = i;
                }
            }

            sizePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Each click advances and wraps at the label count, so three labels cycle 0,
                    // 1, 2, 0, storing the matching pixel size.
                    sizeIndex++;
                    if (sizeIndex == sizeLabels.length) {
                        sizeIndex = 0;
                    }
                    settings.putInt(PrefKeys.AVATAR_SIZE, avatarSizes[sizeIndex]);
                    sizePreference.setSummary(sizeLabels[sizeIndex] + " " + avatarSizes[sizeIndex] + "x" + avatarSizes[sizeIndex]);
                    return false;
                }
            });


//*****************************************************************************************************************************************************************
// Pluss part
//*****************************************************************************************************************************************************************

            if ("pluss".equals("pluss")) {
                // The string comparison above always holds, so the font size entry is always wired
                // to open FontsFragment.
                Preference font = findPreference("pref_font_size");
                font.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        new FontsFragment().show(getFragmentManager(), "font");
                        return false;
                    }
                });

            }

//*****************************************************************************************************************************************************************
// End of Pluss part
//*****************************************************************************************************************************************************************


            Preference contacts = findPreference("pref_contacts_list");
            // Opens the contact list screen.
            contacts.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(getActivity(), ContactListActivity.class));
                    return false;
                }
            });

            final Preference addTiles = findPreference("pref_add_tiles");
            Drawable icon = ContextCompat.getDrawable(getActivity(), R.drawable.vector_menu_add);
            // Both tile entries get their vector icon multiplied by color_icon.
            icon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.color_icon), PorterDuff.Mode.MULTIPLY);
            icon.mutate();
            addTiles.setIcon(icon);

            // Asks the activity to start the create-tiles service with action 1.
            addTiles.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((MainActivity) getActivity()).startTileService(1);
                    return false;
                }
            });


            final Preference removeTiles = findPreference("pref_remove_tiles");
            icon = ContextCompat.getDrawable(getActivity(), R.drawable.vector_menu_remove);
            icon.setColorFilter(ContextCompat.getColor(getActivity(), R.color.color_icon), PorterDuff.Mode.MULTIPLY);
            icon.mutate();
            removeTiles.setIcon(icon);

            // Asks the activity to start the remove-tiles service with action 0.
            removeTiles.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    ((MainActivity) getActivity()).startTileService(0);
                    return false;
                }
            });
        }


        @Override
        public void onResume() {
            super.onResume();
            // Rebuilds icons from stored settings each time the screen returns, picking up changes
            // made while another screen was in front.
            updateIcons();
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            ListView list = (ListView) getView().findViewById(android.R.id.list);

            // Drops the list dividers and gives the list a white background.
            list.setDivider(null);
            list.setBackgroundColor(Color.WHITE);
        }

        /**
         * Updates only the affected preference icon from the passed values, without rereading
         * settings. A real palette id shows that drawable; the custom-palette branch is tested on
         * intVal alone and draws the preview named by strVal.
         */
        public void applySettingPreview(String type, int intVal, String strVal) {

            if (type.equals("icon")) {
                avatarPreference.setIcon(new IconicsDrawable(getActivity()).icon(strVal).color(ContextCompat.getColor(getActivity(), R.color.color_icon)).sizeDp(24).respectFontBounds(true));
            }

            if (type.equals("letter")) {
                File file = new File(strVal);
                Typeface typeface;
                // createFromAsset throws for a missing asset, so a name outside the assets falls
                // through to a file path, then to the bundled normal_regular.ttf.
                try {
                    // Try the bundled asset first, then a font file
                    typeface = Typeface.createFromAsset(getActivity().getAssets(), strVal);
                } catch (Exception e) {
                    if (file.exists()) {
                        typeface = Typeface.createFromFile(file);
                    } else {
                        typeface = Typeface.createFromAsset(getActivity().getAssets(), "normal_regular.ttf");
                    }
                }

                // A letter A in the chosen typeface previews letter avatars.
                avatarPreference.setIcon(new IconicsDrawable(getActivity()).iconText("A").typeface(typeface).color(ContextCompat.getColor(getActivity(), R.color.color_icon)).sizeDp(24).respectFontBounds(true));
            }

            if (type.equals("palette") && intVal != -666) {
                colorPreference.setIcon(intVal);
                colorPreference.setSummary(null);
            } else if (intVal == -666) {
                Drawable preview = AvatarsFragment.getInstance(getActivity()).getPalettePreview(strVal);
                colorPreference.setIcon(preview);
                colorPreference.setSummary(strVal);
            }

            if (type.equals("color")) {
                Drawable circle = ContextCompat.getDrawable(getActivity(), R.drawable.circle);
                // The circle drawable is tinted to the picked color by multiply.
                circle.setColorFilter(intVal, PorterDuff.Mode.MULTIPLY);

                colorPreference.setIcon(circle);
                colorPreference.setSummary(null);
            }

        }

        /**
         * Makes the same choices as applySettingPreview, but reads them back from settings:
         * USE_LETTER picks letter or icon, USE_PALETTE picks palette or a single color. With
         * nothing stored, the defaults are the gmd_person icon and the pal_default palette icon.
         */
        private void updateIcons() {

            if (settings.getBoolean(PrefKeys.USE_LETTER, false)) {

                // Uses the same fallback chain as the preview: asset, then file, then
                // normal_regular.ttf.
                File file = new File(settings.getString(PrefKeys.LETTER_FONT, "normal_regular.ttf"));
                Typeface typeface;
                try {
                    // Try the bundled asset first, then a font file
                    typeface = Typeface.createFromAsset(getActivity().getAssets(), settings.getString(PrefKeys.LETTER_FONT, "normal_regular.ttf"));
                } catch (Exception e) {
                    if (file.exists()) {
                        typeface = Typeface.createFromFile(file);
                    } else {
                        typeface = Typeface.createFromAsset(getActivity().getAssets(), "normal_regular.ttf");
                    }
                }
                avatarPreference.setIcon(new IconicsDrawable(getActivity()).iconText("A").typeface(typeface).sizeDp(24).respectFontBounds(true).color(ContextCompat.getColor(getActivity(), R.color.color_icon)));
            } else {
                avatarPreference.setIcon(new IconicsDrawable(getActivity()).icon(settings.getString(PrefKeys.ICON_NAME, "gmd_person")).sizeDp(24).respectFontBounds(true).color(ContextCompat.getColor(getActivity(), R.color.color_icon)));
            }

            if (settings.getBoolean(PrefKeys.USE_PALETTE, true)) {

                switch (settings.getInt(PrefKeys.PALETTE, 0)) {

                    case -666:
                        String palName = settings.getString(PrefKeys.CUSTOM_PALETTE_NAME, null);
                        Drawable preview = AvatarsFragment.getInstance(getActivity()).getPalettePreview(palName);
                        colorPreference.setIcon(preview);
                        colorPreference.setSummary(palName);
                        break;

                    default:
                        // Clearing first drops any custom palette preview and its name summary
                        // before the stored palette drawable id is set.
                        colorPreference.setIcon(null);
                        colorPreference.setSummary(null);
                        colorPreference.setIcon(settings.getInt(PrefKeys.PALETTE_ICON, R.drawable.pal_default));
                        break;
                }
            } else {
                Drawable circle = ContextCompat.getDrawable(getActivity(), R.drawable.circle);
                // COLOR defaults to 0, so with no stored color the multiply filter leaves the
                // circle fully transparent.
                circle.setColorFilter(settings.getInt(PrefKeys.COLOR, 0), PorterDuff.Mode.MULTIPLY);

                colorPreference.setIcon(circle);
                colorPreference.setSummary(null);
            }
        }

    }


    //**************************************************************************************************************************
    // Request permission fragment
    //**************************************************************************************************************************

    public static class PermissionFragment extends Fragment {

        /**
         * The button only asks the activity to request the permission; the answer arrives in
         * MainActivity.onRequestPermissionsResult, which swaps in the settings once access is
         * granted.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.permission_request, container, false);

            Button button = (Button) view.findViewById(R.id.buttonPermission);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).requestContactsPermission();
                }
            });
            return view;
        }
    }

}
