/*
 * Renders the HTML pages of the Wi-Fi browser interface from the asset template www/index.html and
 * passes every other request to handleAction, which subclasses override. buildGrid maps the page
 * URI to a folder id, stores it in getState().folderId, and fills the template's grid with tiles
 * for subfolders, media items, notes or voice memos. That stored id is the state the download and
 * action handlers later use to find items, create folders and file uploads. A page must therefore
 * be rendered before those requests act on the intended folder. Special folders are addressed by
 * fixed ids counted down from Integer.MAX_VALUE.
 */
package unnamed;

import android.text.TextUtils;
import android.util.Log;

import com.jalletor.timelockphotos.TimeLockApplication;
import com.jalletor.timelockphotos.TimeLockApplication.ContentRecord;
import com.jalletor.timelockphotos.TimeLockApplication.ContentEntry.ContentKind;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HttpContext;

public class PageHandler extends StaticResourceHandler
{
    public PageHandler(AutoLockActivity activity)
    {
        super(activity);
    }
    
    @Override
    public void handleOther(HttpRequest request, HttpResponse response, HttpContext httpContext) throws IOException
    {
        // Index
        String uri = request.getRequestLine().getUri();

        // Only these exact paths and anything starting with "/folder/" count as pages.
        // "/SECURED/x", for example, is not a page and goes to handleAction.
        if ("/".equals(uri) || "/SECURED".equals(uri)  || "/NOTES".equals(uri) || "/INTRUDER".equals(uri) ||
            "/VOICES".equals(uri) || "/EMAILATTACHMENT".equals(uri) || uri.startsWith("/folder/"))
        {
            try
            {
                // An exception while building is swallowed, which leaves the response without an
                // entity rather than with a partial page.
                StringEntity finalResult = new StringEntity(buildPage(uri), "UTF-8");
                finalResult.setContentType("text/html");
                response.setEntity(finalResult);
            }
            catch (Exception e) {}

            return;
        }
        else
        {
            // In this class handleAction only logs; ActionHandler overrides it to run the upload,
            // delete, folder and passcode actions.
            handleAction(request, response, httpContext);
        }
    }
    
    public void handleAction(HttpRequest request, HttpResponse response, HttpContext httpContext) throws IOException
    {
        String uri = request.getRequestLine().getUri();
        Log.d("WebServer", "Unsupported: " + uri);
    }

    private String buildPage(String uri)
    {
        // Template markers are replaced first and {GRID_CONTENT} last. Building the grid also sets
        // the current folder as a side effect.
        String str = NetworkUtils.readAsset(this.context, "www/index.html");
        str = applyTemplate(uri, str);
        str = str.replace("{GRID_CONTENT}", buildGrid(uri));
        return str;
    }

    private String applyTemplate(String uri, String str)
    {
        // make back button on root folder invisible
        if ("/".equals(uri))
            str = str.replace("{BACK_BUTTON}", "");
        else
            str = str.replace("{BACK_BUTTON}", 
                "<a href=\"/\" class=\"backButton\"><img src=\"/images/icon_back.png\" alt=\"back\">Back</a>");
        
        // hide filter menu, create folder button and drop zone
        // for notes, intruders, voices and attachments
        if ("/NOTES".equals(uri) || "/INTRUDER".equals(uri) || "/VOICES".equals(uri) || "/EMAILATTACHMENT".equals(uri))
        {
            // This exact-match list must stay in step with the special pages accepted in
            // handleOther for those pages to lose these controls.
            str = str.replace("{FILTER_MENU}", "");
            str = str.replace("{CREATE_FOLDER}", "");
            str = str.replace("{DROP_ZONE}", "");
        }
        else
        {
            str = str.replace("{FILTER_MENU}", "<h2>FILTER</h2>" +
                "<ul class=\"leftNav\" id=\"filter\">" +
                    "<li class=\"{ItemAllClass}\"><a href=\"#\" class=\"itemAll\">All</a></li>" +
                    "<li class=\"{ItemImgClass}\"><a href=\"#\" class=\"itemImg\">Images</a></li>" +
                    "<li class=\"{ItemVideoClass}\"><a href=\"#\" class=\"itemVideo\">Video</a></li>" +
                "</ul>");
                
            str = str.replace("{CREATE_FOLDER}", "<a href=\"#\" class=\"createFolderButton\" onclick='newFolder();'></a>");
            
            str = str.replace("{DROP_ZONE}", "<div class=\"dropZone\" id=\"dropZone\"><div class=\"dropZoneActive\"></div></div>");
        }
                
        return str;
    }

