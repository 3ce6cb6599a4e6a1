package com.elmerel.cd.gui;

/**
 * Marks a component whose text can be searched.
 */
public interface TextSearchable {
}
