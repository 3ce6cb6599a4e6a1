package com.elmerel.cd.model;

/**
 * The library whose content a renderer shows. The renderer only keeps it.
 */
public class Library {
}