    protected String buildGrid(String uri)
    {
        StringBuilder builder = new StringBuilder("");
        TimeLockApplication app = (TimeLockApplication)context.getApplication();
        WifiServerActivity parent = this.context;
        // Reloads from the DAOs so that each page reflects what is currently stored.
        app.loadFolders(parent.getContentsDao(), parent.getFoldersDao());
        int id = getFolderId(uri);
        FolderDetail folder = app.getFolderById(id);
        
        if (folder != null)
        {
            // The current folder changes only when the id resolves to a folder. An unknown id
            // leaves the previous folder in place and returns an empty grid.
            this.getState().folderId = id;

            // Subfolder tiles are appended before item tiles, so folders always come first in the
            // grid.
            for (int i = 0; i < folder.getSubFolders().size(); i++)
            {
                String folderAsUri = folderTile(folder.getSubFolders().get(i), app);
                builder.append(folderAsUri);
            }
        
            for (int i = 0; i < folder.getItems().size(); i++)
            {
                String item = mediaTile(folder.getItems().get(i), folder);
                builder.append(item);
            }
            
            // notes
            if (folder.getId() == Integer.MAX_VALUE - 1)
            {
                // Notes are not folder items; they come from the note store only on the notes page
                // (MAX_VALUE - 1). The whole store is listed, from offset 0 with limit
                // Integer.MAX_VALUE.
                List<NoteRecord> records = parent.getNoteStore().listNotes(0, Integer.MAX_VALUE);
                
                for (NoteRecord record : records)
                {
                    // Title and text must be decoded before noteTile runs, because the tile reads
                    // the decoded title and text length.
                    if (record.getName() != null && record.getName().length() > 0)
                        record.setTitleDecoded(record.getName(), TimeLockApplication.getTimeKey());
                    else
                        record.setTitle(null);
                        
                    if (record.getContent() != null && record.getContent().length() > 0)
                        record.setTextDecoded(record.getContent(), TimeLockApplication.getTimeKey());
                    else
                        record.setText(null);
                
                    String item = noteTile(record);
                    builder.append(item);
                }
            }
            
            // voice memos
            if (folder.getId() == Integer.MAX_VALUE - 2)
            {
                // Voice memos likewise come from their own store, only on the voices page
                // (MAX_VALUE - 2).
                List<VoiceMemo> records = parent.getMemoStore().listVoiceMemos(0, Integer.MAX_VALUE);
                
                for (VoiceMemo memo : records)
                {
                    String item = memoTile(memo);
                    builder.append(item);
                }
            }
        }
        
        return builder.toString();
    }
    
    // maps a page uri to the id of the folder it shows
    private int getFolderId(String uri)
    {
        int id = 0;
        
        // Prefix tests pick a special id. Otherwise the text after "/folder/" must be an int:
        // "/folder/12" gives 12, while "/folder/", "/folder/abc" and "/" all give the root id 0.
        if (uri.startsWith("/SECURED"))
            id = Integer.MAX_VALUE;
        else if (uri.startsWith("/NOTES"))
            id = Integer.MAX_VALUE - 1;
        else if (uri.startsWith("/INTRUDER"))
            id = Integer.MAX_VALUE - 5;
        else if (uri.startsWith("/VOICES"))
            id = Integer.MAX_VALUE - 2;
        else if (uri.startsWith("/EMAILATTACHMENT"))
            id = Integer.MAX_VALUE - 3;
        else
        {
            int pos = uri.indexOf("/folder/");
            
            if (pos >= 0)
            {
                String strSubId = uri.substring(pos + "/folder/".length());
                
                if (strSubId.length() > 0)
                {
                    try
                    {
                        id = Integer.parseInt(strSubId);
                    }
                    catch (Exception e)
                    {
                        id = 0;
                    }
                }
            }
        }
        
        return id;
    }
    
