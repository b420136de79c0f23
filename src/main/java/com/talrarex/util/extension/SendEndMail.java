/*
 * Sends the "request completed" notification email for a workflow step. execute unpacks the
 * tool-agent parameters. sendMail fills an HTML template, read from disk by getMessageBody, with
 * the escaped request number and resolution text, then delivers it over SMTP. The class also acts
 * as the JavaMail Authenticator: sendMail stores the credentials in the static authentication
 * field before creating the session, and getPasswordAuthentication hands them back. Failures
 * inside sendMail are logged and reported as false rather than thrown.
 */
package com.talrarex.util.extension;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;
import java.util.regex.Matcher;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Logger;
import org.enhydra.shark.api.internal.toolagent.AppParameter;

public class SendEndMail extends javax.mail.Authenticator {

    /**
     * Logger używany w komunikatach.
     */
    public static Logger log = Logger.getLogger(SendEndMail.class);
    /**
     * Obiekt używany przy autoryzacji do serwera pocztowego
     */
    static PasswordAuthentication authentication;
    /**
     * zawiera adres, który będzie zawsze w polu "Od:"
     */
    static String from = "serwis@firma.example";
    /**
     * Adres email, z którego wysyłana jest poczta
     */
    static String SerwisEmail = "serwis+firma.example";
    /**
     * Hasło do poczty, z której wysyłana jest poczta
     */
    static String SerwisEmailPass = "PASSWORD_PLACEHOLDER";
    

    /**
     * Exceptions raised here while reading the parameters, such as a null value or a failed cast,
     * are not caught, unlike those inside sendMail.
     */
    public static void execute(AppParameter i_mail,
            AppParameter i_numer_zgloszenia,
            AppParameter i_opis_rozwiazania,
            AppParameter i_email_do_wiadomosci) {

        log.debug("GetSerwisDocumentInfo ivnoked");
        String[] AdressTab = i_email_do_wiadomosci.the_value.toString().split(",");
        boolean SendMail = sendMail((i_mail.the_value).toString(), SerwisEmail, SerwisEmailPass, (String) i_numer_zgloszenia.the_value,(String)i_opis_rozwiazania.the_value,AdressTab);
        log.debug("Wyslanie mail:" + SendMail);

    }

