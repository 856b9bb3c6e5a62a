/*
 * Settings entry that opens a feedback dialog and hands a composed e-mail to whichever mail app
 * accepts it. The dialog's two checkboxes are captured when the view binds, and read later in the
 * positive button's handler. That handler saves each chosen log through AppLogger, turns the file
 * into a content URI with a FileProvider and attaches it to a multi-attachment send intent. The
 * checkbox fields are set only in onBindDialogView, so the handler relies on that having run for
 * the current dialog.
 */
package com.zennolix.mapsspeedlimits;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.DialogPreference;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;

import app.settings.AppLogger;

public class SendFeedbackPreference extends DialogPreference
{
    private CheckBox includeLogBox;
    private CheckBox includeTrackLogBox;
    private Context context;

    /**
     * The context is kept because the button handler needs it to save logs, resolve file URIs,
     * launch the mail app and show a toast.
     */
    public SendFeedbackPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setDialogLayoutResource(R.layout.sendfeedback);
        this.context = context;
    }

    @Override
    protected void onBindDialogView(View dialogView)
    {
        // Held in fields because the positive-button listener, built in onPrepareDialogBuilder,
        // reads their checked state only when pressed.
        includeLogBox = dialogView.findViewById(R.id.cbIncludeLog);
        includeTrackLogBox = dialogView.findViewById(R.id.cbIncludeTrackLog);

        super.onBindDialogView(dialogView);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        super.onPrepareDialogBuilder(builder);
        builder.setCancelable(true)
            .setPositiveButton(R.string.openMailApp, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // ACTION_SEND_MULTIPLE with a list of stream URIs lets zero, one or two log
                    // files ride along, and the rfc822 type limits the targets to mail apps.
                    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ "support@app.example" });
                    emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Feedback for Maps Speed Limits");

                    ArrayList<Uri> uris = new ArrayList<Uri>();
                    if(includeLogBox.isChecked())
                    {
                        try
                        {
                            // The log is saved before the URI for applog.txt in the files
                            // directory is built. Any exception from either step only leaves this
                            // attachment out, and the mail still opens.
                            AppLogger.saveAppLog(context);
                            File file = new File(context.getFilesDir() + File.separator + "applog.txt");
                            // The authority must match the FileProvider declared for the app;
                            // otherwise getUriForFile throws and the catch below skips the
                            // attachment.
                            uris.add(FileProvider.getUriForFile(context, "com.zennolix.mapsspeedlimits.fileprovider", file));
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    if(includeTrackLogBox.isChecked())
                    {
                        try
                        {
                            AppLogger.saveTrackLog(context);
                            File file = new File(context.getFilesDir() + File.separator + "tracklog.txt");
                            uris.add(FileProvider.getUriForFile(context, "com.zennolix.mapsspeedlimits.fileprovider", file));
                        }
                        catch (Exception e)
                        {
                        }
                    }
                    // EXTRA_STREAM is added only when at least one log was attached, so with both
                    // boxes unchecked, or both saves failing, the mail has no attachments.
                    if(uris.size() > 0)
                    {
                        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                    }
                    // Html.fromHtml turns the template into styled text, so each br tag becomes a
                    // line break in the mail body.
                    emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, Html.fromHtml("Hi,<br/>\n<br/>\nThis is my feedback for Maps Speed Limits:<br/>\n<br/>\n<br/>\nBest regards!<br/>\n<br/>\n"));

                    try
                    {
                        // When no app handles the intent, a long toast asks the user to write the
                        // mail themselves instead of letting the exception end the app.
                        context.startActivity(emailIntent);
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        Toast.makeText(context, "Hmmm... no mail client found, please send an e-mail to support@app.example.", Toast.LENGTH_LONG).show();
                    }
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // just to close
                }
            })
            .setTitle(null);
    }
}
