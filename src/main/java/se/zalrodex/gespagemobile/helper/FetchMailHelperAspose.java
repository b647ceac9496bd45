/*
 * Fetches the messages of an Exchange inbox that match a query built with hasNoFlags(1), using the
 * Aspose.Email EWS client, and turns each one into an email job for the remote service. Signed
 * mails and read or delivery receipts are skipped. For every other message the body, linked
 * resources and attachments are written into a fresh random temp folder, and the body is decorated
 * before the job is posted. Every handled message is then deleted from the mailbox, whether
 * skipped, accepted or rejected. The current job and its file list are instance fields that the
 * save helpers and UpdateBody fill or read, so they must run in the order getMessages calls them,
 * after the per-message reset.
 */
package se.zalrodex.gespagemobile.helper;

import com.aspose.email.Attachment;
import com.aspose.email.AttachmentCollection;
import com.aspose.email.ExchangeMessageInfo;
import com.aspose.email.ExchangeMessageInfoCollection;
import com.aspose.email.ExchangeQueryBuilder;
import com.aspose.email.IEWSClient;
import com.aspose.email.LinkedResource;
import com.aspose.email.LinkedResourceCollection;
import com.aspose.email.MailMessage;
import com.aspose.email.MailQuery;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

import se.zalrodex.gespagemobile.rmservice.RemoteService;
import se.zalrodex.helper.FilesHelper;
import se.zalrodex.helper.Language;
import se.zalrodex.helper.Tools;
import se.zalrodex.helper.documents.DocumentProperties;
import se.zalrodex.helper.logger.Log;
import se.zalrodex.helper.mail.ContentAndCharset;
import se.zalrodex.helper.mail.FormatMailBody;
import se.zalrodex.memory.gespagemobile.ParameterMail;
import se.zalrodex.memory.gespagemobile.RetCode;
import se.zalrodex.memory.mail.EmailDocList;
import se.zalrodex.memory.mail.EmailJobs;
import se.zalrodex.memory.staticvalue.gespagmobile.RemoteCommon;

public class FetchMailHelperAspose {

	private final Language userLanguage = new Language();
	private final SmtpHelper smtp_help = new SmtpHelper();	
	private final FilesHelper file = new FilesHelper();
	private final Tools tool = new Tools();
	private DocumentProperties docP;
	private final Log log;
	private ContentAndCharset cc = new ContentAndCharset();
	private ParameterMail pm;
	private final RemoteService rm = new RemoteService(RemoteCommon.staticGespageAppLocation);

	/**
	 * getMessages resets the job and its file list for each message, so they only ever hold the
	 * message being handled.
	 */
	EmailJobs ej = new EmailJobs();
	List<EmailDocList> files = new ArrayList<EmailDocList>();
	
	
	
	public FetchMailHelperAspose(ParameterMail pm)
	{
		this.userLanguage.setLanguage(RemoteCommon.staticSP.getDefaultLanguage());
		this.log= new Log(this.getClass().getName());
		this.log.setLogToConcole(RemoteCommon.staticSP.isDebug());
		this.pm=pm;
	}



