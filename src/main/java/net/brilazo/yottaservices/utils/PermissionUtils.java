/*
 * Returns PERMISSION_GRANTED or PERMISSION_DENIED for the permission, as ContextCompat reports it
 * for this context.
 */
package net.brilazo.yottaservices.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class PermissionUtils {

  public static int checkPermission(Context context, String permission) {
    return ContextCompat.checkSelfPermission(context, permission);
  }
}
