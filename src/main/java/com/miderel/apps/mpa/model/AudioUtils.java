/*
 * Package-private final class that declares no members.
 */
package com.miderel.apps.mpa.model;

final class AudioUtils {
}
