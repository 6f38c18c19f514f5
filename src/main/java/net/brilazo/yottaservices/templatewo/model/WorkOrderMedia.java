/*
 * Bundles a work order's images, videos and audio, each created empty so none starts null.
 */
package net.brilazo.yottaservices.templatewo.model;

public class WorkOrderMedia {
    public WorkOrderImage images = new WorkOrderImage();
    public WorkOrderVideo videos = new WorkOrderVideo();
    public WorkOrderAudio audios = new WorkOrderAudio();
}
