package net.brilazo.yottaservices.templatewo.model;

import net.brilazo.yottaservices.enums.MediaState;

/**
 * A work order audio recording, taken before or after the work.
 */
public class Audio extends Media {

    public Audio() {
    }

    public Audio(MediaState state) {
        this.state = state;
    }
}
