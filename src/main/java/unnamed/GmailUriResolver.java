/*
 * Finds a display name for a content Uri. A Uri whose text contains gmailAuthority is looked up in
 * that provider's joined attachment list. Any other Uri is queried through the ContentResolver for
 * its _display_name column. Any exception yields null, while a null Uri yields the text "null".
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class GmailUriResolver {
    static String gmailAuthority = "gmail-ls";
    static String attachmentsPathMarker = "/attachments/";
    static String saveDialogTag = "SaveDialog";
    static String[] displayNameProjection = new String[]{"_display_name"};
    static String[] joinedAttachmentsProjection = new String[]{"joinedAttachmentInfos"};
    static String joinedAttachmentsColumn = "joinedAttachmentInfos";
    /**
     * Used as a regular expression by split, so the pipe is escaped to match literally.
     */
    static String attachmentSeparator = "\\|";
    Context context;

    public GmailUriResolver(Context ctx) {
        context = ctx;
    }

    public String resolve(Uri uri) {
        String result = null;
        if (uri == null){
            result = "null";
        } else {
            String path = uri.toString();
            try {
                if (path.contains(gmailAuthority)) {
                    result = resolveGmailAttachment(path);
                } else {
                    result = queryDisplayName(path);
                }
            } catch (Exception ex) {
            }
        }
        return result;
    }

    /**
     * Only the first row is read; a null or empty cursor gives null.
     */
    private String queryDisplayName(String path) {
        Cursor cursor = context.getContentResolver().query(Uri.parse(path), displayNameProjection,
                null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            return cursor.getString(0);
        }
        return null;
    }

    private String resolveGmailAttachment(String path) {
        String result = null;
        Log.d("meobu", "resolveGMail: " + path);
        ContentResolver resolver = context.getContentResolver();
        String gmailLocalUri;
        String name;
        Cursor infoCursor;
        int markerIndex = path.indexOf(attachmentsPathMarker);
        if (markerIndex != -1) {
            gmailLocalUri = path.substring(0, markerIndex);
            name = path.substring(markerIndex + attachmentsPathMarker.length(), path.indexOf('/', markerIndex + attachmentsPathMarker.length() + 1));
            infoCursor = resolver.query(Uri.parse(gmailLocalUri), joinedAttachmentsProjection, null, null, null);
            if (infoCursor != null && infoCursor.moveToFirst()) {

                String rawString = infoCursor.getString(0);
                // One attachment per line, with pipe-separated fields. The first field is matched
                // against name and the second is returned, so a matching line with only one field
                // throws and resolve returns null.
                String[] attachmentDatas = rawString.split("\n");
                for (String attachmentData : attachmentDatas) {
                    String[] components = attachmentData.split(attachmentSeparator);
                    if (components[0].equals(name)) {
                        result = components[1];
                        break;
                    }
                }
            }
        }
        return result;

    }
}
