/*
 * Media subtype for video; both constructors set type 3, and the second also sets state.
 */
package net.brilazo.yottaservices.model;

import net.brilazo.yottaservices.enums.MediaState;

public class Video extends Media {

    public Video(){
        this.type=3;
    }
    public Video(MediaState state) {
        this();
        this.state=state;
    }

}
