/*
 * Runs the SMTP exchange in doInBackground, off the main thread, and onPostExecute shows the
 * outcome text on the main thread. The Session's authenticator supplies the sender's address and
 * password when the server asks for sign-in. Every MessagingException, including a malformed
 * recipient list, becomes a "Mail not sent: ..." message rather than a thrown exception.
 */
package com.solletor.mobileshop;

import android.content.Context;
import android.os.AsyncTask;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Sends one plain-text mail through Gmail's SMTP server (smtp.gmail.com:465, SSL), signed in as
 * the sender. recipients may hold several comma-separated addresses. The result is shown as a
 * message.
 */
public class SendMail extends AsyncTask<Void, Void, String> {

    private Context context;
    private String recipients, subject, message, senderEmail, password;

    public SendMail(Context context, String recipients, String subject, String message, String senderEmail, String password) {
        this.context = context;
        this.recipients = recipients;
        this.subject = subject;
        this.message = message;
        this.senderEmail = senderEmail;
        this.password = password;
    }

    @Override
    protected String doInBackground(Void... voids) {
        Properties props = new Properties();
        props.put("mail.smtp.host", "smtp.gmail.com");
        props.put("mail.smtp.port", "465");
        // SSL from the first byte on port 465, not an upgrade with STARTTLS.
        props.put("mail.smtp.ssl.enable", "true");
        props.put("mail.smtp.auth", "true");

        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(senderEmail, password);
            }
        });

        try {
            MimeMessage mimeMessage = new MimeMessage(session);
            mimeMessage.setFrom(new InternetAddress(senderEmail));
            // InternetAddress.parse splits the text at commas. A malformed address throws
            // AddressException, a MessagingException, which the catch below turns into the failure
            // text.
            mimeMessage.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
            mimeMessage.setSubject(subject);
            mimeMessage.setText(message);
            // Blocks until the server accepts or rejects the message, which is why it sits in
            // doInBackground.
            Transport.send(mimeMessage);
            return "Mail sent";
        } catch (MessagingException e) {
            e.printStackTrace();
            return "Mail not sent: " + e.getMessage();
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // The toast uses context, so it has to still be valid when the task finishes.
        Utils.customMessage(context, result);
    }
}
