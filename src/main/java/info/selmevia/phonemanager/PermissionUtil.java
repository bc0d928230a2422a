/*
 * Runs runtime permission requests through a small dialog flow. Each onRequestPermissionHandler
 * variant calls the success callback when every permission is held. Otherwise, when Android says a
 * rationale should be shown for the first permission, a grant dialog leads to the system request;
 * when it does not, the same dialog leads to this app's settings page. The three variants differ
 * only in that last branch, where the phone and signal ones also start a BGService return routine
 * after opening settings. Every dialog is built by showDialogGrant.
 */
package info.selmevia.phonemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

public class PermissionUtil {

    /**
     * A null activity returns silently, without the callback. The outcome of a system request
     * reaches the activity's own permission result callback under requestCode, not this method.
     */
    public static void onRequestPermissionHandler(final Activity activity, Runnable successCallback, String showRationaleText, final int requestCode, final String... permissions) {
        if (activity == null) {
            return;
        }

        // permission granted
        if (hasPermissions(activity, permissions)) {
            // A null callback makes the granted case a no-op.
            if (successCallback != null) {
                successCallback.run();
            }
            
        } else if (activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
            // Permission denied, show the rationale

            // then show android standard dialog
            showPermissionRequestDialog_internal(activity, showRationaleText, permissions, requestCode);
        } else {
            // Permission denied & clicked "don't ask again" checkbox, Go to app setting page
            showPermissionRequestDialog_external(activity, showRationaleText);
        }
    }

    /**
     * Same flow as onRequestPermissionHandler; only the settings branch differs, also calling the
     * phone-permission return routine.
     */
    public static void onRequestPermissionHandler4PhonePermission(final Activity activity, Runnable successCallback, String showRationaleText, final int requestCode, final String... permissions) {
        if (activity == null) {
            return;
        }

        // permission granted
        if (hasPermissions(activity, permissions)) {
            if (successCallback != null) {
                successCallback.run();
            }
        } else if (activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
            // Permission denied, show the rationale

            // then show android standard dialog
            showPermissionRequestDialog_internal(activity, showRationaleText, permissions, requestCode);
        } else {
            // Permission denied & clicked "don't ask again" checkbox, Go to app setting page
            showPermissionRequestDialog_external4PhonePermission(activity, showRationaleText);
        }
    }

    /**
     * Same flow again, with the signal-permission return routine on the settings branch.
     */
    public static void onRequestPermissionHandler4SignalPermission(final Activity activity, Runnable successCallback, String showRationaleText, final int requestCode, final String... permissions) {
        if (activity == null) {
            return;
        }

        // permission granted
        if (hasPermissions(activity, permissions)) {
            if (successCallback != null) {
                successCallback.run();
            }
        } else if (activity != null && ActivityCompat.shouldShowRequestPermissionRationale(activity, permissions[0])) {
            // Permission denied, show the rationale

            // then show android standard dialog
            showPermissionRequestDialog_internal(activity, showRationaleText, permissions, requestCode);
        } else {
            // Permission denied & clicked "don't ask again" checkbox, Go to app setting page
            showPermissionRequestDialog_external4SignalPermission(activity, showRationaleText);
        }
    }

    /**
     * Returns true below Android M, where runtime checks do not apply, and also for a null context
     * or a null or empty list; otherwise it returns false at the first permission not granted.
     * Because an empty or null list passes here, the handlers read permissions[0] only when it
     * exists.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                // Any result other than PERMISSION_GRANTED counts as missing.
                if (PermissionChecker.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Opens this app's details screen through a package URI built from its own package name; a
     * failure such as no matching activity is printed and swallowed, so callers carry on.
     */
    public static void goSettingsPage4Permission(Context context) {
        if (context != null) {
            try {
                Intent i = new Intent();
                i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                i.setData(Uri.fromParts("package", context.getPackageName(), null));
                context.startActivity(i);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The positive button, labelled with the grant string, runs the given listener; the negative
     * one has an empty listener, so it only closes the dialog.
     */
    public static void showDialogGrant(Context context, String message, DialogInterface.OnClickListener onClickListener) {
        if (context != null) {
            new AlertDialog.Builder(context)
                    .setMessage(message)
                    .setPositiveButton(context.getString(R.string.grant), onClickListener)
                    .setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * The system request starts only when the grant button is pressed; building the dialog is
     * wrapped so that a failure is just printed.
     */
    public static void showPermissionRequestDialog_internal(final Activity activity, String message, final String[] permissions, final int requestCode) {
        if (activity != null) {
            try {
                showDialogGrant(activity, message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            ActivityCompat.requestPermissions(activity, permissions, requestCode);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Grant leads to the settings page, with no follow-up step.
     */
    public static void showPermissionRequestDialog_external(final Context context, String message) {
        if (context != null) {
            showDialogGrant(context, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        goSettingsPage4Permission(context);
                    }
                }
            });
        }
    }

    public static void showPermissionRequestDialog_external4PhonePermission(final Context context, String message) {
        if (context != null) {
            showDialogGrant(context, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        goSettingsPage4Permission(context);

                        // Runs right after the settings launch attempt, even if that attempt
                        // failed, because goSettingsPage4Permission swallows its errors.
                        BGService.startReturnMainActivityLogic_phonePermission();
                    }
                }
            });
        }
    }

    public static void showPermissionRequestDialog_external4SignalPermission(final Context context, String message) {
        if (context != null) {
            showDialogGrant(context, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        goSettingsPage4Permission(context);

                        // Same ordering as the phone variant, with the signal-permission routine.
                        BGService.startReturnMainActivityLogic_signalPermission();
                    }
                }
            });
        }
    }

}
