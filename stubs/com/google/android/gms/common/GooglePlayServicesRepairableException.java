/*
 * Stand-in for Google Play services' GooglePlayServicesRepairableException, declared by the
 * ProviderInstaller stand-in.
 */
package com.google.android.gms.common;

public final class GooglePlayServicesRepairableException extends Exception {
}
