package de.syririx.forward2me;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import java.util.Date;
import java.util.Properties;

import javax.activation.CommandMap;
import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.tinylog.Logger;

/**
 * Sends forwards over SMTP, either through the configured server or through Gmail. It extends
 * Authenticator so the session can ask it for the stored credentials.
 */
public class Emailer extends Authenticator {
    private String _user;
    private String _pass;

    private String[] _to;
    private String _from;

    private final String _port;
    private final String _sport;

    private final String _host;

    private String _subject;
    private String _body;

    private final boolean _auth;

    private String _deviceName;

    private final boolean _debuggable;
    private boolean status;

    private boolean _useGMail;

    private final Context context;

    /**
     * Parts accumulate across send() calls on one instance. sendEmail builds a new Emailer per
     * forward, so each message gets only its own parts.
     */
    private final Multipart _multipart;

    private MimeMessage msg;
    private Session session;
    private Properties props;

    // Reads SMTP settings and device name from preferences
    public Emailer(Context context) {

        // permitAll lifts StrictMode checks on the calling thread, so the network I/O in send()
        // does not raise NetworkOnMainThreadException when run on the main thread.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        this.context = context;

        // Get SMTP and provider settings
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        _host = SP.getString(context.getResources().getString(R.string.pref_email_smtp_host_key),"");
        // The port is stored as a string and defaults to 587 when unset.
        _port = SP.getString(context.getResources().getString(R.string.pref_email_smtp_port_key),"587");
        // Gmail mode applies only when the provider preference equals the Gmail entry string
        // exactly.
        _useGMail = SP.getString(context.getResources().getString(R.string.pref_email_provider_key),"").equals(context.getResources().getString(R.string.pref_email_provider_GMail));
        _deviceName = SP.getString(context.getResources().getString(R.string.pref_devicename_key),"");

        // Set default port
        _sport = "587";

        _debuggable = BuildConfig.DEBUG;
        status = false;
        _auth = true;

        _multipart = new MimeMultipart();

        // Register content handlers for the MIME types used in messages
        MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
        mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
        mc.addMailcap("text/xml;; x-java-content-handler=com.sun.mail.handlers.text_xml");
        mc.addMailcap("text/plain;; x-java-content-handler=com.sun.mail.handlers.text_plain");
        mc.addMailcap("multipart/*;; x-java-content-handler=com.sun.mail.handlers.multipart_mixed");
        mc.addMailcap("message/rfc822;; x-java-content-handler=com.sun.mail.handlers.message_rfc822");
        CommandMap.setDefaultCommandMap(mc);
    }

    // Additionally reads the account credentials from preferences; the string arguments are not used
    public Emailer(Context context, @SuppressWarnings("UnusedParameters") String user, @SuppressWarnings("UnusedParameters") String pass) {

        this(context);

        // Get settings for sending eMail forwards
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(context);
        _user = SP.getString(context.getResources().getString(R.string.pref_email_account_key),"");
        _pass = SP.getString(context.getResources().getString(R.string.pref_email_password_key),"");
    }

    /**
     * STARTTLS is always required; AUTH follows _auth, which is always true.
     */
    private Properties _setProperties() {
        Properties props = new Properties();

        props.put("mail.smtp.host", _host);

        if(_debuggable) {
            props.put("mail.debug", "true");
        }

        if(_auth) {
            props.put("mail.smtp.auth", "true");
        }

        props.put("mail.smtp.port", _port);
        // The socket factory port stays 587 whatever _port is configured.
        props.put("mail.smtp.socketFactory.port", _sport);
        props.put("mail.smtp.starttls.enable", "true");
        props.put("mail.smtp.starttls.required", "true");
        props.put("mail.smtp.socketFactory.fallback", "true");

        return props;
    }

    public String getBody() {
        return _body;
    }

    // GET SASL credentials
    @Override
    public PasswordAuthentication getPasswordAuthentication() {
        // Called by the JavaMail session when the server asks for authentication.
        return new PasswordAuthentication(_user, _pass);
    }

