package com.talrarex.util.form.protection.docclass;

/**
 * The type that every document class protector (a class annotated with DocClassProtectorAnno)
 * implements directly; the classpath scan finds protectors by it.
 */
public interface DocClassProtectorDef {
}
