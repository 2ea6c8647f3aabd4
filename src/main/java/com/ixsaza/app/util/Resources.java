/*
 * Assigns this app's generated resource ids to the matching static fields of the recorder control
 * library's R class. This covers animations, view ids, integer resources, layouts, status strings
 * and the theme, so the library resolves resources that live in this app. copy keeps no state, and
 * each statement is an independent assignment, so their order does not matter and calling copy
 * again writes the same values. Until copy runs, the library fields keep their prior values, so it
 * must run before library code reads them.
 */
package com.ixsaza.app.util;

import uk.org.cysavo.recorder.control.R;

// Copies this app's resource ids into the recorder control library's R fields
public class Resources {
    /**
     * The library's R fields must be non-final static ints for these assignments to compile. A
     * name missing from either R class fails compilation, so a new library resource needs a new
     * line here pointing at the app's id.
     */
    public static void copy() {
        R.anim.fadein = com.ixsaza.app.R.anim.fadein;
        R.anim.fadeinout = com.ixsaza.app.R.anim.fadeinout;
        R.anim.fadeout = com.ixsaza.app.R.anim.fadeout;
        R.id.debug_button_next = com.ixsaza.app.R.id.debug_button_next;
        R.id.debug_image_enabled_google_1 = com.ixsaza.app.R.id.debug_image_enabled_google_1;
        R.id.debug_image_enabled_google_2 = com.ixsaza.app.R.id.debug_image_enabled_google_2;
        R.id.debug_image_enabled_old = com.ixsaza.app.R.id.debug_image_enabled_old;
        R.id.debug_image_enabled_samsung_1 = com.ixsaza.app.R.id.debug_image_enabled_samsung_1;
        R.id.debug_image_enabled_samsung_2 = com.ixsaza.app.R.id.debug_image_enabled_samsung_2;
        R.id.debug_text_action = com.ixsaza.app.R.id.debug_text_action;
        R.id.debug_text_action_1 = com.ixsaza.app.R.id.debug_text_action_1;
        R.id.debug_text_action_2 = com.ixsaza.app.R.id.debug_text_action_2;
        R.id.debug_text_action_old = com.ixsaza.app.R.id.debug_text_action_old;
        R.id.ok = com.ixsaza.app.R.id.ok;
        // These copy the ids of integer resources, not the port values themselves.
        R.integer.audio_port = com.ixsaza.app.R.integer.audio_port;
        R.integer.input_port = com.ixsaza.app.R.integer.input_port;
        R.integer.painter_port = com.ixsaza.app.R.integer.painter_port;
        R.integer.video_port = com.ixsaza.app.R.integer.video_port;
        R.layout.activity_debug = com.ixsaza.app.R.layout.activity_debug;
        R.layout.activity_disconnect = com.ixsaza.app.R.layout.activity_disconnect;
        R.layout.activity_setup_welcome = com.ixsaza.app.R.layout.activity_setup_welcome;
        R.layout.activity_util_download = com.ixsaza.app.R.layout.activity_util_download;
        R.layout.activity_util_setup = com.ixsaza.app.R.layout.activity_util_setup;
        R.layout.debug_4x_both = com.ixsaza.app.R.layout.debug_4x_both;
        R.layout.debug_4x = com.ixsaza.app.R.layout.debug_4x;
        R.layout.debug_old = com.ixsaza.app.R.layout.debug_old;
        R.string.status_video_error = com.ixsaza.app.R.string.status_video_error;
        R.string.status_not_setup = com.ixsaza.app.R.string.status_not_setup;
        R.string.status_run_setup = com.ixsaza.app.R.string.status_run_setup;
        // The names differ here: the library's AppTheme points at this app's Theme_Ixsaza.
        R.style.AppTheme = com.ixsaza.app.R.style.Theme_Ixsaza;
    }
}
