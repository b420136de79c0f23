package com.talrarex.email.buffer;

import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.enhydra.shark.Shark;

/**
 * Sends e-mail from a buffer instead of at once: messages are queued by {@link #send} and a timer
 * started with the program ({@link #start}) sends them every {@code MailBuffer.Interval} seconds
 * (Shark property, default 60) through the SMTP server of DefaultMailMessageHandler.SMTPMailServer /
 * SMTPPortNo. A message that fails stays queued for the next run. The buffer is on when the Shark
 * property {@code MailBuffer.Enabled} is true.
 */
public class BufferedMailSender {

    private static final Logger log = Logger.getLogger(BufferedMailSender.class);

    private static final BufferedMailSender instance = new BufferedMailSender();

    private final ConcurrentLinkedQueue<Message> queue = new ConcurrentLinkedQueue<Message>();

    public static BufferedMailSender getInstance() {
        return instance;
    }

    private static Properties sharkProperties() {
        return Shark.getInstance().getProperties();
    }

    public boolean enabled() {
        return Boolean.parseBoolean(StringUtils.trimToEmpty(sharkProperties().getProperty("MailBuffer.Enabled", "false")));
    }

    /** The mail session for the configured SMTP server. */
    public Session getSession() {
        Properties p = sharkProperties();
        Properties mail = new Properties();
        mail.setProperty("mail.smtp.host", p.getProperty("DefaultMailMessageHandler.SMTPMailServer", "127.0.0.1"));
        mail.setProperty("mail.smtp.port", p.getProperty("DefaultMailMessageHandler.SMTPPortNo", "25"));
        mail.setProperty("mail.smtp.auth", p.getProperty("DefaultMailMessageHandler.SMTPAuth", "false"));
        String from = p.getProperty("DefaultMailMessageHandler.Email");
        if (from != null) {
            mail.setProperty("mail.from", from);
        }
        return Session.getInstance(mail);
    }

    /** Queues the message; without the buffer it is sent at once. */
    public void send(Message message) throws MessagingException {
        if (enabled()) {
            queue.add(message);
        } else {
            transport(message);
        }
    }

    public int getQueueSize() {
        return queue.size();
    }

    /** Starts the timer that empties the buffer; the caller cancels it at shutdown. */
    public Timer start() {
        long interval = 60;
        try {
            interval = Long.parseLong(StringUtils.trimToEmpty(sharkProperties().getProperty("MailBuffer.Interval", "60")));
        } catch (NumberFormatException e) {
            log.warn("MailBuffer.Interval is not a number, sending every 60 s");
        }
        Timer timer = new Timer("BufferedMailSender", true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                flush();
            }
        }, interval * 1000L, interval * 1000L);
        return timer;
    }

    /** Sends every queued message; the ones that fail are queued again. */
    public void flush() {
        int count = queue.size();
        for (int i = 0; i < count; i++) {
            Message message = queue.poll();
            if (message == null) {
                break;
            }
            try {
                transport(message);
            } catch (MessagingException e) {
                log.error("Could not send a buffered e-mail, it stays queued: " + e.getMessage(), e);
                queue.add(message);
            }
        }
    }

    protected void transport(Message message) throws MessagingException {
        Properties p = sharkProperties();
        if (Boolean.parseBoolean(p.getProperty("DefaultMailMessageHandler.SMTPAuth", "false"))) {
            Transport transport = getSession().getTransport("smtp");
            try {
                transport.connect(p.getProperty("DefaultMailMessageHandler.SMTPUser"),
                        p.getProperty("DefaultMailMessageHandler.UserPassword"));
                message.saveChanges();
                transport.sendMessage(message, message.getAllRecipients());
            } finally {
                transport.close();
            }
        } else {
            Transport.send(message);
        }
    }
}
