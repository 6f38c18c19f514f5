/*
 * Groups a work order's images into before and after lists, both starting empty.
 */
package net.brilazo.yottaservices.templatewo.model;

import java.util.ArrayList;
import java.util.List;

public class WorkOrderImage {
    public List<Image> before = new ArrayList<>();
    public List<Image> after = new ArrayList<>();
}
