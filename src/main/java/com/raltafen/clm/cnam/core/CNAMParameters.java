/*
 * Empty class with no fields or methods.
 */
package com.raltafen.clm.cnam.core;

public class CNAMParameters {
}
