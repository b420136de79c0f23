/*
 * Sends mail through a MailClient configured from a MailConfiguration and reports which direct
 * recipients succeeded or failed. The public send builds the client, then sends either one message
 * to all recipients or one message per direct address, each through the private send. When the
 * content has attachments, that private send first copies each stored document into a temporary
 * file and adds it to the attachment list. It then passes the paths and names as index-aligned
 * arrays and deletes the temporary files afterwards.
 */
package com.valdador.cuf.mail;

import com.talrarex.email.MailClient;
import com.valdador.pwfl.util.ServiceFactory;
import com.valdador.pwfl.util.TempFile;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.mail.MessagingException;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

public class MailSenderImpl implements MailSender {

    private static final Logger log = Logger.getLogger(MailSenderImpl.class);

    @Override
    public SendReport send(MailConfiguration configuration, MailContent mailContent, List<String> destinationEmails) {
        // Delegates to the Addresses overload, which decides whether to send one message or one
        // per address.
        return send(configuration, mailContent, new Addresses(destinationEmails));
    }

    @Override
    public SendReport send(MailConfiguration configuration, MailContent mailContent, Addresses destinationEmails) {
        // The text before and after the '@' goes to the client as separate arguments. An address
        // without '@' makes source[1] throw ArrayIndexOutOfBoundsException.
        String[] source = configuration.getSourceMail().split("@");
        MailClient pmailClient = new MailClient(source[0], configuration.getUser(), configuration.getPassword(),
                source[1], configuration.getHost(), configuration.getSmtpPort(),
                String.valueOf(configuration.isSmtpAuthEnabled()), false, configuration.getSourceMail(),
                String.valueOf(configuration.isSslEnabled()), String.valueOf(configuration.isTlsEnabled()));
        SendReport report = new SendReport();
        if (destinationEmails.isSendAsOne()) {
            try {
                send(pmailClient, destinationEmails.getDirectAddresses().toArray(new String[] {}),
                        destinationEmails.getCopyAddresses().toArray(new String[] {}),
                        destinationEmails.getHiddenCopyAddresses().toArray(new String[] {}), mailContent);
                // Only direct addresses are recorded in the report, all with one shared outcome.
                // Copy and hidden-copy recipients never appear in it.
                report.getSuccessfulEmails().addAll(destinationEmails.getDirectAddresses());
            } catch (MessagingException e) {
                report.getFailedEmails().addAll(destinationEmails.getDirectAddresses());
                log.warn(e.getMessage());
            }
        } else {
            // Sends one message per direct address, each carrying the same copy and hidden-copy
            // lists, so those recipients get one message per direct address. A failure is logged
            // and the loop goes on to the next address.
            for (String email : destinationEmails.getDirectAddresses()) {
                try {
                    send(pmailClient, new String[] { email },
                            destinationEmails.getCopyAddresses().toArray(new String[] {}),
                            destinationEmails.getHiddenCopyAddresses().toArray(new String[] {}), mailContent);
                    report.getSuccessfulEmails().add(email);
                } catch (MessagingException e) {
                    report.getFailedEmails().add(email);
                    log.warn(e.getMessage());
                }
            }
        }
        return report;

    }

    private void send(MailClient pmailClient, String[] address, String[] copyTo, String[] hiddenCopyTo,
            MailContent mailContent) throws MessagingException {
        if (mailContent.hasAttachment()) {
            List<FileAttachment> attachments = mailContent.getAttachedFiles();
            // Adds one entry per stored document to the list returned by getAttachedFiles. That
            // list therefore holds both the existing files and the new temporary ones before the
            // arrays are built.
            List<TempFile> tempFiles = attachDocuments(mailContent, attachments);

            try {
                pmailClient.sendMessage(address, copyTo, hiddenCopyTo, mailContent.getSubject(), mailContent.getContent(),
                        getAttachmentsPaths(attachments), getAttachmentsNames(attachments), true);
            } finally {
                // Runs whether or not sendMessage throws, so temp files are removed after every send.
                deleteTempFiles(tempFiles);
            }
        } else {
            try {
                pmailClient.sendMessage(address, copyTo, hiddenCopyTo, mailContent.getSubject(),
                        mailContent.getContent(), true);
            } catch (UnsupportedEncodingException e) {
                // Encoding failures surface here as unchecked exceptions. Only MessagingException
                // reaches the caller as a checked failure.
                throw new RuntimeException(e);
            }
        }

    }

    private List<TempFile> attachDocuments(MailContent mailContent, List<FileAttachment> attachments) {
        Map<Long, String> documentsNames = mailContent.getDocuments();
        List<TempFile> tempFiles = new ArrayList<>();
        // The map's keys are document ids, and its values are the attachment names shown in the
        // mail.
        for (Long documentId : documentsNames.keySet()) {
            TempFile tempFile = createTempFile(documentId);
            if (tempFile != null) {
                tempFiles.add(tempFile);
                attachments.add(new FileAttachment(documentsNames.get(documentId), tempFile.getFile().getPath()));
            }

        }
        return tempFiles;
    }

    private void deleteTempFiles(List<TempFile> tempFiles) {
        for (TempFile tempFile : tempFiles) {
            FileUtils.deleteQuietly(tempFile.getFile());
        }

    }

    private TempFile createTempFile(Long documentId) {
        TempFile tempFile = new TempFile();
        // The try-with-resources closes the document stream even when copying fails. Any error
        // becomes a RuntimeException that ends the send.
        try (InputStream inputStream = ServiceFactory.getFileService().getFileInputStream(documentId)) {
            FileUtils.copyInputStreamToFile(inputStream, tempFile.getFile());
        } catch (Exception e) {
            throw new RuntimeException("An error occurred while creating the temporary file");
        }
        return tempFile;
    }

    private String[] getAttachmentsNames(List<FileAttachment> attachments) {
        // Names and paths are read in the same list order, so entry i of each array describes the
        // same attachment.
        String[] attachmentsNames = new String[attachments.size()];
        for (int i = 0; i < attachmentsNames.length; i++) {
            attachmentsNames[i] = attachments.get(i).getName();
        }
        return attachmentsNames;
    }

    private String[] getAttachmentsPaths(List<FileAttachment> attachments) {
        String[] attachmentsPaths = new String[attachments.size()];
        for (int i = 0; i < attachmentsPaths.length; i++) {
            attachmentsPaths[i] = attachments.get(i).getPath();
        }
        return attachmentsPaths;
    }

}
