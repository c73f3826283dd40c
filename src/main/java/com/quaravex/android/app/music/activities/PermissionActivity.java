/*
 * Acts as a gate that makes sure every permission in the permission map is granted before moving
 * on to another activity. On each start it collects the ungranted permissions, may explain them in
 * a dialog, and asks the system for them with request code 66. The result callback then either
 * forwards or offers the app settings screen. Forwarding launches the activity named in the
 * launching intent, or the main activity, carries over the extras, action and data, and then
 * finishes this one.
 */
package com.quaravex.android.app.music.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quaravex.android.app.music.application.MmmsApplication;

import de.o2.android.app.music.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionActivity extends AbstractActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

  /**
   * Maps each permission to the readable text shown in the explanation dialog. Its keys are the
   * full set that is checked, requested and verified, and the texts are read from application
   * resources when the class is initialised.
   */
  private static final Map<String, String> permissionMessages = new HashMap<String, String>() {{
    put(Manifest.permission.WRITE_EXTERNAL_STORAGE,
        MmmsApplication.getInstance().getString(R.string.permission_WRITE_EXTERNAL_STORAGE));
  }};
  private Intent intent;

  public static boolean hasAnyPermissionDenied() {
    // Folds all states together with bitwise OR. Granted is 0 and denied is -1, so a single denial
    // makes the result non-zero: for example 0 | -1 = -1, which returns true.
    int finalPermissionState = 0;
    for (Map.Entry<String, String> entry : permissionMessages.entrySet()) {
      finalPermissionState |= ContextCompat.checkSelfPermission(
          MmmsApplication.getInstance(),
          entry.getKey());
    }
    return finalPermissionState != PackageManager.PERMISSION_GRANTED;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Stored so that forwardToTarget can later copy the target name, extras, action and data from
    // the launching intent.
    intent = getIntent();
    setContentView(R.layout.activity_permission);
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    switch (requestCode) {
      // Matches the request code passed to requestPermissions in requestMissingPermissions; any
      // other code goes to the superclass.
      case 66: {
        Map<String, Integer> perms = new HashMap<>();

        // Every known permission starts at its current state, so one that is absent from the result
        // arrays (an interrupted request delivers empty arrays) counts only as what it already is.
        for (Map.Entry<String, String> entry : permissionMessages.entrySet()) {
          perms.put(entry.getKey(), ContextCompat.checkSelfPermission(this, entry.getKey()));
        }

        // Reported results overwrite the current states. A permission that is returned here but is
        // not in the map is added too, and must also be granted.
        for (int i = 0; i < permissions.length; i++) {
          perms.put(permissions[i], grantResults[i]);
        }

        boolean allPermissionHaveBeenGiven = true;
        for (Map.Entry<String, Integer> entry : perms.entrySet()) {
          // Using &= keeps the flag false once any entry is not granted.
          allPermissionHaveBeenGiven &= perms.get(entry.getKey()) == PackageManager.PERMISSION_GRANTED;
        }
        if (allPermissionHaveBeenGiven) {
          forwardToTarget();
        } else {
          // The positive button opens the app details settings, and the negative one closes this
          // activity without forwarding.
          showPermissionDialog(this,
              MmmsApplication.getInstance().getString(R.string.permission_missing_some),
              MmmsApplication.getInstance().getString(R.string.permission_open_appinfo),
              MmmsApplication.getInstance().getString(R.string.permission_cancel),
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(
                    DialogInterface dialog,
                    int which) {
                  openAppSettings();
                }
              },
              new DialogInterface.OnClickListener() {
                @Override
                public void onClick(
                    DialogInterface dialog,
                    int which) {
                  finish();
                }
              });
        }
      }
      break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Runs on every start, so coming back from the settings screen checks again and forwards if
    // everything is now granted.
    requestMissingPermissions(this);
  }

  protected void requestMissingPermissions(final Activity activity) {
    List<String> messages = new ArrayList<>();
    final List<String> permissions = new ArrayList<>();
    for (Map.Entry<String, String> entry : permissionMessages.entrySet()) {
      // A message is collected only for a permission that is not granted and for which the system
      // reports that no rationale should be shown. Granted permissions and those with a rationale
      // add no message.
      if (!addIfNotGranted(activity, permissions, entry.getKey())) {
        messages.add(entry.getValue());
      }
    }

    // When nothing is missing, forwarding happens straight away.
    if (permissions.size() > 0) {
      if (messages.size() > 0) {
        // Joins the prefix and the texts with commas: for example, texts A and B give prefix + "A,
        // B".
        String message = MmmsApplication.getInstance().getString(R.string.permission_need_grant) + messages.get(0);
        for (int i = 1; i < messages.size(); i++) {
          message += ", " + messages.get(i);
        }
        showPermissionDialog(activity, message,
            MmmsApplication.getInstance().getString(R.string.permission_ok),
            MmmsApplication.getInstance().getString(R.string.permission_cancel),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(
                  DialogInterface dialog,
                  int which) {
                // The system prompt appears only after the user confirms; cancelling finishes the
                // activity instead.
                ActivityCompat.requestPermissions(activity,
                    permissions.toArray(new String[permissions.size()]), 66);
              }
            },
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(
                  DialogInterface dialog,
                  int which) {
                finish();
              }
            });
      } else {
        // When there is no text to show, the system prompt is requested directly.
        ActivityCompat.requestPermissions(activity,
            permissions.toArray(new String[permissions.size()]), 66);
      }
    } else {
      forwardToTarget();
    }
  }

  private void showPermissionDialog(
      final Activity activity,
      String message,
      String buttonPositive,
      String buttonNegative,
      DialogInterface.OnClickListener onPositiveListener,
      DialogInterface.OnClickListener onNegativeListener) {

    final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setMessage(message);
    builder.setPositiveButton(buttonPositive, onPositiveListener);
    builder.setNegativeButton(buttonNegative, onNegativeListener);
    builder.create()
        .show();
  }

  /**
   * When the permission is not granted, adds it to the list and returns the rationale flag. When
   * it is granted, returns true, so the caller treats true as "no message needed".
   */
  private boolean addIfNotGranted(final Activity activity, final List<String> permissions, String permission) {
    if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
      permissions.add(permission);
      return ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
    } else {
      return true;
    }
  }

  private void forwardToTarget() {
    Intent theIntent;
    // An unknown class name is logged and falls back to the main activity, as does a missing
    // extra.
    if (intent.hasExtra("targetActivityName")) {
      try {
        String targetActivity = intent.getStringExtra("targetActivityName");
        theIntent = new Intent(this, Class.forName(targetActivity));
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
        theIntent = MainActivity.createIntent(this, false);
      }
    } else {
      theIntent = MainActivity.createIntent(this, false);
    }

    // Copies all extras to the new intent, including the target name itself.
    if (intent.getExtras() != null && !intent.getExtras().isEmpty()) {
      theIntent.putExtras(intent);
    }

    if (intent.getAction() != null) {
      theIntent.setAction(intent.getAction());
    }
    if (intent.getData() != null) {
      theIntent.setData(intent.getData());
    }

    // Brings an existing instance of the target to the front instead of stacking another one. This
    // activity then finishes, so going back does not return to it.
    theIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    startActivity(theIntent);
    finish();
  }

  private void openAppSettings() {
    // Opens this package's system details page in a new task that is kept out of history and out
    // of recents.
    final Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.parse("package:" + getPackageName()));
    i.addCategory(Intent.CATEGORY_DEFAULT);
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    startActivityForResult(i, 123);
  }

  @Override
  public String getAnalyticsName() {
    return "Service";
  }

  @Override
  public String getAnalyticsCategory() {
    return "Permissions";
  }
}
