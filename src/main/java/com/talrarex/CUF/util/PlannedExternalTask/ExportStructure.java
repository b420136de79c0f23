package com.talrarex.CUF.util.PlannedExternalTask;

/**
 *	Klasa odpowiedzialna za eksport struktury organizacyjnej
 */
@Deprecated(since = "4.2", forRemoval = true)
public class ExportStructure extends com.valdador.cuf.plannedtask.administration.ExportStructure {
}
