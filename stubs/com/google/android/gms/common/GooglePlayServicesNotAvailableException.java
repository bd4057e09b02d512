/*
 * Stand-in for Google Play services' GooglePlayServicesNotAvailableException, declared by the
 * ProviderInstaller stand-in.
 */
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
}
