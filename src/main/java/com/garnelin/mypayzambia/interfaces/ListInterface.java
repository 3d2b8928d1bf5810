/*
 * Contract for list items that expose an integer identifier through getID.
 */
package com.garnelin.mypayzambia.interfaces;

public interface ListInterface {
    int getID();
}
