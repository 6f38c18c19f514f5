/*
 * Holds a module id, description and display order, with preset default values.
 */
package net.brilazo.yottaservices.model;

public class Module {
    public String moudleId = "1";
    public String description = "test";
    public int displayOrder = 1;

}
