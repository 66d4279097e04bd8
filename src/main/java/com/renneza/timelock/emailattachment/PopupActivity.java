/*
 * Receives a file shared or opened from another app and copies it into the app's private files on
 * a background task. The copy's path is then added to a JSON list in preferences. The copy starts
 * on the first resume, named by the resolver, or from the intent's MIME type when the resolver
 * returns null. Success closes the screen with a toast; any failure hides the progress view and
 * shows a message.
 */
package com.renneza.timelock.emailattachment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;
import android.widget.Toast;

import com.jalletor.timelockphotos.R;

import java.io.File;

import org.json.JSONArray;

import unnamed.FileCopier;
import unnamed.GmailUriResolver;

public class PopupActivity extends Activity {
    /**
     * Keeps onResume from copying again; it starts false only in a new instance.
     */
    private boolean attached;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emailattachment);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Copies once per activity instance, not again on a later resume.
        if (!attached) {
            attached = true;
            attachFile();
        }
    }

    private String createAttachmentName() {
        // The extension comes from the intent's MIME type: image/png gives attach.png, and a type
        // with no known extension gives attach.dat.
        final String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(
                getIntent().resolveType(this));

        String fallbackName = "attach";
        if (extension != null) {
            fallbackName += "." + extension;
        } else {
            fallbackName += ".dat";
        }
        return fallbackName;
    }

    private Uri getAttachmentUri() {
        // View intents carry the URI as data and share intents as EXTRA_STREAM; data wins when
        // both are set.
        Uri attachmentUri = getIntent().getData();
        if (attachmentUri == null) {
            attachmentUri = getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
        }
        return attachmentUri;
    }

    private void attachFile() {
        final GmailUriResolver resolver = new GmailUriResolver(this);
        final String fileName = resolver.resolve(getAttachmentUri());

        String finalName = null;
        if (fileName == null) {
            try {
                // Fallback in case we aren't able to identify the source.
                finalName = createAttachmentName();
            } catch (final Exception ex) {
            }
        } else {
            finalName = fileName;
        }

        // Null only when the fallback threw, which shows the input error instead of copying.
        if (finalName == null) {
            showErrorResource(R.string.attachment_input);
        } else {
            saveAttachment(finalName);
        }
    }

    private void saveAttachment(final String fileName) {

        new SaveAttachmentTask().execute(fileName);
    }

    private void finishWithSuccess() {
        finish();
        Toast.makeText(this, R.string.attachment_success, Toast.LENGTH_SHORT).show();
    }

    private void showErrorResource(final int messageResource) {
        showMessage(getString(messageResource));
    }

    private void showMessage(final String message) {
        // The spinner is hidden and the message shown in its place.
        findViewById(R.id.loading).setVisibility(View.GONE);

        final TextView errorView = (TextView) findViewById(R.id.message);
        errorView.setVisibility(View.VISIBLE);

        if (message != null) {
            errorView.setText(message);
        } else {
            errorView.setText(getString(R.string.attachment_unknown));
        }
    }

    class SaveAttachmentTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected Boolean doInBackground(final String... fileName) {
            return saveFile(fileName);
        }

        /**
         * Copies the attachment into the app's files and records its path.
         */
        protected Boolean saveFile(final String... fileName) {
            final Uri sourceFile = getAttachmentUri();
            if (sourceFile == null) {
                return false;
            }

            // The name is the time in milliseconds followed by the last path part, so docs/a.pdf
            // becomes the millisecond digits then a.pdf; saves made in different milliseconds do
            // not collide.
            final File targetFile = new File(getApplicationContext().getFilesDir(),
                    Long.toString(System.currentTimeMillis()) + new File(fileName[0]).getName());

            String savedName = null;
            // A failed copy leaves savedName null and reports failure.
            if (FileCopier.copyFromUri(sourceFile, targetFile, PopupActivity.this, null)) {
                savedName = targetFile.getAbsolutePath();
            }

            if (savedName == null) {
                return false;
            }
            try {
                // Reads, appends to and writes back the whole array; a stored value that does not
                // parse throws and reports failure, though the copied file stays.
                getApplication().getSharedPreferences("attachment", MODE_PRIVATE).edit()
                        .putString("attachments", new JSONArray(getApplication()
                                .getSharedPreferences("attachment", MODE_PRIVATE).getString("attachments", "[]"))
                            .put(savedName).toString()).commit();
            } catch (Exception ex) {

                return false;
            }

            return true;

        }

        @Override
        protected void onPostExecute(final Boolean result) {
            handleResult(result);
        }

        protected void handleResult(final Boolean result) {
            super.onPostExecute(result);
            // Success finishes and toasts; failure passes null so showMessage uses the generic
            // unknown-error text.
            if (result) {
                finishWithSuccess();
            } else {
                showMessage(null);
            }
        }
    }

}
