package unnamed;

import android.util.Log;

import com.jalletor.timelockphotos.SecureActivity;
import com.jalletor.timelockphotos.TimeLockApplication;
import com.jalletor.timelockphotos.TimeLockApplication.ContentRecord;

import java.io.IOException;
import java.io.InputStream;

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
    public void logUnsupported(HttpRequest p1, HttpResponse p2, HttpContext p3) throws IOException
    {
        String uri = p1.getRequestLine().getUri();

        if (uri.contains("iStorageAction_newFolder"))
        {
            createFolder(p1, p2);
        }
        else if (uri.contains("iStorageAction_deleteFile"))
        {
            deleteFile2(p1, p2);
        }
        else if (uri.contains("iStorageAction_enterPasscode"))
        {
            validatePassword(p1, p2);
        }
        else if (uri.contains("iStorageAction_uploadFile"))
        {
            uploadFile(p1, p2);
        }
        else
        {
            Log.d("WebServer", "Unsupported: " + uri);
        }
    }

    private void validatePassword(HttpRequest p1, HttpResponse p2) throws IOException
    {
		if (p1 instanceof HttpEntityEnclosingRequest)
		{
			InputStream stream = ((HttpEntityEnclosingRequest)p1).getEntity().getContent();
			String content = NetworkUtils.convertStreamToString(stream);
			
			if (SecureActivity.passwordMatches(this.context.getApplicationContext(), content))
			{
				StringEntity ok = new StringEntity("true");
				p2.setEntity(ok);
				return;
			}
		}
		
		StringEntity er = new StringEntity("false");
		p2.setEntity(er);
    }

    private void createFolder(HttpRequest p1, HttpResponse p2) throws IOException
    {
        StringEntity working = new StringEntity("false");
		TimeLockApplication app = (TimeLockApplication)this.context.getApplication();
        WifiServerActivity parent = (WifiServerActivity)this.context;

		if (p1 instanceof HttpEntityEnclosingRequest)
		{
			InputStream stream = ((HttpEntityEnclosingRequest)p1).getEntity().getContent();
			String content = NetworkUtils.convertStreamToString(stream);
			
			app.addFolder(content, getState().folder, parent.bindToggle());
			working = new StringEntity("true");
		}

		p2.setEntity(working);
    }
    
    private void deleteFile2(HttpRequest request, HttpResponse response) throws IOException
    {
		if (!(request instanceof HttpEntityEnclosingRequest))
		{
			response.setEntity(new StringEntity("false"));
			return;
		}

		InputStream stream = ((HttpEntityEnclosingRequest)request).getEntity().getContent();
		String content = NetworkUtils.convertStreamToString(stream);
		
		TimeLockApplication app = (TimeLockApplication)this.context.getApplication();
        WifiServerActivity parent = (WifiServerActivity)this.context;
        StringEntity res = new StringEntity("true");
        
        if (content.contains("/media/"))
        {
            int id = this.applyTemplate(content, "/media/");
            
            if (id >= 0)
            {
                ContentRecord record = this.findMedia(id);
                
                if (record != null)
                {
                    app.deleteContent(record, parent.pauseSensor(), this.getState().folder);
                    response.setEntity(res);
                    return;
                }
            }
        }
        else if (content.contains("/note/"))
        {
            int id = this.applyTemplate(content, "/note/");
            parent.getOnDrawable().delete(id);
            response.setEntity(res);
            return;
        }
        else if (content.contains("/memo/"))
        {
            int id = this.applyTemplate(content, "/memo/");
            parent.getOffDrawable().delete(id);
            response.setEntity(res);
            return;
        }

		response.setEntity(new StringEntity("false"));
    }
    
    private void uploadFile(HttpRequest p1, HttpResponse p2)
    {
        throw new UnsupportedOperationException();
    }
}
