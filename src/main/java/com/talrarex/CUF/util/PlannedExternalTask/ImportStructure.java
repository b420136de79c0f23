/*
 * Exposes the administration ImportStructure task under this package without adding members.
 */
package com.talrarex.CUF.util.PlannedExternalTask;

@Deprecated(since = "4.2", forRemoval = true)
public class ImportStructure extends com.valdador.cuf.plannedtask.administration.ImportStructure {

}
