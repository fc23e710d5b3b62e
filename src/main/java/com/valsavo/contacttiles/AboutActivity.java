/*
 * Shows the app's About screen: the activity sets up a toolbar with up navigation and, on first
 * creation only, adds a preference fragment built from an XML screen. The fragment titles the
 * version row with the app name, counts taps on that row to switch on a stored cat_mode flag after
 * four, and opens a licenses dialog from the libraries row. The activity and its nested fragment
 * share one PreferencesStore through a static field that the activity assigns, and the fragment
 * reads and writes cat_mode through it.
 */
package com.valsavo.contacttiles;

import de.psdev.licensesdialog.LicensesDialog;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.valsavo.contacttilesplus.R;

public class AboutActivity extends AppCompatActivity {
    Toolbar toolbar;
    /**
     * Static because the nested fragment is a static class and can reach only static members of
     * the activity; it is reassigned on every creation of the activity.
     */
    static PreferencesStore prefs;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        // This must be set before the fragment is created, because the fragment reads prefs in its
        // own onCreate, and super.onCreate recreates a restored fragment.
        prefs = PreferencesStore.getInstance(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.about);
        setSupportActionBar(toolbar);
        // Shows the up arrow, whose clicks arrive in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A restored activity already holds the fragment.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.fragment_container,
                    new AboutFragment(), "about_fragment").commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation behaves like the back button; every item, handled or not, is reported as
        // consumed by returning true.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return true;
    }


    public static class AboutFragment extends PreferenceFragment {

        /**
         * Counts taps on the version row and restarts at zero with each new fragment instance, so
         * the four taps must all happen within one instance.
         */
        int clickCount;
        /**
         * Mirrors the stored cat_mode flag; once it is true, further taps show nothing and store
         * nothing.
         */
        boolean catModeEnabled;


        @Override

        public void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.preference_screen_about);

            Preference pc = findPreference("pref_about_versioninfo");

            // The version text is a fixed suffix added to the app name, not a value read from the
            // installed package.
            pc.setTitle(getString(R.string.app_name) + " 3.7.1p");


            Preference versionPref = findPreference("pref_about_version");

            Drawable versionIco;

            if ("pluss".equals("free")) {

                versionIco = ContextCompat.getDrawable(getActivity(),
                        R.drawable.vector_get_pro);

                versionPref.setTitle(R.string.get_plus);

                versionPref.setSummary(R.string.get_plus_summary);

                versionPref.setOnPreferenceClickListener(

                        new Preference.OnPreferenceClickListener() {

                            @Override

                            public boolean onPreferenceClick(Preference preference) {
                                Intent goToProVersion = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("https://play.google.com/store/apps/details?id="
                                                + getActivity().getPackageName()));
                                startActivity(goToProVersion);
                                return false;
                            }
                        });


            } else {

                //icon for "about this version"
                versionIco = ContextCompat.getDrawable(getActivity(),
                        R.drawable.vector_av_ico_heart);

                versionPref.setTitle(R.string.about_version);

                clickCount = 0;

                // Read once here, so if cat mode is already on, the listener below stays silent
                // from the first tap.
                catModeEnabled = prefs.getBoolean("cat_mode",
                        false);

                versionPref.setOnPreferenceClickListener(

                        new Preference.OnPreferenceClickListener() {

                            @Override

                            public boolean onPreferenceClick(Preference preference) {

                                clickCount++;

                                // Taps one to three show as many dots as taps so far, e.g. the
                                // second tap takes substring(0, 2) and shows two dots.
                                if (clickCount < 4
                                        && !catModeEnabled) {
                                    Toast.makeText(getActivity(), "....".substring(0, clickCount)
                                            , Toast.LENGTH_SHORT).show();
                                }

                                // Only the fourth tap turns cat mode on and saves it under the key
                                // read at creation; later taps match neither branch because
                                // clickCount has passed 4.
                                if (clickCount == 4
                                        && !catModeEnabled) {

                                    catModeEnabled = true;

                                    prefs.putBoolean("cat_mode", catModeEnabled);

                                    Toast.makeText(getActivity(), R.string.cat_mode, Toast.LENGTH_SHORT)
                                            .show();
                                }

                                return false;
                            }
                        });
            }

            versionPref.setIcon(versionIco);

            Preference notices = findPreference("pref_about_libs");

            notices.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {

                        @Override

                        public boolean onPreferenceClick(Preference preference) {

                            // Builds the dialog from the raw notices resource, showing license
                            // summaries rather than full texts, and builds a new one on every
                            // click.
                            new LicensesDialog.Builder(getActivity()).

                                    setNotices(R.raw.notices).setCloseText(R.string.OK).setShowFullLicenseText(false).setTitle(R.string.pref_libraries).setThemeResourceId(R.style.AlertDialog).build().show();
                            return false;
                        }
                    });
        }

        @Override

        public void onViewCreated(View view, Bundle savedInstanceState) {

            super.onViewCreated(view, savedInstanceState);

            // The list view exists only once the fragment's view is created, so the divider and
            // background are set here and not in onCreate.
            ListView lv = (ListView) getView().findViewById(android.R.id.list);
            lv.setDivider(null);
            lv.setBackgroundColor(Color.WHITE);
        }
    }
}
