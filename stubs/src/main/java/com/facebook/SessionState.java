// Stand-in for the Facebook SDK's SessionState (com.facebook), which no registry serves here: the states a
// stand-in Session goes through.
package com.facebook;

public enum SessionState {
    CREATED,
    OPENED
}