    private String folderTile(Folder folder, TimeLockApplication app)
    {
        // A special folder is hidden, by returning an empty string, when the application reports
        // it unavailable. When the secured folder has a password, its tile opens the page script's
        // passcode prompt instead of linking to /SECURED.
        if (folder.getId() == Integer.MAX_VALUE)
        {
            if (!app.isSecuredFolderAvailable())
                return "";
                
            boolean hasPassword = app.isSecuredFolderPassword();
            
            if (hasPassword)
                return "<li><a href=\"#\" onclick=\"enterPasscode(); return false;\"><img src=\"/images/secured_folder.png\" alt=\"thumbnail\" " +
                       "style=\"border-width:0px; box-shadow: 0px 0px 0px #ffffff;\"></a></li>";
            else
                return "<li><a href=\"/SECURED\" ><img src=\"/images/secured_folder.png\" alt=\"thumbnail\" " +
                       "style=\"border-width:0px; box-shadow: 0px 0px 0px #ffffff;\"></a></li>";
        }
        else if (folder.getId() == Integer.MAX_VALUE - 1)
        {
            if (!app.isNotesFolderAvailable())
                return "";
                
            return "<li><a href=\"/NOTES\" ><img src=\"/images/notes_folder.png\" alt=\"thumbnail\" " +
                   "style=\"border-width:0px; box-shadow: 0px 0px 0px #ffffff;\"></a></li>";
        }
        else if (folder.getId() == Integer.MAX_VALUE - 2)
        {
            // The voices tile is governed by isAttachmentFolderAvailable. The email attachment
            // tile below is always shown.
            if (!app.isAttachmentFolderAvailable())
                return "";
                
            return "<li><a href=\"/VOICES\" ><img src=\"/images/voices_folder.png\" alt=\"thumbnail\" " +
                   "style=\"border-width:0px; box-shadow: 0px 0px 0px #ffffff;\"></a></li>";
        }
        else if (folder.getId() == Integer.MAX_VALUE - 3)
        {
            return "<li><a href=\"/EMAILATTACHMENT\" ><img src=\"/images/email_attachment_folder.png\" alt=\"thumbnail\" " +
                   "style=\"border-width:0px; box-shadow: 0px 0px 0px #ffffff;\"></a></li>";
        }
        else if (folder.getId() == Integer.MAX_VALUE - 5)
        {
            if (!app.isSpyFolderAvailable())
                return "";
                
            return "<li><a href=\"/INTRUDER\" ><img src=\"/images/intruder_folder.png\" alt=\"thumbnail\" " +
                   "style=\"border-width:0px; box-shadow: 0px 0px 0px #ffffff;\"></a></li>";
        }
        else
        {
            return "<li><a href=\"/folder/" + folder.getId() + "\"><img src=\"/images/folder.png\" alt=\"thumbnail\" " +
                   "style=\"border-width:0px; box-shadow: 0px 0px 0px #ffffff;\"><label style=\"position:absolute; " +
                   "top:140px; left: 0px; padding:5px; color:#fff; width:100%; text-align: center; " +
                   "background-color:rgba(0,0,0, 0.5)\">" + TextUtils.htmlEncode(String.valueOf(folder.getName())) + "</label></a></li>";
        }
    }
    
