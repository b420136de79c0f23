/*
 * Deprecated empty subclass inheriting all behaviour from the administration ImportStructure
 * class.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

@Deprecated
public class ImportStructure extends com.valdador.cuf.plannedtask.administration.ImportStructure {}
