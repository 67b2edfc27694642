/*
 * Subclass of Action that adds no fields or methods of its own.
 */
package com.meldaren.action;

public class LogAction extends Action {
}
