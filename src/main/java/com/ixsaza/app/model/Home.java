package com.ixsaza.app.model;

/**
 * The answer of the owner-info request. Nothing in the app reads its content.
 */
public class Home {
}
