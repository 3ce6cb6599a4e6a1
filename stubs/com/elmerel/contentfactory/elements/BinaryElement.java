package com.elmerel.contentfactory.elements;

import com.elmerel.contentfactory.ContentIdentifier;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Stand-in for the content factory's BinaryElement, which can't be had: binary content, such as
 * image bytes, read from a file.
 */
public class BinaryElement {

  private final ContentIdentifier _contentIdentifier;
  private final File _file;

  public BinaryElement(ContentIdentifier contentIdentifier, File file) {
    _contentIdentifier = contentIdentifier;
    _file = file;
  }

  public ContentIdentifier getContentIdentifier() {
    return _contentIdentifier;
  }

  public byte[] getAsByteArray() throws IOException {
    return Files.readAllBytes(_file.toPath());
  }
}
