// Stand-in for the Crashlytics crash-report kit handed to Fabric.with(...): reports nothing.
package com.crashlytics.android;

public class Crashlytics {
}