    /**
     * przesłanie na email treści szablonu z wstawionym numerem zgłoszenia i opisem rozwiązania
     * @param OtherAddress -> adresy dodatkowe, do których ma się wysłać wiadomość
     */
    public static boolean sendMail(String Adres, String userName, String passWord,String NumerZgloszenia,
            String OpisRozwiazania,String[] OtherAddress) {
        String pattern = "@<span class=SpellE>nr_zgloszenia</span>@";
        String replace = escapeHtml(NumerZgloszenia);
        String pattern1 = "@<span class=SpellE>rozwiazanie_problemu</span>@";
        String replace1 = escapeHtml(OpisRozwiazania);
        StringBuffer msgHtml = new StringBuffer();
        // The template is read on every call; on a read error it holds only what was read so far,
        // and sending still goes ahead.
        String MessageBody = getMessageBody();
        // Both values are required; escapeHtml passes null through, so a missing number or
        // description ends the call with false before any SMTP work.
        if (replace == null || replace1 == null) {
            log.error("Brak numeru zgłoszenia lub opisu rozwiązania");
            return false;
        }
        // replaceAll treats the replacement specially for $ and \, so quoteReplacement keeps a
        // description like "cost $5" from throwing or being altered; every occurrence of the
        // marker is replaced.
        MessageBody = MessageBody.replaceAll(pattern, replace == null ? null : Matcher.quoteReplacement(replace));
        MessageBody = MessageBody.replaceAll(pattern1, replace1 == null ? null : Matcher.quoteReplacement(replace1));
        msgHtml.append(MessageBody);

        // The credentials are set next into the static authentication field, shared by all
        // instances, so getPasswordAuthentication returns whatever the most recent call stored.
        Properties props = new Properties();


        //Ustawiam parametry poptrzebne do wyslania maila
        authentication = new PasswordAuthentication(userName, passWord);


        props.put("mail.user", userName);
        props.put("mail.host", "mail.firma.example");
        props.put("mail.port", 25);
        props.put("mail.starttls.enable", true);
        props.put("mail.smtp.auth", true);
        props.put(
                "mail.socketFactory.port", 25);
        props.put(
                "mail.socketFactory.class",
                "javax.net.ssl.SSLSocketFactory");
        props.put("mail.transport.protocol", "smtp");
        props.put(
                "mail.smtp.debug", "true");

        System.getSecurityManager();

        try
        {
            // A new SendEndMail serves as the Authenticator; with mail.smtp.auth set, JavaMail
            // asks it for credentials when connecting.
            Session session = Session.getInstance(props, new SendEndMail());
            session.setDebug(true);
            MimeMessage msg = new MimeMessage(session);

            msg.setSubject("Zgłoszenie zrealizowane");

            msg.setFrom(new InternetAddress(from));

            //addresy, na które zostanie wysłana poczta
            log.debug(Adres);
            // A String recipient argument is parsed as a comma-separated address list, so Adres
            // may hold several addresses; an unparsable one throws and the method returns false.
            msg.addRecipients(Message.RecipientType.TO, Adres);
            // The archive mailbox is copied on every completion mail, ahead of the extra
            // addresses.
            msg.addRecipients(Message.RecipientType.CC, "archiwum_serwis@firma.example");
            ////Dodaj do listy kopi pozostale adresy
            if(OtherAddress!=null)
            {
                for(int i=0;i<OtherAddress.length;i++)
                {
                    String OneAddress=OtherAddress[i];
                    msg.addRecipients(Message.RecipientType.CC, OneAddress);
                }
            }


            BodyPart messageBodyPart = new MimeBodyPart();
            messageBodyPart.setContent(msgHtml.toString(), "text/html; charset=UTF-8");



            // the html message inside a multipart/related
            MimeMultipart multipart = new MimeMultipart("related");
            multipart.addBodyPart(messageBodyPart);
            // put everything together
            msg.setContent(multipart);

            // Transport.send connects, authenticates and delivers in one call; a
            // MessagingException lands in the catch below.
            Transport.send(msg);
        }
        catch(Exception mex) {
            log.error(mex.getMessage(), mex);

            return false;
        }

        return true;
    }

    /**
     * Called by JavaMail during connection; returns the static credentials set by the latest
     * sendMail.
     */
    public PasswordAuthentication getPasswordAuthentication() {
        return authentication;
    }

    /**
     * Zamienia znaki specjalne HTML na encje
     */
    private static String escapeHtml(String text) {
        // null is passed through so sendMail can detect a missing value; otherwise, for example,
        // "A&B <x>" becomes "A&amp;B &lt;x&gt;".
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Zwraca treść wysyłanego maila wczytaną z pliku szablonu
     */
    public static String getMessageBody() {
        String msgHtml = ""; //Zmienna, do ktorej bedzie wlozony caly plik <-umieszczony w bodymaila
        String part = ""; //Zmienna przytrzymujaca dane czytane z pliku
        BufferedReader d = null;
        try {
            String FilePath = "/home/firma/FirmaSerwis/Emails/plik2.html";
            FileInputStream fis = new FileInputStream(FilePath);
            log.debug(FilePath);
            BufferedInputStream bis = new BufferedInputStream(fis); //kolejne linie do poprawnego zapisu polskich literek
            d = new BufferedReader(new InputStreamReader(bis, "UTF8"));


            // readLine drops line terminators, so lines are joined with nothing between them:
            // "Dzień" and "dobry" on two lines become "Dzieńdobry".
            while ((part = d.readLine()) != null) {
                msgHtml = msgHtml + part;
            }
        } catch (IOException ex) {
            log.debug("Błąd przy operacji na pliku: " + ex);
        } finally {
            // Closing the reader also closes the buffered and file streams beneath it; if opening
            // the file failed, d is still null and nothing is closed.
            if (d != null) {
                try {
                    d.close();
                } catch (IOException ex) {
                    log.debug("Błąd przy zamykaniu pliku: " + ex);
                }
            }
        }
        // A missing or unreadable file yields an empty or partial body rather than an exception.
        return msgHtml;

    }

}