    // Send eMail via select SMTP server
    // Attachment name could be filename from attachment, e.g. picture file name
    public void send(String attachmentName, String sender, String receiver, String forwarder, Context context) {

        try {
            props = _setProperties();
            session = Session.getInstance(props, this);
            msg = new MimeMessage(session);

            // Should not be empty
            if (!_user.equals("") && !_pass.equals("") && _to.length > 0 && !_from.equals("") && !_subject.equals("") && !_body.equals("")) {

                msg.setFrom(new InternetAddress(_from));

                InternetAddress[] addressTo = new InternetAddress[_to.length];
                for (int i = 0; i < _to.length; i++) {
                    addressTo[i] = new InternetAddress(_to[i]);
                }
                msg.setRecipients(Message.RecipientType.TO, addressTo);

                msg.setSubject(_subject);
                msg.setSentDate(new Date());

                // Setup message body
                MimeBodyPart messageBodyPart = new MimeBodyPart();
                messageBodyPart.setText(_body);
                _multipart.addBodyPart(messageBodyPart);

                // Add a file as attachment, if available
                if (!attachmentName.equals("")) {
                    // Part two is attachment e.g. image
                    messageBodyPart = new MimeBodyPart();
                    // The attachment is read from the app's external files directory.
                    // getExternalFilesDir can return null when storage is unavailable, which ends
                    // in the catch below.
                    FileDataSource source = new FileDataSource(context.getExternalFilesDir(null).getAbsolutePath() + "/" + attachmentName);
                    messageBodyPart.setDataHandler(new DataHandler(source));
                    messageBodyPart.setFileName(attachmentName);
                    _multipart.addBodyPart(messageBodyPart);
                }

                // Put all message parts in the message
                msg.setContent(_multipart);

                // Send eMail via SASL method
                Transport.send(msg, _user, _pass);

                // Done
                status = true;
            } else {
                status = false;
                return;
            }
        }
        catch (Exception e) {
            // Log error
            if (Utils.IsLoggingOn("normal", context))
                try { Logger.tag("normal").error("Error: {}" ,e); }
                catch (Exception e1) {}
            return;
        }

        // Log send eMail forward
        if (Utils.IsLoggingOn("normal",context ))
            try { Logger.tag("normal").info(forwarder + " " + context.getResources().getString(R.string.log_notification_from) + " " + sender + " " + context.getResources().getString(R.string.log_forwarded_to) + " " + receiver); }
            catch (Exception e) {}
    }

    // Send eMail forward
    public void sendEmail(Context context, String receiver, String subject, String content, String sender, String time, String attachmentname, String forwarder) {

        // A new instance per forward reads the credentials from preferences; the empty strings are
        // ignored. The account name doubles as the From address.
        Emailer emailer = new Emailer(context, "", "");
        emailer.setTo(new String[]{receiver});
        emailer.setFrom(emailer._user);
        String messageHeader = context.getResources().getString(R.string.message_header) + "\n";
        String messageBody = content + "\n\n";
        // Don't send eMail header and notification text, if subject is set to "No notification text"
        if (subject.equals(context.getResources().getString(R.string.message_no_body_filter))) {
            messageHeader = "";
            messageBody = "";
        }
        emailer.setSubject(subject);

        String messageTail = context.getResources().getString(R.string.message_suffix);
        // Example tail: "(<suffix>)", or "(<suffix>, \nfrom Phone)" when the device name is
        // "Phone". _deviceName and _useGMail come from this instance, the credentials from the new
        // one; both read the same preferences.
        if (_deviceName.equals("")) {
            messageTail = "(" + messageTail + ")";
        } else {
            messageTail = "(" + messageTail + ", \nfrom " + _deviceName + ")";
        }

        String body = context.getResources().getString(R.string.message_from) + " " + sender + "\n" + context.getResources().getString(R.string.message_time) + " " + time + "\n\n" + messageHeader + messageBody + messageTail;
        emailer.setBody(body);

        // Try to send email over configured smtp server
        try {
            if (!_useGMail) {
                emailer.send(attachmentname, sender, receiver, forwarder, context);
            } else {
                // Send email over G_Mail
                String htmlBody = TextUtils.htmlEncode(body);
                htmlBody = htmlBody.replace("\n", "<br />");
                sendGMail(attachmentname, receiver, subject, htmlBody, emailer._user, emailer._pass, sender, forwarder, context);
            }
        }
        catch (Exception e) {
            // Log error
            if (Utils.IsLoggingOn("normal", context))
                try { Logger.tag("normal").error("Error: {}" ,e); }
                catch (Exception e1) {}
            return;
        }
    }

