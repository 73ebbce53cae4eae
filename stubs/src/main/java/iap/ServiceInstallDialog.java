// Stand-in for the OneStore IAP SDK's install prompt: an alert whose button opens the store
// service's page to install or update it.
package iap;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class ServiceInstallDialog {
    public static void show(final Context context, String message, String buttonText) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + PurchaseService.STORE_PACKAGE)));
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
