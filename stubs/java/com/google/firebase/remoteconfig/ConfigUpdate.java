// Stand-in for Firebase Remote Config: com.google.firebase.remoteconfig.ConfigUpdate (never delivered).
package com.google.firebase.remoteconfig;

public abstract class ConfigUpdate {
}
