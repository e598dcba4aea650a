/*
 * Tests the Main.Settings preference screen built from the settings file. It covers the row
 * classes and their defaults, the link between stocking names and the stocking count, and choices
 * locked by offers. It also covers image picking through a content provider, the about-offers
 * dialog and the offer refresh row. Each test resets shared state and reads the default
 * SharedPreferences from PreferencesFactory. The open helper builds the activity and settles
 * posted work, and most tests then close the about-offers dialog shown with the screen. Native
 * graphics mode lets Robolectric really encode and decode bitmaps for the image test.
 */
package com.zalridex.apps.christmas;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.widget.CheckBox;
import android.widget.ListView;

import com.zalridex.ResourceIds;
import com.zalridex.TestSupport;
import com.zalridex.activity.offer.OfferList;
import com.zalridex.billing.ItemRegistry;
import com.zalridex.billing.PurchaseWorker;
import com.zalridex.billing.standin.AppStore;
import com.zalridex.preferences.PreferencesFactory;
import com.zalridex.wallpaper.offer.ActivityIntentPreference;
import com.zalridex.wallpaper.offer.EditDelegatePreference;
import com.zalridex.wallpaper.offer.ListDelegatePreference;
import com.zalridex.wallpaper.offer.OfferPreference;
import com.zalridex.wallpaper.offer.OfferRefreshPreference;
import com.zalridex.wallpaper.offer.ToggleDelegatePreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreenTest
{
    /**
     * The default preferences, which tests read directly to check the values the screen stores.
     */
    private SharedPreferences preferences;

    @Before
    public void setUp() throws Exception
    {
        TestSupport.reset();
        preferences = PreferencesFactory.getDefaultPreferences(RuntimeEnvironment.getApplication());
    }

    private Main.Settings open() throws Exception
    {
        // setup brings the activity to resumed and visible. TestSupport.settle is then called so
        // the screen's posted work has run before anything is inspected.
        final ActivityController<Main.Settings> controller = Robolectric.buildActivity(Main.Settings.class).setup();
        TestSupport.settle();
        return controller.get();
    }

    /**
     * Dismisses the latest dialog if it is still showing. The null check covers screens that
     * showed no dialog, such as after "show again" was unchecked.
     */
    private void closeDialog()
    {
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    @Test
    public void showsTheRowsOfTheSettingsFileWithTheirDefaults() throws Exception
    {
        final Main.Settings settings = open();

        // In these keys the prefix matches the row class: modelswap for a list, modeltoggle for a
        // checkbox, texturefont for text, filechooser for an image picker and offer for an offer
        // row.
        assertTrue(settings.findPreferenceByKey("modelswap_number_of_stockings") instanceof ListDelegatePreference);
        assertTrue(settings.findPreferenceByKey("modeltoggle_mailbox") instanceof ToggleDelegatePreference);
        assertTrue(settings.findPreferenceByKey("texturefont_stocking_#5") instanceof EditDelegatePreference);
        assertTrue(settings.findPreferenceByKey("filechooser_texture_snow_globe-128x128") instanceof ActivityIntentPreference);
        assertTrue(settings.findPreferenceByKey("offer_toy_train") instanceof OfferPreference);
        // Defaults are already in preferences after the screen opens, with no user action needed.
        assertEquals("3 Stockings", preferences.getString("modelswap_number_of_stockings", null));
        assertTrue(preferences.getBoolean("modeltoggle_mailbox", false));
        assertEquals("Noel", preferences.getString("texturefont_stocking_#1", null));
    }

    @Test
    public void aNamedStockingRaisesTheStockingCount() throws Exception
    {
        final Main.Settings settings = open();
        closeDialog();
        final EditTextPreference fifth = (EditTextPreference) settings.findPreferenceByKey("texturefont_stocking_#5");
        final ListPreference count = (ListPreference) settings.findPreferenceByKey("modelswap_number_of_stockings");

        // An empty fifth name leaves the count at its default of 3. A non-empty one raises it to
        // 5, and the raised value is stored in preferences too.
        fifth.setText("");
        assertEquals("3 Stockings", count.getValue());
        fifth.setText("Rudolph");
        assertEquals("5 Stockings", count.getValue());
        assertEquals("5 Stockings", preferences.getString("modelswap_number_of_stockings", null));

        // The count is raised but not lowered: with 6 chosen, naming the fifth stocking keeps 6.
        count.setValue("6 Stockings");
        fifth.setText("Comet");
        assertEquals("6 Stockings", count.getValue());

        // a text that belongs to a choice sets that choice when it is off
        ((ListPreference) settings.findPreferenceByKey("modelswap_table_object")).setValue("None");
        ((EditTextPreference) settings.findPreferenceByKey("texturefont_mug_and_snow_globe")).setText("Hi");
        assertEquals("Snow Globe", preferences.getString("modelswap_table_object", null));
        ((CheckBoxPreference) settings.findPreferenceByKey("modeltoggle_mailbox")).setChecked(false);
        ((EditTextPreference) settings.findPreferenceByKey("texturefont_mailbox_name")).setText("Elves");
        // The same rule holds for a checkbox: naming the mailbox turns modeltoggle_mailbox back
        // on.
        assertTrue(preferences.getBoolean("modeltoggle_mailbox", false));
    }

    /**
     * Reports whether one choice of a list row can be picked. It opens the row's dialog, asks the
     * dialog list's adapter for that choice's row view and enabled state, then dismisses the
     * dialog so the next call can open it again.
     */
    private static boolean choiceEnabled(final Main.Settings settings, final String key, final String choice)
    {
        final ListDelegatePreference list = (ListDelegatePreference) settings.findPreferenceByKey(key);
        // showDialog is protected on DialogPreference, so ReflectionHelpers calls it with a null
        // saved-state Bundle.
        ReflectionHelpers.callInstanceMethod(list, "showDialog", ReflectionHelpers.ClassParameter.from(Bundle.class, null));
        final ListView view = ((AlertDialog) list.getDialog()).getListView();
        // findIndexOfValue maps the choice text to its position in the list. The row view's
        // enabled flag is what makes the choice look greyed.
        final boolean enabled = view.getAdapter().getView(list.findIndexOfValue(choice), null, view).isEnabled();
        // a greyed choice can't be picked either
        assertEquals(enabled, view.getAdapter().isEnabled(list.findIndexOfValue(choice)));
        list.getDialog().dismiss();
        return enabled;
    }

    @Test
    public void aChoiceLockedByAnOfferOpensOnceTheOfferIsOwned() throws Exception
    {
        // The controller is built by hand rather than through open, so this first screen can be
        // destroyed before the second one opens.
        final ActivityController<Main.Settings> first = Robolectric.buildActivity(Main.Settings.class).setup();
        TestSupport.settle();
        closeDialog();
        // Before buying, the Interactive Train choice is locked while the plain Toy Train choice
        // stays open.
        assertFalse(choiceEnabled(first.get(), "modelswap_toy_train", "Interactive Train"));
        assertTrue(choiceEnabled(first.get(), "modelswap_toy_train", "Toy Train"));
        first.pause().stop().destroy();

        // The offer is marked bought in AppStore and a new screen is opened. The test then waits
        // for the registry to report the offer active before checking the choice.
        AppStore.INSTANCE.markBought("offer_toy_train");
        final Main.Settings settings = open();
        TestSupport.waitFor(() -> ItemRegistry.INSTANCE.isActive("offer_toy_train"));
        assertTrue(choiceEnabled(settings, "modelswap_toy_train", "Interactive Train"));
        // A choice tied to a different offer that was not bought stays locked.
        assertFalse(choiceEnabled(settings, "modelswap_corner_setting", "Interactive TV"));
    }

    /** Serves one picked image. */
    public static final class ImageProvider extends ContentProvider
    {
        /**
         * The file to serve. It is set by the test before the provider is registered, and it is
         * static because Robolectric creates the provider instance itself.
         */
        static File image;

        @Override public boolean onCreate() { return true; }
        /**
         * Opens the same file read-only for every uri; the uri path is not looked at.
         */
        @Override public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws java.io.FileNotFoundException
        {
            return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * The other operations return null or 0, so the provider does nothing but serve the file
         * and its type.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        /**
         * Reports PNG for any uri, matching the file the test writes.
         */
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aPickedImageIsStoredAtTheSizeItsKeyNames() throws Exception
    {
        // A 300x200 PNG filled with one colour. The 128x128 checked at the end therefore shows the
        // image was resized from a non-square source.
        ImageProvider.image = File.createTempFile("picked", ".png");
        final Bitmap picked = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        picked.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(ImageProvider.image))
        {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registers the provider under the authority that the picked content uri below uses.
        Robolectric.setupContentProvider(ImageProvider.class, "com.zalridex.test.images");

        final Main.Settings settings = open();
        closeDialog();
        final String key = "filechooser_texture_snow_globe-128x128";
        final Preference row = settings.findPreferenceByKey(key);
        // Preference.onClick is protected, so it is called by reflection. It must start an
        // ACTION_GET_CONTENT pick for a result.
        ReflectionHelpers.callInstanceMethod(row, "onClick");
        final ShadowActivity.IntentForResult pick = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());

        // Returning the provider's content uri as the pick result makes the screen read the image.
        // waitFor is given the stored key as the end condition.
        shadowOf(settings).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.zalridex.test.images/picked.png")));
        TestSupport.waitFor(() -> preferences.contains(key));

        // The stored value is a file name in the app's files directory. Decoding that file shows
        // the 128x128 suffix of the key set the stored size.
        final String name = preferences.getString(key, null);
        final Bitmap stored = BitmapFactory.decodeFile(settings.getFileStreamPath(name).getPath());
        assertEquals(128, stored.getWidth());
        assertEquals(128, stored.getHeight());
    }

    @Test
    public void theAboutOffersDialogShowsUntilItIsUncheckedAndOpensEveryOffer() throws Exception
    {
        final Main.Settings settings = open();
        // On a first open with fresh preferences, the about-offers dialog is already showing.
        final AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());

        // The positive button must start OfferList with three offer ids under the OFFER_IDS extra.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        final Intent offers = shadowOf(settings).getNextStartedActivity();
        assertEquals(OfferList.class.getName(), offers.getComponent().getClassName());
        final ArrayList<String> ids = offers.getStringArrayListExtra("com.zalridex.intent.extra.OFFER_IDS");
        assertEquals(3, ids.size());
        assertTrue(ids.contains("offer_interactive_tv"));

        // dismissed with "show again" checked, it shows again
        dialog.dismiss();
        TestSupport.settle();
        // The show-again box starts checked, so a plain dismiss keeps key_show_about_offers true.
        assertTrue(preferences.getBoolean("key_show_about_offers", false));
        // The latest dialog is kept before opening again, so a different latest dialog afterwards
        // proves a new one was shown.
        final AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
        open();
        final AlertDialog third = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(second, third);
        ((CheckBox) third.findViewById(ResourceIds.Id.about_offers_show_again)).setChecked(false);
        third.dismiss();
        TestSupport.settle();
        assertFalse(preferences.getBoolean("key_show_about_offers", true));

        open();
        // With the setting false, opening again creates no dialog, so the latest dialog is still
        // the third one.
        assertSame(third, ShadowAlertDialog.getLatestAlertDialog());
    }

    /**
     * Depth-first search of the preference tree for the first OfferRefreshPreference, descending
     * into nested groups. Returns null if there is none.
     */
    private static OfferRefreshPreference findRefresh(final PreferenceGroup group)
    {
        for (int i = 0; i < group.getPreferenceCount(); i++)
        {
            final Preference preference = group.getPreference(i);
            if (preference instanceof OfferRefreshPreference) return (OfferRefreshPreference) preference;
            if (preference instanceof PreferenceGroup)
            {
                final OfferRefreshPreference found = findRefresh((PreferenceGroup) preference);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void theRefreshRowLocksTheOffersRestartsTheRegistryAndUnlocksThem() throws Exception
    {
        final Main.Settings settings = open();
        closeDialog();
        final PreferenceScreen screen = settings.getPreferenceScreen();
        final OfferRefreshPreference refresh = findRefresh(screen);
        assertNotNull(refresh);
        final Preference offer = settings.findPreferenceByKey("offer_spiral_ornaments");
        assertTrue(offer.isEnabled());
        // Kept so the test can show that refresh replaces the registry's PurchaseWorker.
        final PurchaseWorker before = ItemRegistry.INSTANCE.taskQueue;

        // refresh at once disables the offer rows and its own row and gives the registry a new
        // task queue. Both rows come back enabled when the restart ends.
        refresh.refresh();
        assertFalse(offer.isEnabled());
        assertFalse(refresh.isEnabled());
        assertNotSame(before, ItemRegistry.INSTANCE.taskQueue);

        // The refresh row's own enabled state is the end condition for the restart.
        TestSupport.waitFor(refresh::isEnabled);
        assertTrue(offer.isEnabled());
    }
}
