package net.brilazo.yottaservices.db;

/**
 * Marks a model that is kept in the local store. It asks for nothing: the store keeps any object
 * (WorkOrderTemplate, for one, is stored without it).
 */
public interface DbEntity<T> {
}
