// Stand-in for the phone's Nokia UI API, which no registry serves: only what the project calls.
// What the phone would do is printed as one line on standard output.
package com.nokia.mid.ui;

public class DeviceControl {

    public static void startVibra(int frequency, long duration) {
        System.out.println("DeviceControl: vibrate at " + frequency + " for " + duration + " ms");
    }

    public static void setLights(int num, int level) {
        System.out.println("DeviceControl: light " + num + " at level " + level);
    }
}
