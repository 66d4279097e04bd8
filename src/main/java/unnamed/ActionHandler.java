/*
 * Handles the body-carrying action requests of the Wi-Fi web interface. It is the last link of a
 * chain: DownloadHandler.handleOther falls back to PageHandler.handleOther, which calls
 * handleAction for any URI that is not a page. Each action is chosen by a marker substring in the
 * URI. Passcode and folder actions read the body as text, deletes read it as a tile URL, and
 * uploads read it as raw file bytes. Every branch answers with the literal body "true" or "false".
 * Folder creation, media deletion and upload use the folder id held in getState(), which buildGrid
 * sets when a page is rendered, so they act on whichever folder was last shown.
 */
package unnamed;

import android.util.Log;

import com.jalletor.timelockphotos.SecureActivity;
import com.jalletor.timelockphotos.TimeLockApplication;
import com.jalletor.timelockphotos.TimeLockApplication.ContentRecord;
import com.jalletor.timelockphotos.TimeLockApplication.ContentEntry.ContentKind;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Locale;

import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

public class ActionHandler extends DownloadHandler
{
    public ActionHandler(AutoLockActivity activity)
    {
        super(activity);
    }

    @Override
    public void handleAction(HttpRequest request, HttpResponse response, HttpContext httpContext) throws IOException
    {
        // Matching uses contains, not equality, so a marker may sit anywhere in the URI, query
        // string included. The first matching branch in this order wins.
        String uri = request.getRequestLine().getUri();

        if (uri.contains("iStorageAction_newFolder"))
        {
            createFolder(request, response);
        }
        else if (uri.contains("iStorageAction_deleteFile"))
        {
            deleteFile(request, response);
        }
        else if (uri.contains("iStorageAction_enterPasscode"))
        {
            validatePassword(request, response);
        }
        else if (uri.contains("iStorageAction_uploadFile"))
        {
            uploadFile(request, response);
        }
        else
        {
            Log.d("WebServer", "Unsupported: " + uri);
        }
    }

    private void validatePassword(HttpRequest request, HttpResponse response) throws IOException
    {
		// Only a request with a body can carry a passcode; any other request falls through to the
		// "false" answer.
		if (request instanceof HttpEntityEnclosingRequest)
		{
			InputStream stream = ((HttpEntityEnclosingRequest)request).getEntity().getContent();
			// The whole body text is the candidate passcode and is handed to passwordMatches
			// exactly as received.
			String content = NetworkUtils.convertStreamToString(stream);
			
			if (SecureActivity.passwordMatches(this.context.getApplicationContext(), content))
			{
				StringEntity ok = new StringEntity("true");
				response.setEntity(ok);
				return;
			}
		}
		
		// The same answer is sent when there is no body and when the passcode does not match, so
		// the client cannot tell the two cases apart.
		StringEntity er = new StringEntity("false");
		response.setEntity(er);
    }

    private void createFolder(HttpRequest request, HttpResponse response) throws IOException
    {
        // Starts as "false" so that a request without a body is refused and nothing is created.
        StringEntity working = new StringEntity("false");
		TimeLockApplication app = (TimeLockApplication)this.context.getApplication();
        WifiServerActivity parent = this.context;

		if (request instanceof HttpEntityEnclosingRequest)
		{
			InputStream stream = ((HttpEntityEnclosingRequest)request).getEntity().getContent();
			String content = NetworkUtils.convertStreamToString(stream);
			
			// The body text becomes the new folder's name. Its parent is the folder last rendered
			// by buildGrid, read from getState().folderId.
			app.addFolder(content, getState().folderId, parent.getFoldersDao());
			// Reached once addFolder returns without throwing; its result is not inspected.
			working = new StringEntity("true");
		}

		response.setEntity(working);
    }
    
