/*
 * Groups a work order's videos into before and after lists, both starting empty.
 */
package net.brilazo.yottaservices.templatewo.model;

import java.util.ArrayList;
import java.util.List;

public class WorkOrderVideo {
    public List<Video> before = new ArrayList<>();
    public List<Video> after = new ArrayList<>();
}