	/**
	 * One try wraps the whole loop, so the first exception ends the run; messages not yet reached
	 * stay in the inbox for the next call.
	 */
	public void getMessages(IEWSClient client)
	{
		
		
	
		int i=0;
		String from = "";		
		OutputStreamWriter out = null;
		String foldername ="";
		
		ExchangeQueryBuilder builder = new ExchangeQueryBuilder();	
		builder.hasNoFlags(1);	
		MailQuery query = builder.getQuery();		
		
		try 
		{
			
			// Only messages matched by query are listed.
			ExchangeMessageInfoCollection msgCollection = client.listMessages(client.getMailboxInfo().getInboxUri(), query, false);							 
							 
			EmailDocList eFile = null;
			
			for (ExchangeMessageInfo msgInfo : msgCollection)
			{
			
				from = "";
				
				files = new ArrayList<EmailDocList>();
				
				ej = new EmailJobs();
				eFile = new EmailDocList();
				
				String strMessageURI=msgInfo.getUniqueUri();
				
				MailMessage msg = client.fetchMessage(strMessageURI);	
				
				// from feeds the log lines, including the one in the catch.
				from = msg.getFrom().getAddress();
			
				//Get the Content-Type Header & Check whether it has the Disposition Notification.
				String contentType = msg.getHeaders().getValues("Content-Type")[0];
								
				// Signed mails and read/delivery receipts are skipped.
			    if (msg.isSigned() || contentType.contains("disposition-notification") || contentType.contains("delivery-status") ) 
			    { 

					log.setLogStandardErrorData(i + " Signed or receipt from read and delivery mails ar not supported " + from);
			    	
			    }
			    else
			    {
			       
					String filename = this.tool.getRandomAlphaNumber();			
					foldername =  this.file.testPath(RemoteCommon.staticSP.getTempFolder() + filename);

					// MUST CREATE THE FOLDER, WE HAVE ALL FILES THERE!
					this.file.doCreateFolderIfNotExist(foldername);

					
					// HTML bodies are written in the message's body encoding, and fixCharSet
					// rewrites the charset declared inside the HTML to that same name, so the file
					// and its declaration agree.
					if ( msg.isBodyHtml() )
					{
						eFile.setDocumentName("bodymail.html");
						eFile.setFileName(foldername + "bodymail.html");						
						out = new OutputStreamWriter(new FileOutputStream(foldername + "bodymail.html"), msg.getBodyEncoding().toString() );
						out.write( fixCharSet( msg.getHtmlBody(), msg.getBodyEncoding().toString() ) );
					}
					else
					{
						out = new OutputStreamWriter(new FileOutputStream(foldername + "bodymail.txt"), msg.getBodyEncoding().toString() );
						eFile.setDocumentName("bodymail.txt");
						eFile.setFileName(foldername + "bodymail.txt");
						out.write( msg.getBody() );
					}
										
					eFile.setEmailBody(true);
					eFile.setCharset(msg.getBodyEncoding().toString());
					eFile.setContentID(msg.getMessageId());	
					// The writer is closed before FormatMailBody reads the saved file again in
					// UpdateBody.
					out.close();
					
						
					// The body entry goes into files first; linked resources and attachments are
					// appended after it.
					files.add(eFile);
					
					
					// SAVE SOME PICS ETC
					saveLinkedResources(msg.getLinkedResources(),foldername);
					saveAttchemnets(msg.getAttachments(),foldername);
					
					ej.setJobs(files);
					
					// Sender and subject must be set before UpdateBody runs, because it writes
					// both into the body header.
					ej.setFromAddress( msg.getFrom().getAddress() );
					ej.setSubject( msg.getSubject() );
					ej.setTmpFolder(foldername);
					// The to address is the first To recipient, else (blind copy only) the mailbox's address.
					ej.setToAddress( msg.getTo().size() > 0 ? msg.getTo().get_Item(0).getAddress() : pm.getEmail() );
					
					
					this.log.setLogDebugData(i + " Handling Mail From: " + ej.getFromAddress());
					this.log.setLogDebugData(i + " Handling Mail to: " + ej.getToAddress());
					this.log.setLogDebugData(i + " Handling Mail Subject: " + ej.getSubject());
					this.log.setLogDebugData(i + " Handling Mail Number of Files/Attchemnets: " + files.size());					
					this.log.setLogDebugData(i + " Client Type: " + pm.getClientType());
					this.log.setLogDebugData(i + " RANDOM file name: " + filename);
					this.log.setLogDebugData(i + " STORE to folder: " + foldername);
					
					// TUNE BODY TEXT AND ADD SUBJECT AND OTHER INFORMATION.
					ej.setJobs(UpdateBody());		
					
					RetCode ret = this.rm.doPostAddNewEmailJobs(RetCode.class, ej);
			
					// Any code other than 200 removes the temp folder and its files; the message
					// is still deleted from the mailbox afterwards.
					if ( ret.getRet_code() == 200 )
					{
						log.setLogStandardData(i +" E-Mail  [" + from+ "] has been accepted by Gespage Mobile");
					}
					else
					{
						this.log.setLogStandardErrorData(i +" Error processing e-mail [" + from+ "] on Gespage" + " ret code="+ ret.getRet_code());
						this.file.doDeleteFolder(foldername);
					}
				
			    	 
			    }
			    
			    // DELETE MAIL AFTER PROCESSING IT
			    client.deleteMessage(strMessageURI);
								
				i++;
			}
			
			 
		} catch (Exception ex) 
		{
			this.log.setLogData(i + " Error handling mail from " + from,ex);			
			// A body write that failed left its writer open.
			try { if ( out != null ) out.close(); } catch (Exception e) { }
			this.file.doDeleteFolder(foldername);
		}		

	}


	/**
	 * Saves each attachment under its last path segment, or under a generated name when nothing is
	 * left. The entry's document name keeps that name, while the file on disk may carry a random
	 * prefix.
	 */
	private void saveAttchemnets(AttachmentCollection msgAtt,String foldername)
	{
		
		EmailDocList eFile = new EmailDocList();
		
		for (Attachment att : msgAtt) 
		{
			
			eFile = new EmailDocList();
			
			String fileName = attachmentFileName(att.getName());
			
			if ( att.getName().isEmpty() )
			{			
				fileName = "Unknown_Name_" + this.tool.getRandomAlphaNumber() + ".unkown";				
			}
						
			this.log.setLogDebugData("Attachment Name: " + att.getName() + "(" + fileName + ")");
			this.log.setLogDebugData("Att: encode 1: " +  att.getNameEncoding());
			this.log.setLogDebugData("Att: encode 2: " + att.getPreferredTextEncoding());
					
			// A name already in the folder (the body, an earlier attachment) is saved with a random
			// prefix; the document keeps its name.
			String savedName = ( new File(foldername + fileName).exists() ? this.tool.getRandomAlphaNumber() + "_" : "" ) + fileName;
			att.save(foldername + savedName);
				
			eFile.setContentID(att.getContentId());
			eFile.setDocumentName(fileName);
			eFile.setFileName(foldername + savedName);
			
			files.add(eFile);
	
		}
		
	}
	
