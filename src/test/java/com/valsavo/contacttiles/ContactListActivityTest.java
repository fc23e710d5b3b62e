/*
 * Drives ContactListActivity under Robolectric, always opening it the way the main screen does:
 * clicking its Contacts row, then building the activity from the Intent that click started. Each
 * test acts through the adapter, the toolbar menu and the list's click listeners. It idles the
 * main looper so posted work, such as sheet transactions and thumbnail results, lands before
 * checking. setUp leaves three visible contacts where only Ann has a photo, so positions 0, 1 and
 * 2 mean Ann, Bob and Cid throughout.
 */
package com.valsavo.contacttiles;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valsavo.contacttiles.TileFactory.ServiceCreateTiles;
import com.valsavo.contacttiles.TileFactory.ServiceRemoveTiles;
import com.valsavo.contacttiles.TileFactory.ServiceSaveTiles;
import com.valsavo.contacttiles.TileFactory.TileItem;
import com.valsavo.contacttilesplus.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContactListActivityTest {

    /**
     * Raw contact ids returned by TestSupport.addContact, used to find the saved file, the photo
     * bytes and the service payload for a given person.
     */
    long ann, bob, cid;

    @Before
    public void setUp() throws IOException {
        // Starts from an empty provider; noContactsShowsTheEmptyView calls this again and then
        // expects the empty view.
        TestSupport.contacts();
        // Added as Cid, Ann, Bob, so the list's order (Ann, Bob, Cid) differs from insertion order
        // and shows the list sorts by name.
        cid = TestSupport.addContact("Cid", true);
        ann = TestSupport.addContact("Ann", true);
        bob = TestSupport.addContact("Bob", true);
        setPhoto(ann);
    }

    @Test
    public void listShowsVisibleContactsByNameWithThumbnailsAndForceShowsHiddenOnes() throws Exception {
        // The false flag makes Dan hidden, so the first list leaves him out and only pref_force
        // brings him in.
        TestSupport.addContact("Dan", false);
        MainActivity main = TestSupport.startMain(true);
        ContactListActivity list = openList(main);
        assertEquals(Arrays.asList("Ann", "Bob", "Cid"), names(list));
        // Ann's row shows her 30-pixel-wide photo from setPhoto, while Bob, who has none, keeps
        // the placeholder resource.
        assertEquals(30, ((BitmapDrawable) avatar(list, 0).getDrawable()).getBitmap().getWidth());
        assertEquals(R.drawable.vector_empty_av_circle,
                shadowOf(avatar(list, 1).getDrawable()).getCreatedFromResId());
        // A row handed on to Bob while Ann's thumbnail still decodes keeps Bob's placeholder.
        View row = list.adapter.getView(0, null, list.contactList);
        // Reuses Ann's row view for Bob. avatar(list, 0) then waits for Ann's thumbnail to finish,
        // and the reused view must still hold Bob's placeholder, not Ann's late bitmap.
        list.adapter.getView(1, row, list.contactList);
        avatar(list, 0);
        assertEquals(R.drawable.vector_empty_av_circle, shadowOf(((ImageView)
                row.findViewById(R.id.ilc_avatar_circle)).getDrawable()).getCreatedFromResId());

        TestSupport.click(main, "pref_force");
        assertEquals(Arrays.asList("Ann", "Bob", "Cid", "Dan"), names(openList(main)));
    }

    @Test
    public void searchFiltersIgnoringCaseAndClosingBringsEveryoneBack() {
        ContactListActivity list = openList(TestSupport.startMain(true));
        list.toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        assertEquals(View.VISIBLE, list.searchView.getVisibility());
        // The uppercase "BO" still matches "Bob", so the filter ignores case.
        list.searchView.setQuery("BO", false);
        assertEquals(Arrays.asList("Bob"), names(list));

        View close = list.searchView.findViewById(android.support.v7.appcompat.R.id.search_close_btn);
        close.performClick(); // clears the query
        close.performClick(); // closes the search
        assertEquals(Arrays.asList("Ann", "Bob", "Cid"), names(list));
        assertEquals(View.GONE, list.searchView.getVisibility());
        // Closing the search hides the search view and shows the search menu item again.
        assertTrue(list.searchItem.isVisible());
    }

    @Test
    public void longPressStartsSelectionTapsToggleSelectAllAndBackClearsFirst() {
        ContactListActivity list = openList(TestSupport.startMain(true));
        assertFalse(list.editItem.isVisible());
        // A long press on Bob starts the selection at one, and the tap on Cid adds a second. So
        // the title shows the count "2" and the selection items appear.
        longPress(list, 1);
        tap(list, 2);
        assertEquals("2", list.toolbar.getTitle().toString());
        assertTrue(list.editItem.isVisible() && list.createTilesItem.isVisible() && list.removeTilesItem.isVisible());
        // Tapping a selected row deselects it, so 2 becomes 1; select all then takes all three.
        tap(list, 1);
        assertEquals("1", list.toolbar.getTitle().toString());
        list.toolbar.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals("3", list.toolbar.getTitle().toString());

        // The first Back only clears the selection and restores the app name as title; the second
        // Back finishes the activity.
        list.onBackPressed();
        assertEquals(list.getString(R.string.app_name), list.toolbar.getTitle().toString());
        assertFalse(list.editItem.isVisible() || list.createTilesItem.isVisible() || list.removeTilesItem.isVisible());
        assertFalse(list.isFinishing());
        list.onBackPressed();
        assertTrue(list.isFinishing());
    }

    @Test
    public void createAndRemoveForTheSelectionUpdateTheirRows() {
        ContactListActivity list = openList(TestSupport.startMain(true));
        longPress(list, 1);
        tap(list, 2);
        // The create action sends the selected Bob and Cid to ServiceCreateTiles as
        // "contactsList". The selection stays, so the remove action below acts on the same two
        // rows.
        list.toolbar.getMenu().performIdentifierAction(R.id.action_create_tiles, 0);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(ServiceCreateTiles.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.<Contact>getParcelableArrayListExtra("contactsList").size());
        TestSupport.runStartedServices();
        assertNotNull(list.adapter.getItem(1).thumbnailUri);
        assertNotNull(list.adapter.getItem(2).thumbnailUri);
        assertNotNull(TestSupport.photoBytes(cid));

        list.toolbar.getMenu().performIdentifierAction(R.id.action_remove_tiles, 0);
        TestSupport.runStartedServices();
        assertNull(list.adapter.getItem(1).thumbnailUri);
        assertNull(list.adapter.getItem(2).thumbnailUri);
        // Remove clears only the listed rows; Ann, who was not selected, keeps her thumbnail.
        assertNotNull(list.adapter.getItem(0).thumbnailUri);
    }

    @Test
    public void sheetShowsTheContactsAndCreatesRemovesAndSavesTheirTiles() {
        final List<String> broadcasts = new ArrayList<>();
        // Records every "TILES_SAVED" broadcast sent through the local broadcast manager, so the
        // test can check that Save announces exactly once.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        broadcasts.add(intent.getAction());
                    }
                }, new IntentFilter("TILES_SAVED"));
        ContactListActivity list = openList(TestSupport.startMain(true));

        // Several through the edit item: Save takes only those with a photo.
        list.toolbar.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        list.toolbar.getMenu().performIdentifierAction(R.id.action_edit_selection, 0);
        Dialog sheet = sheet(list);
        assertEquals("Ann and 2 more", ((TextView) sheet.findViewById(R.id.sheet_name)).getText().toString());
        assertEquals(30, ((BitmapDrawable) ((ImageView) sheet.findViewById(R.id.sheet_avatar)).getDrawable()).getBitmap().getWidth());
        sheet.findViewById(R.id.sheet_save).performClick();
        Intent save = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
        assertEquals(ServiceSaveTiles.class.getName(), save.getComponent().getClassName());
        ArrayList<TileItem> tiles = save.getParcelableArrayListExtra("tilesList");
        // Of Ann, Bob and Cid, only Ann has a photo, so a single tile goes to the save service and
        // ends up as <id>_Ann.png under ContactTiles/Tiles.
        assertEquals(1, tiles.size());
        TestSupport.runStartedServices();
        assertTrue(new File(Environment.getExternalStorageDirectory(), "ContactTiles/Tiles/" + ann + "_Ann.png").isFile());
        assertEquals(Arrays.asList("TILES_SAVED"), broadcasts);
        // Saving from a multi-contact sheet leaves the selection of three in place.
        assertEquals("3", list.toolbar.getTitle().toString());

        list.toolbar.getMenu().performIdentifierAction(R.id.action_edit_selection, 0);
        // Create from the sheet sends all three selected contacts, whether or not they have a
        // photo.
        sheet(list).findViewById(R.id.sheet_create).performClick();
        Intent create = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceCreateTiles.class.getName(), create.getComponent().getClassName());
        assertEquals(3, create.<Contact>getParcelableArrayListExtra("contactsList").size());

        // A single tap: that contact's sheet; closing it clears the selection, the list stays.
        list.onBackPressed();
        tap(list, 1);
        sheet = sheet(list);
        assertEquals("Bob", ((TextView) sheet.findViewById(R.id.sheet_name)).getText().toString());
        assertEquals(R.drawable.vector_empty_av_circle, shadowOf(((ImageView) sheet.findViewById(R.id.sheet_avatar)).getDrawable()).getCreatedFromResId());
        sheet.findViewById(R.id.sheet_remove).performClick();
        // Lets the dismiss, and the Back that its onDismiss triggers, run before the service and
        // the selection are checked.
        ShadowLooper.idleMainLooper();
        Intent remove = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceRemoveTiles.class.getName(), remove.getComponent().getClassName());
        // The remove payload is Bob alone. Afterwards the sheet is gone, the selection is empty
        // and the activity is still open.
        assertEquals((int) bob, remove.<Contact>getParcelableArrayListExtra("contactsList").get(0).id);
        assertNull(list.getSupportFragmentManager().findFragmentByTag("SHEET"));
        assertTrue(list.selectedPositions.isEmpty());
        assertFalse(list.isFinishing());
    }

    @Test
    public void cancellingASheetClearsOnlyASingleTapSelection() {
        ContactListActivity list = openList(TestSupport.startMain(true));
        // A single tap opens a sheet with a one-row selection; cancelling it clears that row
        // without finishing the list.
        tap(list, 0);
        sheet(list).cancel();
        ShadowLooper.idleMainLooper();
        assertTrue(list.selectedPositions.isEmpty());
        assertFalse(list.isFinishing());

        // A long-press selection opened through the edit item is not single, so cancelling its
        // sheet keeps the one selected row.
        longPress(list, 0);
        list.toolbar.getMenu().performIdentifierAction(R.id.action_edit_selection, 0);
        sheet(list).cancel();
        ShadowLooper.idleMainLooper();
        assertEquals(1, list.selectedPositions.size());
    }

    @Test
    public void selectAllUnderAFilterSelectsOnlyTheMatches() {
        ContactListActivity list = openList(TestSupport.startMain(true));
        list.toolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
        // Only "Cid" contains an "i", so select all under this filter counts one.
        list.searchView.setQuery("i", false);
        list.toolbar.getMenu().performIdentifierAction(R.id.action_select_all, 0);
        assertEquals("1", list.toolbar.getTitle().toString());
    }

    @Test
    public void noContactsShowsTheEmptyView() {
        TestSupport.contacts();
        ContactListActivity list = openList(TestSupport.startMain(true));
        assertEquals(View.VISIBLE, list.findViewById(R.id.emptyView).getVisibility());
    }

    /** The Contacts row of the main screen, then the activity it starts, with its menu made. */
    private static ContactListActivity openList(MainActivity main) {
        TestSupport.click(main, "pref_contacts_list");
        // Uses the Intent the row click started, so the activity receives whatever extras
        // MainActivity puts on it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ContactListActivity list = Robolectric.buildActivity(ContactListActivity.class, intent).setup().get();
        list.openOptionsMenu();
        ShadowLooper.idleMainLooper();
        return list;
    }

    private static List<String> names(ContactListActivity list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.adapter.getCount(); i++) names.add(list.adapter.getItem(i).name);
        return names;
    }

    /** The row's round avatar once its thumbnail thread has finished. */
    private static ImageView avatar(ContactListActivity list, int position) {
        ImageView avatar = (ImageView) list.adapter.getView(position, null, list.contactList)
                .findViewById(R.id.ilc_avatar_circle);
        // Polls up to 50 times, 100 ms apart (about 5 s), idling the main looper each round so the
        // thumbnail thread's result can land. It returns the view even if no drawable arrived.
        for (int i = 0; i < 50 && avatar.getDrawable() == null; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
        return avatar;
    }

    private static void tap(ContactListActivity list, int position) {
        // Passes a null view to the list's item-click handling; idling afterwards lets any sheet
        // the tap opens commit.
        list.contactList.performItemClick(null, position, list.adapter.getItemId(position));
        ShadowLooper.idleMainLooper();
    }

    private static void longPress(ContactListActivity list, int position) {
        // Calls the long-click listener directly instead of simulating a touch.
        list.contactList.getOnItemLongClickListener().onItemLongClick(list.contactList, null,
                position, list.adapter.getItemId(position));
    }

    private static Dialog sheet(ContactListActivity list) {
        // Idles first so a pending transaction adding the "SHEET" fragment has run; otherwise
        // findFragmentByTag would return null.
        ShadowLooper.idleMainLooper();
        return ((DialogFragment) list.getSupportFragmentManager().findFragmentByTag("SHEET")).getDialog();
    }

    /** A 30x20 PNG as the contact's photo. */
    private static void setPhoto(long rawContactId) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // Encoded with javax.imageio on the JVM, then stored as the Photo data row of that raw
        // contact. Its width of 30 is what the avatar and sheet checks look for.
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_ARGB), "png", png);
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
        values.put(ContactsContract.Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
        values.put(Photo.PHOTO, png.toByteArray());
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }
}
