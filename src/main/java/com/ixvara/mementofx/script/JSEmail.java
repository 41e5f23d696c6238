/*
 * Gives scripts a chainable Email object that collects SMTP settings, recipients, subject, body
 * and attachments, then sends one MIME message through JavaMail. Each setter stores its value and
 * returns the same object, so calls can be chained before send. send either uses the values
 * gathered so far or, when given config, recipient and subject directly, sends through a fresh
 * instance with the same parent scope. The parent scope must supply the permission checker, which
 * is asked for network access before anything is validated or sent.
 */
package com.ixvara.mementofx.script;

import com.ixvara.droidbase.script.js.IJsPermissionsCheckerGetter;
import com.ixvara.droidbase.script.js.NeedPermissonException;

import java.net.URI;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;

public class JSEmail extends ScriptableObject {
    private static final Logger log = Logger.getLogger(JSEmail.class.getName());

    /**
     * Script object read for the keys host, port, user, pass and from; nothing is read from it
     * until sending.
     */
    private NativeObject config;
    private String to;
    private String subject;
    private String msg;
    private String bcc;
    private String cc;
    private String replyTo;
    private String contentType;
    private NativeArray attachments;

    @Override
    public String getClassName() {
        return "Email";
    }

    @JSFunction
    public JSEmail config(NativeObject config) {
        this.config = config;
        return this;
    }

    @JSFunction
    public JSEmail to(String to) {
        this.to = to;
        return this;
    }

    @JSFunction
    public JSEmail replyTo(String replyTo) {
        this.replyTo = replyTo;
        return this;
    }

    @JSFunction
    public JSEmail subject(String subject) {
        this.subject = subject;
        return this;
    }

    @JSFunction
    public JSEmail body(String msg) {
        this.msg = msg;
        return this;
    }

    @JSFunction
    public JSEmail bcc(String bcc) {
        this.bcc = bcc;
        return this;
    }

    @JSFunction
    public JSEmail cc(String cc) {
        this.cc = cc;
        return this;
    }

    @JSFunction
    public JSEmail contentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    @JSFunction
    public JSEmail files(NativeArray attachments) {
        this.attachments = attachments;
        return this;
    }

    /**
     * Network permission is checked before validate, so a script without it fails the same way
     * whether or not its settings are complete.
     */
    private void sendEmail() {
        if (! getPermissionsCheckerGetter().getPermissionsChecker().canNetwork()) {
            throw new NeedPermissonException("Script do not have permission to send email", "network");
        }
        validate();

        // Setup mail server
        Properties props = new Properties();
        props.put("mail.smtp.auth", "true");
        props.put("mail.smtp.starttls.enable", "true");
        // Credentials are sent only over an encrypted session.
        props.put("mail.smtp.starttls.required", String.valueOf(config.containsKey("pass") && !Context.toString(config.get("pass")).isEmpty()));
        props.put("mail.smtp.localhost", "localhost");
        props.put("mail.smtp.host", Context.toString(config.get("host")));
        // A missing port falls back to 587; a port given as the script number 465 becomes the
        // string "465" through Context.toString.
        props.put("mail.smtp.port", config.containsKey("port") ? Context.toString(config.get("port")) : "587");

        // Get the default Session object
        long t = System.currentTimeMillis();
        // User and pass are read from config only when the server asks for authentication.
        Session session = Session.getInstance(props, new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(Context.toString(config.get("user")), Context.toString(config.get("pass")));
            }
        });

        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(Context.toString(config.get("from"))));
            // InternetAddress.parse accepts a comma-separated list, so to, bcc and cc may each
            // hold several addresses; a malformed one ends up in the catch below.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            if (bcc != null) {
                message.setRecipients(Message.RecipientType.BCC, InternetAddress.parse(bcc));
            }
            if (cc != null) {
                message.setRecipients(Message.RecipientType.CC, InternetAddress.parse(cc));
            }
            if (replyTo != null) {
                message.setReplyTo(InternetAddress.parse(replyTo));
            }
            message.setSubject(subject);

            BodyPart messageBodyPart = new MimeBodyPart();
            // Without contentType the body is sent as HTML; with contentType "text/plain" the
            // header becomes "text/plain; charset=UTF-8".
            messageBodyPart.setContent(msg, ((contentType != null) ? contentType : "text/html") + "; charset=UTF-8");

            Multipart multipart = new MimeMultipart();
            multipart.addBodyPart(messageBodyPart);
            attachFiles(multipart);
            message.setContent(multipart);

            Transport.send(message);
            log.info("Email sent to " + to + " in " + (System.currentTimeMillis()-t) + " ms");
        } catch (Exception e) {
            // Any failure while building or sending, including address parsing, becomes a script
            // error carrying the exception message and class name.
            throw Context.reportRuntimeError("Can't send email to " + to + ", error: " + e.getMessage() + " " + e.getClass().getName());
        }
    }

    private void attachFiles(Multipart multipart) {
        if (attachments == null) return;
        for(int i = 0; i < attachments.size(); i++) {
            String uri = Context.toString(attachments.get(i));
            try {
                if (uri.startsWith("file:")) {
                    MimeBodyPart attachment = new MimeBodyPart();
                    attachment.attachFile(URI.create(uri).getPath());
                    multipart.addBodyPart(attachment);
                }
            } catch (Exception e) {
                log.log(Level.WARNING, "Can't attach file " + uri + ", error: " + e.getMessage());
            }
        }
    }

    /**
     * The cast fails unless the parent scope implements IJsPermissionsCheckerGetter.
     */
    private IJsPermissionsCheckerGetter getPermissionsCheckerGetter() {
        return (IJsPermissionsCheckerGetter)getParentScope();
    }

    /**
     * Only config, to and subject are required; body, from and host are not checked here.
     */
    private void validate() {
        if (config == null) throw Context.reportRuntimeError("Email config is not set");
        if (to == null) throw Context.reportRuntimeError("Email to is not set");
        if (subject == null) throw Context.reportRuntimeError("Email subject is not set");
    }

    /**
     * With config, to and subject all given, this object's chained values are left untouched and a
     * new instance sends the mail; otherwise the chained values are used and the arguments are
     * ignored.
     */
    @JSFunction
    public void send(NativeObject config, String to, String subject, String bodyMessage) {
        if (config != null && to != null && subject != null) {
            JSEmail jsEmail = new JSEmail();
            jsEmail.setParentScope(getParentScope());
            jsEmail.config(config).to(to).subject(subject).body(bodyMessage).sendEmail();
        } else {
            sendEmail();
        }
    }
}
