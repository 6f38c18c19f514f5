/*
 * Response that carries only the shared envelope fields, with no data.
 */
package net.brilazo.yottaservices.api.result;

public class UpdateProfileResult extends BaseResult {
}
