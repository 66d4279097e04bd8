/*
 * Serves vault content back to the browser: thumbnails, decrypted photos and videos, note text and
 * decrypted voice memos, chosen by the shape of the URI. Any URI it does not recognise goes to
 * PageHandler.handleOther, which renders pages or hands off to the handleAction that ActionHandler
 * overrides. Media lookups and thumbnail checks reload the folder tree from the DAOs on every
 * call. They search the folder last rendered, held in getState().folderId, first, and then walk
 * the whole tree from folder 0. A URI starting with "/iStorageAction_downloadFile" also gets a
 * Content-Disposition attachment header, so the browser saves the file instead of showing it.
 */
package unnamed;

import com.jalletor.timelockphotos.TimeLockApplication;
import com.jalletor.timelockphotos.TimeLockApplication.ContentRecord;
import com.jalletor.timelockphotos.TimeLockApplication.ContentEntry.ContentKind;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

public class DownloadHandler extends PageHandler
{
    public DownloadHandler(AutoLockActivity activity)
    {
        super(activity);
    }

    @Override
    public void handleOther(HttpRequest request, HttpResponse response, HttpContext httpContext) throws IOException
    {
        String uri = request.getRequestLine().getUri();
		
		if (uri.startsWith("/media-thumbnail/"))
		{
			sendThumbnail(uri, response);
		}
		else if (uri.contains("/media/"))
		{
			sendMedia(uri, response);
		}
        else if (uri.contains("/note/"))
        {
            sendNote(uri, response);
        }
        else if (uri.contains("/memo/"))
        {
            sendMemo(uri, response);
        }
		else
		{
			super.handleOther(request, response, httpContext);
		}
	}
	
	private void sendThumbnail(String uri, HttpResponse response)
	{
		// Whatever follows "/media-thumbnail/" is taken verbatim as a file path, which is the
		// stored thumbnail path that mediaTile put there.
		String thumb = this.getThumbnailPath(uri);
		
		// The file is sent only when the path equals the thumbnail of a known item. Otherwise no
		// entity is set at all.
		if (thumb != null && thumb.length() > 0 && isMediaThumbnail(thumb))
		{
			FileEntity finalResult = new FileEntity(new File(thumb), "image/jpeg");
            response.setEntity(finalResult);
		}
	}
	
	private String getThumbnailPath(String uri)
	{
		int pos = uri.indexOf("/media-thumbnail/");
		if (pos < 0)
			return null;
		
		return uri.substring(pos + "/media-thumbnail/".length());
	}
	
	private boolean isMediaThumbnail(String path)
	{
		TimeLockApplication app = (TimeLockApplication)context.getApplication();
		WifiServerActivity parent = this.context;
		// Reloads the tree so that items added or deleted since the page was built are taken into
		// account.
		app.loadFolders(parent.getContentsDao(), parent.getFoldersDao());
		
		FolderDetail current = app.getFolderById(this.getState().folderId);
		if (current != null && hasThumbnail(current, path))
			return true;
		
		// Falls back to a full depth-first search from folder 0 when the current folder does not
		// hold the thumbnail.
		return findThumbnailInFolder(app, 0, path);
	}
	
	private boolean hasThumbnail(FolderDetail folder, String path)
	{
		for (int i = 0; i < folder.getItems().size(); i++)
		{
			if (path.equals(folder.getItems().get(i).getThumbnail()))
				return true;
		}
		return false;
	}
	
	/**
	 * Recursive search that checks this folder's items and then each subfolder in order. An id
	 * with no folder ends that branch with false.
	 */
	private boolean findThumbnailInFolder(TimeLockApplication app, int folderId, String path)
	{
		FolderDetail current = app.getFolderById(folderId);
		if (current == null)
			return false;
		if (hasThumbnail(current, path))
			return true;
		
		for (int i = 0; i < current.getSubFolders().size(); i++)
		{
			Folder next = current.getSubFolders().get(i);
			if (findThumbnailInFolder(app, next.getId(), path))
				return true;
		}
		return false;
	}

    private void sendMedia(String uri, HttpResponse response)
    {
        // "/media/42" gives 42. The whole suffix must parse, so "/media/42?x" gives -1 and nothing
        // is sent.
        int id = parseId(uri, "/media/");
        
        if (id >= 0)
        {
            ContentRecord record = this.findMedia(id);
            FileEntity finalResult = null;
            
            if (record != null)
            {
                // Decrypts only when the record has no decrypted path yet. A path set here is
                // reused for as long as this record object lives.
                if (record.getDecryptedPath() == null)
                    record.setDecryptedPath(decryptToTempFile(record.getFilePath()));
                
                File thumb = new File(record.getDecryptedPath());
                
                // The MIME type is fixed per kind, not read from the file. Any kind other than
                // Photo or Video leaves the response without an entity.
                if (record.getType() == ContentKind.Photo.ordinal())
                    finalResult = new FileEntity(thumb, "image/jpeg");
                else if (record.getType() == ContentKind.Video.ordinal())
                    finalResult = new FileEntity(thumb, "video/3gpp");
                
                if (finalResult != null)
                {
                    if (uri.startsWith("/iStorageAction_downloadFile"))
                    {
                        if (record.getType() == ContentKind.Photo.ordinal())
                            response.setHeader("Content-Disposition", "attachment; filename=" + record.getId() + ".jpeg");
                        else if (record.getType() == ContentKind.Video.ordinal())
                            response.setHeader("Content-Disposition", "attachment; filename=" + record.getId() + ".3gpp");
                    }
                    
                    response.setEntity(finalResult);
                }
            }
        }
    }
    /**
     * Returns the int that follows the first occurrence of prefix, or -1 when the prefix is absent
     * or the rest of the URI is not a valid int. For example, ("/note/17", "/note/") gives 17 and
     * ("/note/", "/note/") gives -1. A suffix such as "-5" parses to -5, which callers checking id
     * >= 0 reject.
     */
    protected int parseId(String uri, String prefix)
    {
        int pos = uri.indexOf(prefix);
        
        if (pos >= 0)
        {
            try
            {
                String strId = uri.substring(pos + prefix.length());
                return Integer.parseInt(strId);
            }
            catch (Exception e) {}
        }
        
        return -1;
    }
    
