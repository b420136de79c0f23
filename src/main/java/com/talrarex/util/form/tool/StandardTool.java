/*
 * Runtime-visible annotation for classes that describes a workflow tool: name, id and category
 * must be given, while description, icon and tool agent type have defaults, and reflection can
 * read the values.
 */
package com.talrarex.util.form.tool;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface StandardTool {

  /**
   * Typ narzędzia
   */
  public enum Type {

    /**
     * Each constant carries a tool agent class name, which getName returns in place of name().
     */
    JAVA_APPLICATION("org.enhydra.shark.toolagent.JavaClassToolAgent"),
    JAVA_APPLICATION_WITH_TRANSACTION("org.enhydra.shark.toolagent.JavaClassTransToolAgent");

    private String name;

    private Type(String name) {
      this.name = name;
    }

    public String getName() {
      return name;
    }
  }

  /**
   * Nazwa narzędzia
   */
  String name();

  /**
   * Nazwa ID narzędzia
   */
  String id();

  /**
   * Nazwa kategorii zadań
   */
  String category();

  /**
   * Opis narzędzia
   */
  String description() default "";

  /**
   * Typ narzędzia
   */
  Type type() default Type.JAVA_APPLICATION;

  /**
   * Nazwa ikony narzędzia
   */
  String icon() default "";
}
