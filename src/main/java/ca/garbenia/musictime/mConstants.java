package ca.garbenia.musictime;

import java.util.UUID;

/**
 * Constants shared by the service and the receivers.
 */
public class mConstants {

    // UUID of the watch app that this phone app talks to
    public static final UUID PEBBLE_APP_UUID = UUID.fromString("5a7c1e2b-8d4f-4b6a-9c3e-1f2d3b4c5d6e");
}
