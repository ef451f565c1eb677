/*
 * Declares an empty interface with no methods or constants.
 */
package com.lannora.dictroid.framework;

public interface MarkerInterface {

}
