/*
 * Two orientations as plain enum constants in lower case.
 */
package com.pelverix.common;

public enum Orientation {
    horizontal, vertical
}
