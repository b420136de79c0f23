package com.talrarex.util.extension;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

import javax.mail.Authenticator;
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

/**
 * Workflow tool that mails the confirmation template with the ticket number filled in. As an
 * Authenticator it returns the static credentials, so every instance sees whatever the latest
 * sendMail call stored.
 */
public class SendConfirmMail extends Authenticator{

    /**
     * Logger używany w komunikatach.
     */
    public static Logger log = Logger.getLogger(SendConfirmMail.class);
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
    

    public static void execute(AppParameter i_mail,
            AppParameter i_numer_zgloszenia) {

        log.debug("GetSerwisDocumentInfo ivnoked");

        log.debug("EmailAdres:"+(String)i_mail.the_value);

        // i_mail is converted with toString, but the ticket number is cast. A non-String ticket
        // value throws ClassCastException here, outside any catch.
        boolean SendMail = sendMail((i_mail.the_value).toString(),SerwisEmail,SerwisEmailPass,(String)i_numer_zgloszenia.the_value);
        log.debug("Wyslanie mail:"+SendMail);

    }

    /**
     * przesłanie na email treści szablonu z wstawionym numerem zgłoszenia
     */
    public static boolean sendMail(String Adres, String userName, String passWord,String NumerZgloszenia) {
        // Placeholder as it appears in the template HTML, including the span markup around it. A
        // marker written with different markup is left unchanged.
        String pattern = "@<span class=SpellE>nr_zgloszenia</span>@";
        // Escaped so characters like < or & show literally in the HTML body. A null number stays
        // null, and append then writes the text "null".
        String replace = escapeHtml(NumerZgloszenia);

        int len = pattern.length();
        int startIndex = 0;
        int foundIndex = -1;

        // Copies the template piece by piece, swapping every occurrence of pattern. For example,
        // with replace "17", a body of "A" + pattern + "B" becomes "A17B". startIndex skips len
        // characters past each match.
        StringBuffer msgHtml = new StringBuffer();

        //szukaj wzorca w szablonie
        while ((foundIndex = getMessageBody().indexOf(pattern, startIndex)) != -1) {
            //zapisz do bufora do tego miejsca w stringu
            msgHtml.append(getMessageBody().substring(startIndex, foundIndex));
            //wstaw zmienną
            msgHtml.append(replace);
            //dopisz od tego miejsca w szablonie
            startIndex = foundIndex + len;
        }
        //jeśli nie znaleziono więcej wzorców, dopisz do końca
        msgHtml.append(getMessageBody().substring(startIndex));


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
            Session session = Session.getInstance(props, new SendConfirmMail());
            // JavaMail debug tracing is printed for every message sent.
            session.setDebug(true);
            MimeMessage msg = new MimeMessage(session);

            msg.setSubject("Przyjecie zgloszenia");

            // The sender is always the fixed from address, whatever userName is used to log in.
            msg.setFrom(new InternetAddress(from));

            //addresy, na które zostanie wysłana poczta
            log.debug(Adres);
            // The string is parsed as a comma-separated address list, so Adres may hold several
            // recipients. A malformed address throws AddressException, which is caught below.
            msg.addRecipients(Message.RecipientType.TO, Adres);

            BodyPart messageBodyPart = new MimeBodyPart();
            // Declared UTF-8 to match the UTF8 decoding of the template file.
            messageBodyPart.setContent(msgHtml.toString(), "text/html; charset=UTF-8");



            // the html message inside a multipart/related
            MimeMultipart multipart = new MimeMultipart("related");
            multipart.addBodyPart(messageBodyPart);
            // put everything together
            msg.setContent(multipart);

            Transport.send(msg);
        }
        catch(Exception mex) {
            // Any failure, from address parsing to SMTP delivery, is logged and reported as false.
            // Nothing is rethrown.
            log.error(mex.getMessage(), mex);

            return false;
        }

        return true;
    }

    /**
     * Returns the credentials last stored by sendMail, or null before the first call.
     */
    public PasswordAuthentication getPasswordAuthentication() {
        return authentication;
    }

    /**
     * Zamienia znaki specjalne HTML na encje
     */
    private static String escapeHtml(String text) {
        // null passes through unchanged instead of becoming an empty string.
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
        // Lines are joined without separators because readLine drops line terminators. A missing
        // or unreadable file gives an empty or partial body, logged only at debug.
        String msgHtml = ""; //Zmienna, do ktorej bedzie wlozony caly plik <-umieszczony w bodymaila
        String part = ""; //Zmienna przytrzymujaca dane czytane z pliku
        FileInputStream fis = null;
        try {
            String FilePath = "/home/firma/FirmaSerwis/Emails/plik1.html";
            fis = new FileInputStream(FilePath);
            BufferedInputStream bis = new BufferedInputStream(fis); //kolejne linie do poprawnego zapisu polskich literek
            // Explicit UTF8 decoding makes Polish characters independent of the platform default
            // charset.
            BufferedReader d = new BufferedReader(new InputStreamReader(bis, "UTF8"));


            while ((part = d.readLine()) != null) {
                msgHtml = msgHtml + part;
            }
        } catch (IOException ex) {
            log.debug("Błąd przy operacji na pliku: " + ex);
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ex) {
                    log.debug("Błąd przy operacji na pliku: " + ex);
                }
            }
        }
        return msgHtml;

    }

}
