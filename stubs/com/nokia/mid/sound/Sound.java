// Stand-in for the phone's Nokia UI API, which no registry serves: only what the project calls.
// What the phone would play is printed as one line on standard output.
package com.nokia.mid.sound;

public class Sound {

    private byte[] data;
    private int type;

    public Sound(byte[] data, int type) {
        init(data, type);
    }

    public void init(byte[] data, int type) {
        this.data = data;
        this.type = type;
    }

    public void play(int loop) {
        System.out.println("Sound: play " + data.length + " bytes of type " + type + ", " + loop + " time(s)");
    }
}
