/*
 * Groups a work order's audio clips into before and after lists, both starting empty.
 */
package net.brilazo.yottaservices.templatewo.model;

import java.util.ArrayList;
import java.util.List;

public class WorkOrderAudio {
    public List<Audio> before = new ArrayList<>();
    public List<Audio> after = new ArrayList<>();
}
