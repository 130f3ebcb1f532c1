/*
 * Checks that ContactLoader reads contacts from a content provider, formats their phone numbers,
 * attaches emails, orders the list and picks out the mobile contacts. A fake provider is
 * registered under the contacts authority. Loading is asynchronous, so the test waits until a
 * callback has added something before it asserts.
 */
package app.launch;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import testutil.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class ContactLoaderTest {
    /**
     * The device's contacts: five, three with phone numbers (one that no formatter reads) and one
     * with an email; one has no name.
     */
    public static class Contacts extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            String path = uri.getPath();
            // Phone and email queries name one contact by a selection ending in "= <id>", the form
            // this fake relies on; any other path returns the contact table.
            if (path.startsWith("/data/phones")) {
                MatrixCursor phones = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
                // Contacts 1 and 2 have dashed numbers and contact 5 has the unreadable "unknown";
                // any other id gets an empty cursor.
                if (selection.endsWith("= 1")) {
                    phones.addRow(new Object[] {"010-1234-5678"});
                } else if (selection.endsWith("= 2")) {
                    phones.addRow(new Object[] {"02-555-0100"});
                } else if (selection.endsWith("= 5")) {
                    phones.addRow(new Object[] {"unknown"});
                }
                return phones;
            }
            if (path.startsWith("/data/emails")) {
                MatrixCursor emails = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Email.DATA});
                if (selection.endsWith("= 3")) {
                    emails.addRow(new Object[] {"zoe@example.com"});
                }
                return emails;
            }
            MatrixCursor contacts = new MatrixCursor(new String[] {ContactsContract.Contacts._ID,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            // The columns are id, display name and a has-phone flag. Contact 4 has neither a phone
            // nor an email, and contact 5 has an empty name.
            contacts.addRow(new Object[] {"1", "Mina", "1"});
            contacts.addRow(new Object[] {"2", "김철수", "1"});
            contacts.addRow(new Object[] {"3", "Zoe", "0"});
            contacts.addRow(new Object[] {"4", "가영", "0"});
            contacts.addRow(new Object[] {"5", "", "1"});
            return contacts;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void loadsTheContactsWithKoreanNamesFirst() {
        // A fresh app and a null singleton make inst() build a new loader against this provider
        // instead of reusing one from an earlier test.
        Application app = TestSupport.reset();
        AppContext.setApp(app);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        ContactLoader.instance = null;

        List<String> names = new ArrayList<>();
        List<String> mobile = new ArrayList<>();
        ContactLoader.inst().loadListAsync(new ContactLoader.LoadCallback() {
            @Override
            public void onError(String reason) {
                // An error also ends the wait, and the assertion below then fails with the reason
                // shown in the list.
                names.add("error " + reason);
            }

            @Override
            public void onLoadComplete(java.util.Hashtable<String, ContactLoader.Contact> byId,
                                       ArrayList<ContactLoader.Contact> contacts, ArrayList<ContactLoader.Contact> mobileContacts) {
                for (ContactLoader.Contact contact : contacts) {
                    names.add(contact.name + " " + contact.phoneNumber + " " + contact.email);
                }
                for (ContactLoader.Contact contact : mobileContacts) {
                    mobile.add(contact.name);
                }
            }
        }, false);
        // Waits until either callback has run, because loadListAsync hands its results back
        // through the callback.
        TestSupport.waitFor(() -> !names.isEmpty());

        // Hangul names come first, then the nameless contact, then Latin names. Dashes are
        // stripped from numbers and the unreadable number becomes empty, so contact 5 prints as
        // two spaces and null. Contacts with no phone or no email show null in that place.
        assertEquals(List.of("가영 null null", "김철수 025550100 null", "  null", "Mina 01012345678 null", "Zoe null zoe@example.com"), names);
        // Only contact 1 is expected in the mobile list; contact 2's number and the unreadable one
        // are not.
        assertEquals(List.of("Mina"), mobile);
    }
}
