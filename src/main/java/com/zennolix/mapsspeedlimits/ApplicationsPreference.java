/*
 * Lists the installed applications that can be launched, in a dialog, and loads them off the UI
 * thread. onBindDialogView caches the progress bar, context and package manager, starts
 * AppListTask, then looks up the list view. The task filters the installed applications and builds
 * the adapter in the background. On the UI thread it then attaches the adapter to the list and
 * hides the progress bar.
 */
package com.zennolix.mapsspeedlimits;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.List;

import app.settings.InstalledAppAdapter;

// Dialog preference which shows a list of launchable installed applications
public class ApplicationsPreference extends DialogPreference {

    // Attributes
    private PackageManager packageManager = null;
    private List apps = null;
    private InstalledAppAdapter adapter = null;
    private Context context = null;
    private ListView listView = null;
    private ProgressBar progressBar = null;

    /// Get all installed applications
    private class AppListTask extends AsyncTask<Void, Void, Void> {

        protected Void doInBackground(final Void... unused) {
            // Runs on a worker thread. packageManager and context were set in onBindDialogView
            // before the task started, and the apps and adapter fields carry the result over to
            // onPostExecute.
            apps = filterApps(packageManager.getInstalledApplications(PackageManager.GET_META_DATA));

            adapter = new InstalledAppAdapter(context, R.layout.applications_row, apps);

            return(null);
        }

        protected void onPostExecute(Void unused) {
            // listView is assigned only after the task starts, but it is set by now: onPostExecute
            // is posted to the main thread, so it cannot run until onBindDialogView has returned.
            listView.setAdapter(adapter);

            progressBar.setVisibility(View.GONE);

            super.onPostExecute(unused);
        }

        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
    }

    /// Filter list of installed apps
    private List filterApps(List apps) {
        // An application is kept if its package name equals one fixed name or if it has a launch
        // intent. An element that is not an ApplicationInfo, or a lookup that throws, is logged
        // and skipped, so empty input gives an empty list.
        List filteredApps = new ArrayList();
        for (Object obj: apps) {
            try {
                ApplicationInfo app = (ApplicationInfo) obj;
                if (app.packageName.equals("com.sec.android.automotive.drivelink")) {
                    filteredApps.add(app);
                } else if (packageManager.getLaunchIntentForPackage(app.packageName) != null) {
                    filteredApps.add(app);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return filteredApps;
    }

    /// Constructor
    public ApplicationsPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        setDialogLayoutResource(R.layout.applications);
    }

    // Show applications dialog
    @Override
    protected void onBindDialogView(View view) {
        progressBar = view.findViewById(R.id.pbLoading);

        context = view.getContext();

        packageManager = context.getPackageManager();

        // Get packages asynchronously
        AsyncTask<Void, Void, Void> task = new AppListTask();
        // The thread-pool executor lets the load run alongside other AsyncTasks instead of waiting
        // behind them on the default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        listView = view.findViewById(R.id.lvApplications);

        super.onBindDialogView(view);
    }

    /// Create cancelable dialog with an OK button
    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // DialogPreference sets its default buttons before calling this hook. Null text therefore
        // removes the negative button, and the OK button loses the preference's own listener and
        // just closes the dialog.
        builder.setCancelable(true).setNegativeButton(null, null).setPositiveButton(R.string.ok,null);

        builder.setTitle(null);

        super.onPrepareDialogBuilder(builder);
    }
}
