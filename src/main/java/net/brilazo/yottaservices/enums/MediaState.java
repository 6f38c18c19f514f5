package net.brilazo.yottaservices.enums;

/**
 * Whether a photo, video or recording was taken before or after the work.
 */
public enum MediaState {
    BEFORE,
    AFTER
}
