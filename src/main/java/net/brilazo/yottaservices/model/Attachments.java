/*
 * Groups media by kind; each list starts empty, so items can be added without null checks.
 */
package net.brilazo.yottaservices.model;

import java.util.ArrayList;
import java.util.List;

public class Attachments {
    public List<Image> images = new ArrayList<>();
    public List<Audio> audios = new ArrayList<>();
    public List<Video> videos = new ArrayList<>();
    public List<Document> documents = new ArrayList<>();
}
