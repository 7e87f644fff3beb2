/*
 * Declares no members, so implementing types gain no methods from it.
 */
package com.garmedor.resources;

public interface IRemoteStreamContent {

}
