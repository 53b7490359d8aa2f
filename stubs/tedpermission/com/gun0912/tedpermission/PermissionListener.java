/*
 * Stand-in for TedPermission 2.x (not served by the package registry): only the members
 * that PermissionClass calls. See README.md.
 */
package com.gun0912.tedpermission;

import java.util.List;

public interface PermissionListener {

    void onPermissionGranted();

    void onPermissionDenied(List<String> deniedPermissions);
}
