package com.elmerel.contentfactory;

/**
 * Stand-in for the content factory's ContentIdentifier, which can't be had: it identifies a piece
 * of content by a string, such as a link's href or an image's src.
 */
public class ContentIdentifier {

  private final String _id;

  public ContentIdentifier(String id) {
    _id = id;
  }

  public String toString() {
    return _id;
  }

  public boolean equals(Object other) {
    return other instanceof ContentIdentifier && _id.equals(((ContentIdentifier) other)._id);
  }

  public int hashCode() {
    return _id.hashCode();
  }
}
