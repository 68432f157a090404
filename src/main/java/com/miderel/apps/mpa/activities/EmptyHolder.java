/*
 * Declares a final class with no fields, methods or declared constructor.
 */
package com.miderel.apps.mpa.activities;

final class EmptyHolder {
}
