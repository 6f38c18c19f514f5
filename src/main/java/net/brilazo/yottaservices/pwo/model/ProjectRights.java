/*
 * Plain holder of integer values for project permissions, one field per right.
 */
package net.brilazo.yottaservices.pwo.model;

public class ProjectRights {

    public int create;

    public int submit;

    public int review;

    public int approve;

    public int view;

    public int assigned;

    public int admin;

}
