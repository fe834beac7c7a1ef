/*
 * Shows an alert dialog whose agree button only sets a flag. The dismiss listener reads that flag,
 * so the answer is reported once, whichever way the dialog closes.
 */
package com.ixnotia.admediation.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.ixnotia.admediation.base.R;

/**
 * Asks the user whether ads may be personalised. The answer is told once, when the dialog is
 * dismissed; backing out of it counts as no.
 */
public class DGAdConsentDialog {
    public interface Listener {
        void onDismissWithConsent(boolean isConsent);
    }

    public static void showConsent(Context context, final Listener listener) {
        // A one-element array lets the anonymous listeners change a value captured from this
        // method, since captured locals must be effectively final.
        final boolean[] consent = {false};
        new AlertDialog.Builder(context)
                .setTitle(R.string.consent_title)
                .setMessage(R.string.consent_message)
                .setPositiveButton(R.string.consent_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes after this click, and the dismiss listener then
                        // reports true. The disagree button and the back key leave the flag false.
                        consent[0] = true;
                    }
                })
                .setNegativeButton(R.string.consent_disagree, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        listener.onDismissWithConsent(consent[0]);
                    }
                })
                .show();
    }
}