	/**
	 * Keeps what follows the last / or \, so ../../logo.png becomes logo.png; an empty result, .
	 * or .. is replaced by a generated name, and null passes through.
	 */
	private String attachmentFileName(String name)
	{
		if ( name == null ) return name;
		String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if ( base.isEmpty() || base.equals(".") || base.equals("..") )
		{
			base = "Unknown_Name_" + this.tool.getRandomAlphaNumber() + ".unkown";
		}
		return base;
	}
	
	/**
	 * Saves each inline resource under a name made from its content ID, cut to the last path
	 * segment, and stores the unchanged content ID on the entry.
	 */
	private void saveLinkedResources(LinkedResourceCollection msgRes,String foldername)
	{
		
		EmailDocList eFile = new EmailDocList();
		
		for (LinkedResource res : msgRes) 
		{
			
			eFile = new EmailDocList();
			
			String fileName = attachmentFileName(res.getContentId());
			
			if ( res.getContentId().isEmpty() )
			{			
				fileName = "Unknown_Name_" + this.tool.getRandomAlphaNumber() + ".unkown";				
			}
			
			this.log.setLogDebugData("Res Name: (" + fileName + ")");
					
			res.save(foldername + fileName);
			
			eFile.setContentID(res.getContentId());
			eFile.setDocumentName(fileName);
			eFile.setFileName(foldername + fileName);
			
			files.add(eFile);
	
		}
		
	}
	
	
	
	
	/**
	 * Does the same editing as the JavaMail variant but picks the entry flagged as email body. It
	 * takes the subject from the job, because the body's document name here is the fixed bodymail
	 * file name.
	 */
	public List<EmailDocList> UpdateBody(){

		String ext = "html"; 

		for (EmailDocList f : files)
		{
			if ( f.isEmailBody() )
			{            

				FormatMailBody html = new FormatMailBody(f.getFileName(),f.getCharset(),RemoteCommon.staticSP.isDebug());


				if (  f.getFileName().contains(ext) ) 
				{
					html.setAddSubjectFromAndTime(ej.getSubject(), this.userLanguage.Return_Lang("$Message_subject"), ej.getFromAddress(), this.userLanguage.Return_Lang("$Message_From"), this.userLanguage.Return_Lang("$Message_Time"));
					if ( !html.isHtmlDocumentVaild() ) 
					{
						this.log.setLogDebugData("BODY MAIL: FIXING BAD FORMATED HTML");
						html.setFixBadHtmlDocument();
					}
					files = html.setSubjectAndCorrectImages(files);
				}
				else 
				{		
					this.log.setLogDebugData("FILE IS TEXT FOR MAIL BODY");
					html.setSubjectToTextFile(ej.getSubject(), this.userLanguage.Return_Lang("$Message_subject"), ej.getFromAddress(), this.userLanguage.Return_Lang("$Message_From"), this.userLanguage.Return_Lang("$Message_Time"));
				}

				// The loop stops after the body because files has just been reassigned.
				break;
			}

		}


		return files;
	}

	
	public String fixCharSet(String data,String charset)
	{
		
		// Replaces the first charset declaration, up to the next double quote, everywhere it
		// occurs. With charset "UTF-8", content="text/html; charset=iso-8859-1" becomes
		// content="text/html; charset=UTF-8"; a quoted value, charset="iso-8859-1", is cut at its
		// closing quote and becomes charset="UTF-8". If there is no "charset" or no quote after
		// it, data comes back unchanged.
		int startLen = data.toLowerCase().indexOf( "charset" );
		// no charset declaration to replace
		if ( startLen < 0 ) return data;
		String newdata = data.substring( startLen );
		int stopLen = newdata.indexOf("\"");
		// A declaration counts as quoted when the text from charset up to the first quote ends in
		// =, so the value starts at that quote and runs to the next one.
		boolean quoted = stopLen > 0 && newdata.substring(0, stopLen).trim().endsWith("=");
		if ( quoted ) stopLen = newdata.indexOf("\"", stopLen + 1);
		if ( stopLen < 0 ) return data;
		String t = newdata.substring(0, stopLen);
		// replace swaps every occurrence of the found declaration, not only the first one.
		data = data.replace(t,  "charset="+ ( quoted ? "\"" : "" ) +charset);

		return data;
		
	}
		
	
}
