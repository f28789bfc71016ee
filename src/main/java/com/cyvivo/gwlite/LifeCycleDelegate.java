/*
 * Declares the two callbacks an implementer gets for app backgrounding and foregrounding.
 */
package com.cyvivo.gwlite;

interface LifeCycleDelegate {
    void onAppBackgrounded();
    void onAppForegrounded();
}
