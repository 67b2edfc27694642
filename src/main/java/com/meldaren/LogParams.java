/*
 * Declares a class with no fields or methods.
 */
package com.meldaren;

public class LogParams {

}
