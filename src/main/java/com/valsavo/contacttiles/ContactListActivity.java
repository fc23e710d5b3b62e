/*
 * Lists device contacts so the user can pick some and create or remove their tiles through
 * background services. A plain tap opens a bottom sheet for one contact; a long tap starts
 * multi-selection, in which taps toggle rows and the toolbar actions act on the whole set.
 * Selection is kept as positions in the adapter's current list, which is why typing a search
 * clears it first. The adapter decodes avatar thumbnails off the UI thread, and a local broadcast,
 * received only while resumed, refreshes the rows of contacts last sent to a service.
 */
package com.valsavo.contacttiles;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.valsavo.contacttiles.TileFactory.ServiceCreateTiles;
import com.valsavo.contacttiles.TileFactory.ServiceRemoveTiles;
import com.valsavo.contacttiles.TileFactory.TileItem;
import com.valsavo.contacttilesplus.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;

public class ContactListActivity extends AppCompatActivity {

    Toolbar toolbar;
    ListView contactList;
    ContactAdapter adapter;
    /**
     * allContacts holds the full loaded list, filteredContacts the search hits, and
     * selectedContacts the contacts last handed to a tile service, which the contacts receiver
     * looks up again after a reload.
     */
    ArrayList<Contact> allContacts, selectedContacts = new ArrayList<>(), filteredContacts = new ArrayList<>();
    /**
     * Positions in the adapter's current list, not contact ids; they point at other contacts once
     * the list contents change.
     */
    ArrayList<Integer> selectedPositions = new ArrayList<>();
    SearchView searchView;
    MenuItem editItem, createTilesItem, removeTilesItem, searchItem;
    boolean forceAll = PreferencesStore.getInstance(this).getBoolean("pref_force", false);
    /**
     * True when the sheet was opened by a plain tap on an empty selection, false when a long tap
     * started multi-selection; passed to the sheet as single.
     */
    private boolean singleTap;
    /**
     * Reloads every contact, picks the fresh copy of each previously sent contact by display name,
     * and swaps those into the adapter by id, so their rows update while order and selection stay
     * as they are.
     */
    private BroadcastReceiver contactsReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    allContacts = loadContacts();
                    ArrayList<Contact> updatedContacts = new ArrayList<>();
                    for (Contact contact : selectedContacts)
                        for (int i = 0; i < allContacts.size(); i++)
                            if (contact.name.equals(allContacts.get(i).name))
                                updatedContacts.add(allContacts.get(i));
                    adapter.updateItems(updatedContacts);
                }
            };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_contacts_list);
        //Setting toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        // Contacts list
        contactList = (ListView) findViewById(R.id.listView_contacts);
        // The checked look of each row comes from selectedPositions in getView, not from the
        // list's own checked items.
        contactList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        contactList.setDivider(null);
        contactList.setEmptyView(findViewById(R.id.emptyView));
        // The adapter gets a second, separate load instead of allContacts, because setItems clears
        // the adapter's list before copying; with one shared list, setItems(allContacts) would
        // leave both empty.
        allContacts = loadContacts();
        adapter = new ContactAdapter(this,
                loadContacts());
        contactList.setAdapter(adapter);

        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // With nothing selected, a tap selects only that row and opens its sheet;
                // otherwise multi-selection is active and the tap toggles the row.
                if (selectedPositions.isEmpty()) {
                    selectedPositions.add(position);
                    singleTap = true;
                    showTileSheet();
                } else updateSelection(position);
            }
        });

        contactList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // A long tap starts multi-selection only from an empty selection; during a
                // selection it is consumed and ignored.
                if (selectedPositions.isEmpty()) {
                    singleTap = false;
                    updateSelection(position);
                }
                return true;
            }
        });

        searchView = (SearchView) findViewById(R.id.searchView);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Old positions would point at other contacts in the filtered list, so the
                // selection is dropped first. Matching is a case-insensitive substring test, e.g.
                // "an" keeps Anna and Jonathan.
                updateSelection(-1);
                filteredContacts.clear();
                for (Contact contact : allContacts) {
                    if (contact.name.toLowerCase().contains(s.toLowerCase()))
                        filteredContacts.add(contact);
                }
                // setItems copies the hits into the adapter's own list, so clearing
                // filteredContacts on the next keystroke does not change what is shown.
                adapter.setItems(filteredContacts);
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                updateSelection(-1);
                // Closing the search restores the full list and swaps the search field back for
                // the menu action.
                adapter.setItems(allContacts);
                searchView.setVisibility(View.GONE);
                searchItem.setVisible(true);
                return false;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contacts_list, menu);
        // These items are looked up only here, and updateSelection shows and hides them, so it
        // depends on the menu having been created.
        editItem = menu.findItem(R.id.action_edit_selection);
        createTilesItem = menu.findItem(R.id.action_create_tiles);
        removeTilesItem = menu.findItem(R.id.action_remove_tiles);
        searchItem = menu.findItem(R.id.action_search);
        // The selection actions stay hidden until updateSelection finds at least one selected row.
        editItem.setVisible(false);
        createTilesItem.setVisible(false);
        removeTilesItem.setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_select_all:
                updateSelection(-2);
                break;
            case R.id.action_edit_selection:
                showTileSheet();
                break;
            case R.id.action_create_tiles:
                // Only creation is gated by PrefKeys.isEditingAllowed(); removal below runs
                // without that check.
                if (PrefKeys.isEditingAllowed())
                    startTileService(1, true);
                else Toast.makeText(this, R.string.no_editing, Toast.LENGTH_LONG).show();
                break;
            case R.id.action_remove_tiles:
                startTileService(0, true);
                break;
            case R.id.action_search:
                // Shows the search field already expanded and hides the menu action until onClose
                // brings it back.
                searchView.setVisibility(View.VISIBLE);
                searchView.setIconified(false);
                item.setVisible(false);
                break;
        }
        return true;
    }

    /**
     * Update selection state of contact in list
     *
     * @param selectedItem item's position to toggle; -2 selects the whole list, -1 clears the selection
     */
    private void updateSelection(int selectedItem) {
        switch (selectedItem) {
            case -2:
                // Adds every position of the list currently shown, skipping those already present
                // so no position is stored twice.
                int itemCount = adapter.getCount();
                for (int i = 0; i < itemCount; i++)
                    if (!selectedPositions.contains(i)) selectedPositions.add(i);
                break;
            case -1:
                selectedPositions.clear();
                break;
            default:
                // Boxing with Integer.valueOf makes remove delete the matching value; remove(int)
                // would treat the position as an index into the selection.
                if (selectedPositions.contains(selectedItem))
                    selectedPositions.remove(Integer.valueOf(selectedItem));
                else {
                    selectedPositions.add(selectedItem);
                }
                break;
        }
        boolean hasSelection = !selectedPositions.isEmpty();
        createTilesItem.setVisible(hasSelection);
        removeTilesItem.setVisible(hasSelection);
        editItem.setVisible(hasSelection);
        // Rows are redrawn so getView can colour them from the new selection.
        adapter.notifyDataSetChanged();
        //Toolbar title: number of selected contacts or the app name
        String title = hasSelection ? Integer.toString(selectedPositions.size()) :
                getResources().getString(R.string.app_name);
        toolbar.setTitle(title);
        // During a selection the navigation icon turns into a check mark; its click still arrives
        // as home, where onBackPressed clears the selection.
        toolbar.setNavigationIcon(hasSelection ? R.drawable.vector_check :
                R.drawable.vector_arrow);
    }

    /**
     * Show the tile sheet for the selected contacts
     */
    private void showTileSheet() {
        //First name for single list choice
        int position = Collections.min(selectedPositions);
        // The lowest position is the topmost selected row in the sorted list. Collections.min
        // needs a non-empty selection, which both callers provide: a tap adds its row first, and
        // the edit action is visible only while something is selected.
        String correctName = (adapter.getItem(position)).name;
        ArrayList<TileItem> items = new ArrayList<>();
        for (int i = 0; i < selectedPositions.size(); i++) {
            String uri = (adapter.getItem(selectedPositions.get(i))).photoUri;
            // Only contacts with a full-size photo URI become tile items, so the list can be
            // shorter than the selection, or empty.
            if (uri != null) {
                int id = (adapter.getItem(selectedPositions.get(i))).id;
                String name = (adapter.getItem(selectedPositions.get(i))).name;
                items.add(new TileItem(id, uri, name));
            }
        }
        Bundle b = new Bundle();
        b.putParcelableArrayList("tiles", items);
        // The sheet's small avatar is the topmost contact's thumbnail URI, which may be null.
        b.putString("miniAV", (adapter.getItem(position)).thumbnailUri);
        // With several contacts the name gets a count of the others, e.g. three selected rows give
        // the first name followed by and_more formatted with 2.
        switch (selectedPositions.size()) {
            case 1:
                b.putString("name", correctName);
                b.putBoolean("single", singleTap);
                break;
            default:
                b.putString("name", correctName
                        + getResources().getString(R.string.and_more,
                        selectedPositions.size() - 1));
                b.putBoolean("single", singleTap);
                break;
        }
        BottomSheetDialogFragment dialogFrag = new TileSheetFragment();
        dialogFrag.setArguments(b);
        dialogFrag.show(getSupportFragmentManager(), "SHEET");
    }

    /**
     * Load all contacts from contacts list, sorted by name in ascending order
     *
     * @return Array with names and their data
     */

    private ArrayList<Contact> loadContacts() {
        Uri uriContact = ContactsContract.Contacts.CONTENT_URI;
        String[] projection = {
                ContactsContract.Contacts._ID,
                ContactsContract.Contacts.NAME_RAW_CONTACT_ID,
                ContactsContract.Contacts.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI,
                ContactsContract.CommonDataKinds.Photo.PHOTO_URI,
        };

        //Search only for visible contacts unless all contacts are forced
        String select =
                forceAll ? "" :
                        "" + ContactsContract.Contacts.IN_VISIBLE_GROUP + " = '1'";
        // Rows come back sorted by display name using the locale's collation, so list positions
        // follow that order.
        Cursor cursorPeople = getContentResolver().query(uriContact, projection, select,
                null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");

        ArrayList<Contact> people = new ArrayList<>();

        // Placing the cursor before the first row lets moveToNext in the loop visit every row, the
        // first included.
        cursorPeople.moveToPosition(-1);
        while (cursorPeople.moveToNext()) {

            // Each contact's id is its name raw contact id rather than the contact _ID, and
            // updateItems matches rows on this value.
            int idColumn = cursorPeople.
                    getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NAME_RAW_CONTACT_ID),
                    nameColumn = cursorPeople.
                            getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME);
            String miniAv = cursorPeople.
                            getString(cursorPeople.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI)),
                    photoUri = cursorPeople.
                            getString(cursorPeople.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Photo.PHOTO_URI));
            // The thumbnail and photo URIs may be null for a contact without a picture; getView
            // and showTileSheet check for that.
            people.add(new Contact(
                    cursorPeople.getInt(idColumn),
                    cursorPeople.getString(nameColumn),
                    miniAv, photoUri));
        }

        cursorPeople.close();
        return people;
    }

    /**
     * Decodes the image at a URI, shrunk by a power of two so its longer side lands near size dp.
     * It runs on worker threads started by getView, so it must not touch views.
     */
    public Bitmap loadBitmap(String photoUriStr, int size) {
        Uri uri = Uri.parse(photoUriStr);
        Bitmap bitmap = null;
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            // The first pass reads only the dimensions and consumes the stream, so a new stream is
            // opened for the real decode.
            bounds.inJustDecodeBounds = true;
            bounds.inPreferredConfig = Bitmap.Config.ARGB_8888;
            BitmapFactory.decodeStream(in, null, bounds);
            in.close();
            BitmapFactory.Options options = new BitmapFactory.Options();
            int h = bounds.outHeight,
                    w = bounds.outWidth,
                    longerSide = h > w ? h : w;
            // For example, 40 dp at density 3 gives a desiredSize of 120 px.
            float desiredSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size,
                    getResources().getDisplayMetrics());
            // The ratio is floored and then rounded down to a power of two by highestOneBit, e.g.
            // a 720 px side against 120 px gives 6, then 4, decoding at 180 px; an image no larger
            // than the target keeps scale 1.
            int scale = (int) Math.floor((longerSide > desiredSize) ?
                    longerSide / desiredSize : 1.0);
            scale = Integer.highestOneBit(scale);
            options.inSampleSize = scale;
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            in = getContentResolver().openInputStream(uri);
            bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * Start tile creation or removal service for the selected contacts
     *
     * @param action 1 to create tiles, 0 to remove them
     * @param global passed to the service as the GLOBAL extra
     */


    public void startTileService(int action, boolean global) {
        // The selection is turned into contacts again on each call and kept in a field, so the
        // contacts receiver can find these same contacts after a reload.
        selectedContacts.clear();
        for (int i : selectedPositions) selectedContacts.add(adapter.getItem(i));
        Intent i = new Intent();
        switch (action) {
            case 0:
                i.setClass(this, ServiceRemoveTiles.class);
                break;
            case 1:
                i.setClass(this, ServiceCreateTiles.class);
                break;
        }
        // The contacts travel to the service as a parcelable list under the contactsList extra.
        i.putExtra("GLOBAL", global);
        i.putParcelableArrayListExtra("contactsList", selectedContacts);
        startService(i);
    }

    @Override
    public void onBackPressed() {
        // Back first clears an active selection and leaves the activity only when nothing is
        // selected.
        if (!selectedPositions.isEmpty())
            updateSelection(-1);
        else super.onBackPressed();
    }

    //Custom list adapter
    public class ContactAdapter extends ArrayAdapter<Contact> {
        /**
         * Background colour for avatars of contacts without a thumbnail.
         */
        private int emptyColor;

        /**
         * The same list instance given to ArrayAdapter, so edits made through it change what
         * getItem and getCount return.
         */
        ArrayList<Contact> items;

        public ContactAdapter(Context context, ArrayList<Contact> contacts) {

            super(context, R.layout.item_list_contacts, contacts);
            items = contacts;
            emptyColor = ContextCompat.getColor(context, R.color.color_empty_bg);
        }

        /**
         * Replaces the contents rather than the reference, keeping ArrayAdapter and items on one
         * list; the argument must not be this list itself, or clear would empty it before the
         * copy.
         */
        public void setItems(ArrayList<Contact> contacts) {
            items.clear();
            items.addAll(contacts);
            notifyDataSetChanged();
        }

        /**
         * Replaces each row whose id matches an incoming contact, keeping positions and unmatched
         * rows; incoming contacts not in the list are ignored.
         */
        public void updateItems(ArrayList<Contact> contacts) {
            for (Contact contact : contacts)
                for (int i = 0; i < items.size(); i++)
                    if (contact.id == items.get(i).id)
                        items.set(i, contact);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final Contact contact = getItem(position);

            // Selection is read from the activity's selectedPositions, so each row follows
            // updateSelection rather than the ListView's check state.
            final boolean isSelected = selectedPositions.contains(position);

            ViewHolder rowHolder;

            // Views are inflated only for new rows; recycled rows reuse the ViewHolder stored in
            // their tag.
            if (convertView == null) {

                rowHolder = new ViewHolder();

                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_list_contacts, parent, false);

                rowHolder.row = (FrameLayout) convertView.findViewById(R.id.ilc_row);
                rowHolder.checkedText = (CheckedTextView) convertView.findViewById(R.id.ilc_checked_text);
                rowHolder.avatar = (ImageView) convertView.findViewById(R.id.ilc_avatar_circle);
                // The oval outline together with setClipToOutline crops the avatar to a circle as
                // wide as the icl_avatar_size dimension.
                rowHolder.avatar.setOutlineProvider(new ViewOutlineProvider() {
                    @Override
                    public void getOutline(View view, Outline outline) {
                        int diameter = getResources().getDimensionPixelSize(R.dimen.icl_avatar_size);
                        outline.setOval(0, 0, diameter, diameter);
                    }
                });
                rowHolder.avatar.setClipToOutline(true);
                rowHolder.avatarRect = (ImageView) convertView.findViewById(R.id.ilc_avatar_rect);
                convertView.setTag(rowHolder);
            } else
                rowHolder = (ViewHolder) convertView.getTag();

            rowHolder.checkedText.setText(contact.name);
            rowHolder.checkedText.setChecked(isSelected);
            // Unselected rows are transparent, so they show the list behind them.
            rowHolder.row.setBackgroundColor(isSelected ?
                    ContextCompat.getColor(getApplicationContext(), R.color.color_checked_row) : Color.TRANSPARENT);


            // The row's latest contact, so that a thumbnail decoded for an earlier one is dropped.
            rowHolder.avatar.setTag(contact);
            // Each bind with a thumbnail starts its own thread to decode a 40 dp bitmap, then
            // posts the result to the UI thread, where views may be changed.
            if (contact.thumbnailUri != null) {
                final ViewHolder finalRowHolder = rowHolder;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final Bitmap bitMap = loadBitmap(contact.thumbnailUri, 40);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The test is by reference, so a contact object swapped in by
                                // updateItems also makes an older pending decode drop its result.
                                if (finalRowHolder.avatar.getTag() != contact) {
                                    return;
                                }
                                finalRowHolder.avatar.setImageBitmap(bitMap);
                                finalRowHolder.avatarRect.setImageBitmap(bitMap);
                            }
                        });
                    }
                }).start();

            } else {
                // Because the tag already names this contact, a decode still running for the row's
                // previous contact cannot overwrite these placeholders.
                rowHolder.avatar.setBackgroundColor(emptyColor);
                rowHolder.avatar.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.vector_empty_av_circle));
                rowHolder.avatarRect.setBackgroundColor(emptyColor);
                rowHolder.avatarRect.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.vector_empty_av_rectangle));
            }

            return convertView;
        }

        private class ViewHolder {

            FrameLayout row;
            CheckedTextView checkedText;
            ImageView avatar, avatarRect;

        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The receiver is registered only between onResume and onPause, so updates broadcast while
        // the activity is paused do not reach it.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(contactsReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(contactsReceiver, new
                IntentFilter("CONTACTS_UPDATED"));
    }
}
