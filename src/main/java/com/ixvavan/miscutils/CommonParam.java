/*
 * Declares an empty public class with no fields or methods.
 */
package com.ixvavan.miscutils;

public class CommonParam {
}
