/*
 * Plain holder for a postal address: two lines, city, state and zip.
 */
package net.brilazo.yottaservices.model;

public class Address {
    public String addressLine1;
    public String addressLine2;
    public String city;
    public String state;
    public String zip;
}
