package net.brilazo.yottaservices.templatewo.model;

import net.brilazo.yottaservices.enums.MediaState;

/**
 * A work order video, taken before or after the work.
 */
public class Video extends Media {

    public Video() {
    }

    public Video(MediaState state) {
        this.state = state;
    }
}