    private String decryptToTempFile(String path)
    {
        File temp = null;
        
        try
        {
            // The temp file goes to the default temp directory and is marked for deletion at VM
            // exit. If creation throws, a path from createTempPaths is used instead.
            temp = File.createTempFile("tmv", null);
            temp.deleteOnExit();
        }
        catch (Exception e) {}
        
        if (temp == null)
        {
            temp = new File(ThumbnailHelper.createTempPaths(context, false)[0]);
            temp.deleteOnExit();
        }
    
        // Decrypts the stored file with the application's time key into the temp file; the copy's
        // outcome is not checked here.
        FileCopier.copyDecryptNew(path, temp, TimeLockApplication.getTimeKey(), null, null);
    
        return temp.getAbsolutePath();
    }
    
    /**
     * Also used by ActionHandler.deleteFile. It looks the id up in the current folder's id map
     * first, then searches the whole tree from folder 0, and returns null when no folder holds the
     * id.
     */
    protected ContentRecord findMedia(int id)
    {
		TimeLockApplication app = (TimeLockApplication)context.getApplication();
        WifiServerActivity parent = this.context;
        app.loadFolders(parent.getContentsDao(), parent.getFoldersDao());

		FolderDetail current = app.getFolderById(this.getState().folderId);
        ContentRecord result;
		
		if (current != null)
		{
            result = current.getItemsById().get(id);
            if (result != null)
                return result;
		}
        
        return findMediaInFolder(app, 0, id);
    }
    
    /**
     * Depth-first search: this folder's id map first, then each subfolder recursively. The first
     * hit wins.
     */
    private ContentRecord findMediaInFolder(TimeLockApplication app, int folderId, int mediaId)
    {
        FolderDetail current = app.getFolderById(folderId);
        ContentRecord result;
        
        if (current == null)
        {
            return null;
        }
        else
        {
            result = current.getItemsById().get(mediaId);
            if (result != null)
                return result;
                
            for (int i = 0; i < current.getSubFolders().size(); i++)
            {
                Folder next = current.getSubFolders().get(i);
                result = findMediaInFolder(app, next.getId(), mediaId);
                
                if (result != null)
                    return result;
            }
        }
        
        return null;
    }
    
    private void sendNote(String uri, HttpResponse response)
    {
        WifiServerActivity activity = this.context;
        // A failed parse passes -1 to getNote. A null record leaves the response without an
        // entity.
        NoteRecord record = activity.getNoteStore().getNote(this.parseId(uri, "/note/"));
        
        if (record != null)
        {
            // decode data
            if (record.getName() != null && record.getName().length() > 0)
                record.setTitleDecoded(record.getName(), TimeLockApplication.getTimeKey());
            else
                record.setTitle(null);
                
            if (record.getContent() != null && record.getContent().length() > 0)
                record.setTextDecoded(record.getContent(), TimeLockApplication.getTimeKey());
            else
                record.setText(null);
                
            try
            {
                // If the text is null, the StringEntity constructor throws. The catch swallows
                // that, so no entity is set.
                StringEntity finalResult = new StringEntity(record.getText(), "utf-8");
                
                if (uri.startsWith("/iStorageAction_downloadFile"))
                    response.setHeader("Content-Disposition", "attachment; filename=" + record.getId() + ".txt");
                
                response.setEntity(finalResult);
            }
            catch (Exception e) {}
        }
    }

    private void sendMemo(String uri, HttpResponse response)
    {
        WifiServerActivity activity = this.context;
        VoiceMemo memo = activity.getMemoStore().getVoiceMemo(this.parseId(uri, "/memo/"));
        if (memo == null)
            return;
        
        // The title field is reused to hold the decrypted temp path, and decryption runs only
        // while that field is null.
        if (memo.getTitle() == null)
            memo.setTitle(this.decryptToTempFile(memo.getPath()));
        // The decrypted copy is deleted once it has been sent.
        FileEntity finalResult = new FileEntity(new File(memo.getTitle()), "audio/mpeg3") {
            @Override
            public void writeTo(OutputStream out) throws IOException {
                // The delete sits in finally, so the decrypted copy is removed even when writing
                // to the client fails.
                try { super.writeTo(out); } finally { file.delete(); }
            }
        };
        
        if (finalResult != null)
        {
            // The saved name joins the record id and the trimmed memo name, so id 3 with name "
            // Walk " gives "3 - Walk.mp3".
            if (uri.startsWith("/iStorageAction_downloadFile"))
                response.setHeader("Content-Disposition", "attachment; filename=" + memo.getRecordId() + " - " + memo.getName().trim() + ".mp3");
            
            response.setEntity(finalResult);
        }
    }

}
