/*
 * Marker interface with no methods; TouchEventVisitor forwards touch events only to views
 * implementing it.
 */
package com.miderel.apps.mpa.ui.util;

public interface Touchable {
}
