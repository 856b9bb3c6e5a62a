/*
 * Walks the user through setup one requirement at a time, showing a message and a single action
 * button for the first unmet one. showNextStep checks, in order, store installation, accepted
 * conditions, the accessibility service, overlay permission, each required runtime permission and
 * the GPS provider, and opens MainActivity once all pass. It runs on every onResume, so returning
 * from a system settings screen or a permission prompt checks the list again. The cancel button
 * asks for confirmation, then ends the task and the process.
 */
package com.zennolix.mapsspeedlimits;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.settings.AppLogger;

public class SetupActivity extends AppCompatActivity
{
    private Button acceptButton;
    private Button cancelButton;
    private TextView messageView;
    private SharedPreferences preferences;
    /**
     * Either a fixed tag such as ACCESSIBILITY or a full permission name, and empty when nothing
     * is left to do.
     */
    private String pendingStep;
    private ScrollView scrollView;

    private void showNextStep()
    {
        pendingStep = "";
        Boolean skipaccept = preferences.getBoolean("skipaccept", false);

        // Only the first failing check is reported, so a later requirement is never shown while an
        // earlier one is still open.
        if (!SpeedLimitHelper.isInstalledFromStore(this))
        {
            pendingStep = "INSTALL_VIA_PLAYSTORE";
        }
        else if (!skipaccept)
        {
            pendingStep = "ACCEPTCONDITIONS";
        }
        else if (!SpeedLimitHelper.isAccessibilityServiceEnabled(getContentResolver()))
        {
            pendingStep = "ACCESSIBILITY";
        }
        else if (!SpeedLimitHelper.hasOverlayPermission(this))
        {
            pendingStep = "DRAWOVERLAYS";
        }
        else
        {
            for (String p : SpeedLimitHelper.requiredPermissions)
            {
                int res = PackageManager.PERMISSION_GRANTED;
                // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S); below that
                // it counts as granted.
                if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) || (p != Manifest.permission.BLUETOOTH_CONNECT))
                {
                    res = androidx.core.content.ContextCompat.checkSelfPermission(getApplicationContext(), p);
                }
                if (res != PackageManager.PERMISSION_GRANTED)
                {
                    pendingStep = p;
                    break;
                }
            }
            if (pendingStep.equals("")) // all hardcoded permission levels are granted
            {
                // Reached only with every listed permission granted; GPS must also be switched on.
                LocationManager manager = (LocationManager)getSystemService(LOCATION_SERVICE);
                if(!(manager.isProviderEnabled("gps")))
                {
                    pendingStep = "GPSDISABLED";
                }
            }
        }

        if(pendingStep.equals(""))
        {
            // With every step done the main screen opens; this activity is not finished here.
            startActivity(new Intent(this, MainActivity.class));
        }
        else
        {
            // Scrolling back to the top shows the new message from its start.
            scrollView.fullScroll(ScrollView.FOCUS_UP);
            // The message resource is looked up by name: a permission loses its
            // android.permission. prefix, so android.permission.CAMERA would look up
            // permtext_CAMERA, while a fixed tag like GPSDISABLED looks up permtext_GPSDISABLED.
            messageView.setText(getResources().getIdentifier("permtext_" + pendingStep.replace("android.permission.", ""), "string", getPackageName()));
            acceptButton.setText(R.string.accept);
            View.OnClickListener onClickListener;
            switch(pendingStep.replace("android.permission.", ""))
            {
                case "INSTALL_VIA_PLAYSTORE":
                    // The installer package is appended, and returning before a listener is set
                    // leaves the accept button hidden, so the user can only cancel.
                    messageView.setText(messageView.getText() + "\n\n" + SpeedLimitHelper.getInstallerPackage(this));
                    acceptButton.setVisibility(View.INVISIBLE);
                    return;
                case "ACCESSIBILITY":
                    onClickListener = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            startActivity(new Intent(android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS));
                        }
                    };
                break;
                case "ACCEPTCONDITIONS":
                    onClickListener = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            // commit writes synchronously, so the showNextStep call right after
                            // already sees skipaccept as true and moves to the next check.
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putBoolean("skipaccept", true);
                            editor.commit();

                            showNextStep();
                        }
                    };
                break;
                case "DRAWOVERLAYS":
                    onClickListener = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                            // Leaving the overlay settings screen resumes this activity, and
                            // onResume runs the checks again.
                            startActivityForResult(intent, 0);
                        }
                    };
                break;
                case "GPSDISABLED":
                    onClickListener = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    };
                break;
                default:
                    // Any other step is a runtime permission name, requested with code 1; when the
                    // prompt closes, onResume checks the list again.
                    onClickListener = new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            androidx.core.app.ActivityCompat.requestPermissions(SetupActivity.this,
                                new String[]{pendingStep},
                                1);
                        }
                    };
            }
            acceptButton.setOnClickListener(onClickListener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getSupportActionBar().hide();

        setContentView(R.layout.activity_setup);
        messageView = findViewById(R.id.tvText);
        acceptButton = findViewById(R.id.btnButton);
        cancelButton = findViewById(R.id.btnButtonCancel);
        scrollView = findViewById(R.id.svMain);

        AppLogger.log("SetupActivity/onCreate", "Settings created");
    }

  @Override
  protected void onResume()
  {
      // The preferences are loaded here, and showNextStep runs on every resume, so each return
      // from settings or a prompt checks setup again.
      preferences = getSharedPreferences(SpeedLimitHelper.packageName, MODE_PRIVATE);
      showNextStep();

      cancelButton.setOnClickListener(new View.OnClickListener()
      {
          @Override
          public void onClick(View v)
          {
              AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(SetupActivity.this);
              dlgAlert.setTitle(R.string.setup_quit_title);
              dlgAlert.setMessage(R.string.setup_quit_message);
              dlgAlert.setPositiveButton(R.string.setup_quit_quit, new DialogInterface.OnClickListener()
              {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      finishAndRemoveTask();
                      // finishAndRemoveTask closes the task, and System.exit then ends the process
                      // as well.
                      System.exit(0);
                  }
              });
              dlgAlert.setNegativeButton(R.string.setup_quit_cancel, new DialogInterface.OnClickListener()
              {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      // just to close
                  }
              });
              AlertDialog dialog = dlgAlert.create();
              dialog.show();
              // The colours are set only after show, because getButton returns the buttons only
              // once the dialog has been created.
              dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#1c9fb2"));
              dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#1c9fb2"));
          }
      });

      super.onResume();
  }
}
