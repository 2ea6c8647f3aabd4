package com.ixsaza.app.model;

/**
 * A notice from the server. Nothing in the app reads its content.
 */
public class Notice {
}
