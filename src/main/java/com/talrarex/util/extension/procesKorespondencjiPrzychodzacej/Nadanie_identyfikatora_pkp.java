package com.talrarex.util.extension.procesKorespondencjiPrzychodzacej;

import com.valdador.pwfl.administration.user.UserFinder;
import com.valdador.pwfl.database.sequence.SequenceService;
import com.valdador.pwfl.util.FinderFactory;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.workflow.process.ProcessService;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;

import org.enhydra.shark.api.internal.toolagent.AppParameter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Metoda służy do nadania dokumentowi identyfikatora.
 */

public class Nadanie_identyfikatora_pkp
{
    public static Logger log = LoggerFactory.getLogger(Nadanie_identyfikatora_pkp.class);

    /**
     * Assigns identyfikator_dokumentu only when it is empty, so repeated runs keep the first
     * number. The context is written back either way.
     */
    public static void execute(AppParameter proccessid)
    {
        log.trace("******************** Nadanie_identyfikatora_pkp() ********************");
        try
        {
            ProcessService processService = ServiceFactory.getProcessService();
            Map<String, Object> processContext = processService.getProcessContext(proccessid.the_value.toString());
            // tworca procesu
            String initiator = processContext.get("Initiator").toString();
            // czy dokument ma idetyfikator
            boolean noDocumentNumber = processContext.get("identyfikator_dokumentu").toString().compareTo("") == 0;

            // zakladamy, ze to pierwsze uruchomienie procesu wiec wykonuje tylko operacje nadania numeru dokumentu
            if (noDocumentNumber)
            {
                SequenceService sequenceService = ServiceFactory.getSequenceService();
                // Year and month are read from a single calendar instance.
                Calendar now = Calendar.getInstance();
                String year = String.valueOf(now.get(Calendar.YEAR));
                String month = String.valueOf(now.get(Calendar.MONTH) + 1);
                //Sprawdzamy czy istnieje przedmiotowa sekwencja
                String sequenceName = "Proces_korespondencji_przychodzacej_" + year;

                // One sequence per calendar year, created on first use starting at 1 with step 1,
                // so numbering restarts each year.
                Long sequenceNumber = 0L;
                if(sequenceService.sequenceExist(sequenceName))
                {
                    sequenceNumber = sequenceService.getNextSequenceValue(sequenceName);
                }
                else
                {
                    // tworzy nowa sekwencje
                    sequenceService.createSequence(sequenceName,1,1);
                    sequenceNumber = sequenceService.getNextSequenceValue(sequenceName);
                }

                String sSequenceNumber = String.valueOf(sequenceNumber);
                // czesc "NNNN" identyfikatora, uzupelniona zerami do co najmniej 4 cyfr
                char [] fill = new char[Math.max(0, 4 - sSequenceNumber.length())];

                Arrays.fill( fill, '0' );

                StringBuilder sNNNN = new StringBuilder();

                sNNNN.append(new String(fill));
                sNNNN.append(sSequenceNumber);

                // pobiera dane uzytkownika tworzacego proces
                UserFinder uf = FinderFactory.getUserFinder();
                // Throws if the initiator cannot be found; the exception is logged and no number
                // is saved.
                String userNr = uf.findByUserName(initiator).getNumber();

                // nr = KP/XXX/YY/M/NNNN
                String identyfikator_dokumentu = "";

                // YY
                year = year.substring(2);

                // budowanie identyfikatora
                identyfikator_dokumentu = "KP/"+userNr+"/"+year+"/"+month+"/"+sNNNN;

                log.trace("Nowy identyfikator dokumentu: " + identyfikator_dokumentu);

                // zapisuje nr dokumentu w zmiennej procesu identyfikator_dokumentu
                processContext.put("identyfikator_dokumentu", identyfikator_dokumentu);
            }

            // zapisuje zmiany processContext dokumentu
            processService.setProcessContext(proccessid.the_value.toString(), processContext);
        }
        catch(Exception e)
        {
            log.error(e.getMessage(),e);
        }
    }
}
