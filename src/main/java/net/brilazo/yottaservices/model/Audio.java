/*
 * Media subtype for audio; both constructors set type 2, and the second also sets state.
 */
package net.brilazo.yottaservices.model;

import net.brilazo.yottaservices.enums.MediaState;

public class Audio extends Media {

    public Audio() {
        this.type = 2;
    }

    public Audio(MediaState state) {
        this();
        this.state=state;
    }
}
