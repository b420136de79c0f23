package com.talrarex.CUF.util.PlannedExternalTask;

/**
 *
 * @deprecated Klasa zostala przeniesiona do com.valdador.cuf.plannedtask.administration i jest deprecated
 */
@Deprecated
public class ExportStructure extends com.valdador.cuf.plannedtask.administration.ExportStructure
{

}