    private void deleteFile(HttpRequest request, HttpResponse response) throws IOException
    {
		if (!(request instanceof HttpEntityEnclosingRequest))
		{
			response.setEntity(new StringEntity("false"));
			return;
		}

		InputStream stream = ((HttpEntityEnclosingRequest)request).getEntity().getContent();
		// The body is expected to be a tile URL such as "/media/42", "/note/7" or "/memo/3", the
		// same fileUrl strings the page tiles build.
		String content = NetworkUtils.convertStreamToString(stream);
		
		TimeLockApplication app = (TimeLockApplication)this.context.getApplication();
        WifiServerActivity parent = this.context;
        StringEntity res = new StringEntity("true");
        
        // Media is tested first, so a body containing "/media/" is never treated as a note or a
        // memo.
        if (content.contains("/media/"))
        {
            // For "/media/42" parseId gives 42. A suffix that does not parse gives -1, and the
            // request then ends with "false".
            int id = this.parseId(content, "/media/");
            
            if (id >= 0)
            {
                ContentRecord record = this.findMedia(id);
                
                if (record != null)
                {
                    // Deletion passes the current folder id, even when findMedia located the
                    // record elsewhere through its fallback search from folder 0.
                    app.deleteContent(record, parent.getContentsDao(), this.getState().folderId);
                    response.setEntity(res);
                    return;
                }
            }
        }
        else if (content.contains("/note/"))
        {
            // The parsed id goes to deleteNoteById without a range check, and "true" is sent
            // whatever that call does; a failed parse passes -1.
            int id = this.parseId(content, "/note/");
            parent.getNoteStore().deleteNoteById(id);
            response.setEntity(res);
            return;
        }
        else if (content.contains("/memo/"))
        {
            int id = this.parseId(content, "/memo/");
            parent.getMemoStore().deleteVoiceMemoById(id);
            response.setEntity(res);
            return;
        }

		// Reached when no prefix matches, when the media id does not parse, or when no record has
		// that id.
		response.setEntity(new StringEntity("false"));
    }
    
    // The body is the file itself; its name comes in the query (?name=...) and picks photo or video
    private void uploadFile(HttpRequest request, HttpResponse response) throws IOException
    {
        if (!(request instanceof HttpEntityEnclosingRequest))
        {
            response.setEntity(new StringEntity("false"));
            return;
        }

        // Everything after "name=" is taken as the name. For "?name=Clip.MOV" the name becomes
        // "clip.mov", which matches the video pattern. With no name= at all, the empty name makes
        // the upload a photo.
        String uri = request.getRequestLine().getUri();
        String name = "";
        int pos = uri.indexOf("name=");
        if (pos >= 0)
            name = URLDecoder.decode(uri.substring(pos + "name=".length()), "UTF-8").toLowerCase(Locale.US);
        int kind = name.matches(".*\\.(mp4|3gp|3gpp|mov|mkv|webm|avi|m4v)$")
                ? ContentKind.Video.ordinal() : ContentKind.Photo.ordinal();

        TimeLockApplication app = (TimeLockApplication)this.context.getApplication();
        WifiServerActivity parent = this.context;
        // The body is first spooled to a temp file in the cache dir; the finally block deletes it
        // on every path.
        File upload = File.createTempFile("upload", null, this.context.getCacheDir());
        // These destination paths are handed to both writers below, and paths[0] and paths[1] are
        // deleted if any step fails.
        String[] paths = ThumbnailHelper.createTempPaths(app, app.isStoreExternalEnabled());
        try
        {
            // A false return is turned into an exception so that it takes the same cleanup path as
            // the other failures.
            if (!FileCopier.copyFromInputStream(((HttpEntityEnclosingRequest)request).getEntity().getContent(), upload, null))
                throw new IOException("upload not received");
            // encrypted and stored as the vault's own imports are (MediaTask.importFile)
            ThumbnailHelper.writeEncryptedFile(upload, kind, paths, TimeLockApplication.getTimeKey(), new ActionStatusUpdate() {}, null);
            try
            {
                // A thumbnail failure is swallowed, so the item is still stored without a
                // thumbnail.
                ThumbnailHelper.generateThumbnail(upload, kind, paths, new ActionStatusUpdate() {}, null);
            }
            catch (Exception e) {}
            // Runs only after the encrypted copy has been written. It files the item under the
            // folder last rendered, with the current time as its date.
            app.storeItem(paths, kind, parent.getContentsDao(), parent.getFoldersDao(), System.currentTimeMillis(), getState().folderId);
            response.setEntity(new StringEntity("true"));
        }
        catch (Exception e)
        {
            Log.e("WebServer", "Upload failed", e);
            // Removes whatever the writers produced, so a failed upload leaves nothing at the
            // destination paths.
            new File(paths[0]).delete();
            new File(paths[1]).delete();
            response.setEntity(new StringEntity("false"));
        }
        finally
        {
            upload.delete();
        }
    }
}
