/*
 * Calls the JS bridge methods a creative uses and checks the Android side effect each one leaves:
 * the next started Intent, rows inserted into a contacts provider, a toast, a stored file, or
 * nothing when the app has switched a feature off. Every test starts from an ad that AdRig shows
 * behind the licence, so the bridge objects are the ones registered on its web view. started()
 * idles the main looper before reading the next Intent, since a bridge may post its work there.
 * Each call to started() consumes one Intent, so every action has to be paired with exactly one
 * read.
 */
package com.galvovik.advantage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Device actions a creative asks for: the Intent started, the row inserted, the file stored. */
@RunWith(RobolectricTestRunner.class)
public class DeviceActionsTest {


    /** The contacts provider of a device: keeps the rows inserted. */
    public static class Contacts extends ContentProvider {
        /**
         * Rows kept in insertion order; the assertions below index into it.
         */
        final List<ContentValues> rows = new ArrayList<>();
        @Override public boolean onCreate() { return true; }
        @Override public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Returns the given uri with the new row count appended: the first insert gets .../1
            // and the second .../2.
            return Uri.withAppendedPath(uri, String.valueOf(rows.size()));
        }
        /**
         * Every other operation does nothing and returns null or 0.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private static Intent started() {
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null when nothing was started; featureSwitchedOffByTheAppIsRefused relies on
        // that.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void pluginActionsStartTheirApps() throws Exception {
        AdRig rig = new AdRig();
        rig.showBehindLicence(AdRig.PLUGIN_PAGE);
        WebView webView = rig.ad.getAdWebView();
        AdvantagePluginJSBridge plugin = rig.plugin();

        plugin.adopenbrowser("https://example.com/landing");
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/landing", intent.getDataString());

        plugin.adappstore("com.example.app");
        assertEquals("market://details?id=com.example.app", started().getDataString());

        plugin.admaps("52.52", "13.405");
        // Two numeric arguments become "geo:lat,lng".
        assertEquals("geo:52.52,13.405", started().getDataString());

        plugin.admaps("Alexanderplatz Berlin", "undefined");
        // A non-numeric first argument with "undefined" as the second becomes a query on geo:0,0,
        // with the space percent-encoded as %20.
        assertEquals("geo:0,0?q=Alexanderplatz%20Berlin", started().getDataString());

        plugin.adsms("+4930123", "Hello");
        // SMS uses the bare "sms:" URI and carries the number and text as the address and sms_body
        // extras.
        intent = started();
        assertEquals("sms:", intent.getDataString());
        assertEquals("+4930123", intent.getStringExtra("address"));
        assertEquals("Hello", intent.getStringExtra("sms_body"));

        // "undefined" stands for arguments the creative left out. "everyday" becomes the rrule
        // FREQ=DAILY, and an end-time extra is present.
        plugin.adaddcalendar("Launch", "2030-05-01T10:00", "everyday", "2030-05-01T12:00", "undefined", "Berlin", "undefined");
        intent = started();
        assertEquals(Intent.ACTION_EDIT, intent.getAction());
        assertEquals("Launch", intent.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Berlin", intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        assertEquals("FREQ=DAILY", intent.getStringExtra("rrule"));
        assertTrue(intent.hasExtra(CalendarContract.EXTRA_EVENT_END_TIME));

        // adopenvideo is a URL command only
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                "advantage://adopenvideo?url=https%3A%2F%2Fexample.com%2Fclip.mp4"));
        // The URL parameter arrives percent-encoded and is decoded before it becomes the Intent's
        // data.
        intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/clip.mp4", intent.getDataString());
    }

    @Test
    public void pluginContactIsInsertedIntoContacts() throws Exception {
        // The permission is granted and the provider is registered under
        // ContactsContract.AUTHORITY before the rig exists, so the bridge's inserts land in
        // Contacts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        AdRig rig = new AdRig();
        rig.showBehindLicence(AdRig.PLUGIN_PAGE);
        AdvantagePluginJSBridge plugin = rig.plugin();

        plugin.adaddcontact("Ada", "Lovelace", "Engines Ltd", "+4930123", "ada@example.com");

        // Five inserts: row 0 is not checked, then name, phone, email and company in that order.
        // The display name joins first and last name with one space, as in "Ada Lovelace".
        assertEquals(5, contacts.rows.size());
        assertEquals("Ada Lovelace", contacts.rows.get(1).getAsString(ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME));
        assertEquals("+4930123", contacts.rows.get(2).getAsString(ContactsContract.CommonDataKinds.Phone.NUMBER));
        assertEquals("ada@example.com", contacts.rows.get(3).getAsString(ContactsContract.CommonDataKinds.Email.DATA));
        assertEquals("Engines Ltd", contacts.rows.get(4).getAsString(ContactsContract.CommonDataKinds.Organization.COMPANY));
        // The bridge confirms the insert with this toast text.
        assertEquals("Contact added...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mraidActionsStartTheirApps() throws Exception {
        AdRig rig = new AdRig();
        rig.showBehindLicence(AdRig.MRAID_PAGE);
        MraidPluginJSBridge mraid = rig.mraid();

        // The MRAID JSON's description goes to the event TITLE and its summary to DESCRIPTION, as
        // the assertions below check.
        mraid.createCalendarEntry("{\"description\":\"Launch\",\"summary\":\"Party\",\"location\":\"Berlin\","
                + "\"start\":\"2030-05-01T10:00+01:00\",\"end\":\"2030-05-01T12:00+01:00\"}");
        Intent intent = started();
        assertEquals(Intent.ACTION_EDIT, intent.getAction());
        assertEquals("Launch", intent.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Party", intent.getStringExtra(CalendarContract.Events.DESCRIPTION));
        assertEquals("Berlin", intent.getStringExtra(CalendarContract.Events.EVENT_LOCATION));

        // playVideo starts an ACTION_VIEW Intent on the given URL.
        mraid.playVideo("https://example.com/clip.mp4");
        intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://example.com/clip.mp4", intent.getDataString());
    }

    @Test
    public void mraidPictureIsStoredAfterYes() throws Exception {
        // The storage grant comes before the rig, so the bridge's permission check passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AdRig rig = new AdRig();
        rig.showBehindLicence(AdRig.MRAID_PAGE);
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
        rig.adServer.put("/picture.jpg", picture);
        MraidPluginJSBridge mraid = rig.mraid();

        // storePicture first shows a confirmation AlertDialog; the picture is stored only after
        // its positive button is clicked.
        mraid.storePicture(rig.adServer.url("/picture.jpg"));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The download and write happen in the background, so the test waits for one file in the
        // public Pictures directory that has reached the full length.
        rig.await(() -> pictures.listFiles().length == 1 && pictures.listFiles()[0].length() == picture.length);
        // Compares byte for byte with what the AdServer served.
        assertArrayEquals(picture, Files.readAllBytes(pictures.listFiles()[0].toPath()));
    }

    @Test
    public void featureSwitchedOffByTheAppIsRefused() throws Exception {
        AdRig rig = new AdRig();
        // Switched off before showBehindLicence, so the ad is already refusing SMS when the page
        // loads; adsms then starts no Intent at all.
        rig.ad.setPermittedAndSupportedFeature(PermittedAndSupportedFeatures.PermittedAndSupportedFeature.SMS, false);
        rig.showBehindLicence(AdRig.PLUGIN_PAGE);
        AdvantagePluginJSBridge plugin = rig.plugin();

        plugin.adsms("+4930123", "Hello");

        assertNull(started());
    }
}
