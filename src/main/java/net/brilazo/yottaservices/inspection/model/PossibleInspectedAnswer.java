package net.brilazo.yottaservices.inspection.model;

/**
 * An answer recorded for a question in an earlier inspection.
 */
public class PossibleInspectedAnswer {
}
