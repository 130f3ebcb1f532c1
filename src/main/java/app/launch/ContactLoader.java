/*
 * Reads the device contacts into memory on a background task and hands the results to the single
 * registered callback. inst creates one shared ContactLoader and starts loading at once. LoadTask
 * collects each contact's phone numbers and emails with queries per contact, then builds a
 * name-sorted list and a list of contacts whose first number passes isKoreanMobilePhoneNumber;
 * both lists are regrouped by makeKoreanStyleList. state goes from NotStart to MakingList to Done.
 * The task and the loader share the collections, errorMessage and state. loadListAsync hands over
 * cached results when Done, restarts when reload is set, and otherwise waits.
 */
package app.launch;

import android.app.Application;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Locale;

public class ContactLoader {

    /**
     * Internal signal from LoadTask to the loader; it carries no data because the results are in
     * the loader's fields.
     */
    public interface CompleteCallback {
        void onLoadComplete();
    }

    /**
     * The collections are passed by reference, not copied. A later load clears them in place
     * before refilling them.
     */
    public interface LoadCallback
    {
        void onError(String reason);
        void onLoadComplete(Hashtable<String, Contact> contactsById, ArrayList<Contact> contacts, ArrayList<Contact> mobileContacts);
    }

    public enum LoadState
    {
        NotStart, MakingList, Done
    }

    /**
     * As an inner class, each Contact belongs to a ContactLoader instance. phoneNumber and email
     * hold the first entry of their lists, or null when the list is empty.
     */
    public class Contact {
        public String id;
        public String name;
        public ArrayList<String> phoneNumbers;
        public ArrayList<String> emails;
        public String phoneNumber;
        public String email;
        public String group;

        public Contact()
        {
            phoneNumbers = new ArrayList<>();
            emails = new ArrayList<>();
        }
    }

    /**
     * doInBackground always returns null; output goes through the enclosing loader's fields, and
     * onPostExecute reports completion on the main thread.
     */
    public class LoadTask extends AsyncTask<Long, Long, Long> {

        public Application app = null;
        public CompleteCallback listener = null;

        private String digitsOnly(String str) {
            // Keeps ASCII digits only; for example "+1 (555) 0100" becomes "15550100".
            return str.replaceAll("[^0-9]", "");
        }

        private boolean parseBoolean(String s) {
            // s must be non-null. "1" and "true" in any case count as true; anything else, such as
            // "0", counts as false.
            s=s.trim().toLowerCase();
            return Boolean.parseBoolean(s) || s.equalsIgnoreCase("1");
        }

        @Override
        public Long doInBackground(Long... param) {
            // With no Application nothing is read, the collections keep their previous contents,
            // and completion is still reported.
            if (app == null) {
                return null;
            }

            // Clearing first makes a reload start from empty. contactsById is keyed by contact id,
            // so each id appears once.
            errorMessage = "";
            contactsById.clear();
            contacts.clear();
            mobileContacts.clear();
            boolean iscomplete = true;
            Cursor cur = null, pCur = null, eCur = null;
            try {
                cur = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
                if (cur != null) {
                    // Cancellation is checked once per contact, so a cancelled task keeps the
                    // contacts read so far.
                    while (cur.moveToNext() && !isCancelled()) {
                        Contact contact = new Contact();
                        contact.id = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                        contact.name = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
                        String has_number = cur.getString(cur.getColumnIndexOrThrow(ContactsContract.Contacts.HAS_PHONE_NUMBER));

                        if (parseBoolean(has_number)) {
                            // Runs one extra query for each contact that reports a phone number.
                            // pCur is reassigned for each contact, so finally only sees the last
                            // cursor.
                            pCur = app.getContentResolver().query(
                                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                    null,
                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + contact.id, null, null);
                            if (pCur != null) {
                                while (pCur.moveToNext()) {
                                    String phoneNumber_raw = pCur.getString(pCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER));
                                    String phoneNumber;
                                    // Below Lollipop the single-argument formatter is used; newer
                                    // releases format for the default locale's country.
                                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
                                        phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber_raw);
                                    } else {
                                        phoneNumber = PhoneNumberUtils.formatNumber(phoneNumber_raw, Locale.getDefault().getCountry());
                                    }
                                    // A number the formatter cannot format keeps its stored form.
                                    if (phoneNumber == null)
                                        phoneNumber = phoneNumber_raw;
                                    // The emergency check sees the formatted number, before
                                    // stripping, and such numbers never reach phoneNumbers.
                                    if(PhoneNumberUtils.isEmergencyNumber(phoneNumber))
                                        continue;
                                    phoneNumber = digitsOnly(phoneNumber);
                                    contact.phoneNumbers.add(phoneNumber);
                                }
                                pCur.close();
                            }
                            // The first number that survives filtering becomes phoneNumber, and
                            // that number alone decides mobile membership later.
                            if (contact.phoneNumbers.size() > 0)
                                contact.phoneNumber = contact.phoneNumbers.get(0);
                        }

                        // Emails are queried for every contact, whether or not it has a phone
                        // number.
                        eCur = app.getContentResolver()
                                .query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                        null,
                                        ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = " + contact.id,
                                        null, null);
                        if (eCur != null) {
                            while (eCur.moveToNext()) {
                                contact.emails.add(eCur.getString(eCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Email.DATA)));
                            }
                            eCur.close();
                        }
                        if (contact.emails.size() > 0)
                            contact.email = contact.emails.get(0);

