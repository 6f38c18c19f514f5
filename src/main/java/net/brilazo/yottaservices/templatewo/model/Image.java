package net.brilazo.yottaservices.templatewo.model;

import net.brilazo.yottaservices.enums.MediaState;

/**
 * A work order photo, taken before or after the work.
 */
public class Image extends Media {

    public Image() {
    }

    public Image(MediaState state) {
        this.state = state;
    }
}
