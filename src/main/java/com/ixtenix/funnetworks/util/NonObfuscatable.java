package com.ixtenix.funnetworks.util;

/**
 * Marker of classes whose field names are read and written by name (JSON mapping), so a code shrinker
 * must keep them.
 */
public interface NonObfuscatable {
}
