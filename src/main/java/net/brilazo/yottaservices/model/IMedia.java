/*
 * Empty marker interface; Media implements it, so every media subtype does too.
 */
package net.brilazo.yottaservices.model;

public interface IMedia {
}
