/*
 * Shows a license dialog whose message and buttons depend on a state string that callers set
 * beforehand. Callers store valid, invalid or error with setState, and showDialogIfNeeded opens
 * the dialog unless one is already showing. DialogPreference then calls onPrepareDialogBuilder,
 * which chooses the buttons, before onBindDialogView, which sets the message. Each action button
 * sends a local broadcast asking other code to recheck the license, show subscriptions or start a
 * purchase, then dismisses the dialog.
 */
package com.zennolix.mapsspeedlimits;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

// Dialog preference for license requests
public class LicensePreference extends DialogPreference {
    /**
     * Starts as the empty string, which matches no branch. The layout's own text and the default
     * buttons then stay as they are.
     */
    String state;
    private LocalBroadcastManager licenseManager;

    // Set dialog state to launch
    // valid = valid subscription dialog
    // invalid = invalid subscription dialog
    // error = dialog layout when subscription request fails
    public void setState(String state) {
        // Read only while the dialog is being built, so it must be set before showDialogIfNeeded.
        // A change while the dialog is open shows only on the next opening.
        this.state = state;
    }

    public void showDialogIfNeeded() {
        // getDialog is null before the first showing and after a dismissal, so this opens at most
        // one dialog at a time.
        if (getDialog() == null || !getDialog().isShowing()) {
            showDialog(null);
        }
    }

    /// Constructor
    public LicensePreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.state = "";

        setDialogLayoutResource(R.layout.license);
    }

    // Show license dialog
    @Override
    protected void onBindDialogView(View view) {
        TextView licenseView = view.findViewById(R.id.tvLicense);

        if (state.equals("error")) {
            licenseView.setText(view.getContext().getResources().getString(R.string.licenseDialogTextError));
        } else if (state.equals("valid")) {
            licenseView.setText(view.getContext().getResources().getString(R.string.licenseDialogTextValid));
        } else if (state.equals("invalid")) {
            licenseView.setText(view.getContext().getResources().getString(R.string.licenseDialogTextInvalid));
        }

        super.onBindDialogView(view);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // super runs first, so the setPositiveButton and setNegativeButton calls below override
        // the preference's default buttons.
        super.onPrepareDialogBuilder(builder);

        builder.setCancelable(true);

        // Fetched here because the click listeners created below use it.
        licenseManager = LocalBroadcastManager.getInstance(getContext());

        String positiveButtonText;
        DialogInterface.OnClickListener positiveButtonClickListener;

        if (state.equals("error")) {
            positiveButtonText = getContext().getResources().getString(R.string.licenseDialogButtonRecheck);
            positiveButtonClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setAction("ACTION_MAPS_SPEED_LIMITS_INIT_LICENSE_CHECK");
                    licenseManager.sendBroadcast(intent);
                    // Dismissed by hand: this listener replaces the preference's own one.
                    getDialog().dismiss();
                }
            };

            builder.setPositiveButton(positiveButtonText, positiveButtonClickListener);
        } else if (state.equals("valid")) {
            positiveButtonText = getContext().getResources().getString(R.string.licenseDialogButtonShowSubscriptions);
            positiveButtonClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    Intent intent = new Intent();
                    intent.setAction("ACTION_MAPS_SPEED_LIMITS_SHOW_SUBSCRIPTIONS");
                    licenseManager.sendBroadcast(intent);
                    getDialog().dismiss();
                }
            };

            builder.setPositiveButton(positiveButtonText, positiveButtonClickListener);
        } else if (state.equals("invalid")) {
            // The invalid state is the only one that sets a negative button, which just closes the
            // dialog.
            builder.setPositiveButton(
                    getContext().getResources().getString(R.string.licenseDialogButtonSubscribe),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent();
                            intent.setAction("ACTION_MAPS_SPEED_LIMITS_START_PURCHASE");
                            licenseManager.sendBroadcast(intent);
                            getDialog().dismiss();
                        }
                    });

            builder.setNegativeButton(
                    R.string.licenseDialogButtonDontSubscribe,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
        }

        // Clears the title DialogPreference set, leaving only the layout's message.
        builder.setTitle(null);
    }
}