                        contactsById.put(contact.id, contact);
                    }
                    cur.close();
                }
            } catch (Exception e) {
                // On any failure no lists are built, so contacts and mobileContacts stay empty,
                // while contactsById keeps the entries read before the failure.
                iscomplete = false;
                errorMessage = AppContext.makeStackTrace(e);
            } finally {
                if (cur != null) cur.close();
                if (pCur != null) pCur.close();
                if (eCur != null) eCur.close();
            }

            // The contacts come from Hashtable iteration, so their order before sorting is
            // unspecified.
            if (iscomplete && contactsById.size() > 0) {
                for (Contact contact : contactsById.values()) {
                    contacts.add(contact);
                    if (isKoreanMobilePhoneNumber(contact.phoneNumber)) {
                        mobileContacts.add(contact);
                    }
                }

                // the legacy merge sort tolerates comparators that break the sort contract
                boolean useLegacyMergeSortOK = false;
                try {
                    // If setting the property throws, neither list is sorted or regrouped, yet the
                    // load still counts as complete and the error reaches onError.
                    System.setProperty("java.util.Arrays.useLegacyMergeSort", "true");
                    useLegacyMergeSortOK = true;
                } catch (Exception e) {
                    errorMessage = AppContext.makeStackTrace(e);
                }

                if (useLegacyMergeSortOK) {
                    try
                    {
                        Collections.sort(contacts, new NameComparator());
                        Collections.sort(mobileContacts, new NameComparator());
                    }
                    catch(IllegalArgumentException e)
                    {
                        // A sort that rejects the comparator skips the regrouping and marks the
                        // load incomplete.
                        errorMessage = AppContext.makeStackTrace(e);
                        iscomplete = false;
                    }
                    if (iscomplete) {
                        // These calls replace the fields with new lists, so a caller's earlier
                        // references point to the old lists.
                        contacts = makeKoreanStyleList(contacts);
                        mobileContacts = makeKoreanStyleList(mobileContacts);
                    }

                }

            }

            return null;
        }

        @Override
        public void onPostExecute(Long aLong) {
            super.onPostExecute(aLong);
            if (this.listener != null) {
                // onPostExecute runs on the main thread, so the loader's callbacks run there too.
                this.listener.onLoadComplete();
            }
        }

        public String getErrorReason() {
            return errorMessage;
        }

        public void setApp(Application app) {
            this.app = app;
        }

        /**
         * Examples: "0101" is true by the first pattern; "010" is false because length must exceed
         * 3; "82105" is true by the second pattern; "8220" is false.
         */
        public boolean isKoreanMobilePhoneNumber(String phoneNumber) {
            if (phoneNumber != null) {
                int length = phoneNumber.length();
                String matcher ;
                if (length > 3 && (matcher = phoneNumber.substring(0, 3)).matches("01[0-9]"))
                    return true;
                return length > 4 && (matcher = phoneNumber.substring(0, 4)).matches("821[0-9]");
            }
            return false;
        }

        public void setListener(CompleteCallback listener) {
            this.listener = listener;
        }
    }

    /**
     * A null contact or a null name compares equal to anything. For example "b" against null gives
     * 0 and null against "a" gives 0, yet "b" against "a" is positive.
     */
    public class NameComparator implements Comparator<Contact> {
        @Override
        public int compare(Contact c1, Contact c2) {
            int result = 0;
            try {
                if ((c1 != null && c2 != null) && (c1.name != null && c2.name != null))
                    result = c1.name.compareTo(c2.name);
            }
            catch(Exception e ){

            }
            return result;
        }
    }

    /**
     * inst creates it on the first call and starts loading before any listener exists. Results go
     * to the listener set when the task finishes, or stay cached in the fields.
     */
    public static ContactLoader instance = null;

    public Hashtable<String, Contact> contactsById = new Hashtable<>();
    public ArrayList<Contact>contacts = new ArrayList<>();
    public ArrayList<Contact>mobileContacts = new ArrayList<>();
    public String errorMessage = "";

    public LoadState state = LoadState.NotStart;

    public LoadTask loadTask = null;

    /**
     * Only one listener is kept; each loadListAsync call replaces it.
     */
    public LoadCallback listener = null;

    public static ContactLoader inst() {

        if (instance == null) {
            instance = new ContactLoader();
            instance.startLoading();
        }
        return instance;
    }

    private void startLoading() {
        // This guard keeps a second task from starting while MakingList or after Done.
        if (this.state != LoadState.NotStart ) {
            return;
        }

        this.state = LoadState.MakingList;
        this.loadTask = new LoadTask();
        // If AppContext.getApp() is null, the task returns at once and state still becomes Done,
        // with no error.
        this.loadTask .setApp(AppContext.getApp());
        this.loadTask.setListener(new CompleteCallback() {
            @Override
            public void onLoadComplete() {
                state = LoadState.Done;
                // onLoadComplete always comes first; onError follows only when errorMessage is
                // non-empty.
                if(listener!=null) {
                    listener.onLoadComplete(contactsById,contacts,mobileContacts);
                }
                if(listener!=null && errorMessage.length()>0)
                    listener.onError(errorMessage);
            }
        });
        // An AsyncTask runs only once, which is why each start creates a new LoadTask; execute
        // must be called on the main thread.
        this.loadTask.execute();
    }

    public void loadListAsync(LoadCallback loadCallback, boolean reload)
    {
        // A null callback clears the listener and nothing else happens.
        listener = loadCallback;
        if( listener!=null)
        {
            // Reload is honoured only after a load has finished; during MakingList the call just
            // waits for the running task.
            if( reload && state == LoadState.Done ) {
                state = LoadState.NotStart;
            }

            if( state == LoadState.Done) {
                // Cached results are delivered synchronously on the calling thread.
                listener.onLoadComplete(contactsById,contacts,mobileContacts);
                if(errorMessage.length()>0)
                    listener.onError(errorMessage);
            }
            else if( state == LoadState.NotStart ) {
                startLoading();
            }
        }
    }

    /**
     * Contacts whose name starts at 0xac00 (가) or above come first and the rest, nameless ones
     * included, follow. The sorted order inside each group is kept.
     */
    public ArrayList<Contact> makeKoreanStyleList(ArrayList<Contact> source) {
        // A stable split: each group keeps the sorted order it had in source.
        ArrayList<Contact> result = new ArrayList<>();
        ArrayList<Contact> append = new ArrayList<>();

        for(Contact contact : source) {
            if(contact.name != null && contact.name.length() > 0 && contact.name.charAt(0)>= 0xac00) {
                result.add(contact);
            }
            else {
                append.add(contact);
            }
        }
        result.addAll(append);
        return result;
    }

}
