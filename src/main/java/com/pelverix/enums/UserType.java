/*
 * Two sign-in kinds; being lowercase as written, name() yields "temp" or "bind".
 */
package com.pelverix.enums;

// How a user signed in: a temporary account the server made, or a bound (registered) one.
public enum UserType {
    temp, bind
}
