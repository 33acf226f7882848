/*
 * Callbacks through which a peripheral reports that it is connecting, connected or disconnected,
 * or that an error occurred with a numeric code and message.
 */
package com.telrinix.peripheral;

public interface PeripheralListener {
    public abstract void onConnected();

    public abstract void onConnecting();

    public abstract void onDisConnected();

    public abstract void onError(int errCode, String errMessage);
}
