/*
 * Stand-in for the Egret native runtime's player interface (the engine can't be had here):
 * only the callback type that the app registers with EgretNativeAndroid.setExternalInterface.
 */
package org.egret.runtime.launcherInterface;

public interface INativePlayer {
    interface INativeInterface {
        void callback(String message);
    }
}