    private String mediaTile(ContentRecord record, Folder folder)
    {
        // filterMode 1 hides videos, 2 hides everything that is not a video, and any other value
        // shows all. The intruder folder (MAX_VALUE - 5) always shows all.
        int filter = this.getState().filterMode;
        
        if (folder.getId() == Integer.MAX_VALUE - 5)
            filter = 0;
        
        boolean isVideo = record.getType() == ContentKind.Video.ordinal();
        
        if (((filter == 1 && isVideo) ||
            (filter == 2 && !isVideo)))
        {
            return "";
        }
        
        // The thumbnail URL carries the stored thumbnail path verbatim, and sendThumbnail accepts
        // it only if it matches a known item. The file URL carries the record id used by sendMedia
        // and deleteFile.
        String imgSrc = "/media-thumbnail/" + record.getThumbnail();
        String fileUrl ="/media/" + record.getId();
        StringBuilder builder = new StringBuilder("");
        
        builder.append("<li>").
                append("<a href=\"" + fileUrl + "\"><img src=\"" + imgSrc + "\" alt=\"thumbnail\"></a>").
                append("<div class=\"control\">").
                    append("<a href=\"#\" class=\"downloadBut\" onclick=\"return downloadFile('" + fileUrl + "');\"></a>").
                    append("<a href=\"#\" class=\"deleteBut\" onclick=\"return deleteFile('" + fileUrl + "');\"></a>").
                append("</div>");
                
        if (isVideo)
            builder.append("<div class=\"videoIcon\"></div>");
            
        builder.append("</li>");
        
        return builder.toString();
    }
    
    private String noteTile(NoteRecord note)
    {
        String fileUrl ="/note/" + note.getId();
        // Shows the encoded title, the formatted date and the text length in characters, which is
        // 0 when the text decoded to null. The date is not HTML-encoded.
        String description = TextUtils.htmlEncode(String.valueOf(note.getTitle())) + "<br/><br/>" + note.getFormattedDate() + "<br/>" + (note.getText() == null ? 0 : note.getText().length());
        StringBuilder builder = new StringBuilder("");
        
        builder.append("<li style=\"border:solid 1px #303030; background-color:#222222\">").
                append("<a href=\"" + fileUrl + "\" style=\"color:#fff; font-size:13px; display:block; padding:10px;\">" +
								"<span style=\"padding:5px;\">" + description + "</span></a>").
                append("<div class=\"control\">").
                    append("<a href=\"#\" class=\"downloadBut\" onclick=\"return downloadFile('" + fileUrl + "');\"></a>").
                    append("<a href=\"#\" class=\"deleteBut\" onclick=\"return deleteFile('" + fileUrl + "');\"></a>").
                append("</div>").
                append("</li>");
        
        return builder.toString();
    }

    private String memoTile(VoiceMemo memo)
    {
        String fileUrl = "/memo/" + memo.getRecordId();
        // The size shown is the byte length of the stored file at getPath, the file sendMemo
        // decrypts. File.length reports 0 if that file is missing.
        String description = TextUtils.htmlEncode(String.valueOf(memo.getName())) + "<br/><br/>" + memo.formatDate() + "<br/>" + (new File(memo.getPath())).length();
        StringBuilder builder = new StringBuilder("");
        
        builder.append("<li style=\"border:solid 1px #303030; background-color:#222222\">").
                append("<a href=\"" + fileUrl + "\" style=\"color:#fff; font-size:13px; display:block; padding:10px;\">" +
								"<span style=\"padding:5px;\">" + description + "</span></a>").
                append("<div class=\"control\">").
                    append("<a href=\"#\" class=\"downloadBut\" onclick=\"return downloadFile('" + fileUrl + "');\"></a>").
                    append("<a href=\"#\" class=\"deleteBut\" onclick=\"return deleteFile('" + fileUrl + "');\"></a>").
                append("</div>").
                append("</li>");
        
        return builder.toString();
    }

}
