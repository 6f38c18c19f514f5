package net.brilazo.yottaservices.model;

import net.brilazo.yottaservices.enums.MediaState;

public class Document extends Media {

    /**
     * Type 5 marks documents. Both constructors set it.
     */
    public Document() {
        this.type = 5;
    }

    public Document(MediaState state) {
        this.state = state;
        this.type = 5;
    }
}
