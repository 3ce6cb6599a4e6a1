/*
 * Creates HtmlRenderComponent instances by loading a fixed implementation class by name through
 * reflection, so this package has no compile-time link to it. newHtmlRenderComponent builds the
 * instance and attaches the given Library. Every reflection failure ends up as an
 * InstantiationException, which is logged, and the caller gets null.
 */
package com.elmerel.cd.htmllayout;

import com.elmerel.cd.model.Library;

import org.apache.log4j.Category;

/**
 * HtmlRenderComponentFactory class.
 */
public class HtmlRenderComponentFactory {

  // static log4j category instance for logging
  private static final Category _log =
     Category.getInstance(HtmlRenderComponentFactory.htmlRenderComponentFactoryClass == null ? (HtmlRenderComponentFactory.htmlRenderComponentFactoryClass = HtmlRenderComponentFactory.loadClass("com.elmerel.cd.htmllayout.HtmlRenderComponentFactory")) : HtmlRenderComponentFactory.htmlRenderComponentFactoryClass);

  /**
   * Returns null instead of throwing when the renderer cannot be created, so callers must handle a
   * null result.
   */
  public static HtmlRenderComponent newHtmlRenderComponent(Library library) {
    try {
      HtmlRenderComponent htmlRenderComponent = getDefaultHtmlRenderComponent();
      // The library is set only after the no-argument construction succeeds.
      htmlRenderComponent.setLibrary(library);
      return htmlRenderComponent;
    } catch (InstantiationException ie) {
      _log.error("could not instantiate an html renderer", ie);
      return null;
    }

  }

  /**
   * The implementation needs a public no-argument constructor; access and lookup failures are
   * turned into InstantiationException so the caller has one exception type to catch.
   */
  private static HtmlRenderComponent getDefaultHtmlRenderComponent() throws InstantiationException {

      try {
      // Each call loads the class by name and creates a new, unshared instance.
      return (HtmlRenderComponent) Class.forName("com.elmerel.cd.htmllayout.impl.HtmlRenderComponentImpl").newInstance();
      } catch (IllegalAccessException e) {
          throw new InstantiationException(e.toString());
      } catch (ClassNotFoundException e) {
          throw new InstantiationException(e.toString());
      }
  }

  /**
   * Caches the Class object for the logger's category; the static initializer fills it on first
   * use.
   */
  static Class htmlRenderComponentFactoryClass;
  /**
   * Resolves a class by name and turns the checked ClassNotFoundException into the unchecked
   * NoClassDefFoundError, so the call can be used inside a field initializer.
   */
  static Class loadClass(String className) {
         try {
             return  Class.forName(className);
         } catch(java.lang.ClassNotFoundException e) {
             throw new java.lang.NoClassDefFoundError(e.getMessage());
         }
     }
}
