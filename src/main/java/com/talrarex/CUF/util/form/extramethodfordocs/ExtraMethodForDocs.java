package com.talrarex.CUF.util.form.extramethodfordocs;

import com.talrarex.CUF.util.objects.PlusWorkflowDocument;

import java.util.ArrayList;

/**
 *
 * Interfejs zawiera metodę obsługi zdarzenia ExtraMethodForDocs.
 * 
 */
public interface ExtraMethodForDocs 
{
    /**
     * Metoda obsługi zdarzenia ExtraMethodForDocs
     * 
     * @param pValue
     *               Wartość z dataFieldExtraMethodForDocsParam
     * @param pPrefix
     *                Prefiks docId dla dokumentów bez wartości docId
     * @param pPlusWorkflowDocumentsArray
     *                                    Dokumenty przypisane do formularza. Obsługa dodatkowych
     *                                    parametrów.
     */
    public boolean ExecuteExtraMethodForDocs(String pValue, String pPrefix, ArrayList<PlusWorkflowDocument> pPlusWorkflowDocumentsArray);
}