    // Send email via Gmail SMTP server
    // Attachment name could be filename from attachment, e.g. picture file name
    public void sendGMail(String attachmentname, String toAddress, String subject, String htmlBody, final String GMAIL_USERNAME, final String GMAIL_PASSWORD, String sender, String forwarder, Context context){

        // These settings are written into the process-wide system properties and stay there after
        // the call.
        Properties props = System.getProperties();
        props.setProperty("mail.smtp.starttls.enable", "true");
        props.setProperty("mail.smtp.starttls.required", "true");
        props.setProperty("mail.smtp.host", "smtp.gmail.com");
        props.setProperty("mail.smtp.user", GMAIL_USERNAME);
        props.setProperty("mail.smtp.password", GMAIL_PASSWORD);
        props.setProperty("mail.smtp.port", "587");
        props.setProperty("mail.smtp.auth", "true");

        Session session = Session.getInstance(props,
                new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(GMAIL_USERNAME, GMAIL_PASSWORD);
                    }
                });

        MimeMessage message = new MimeMessage(session);

        try{
            // Set from header field of the header.
            message.setFrom(new InternetAddress(GMAIL_USERNAME));

            // setRecipients below replaces this TO list, so the message goes to toAddress only.
            message.addRecipients(Message.RecipientType.TO, InternetAddress.parse(GMAIL_USERNAME));

            // Set message subject.
            message.setSubject(subject);

            // Set html message.
            MimeBodyPart messageBodyPart = new MimeBodyPart();
            // A mixed multipart holding the HTML body first; an attachment is added as a further
            // part.
            Multipart multipart = new MimeMultipart();
            messageBodyPart.setContent(htmlBody, "text/html; charset=utf-8");
            multipart.addBodyPart(messageBodyPart);

            // Add a file as attachment, if available
            if (!attachmentname.equals("")) {
                // Part two is attachment e.g. image
                messageBodyPart = new MimeBodyPart();
                FileDataSource source = new FileDataSource(context.getExternalFilesDir(null).getAbsolutePath() + "/" + attachmentname);
                messageBodyPart.setDataHandler(new DataHandler(source));
                messageBodyPart.setFileName(attachmentname);
                multipart.addBodyPart(messageBodyPart);
            }

            message.setContent(multipart);

            // Set message recepients.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(toAddress));

            // G-Mail smtp server
            String host = "smtp.gmail.com";

            Transport transport = session.getTransport("smtp");
            try {
                // Connects with explicit credentials; the session's Authenticator supplies the
                // same pair.
                transport.connect(host, GMAIL_USERNAME, GMAIL_PASSWORD);
                // Send messages
                transport.sendMessage(message, message.getAllRecipients());
            } finally {
                transport.close();
            }
        }
        catch (AddressException e) {
            // Address or messaging errors are logged, and the success log line is skipped.
            if (Utils.IsLoggingOn("normal",context))
                try {Logger.tag("normal").error("Error: {}", e);}
                catch (Exception e1) {}
            return;
        }
        catch (MessagingException e) {
            if (Utils.IsLoggingOn("normal",context))
                try {Logger.tag("normal").error("Error: {}", e);}
                catch (Exception e1) {}
            return;
        }

        // Log email forwards
        htmlBody = htmlBody.replace("<br />", "\n");
        if (Utils.IsLoggingOn("normal",context))
            try { Logger.tag("normal").info(forwarder + " " + context.getResources().getString(R.string.log_notification_from) + " " + sender + " " + context.getResources().getString(R.string.log_forwarded_to) + " " + toAddress); }
            catch (Exception e) {}
    }

    public void setBody(String _body) {
        this._body = _body;
    }

    public void setFrom(String _from) {
        this._from = _from;
    }

    public void setSubject(String _subject) {
        this._subject = _subject;
    }

    public void setTo(String[] _to) {
        this._to = _to;
    }
}
