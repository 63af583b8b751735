// Stand-in for Firebase Analytics (device service not available on the host): the application
// only declares a field of this type and logs nothing through it.
package com.google.firebase.analytics;

public class FirebaseAnalytics {
}
