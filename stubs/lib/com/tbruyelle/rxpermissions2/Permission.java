/*
 * Stand-in for RxPermissions (com.github.tbruyelle:rxpermissions), which no registry here serves:
 * a permission's answer.
 */
package com.tbruyelle.rxpermissions2;

public class Permission {
    public final String name;
    public final boolean granted;
    /** False after a refusal with "don't ask again": only the app settings can grant it then. */
    public final boolean shouldShowRequestPermissionRationale;

    public Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }
}
