/*
 * Empty public class with no members, holding no state or behaviour.
 */
package com.pelvavik.ibackup;

public class BottomBarPropertyListener {
}
