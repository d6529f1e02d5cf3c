// Stand-in for the linphone SDK class org.linphone.core.AudioDevice, written for this project.
package org.linphone.core;

public class AudioDevice {
    public enum Type {
        Earpiece, Speaker, Bluetooth, BluetoothA2DP, Headset, Headphones
    }

    private final Type type;
    private final String deviceName;

    AudioDevice(Type type, String deviceName) {
        this.type = type;
        this.deviceName = deviceName;
    }

    public Type getType() {
        return type;
    }

    public String getDeviceName() {
        return deviceName;
    }
}
