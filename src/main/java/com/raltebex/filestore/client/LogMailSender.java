/*
 * Sends one email whose body is the contents of a file, using SMTP settings taken from a
 * Properties object. send copies the mail.send.* keys into a fresh instance through the setters
 * and calls doSend. doSend builds the session, splits the recipient list, wraps the file as a
 * text/html body part and hands the message to Transport. Credentials reach the mail session
 * through the nested authenticator, which reads this instance's username and password when the
 * server asks for them.
 */
package com.raltebex.filestore.client;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class LogMailSender{
				
	protected Session session;
	protected String from;
	protected String subject;
	protected String to;
	protected String mailHost;
	/**
	 * Forms the property keys in doSend, e.g. "mail.smtp.host".
	 */
	protected String proto = "smtp";
	protected String username;
	protected String password;
	protected File attachment;
	protected boolean authenticate;
				
	public void setFrom( String from ){ this.from = from; }
	public void setSubject( String subject ){ this.subject = subject; }
	public void setTo( String to ){ this.to = to; }
	public void setMailHost( String mailHost ){ this.mailHost = mailHost; }
	public void setAttachment( File attachment ){ this.attachment = attachment; }
	public void setAuthenticate( boolean authenticate ){ this.authenticate = authenticate; }
	public void setUsername( String username ){ this.username = username; }
	public void setPassword( String password ){ this.password = password; }

	/**
	 * Synchronized so that concurrent calls on one instance do not race on creating the cached
	 * session.
	 */
	public synchronized void doSend() throws MessagingException{
		Properties props = new Properties();
		// Host and username must be non-null here, since Properties is a Hashtable and throws
		// NullPointerException on a null value.
		props.put("mail."+proto+".host", mailHost );
		props.put("mail."+proto+".user", username );
		props.put("mail."+proto+".auth", Boolean.toString(authenticate) );

		// The session is created once per instance and kept, so later calls on the same instance
		// reuse the properties of the first call.
		if( session == null ){
			Authenticator auth = new SMTPAuthenticator(this);
			session = Session.getInstance(props, auth);
		}
																				
		// create a message
		Message mesg = new MimeMessage(session);
		ArrayList toList = new ArrayList();
		// Recipients are separated by "|": "a@x|b@y" gives two addresses, and empty segments are
		// skipped by StringTokenizer.
		StringTokenizer recipients = new StringTokenizer( to, "|" );
		while( recipients.hasMoreTokens() ){
			toList.add( recipients.nextToken() );
		}
		InternetAddress[] addresses = new InternetAddress[toList.size()];
		for( int i=0; i<addresses.length; i++ ){
			addresses[i] = new InternetAddress( (String)toList.get(i) );
		}
		mesg.setRecipients(Message.RecipientType.TO, addresses );
		mesg.setFrom(new InternetAddress( from) );
		mesg.setSubject( subject );
																								
		Multipart mp = new MimeMultipart();
																																
		BodyPart bp = new MimeBodyPart();
		FileDataSource fds = new FileDataSource( attachment );
		try{
			// The file's decoded content becomes the whole message body, declared as HTML, rather
			// than a separate attachment. A read error is rethrown as a MessagingException
			// carrying the IOException text.
			bp.setContent( new DataHandler(fds).getContent(), "text/html" );
		}catch(IOException e){
			throw new MessagingException( e.toString() );
		}
		mp.addBodyPart( bp );
		mesg.setContent( mp );
																																																																
		// send the message
		Transport.send(mesg);
	}
				
	public static void send( Properties p, 
				File attachment ) throws MessagingException{
		LogMailSender m = new LogMailSender();
		m.setFrom( p.getProperty("mail.send.from") );
		m.setSubject( p.getProperty("mail.send.subject") );
		m.setTo( p.getProperty("mail.send.to") );
		m.setMailHost( p.getProperty("mail.send.host") );
		m.setAttachment( attachment );
		// Boolean.valueOf yields true only for "true" in any letter case, so a missing key
		// disables authentication.
		m.setAuthenticate( Boolean.valueOf(p.getProperty("mail.send.auth")).booleanValue() );
		m.setUsername( p.getProperty("mail.send.user") );
		m.setPassword( p.getProperty("mail.send.pass") );
		m.doSend();
	}
	
	private static class SMTPAuthenticator extends Authenticator{
		
		final LogMailSender sender; 

		SMTPAuthenticator( LogMailSender sender ){ 
			this.sender = sender;
		}

		/**
		 * Read at authentication time, so it sees whatever values the setters last stored.
		 */
		public PasswordAuthentication getPasswordAuthentication(){
			return new PasswordAuthentication(sender.username, sender.password);
		}
	}
}
