/*
 * Media subtype for images; both constructors set type 1, and the second also sets state.
 */
package net.brilazo.yottaservices.model;

import net.brilazo.yottaservices.enums.MediaState;

public class Image extends Media {

    public Image() {
        this.type = 1;
    }

    public Image(MediaState state) {
        this.type = 1;
        this.state = state;
    }

}
