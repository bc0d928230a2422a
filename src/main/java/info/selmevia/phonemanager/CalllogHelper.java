/*
 * Resolves a display name for a call-log number. A non-null cached name is returned as it is.
 * Otherwise the contacts provider is queried by phone number, but only when the contact-read
 * permission is granted.
 */
package info.selmevia.phonemanager;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;

public class CalllogHelper {

    // looks up the contact name for a number when no cached name is given
    public static String getContactName(Context context, String cachedName, String phoneNumber) {
        // An empty cached name is also returned as it is; only null leads to a lookup.
        if (cachedName != null) {
            return cachedName;
        }

        try {
            // Returns an empty string, not null, when permission is missing or no contact matches.
            // A null or empty number skips the lookup and returns the null cachedName.
            if (cachedName == null && phoneNumber != null && !phoneNumber.equals("")) {
                String name = "";
                boolean success = PermissionUtil.hasPermissions(context, MainActivity.CALL_LOG_READ_CONTACT_PERMISSION);
                if (success) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
                        ContentResolver contentResolver = context.getContentResolver();
                        // Uri.encode escapes characters such as + and # so the number stays one
                        // path segment of the filter URI.
                        Uri lookupUri = Uri.withAppendedPath(
                                ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                Uri.encode(phoneNumber));
                        String[] projection = new String[] {
                                ContactsContract.Data.DISPLAY_NAME
                        };

                        Cursor cursor = contentResolver.query(lookupUri,
                                projection, null, null, null);
                        if (cursor != null) {
                            // Only the first matching contact's display name is used.
                            if (cursor.moveToFirst()) {
                                name = cursor.getString(0);
                            }
                            cursor.close();
                        }
                    }
                }
                return name;
            }
        } catch (Exception e) {
            // Query failures such as a SecurityException fall through and return the null
            // cachedName.
            e.printStackTrace();
        }

        return cachedName;
    }
}
