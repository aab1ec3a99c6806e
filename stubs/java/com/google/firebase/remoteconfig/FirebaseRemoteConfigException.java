// Stand-in for Firebase Remote Config: com.google.firebase.remoteconfig.FirebaseRemoteConfigException.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigException extends Exception {
}
