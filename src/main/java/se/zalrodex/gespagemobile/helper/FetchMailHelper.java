/*
 * Turns each fetched JavaMail message into an email job and posts it to the remote service. For
 * every message it picks a sender address and saves the body and attachments as files in a fresh
 * random temp folder. It then writes subject, sender and time into the body file and sends the
 * job. saveParts walks the MIME tree recursively and appends to one shared list of EmailDocList
 * entries; UpdateBody then edits the first body file in that list. A job that the service rejects,
 * or that throws, has its temp folder deleted, and the loop goes on with the next message.
 */
package se.zalrodex.gespagemobile.helper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.internet.MimeBodyPart;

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

public class FetchMailHelper {

	private final Language userLanguage = new Language();
	private final SmtpHelper smtp_help = new SmtpHelper();	
	private final FilesHelper file = new FilesHelper();
	private final Tools tool = new Tools();
	private DocumentProperties docP;
	private final Log log;
	/**
	 * Turns each part's Content-Type and Content-ID headers into the charset and content ID stored
	 * on its file entry.
	 */
	private ContentAndCharset cc = new ContentAndCharset();
	private ParameterMail pm;
	private final RemoteService rm = new RemoteService(RemoteCommon.staticGespageAppLocation);

	public FetchMailHelper(ParameterMail pm)
	{
		this.userLanguage.setLanguage(RemoteCommon.staticSP.getDefaultLanguage());
		this.log= new Log(this.getClass().getName());
		this.log.setLogToConcole(RemoteCommon.staticSP.isDebug());
		this.pm=pm;
	}

	/**
	 * Handles the messages in array order, each inside its own try, so a failure is logged and the
	 * next message is still handled; i only numbers the log lines.
	 */
	public void getMessages(Message[] messages){

		int i=0;
		String from = "unknown";		
		String foldername ="";

		for (Message message : messages) {
			try {
				EmailJobs ej = new EmailJobs();

				String filename = this.tool.getRandomAlphaNumber();			
				// A new random folder per message keeps the files of different mails apart;
				// saveParts appends file names directly to this string.
				foldername =  this.file.testPath(RemoteCommon.staticSP.getTempFolder() + filename);

				// Reply-To wins over From. A message with neither is sent as "unknown".
				from = "unknown";
				if ( message.getReplyTo() != null && message.getReplyTo().length >= 1 ){
					from = message.getReplyTo()[0].toString();
				}
				else if ( message.getFrom() != null && message.getFrom().length >= 1 ){
					from = message.getFrom()[0].toString();
				}

				from = cleanMail(from);

				ej.setSubject(this.tool.checkDataForNull(message.getSubject(), "",true));
				// saveParts uses the subject as the document name of body parts, so an empty
				// subject is replaced by localized text first.
				if (ej.getSubject().isEmpty()) ej.setSubject(this.userLanguage.Return_Lang("$Message_MobileMailNoSubject"));
				ej.setFromAddress(from);
				ej.setToAddress(pm.getEmail());

				this.log.setLogDebugData(i + " Handling Mail From: " + ej.getFromAddress());
				this.log.setLogDebugData(i + " Handling Mail to: " + ej.getToAddress());
				this.log.setLogDebugData(i + " Handling Mail Subject: " + ej.getSubject());
				this.log.setLogDebugData(i + " Client Type: " + pm.getClientType());
				this.log.setLogDebugData(i + " RANDOM file name: " + filename);
				this.log.setLogDebugData(i + " STORE to folder: " + foldername);

				// MUST CREATE THE FOLDER, WE HAVE ALL FILES THERE!
				this.file.doCreateFolderIfNotExist(foldername);

				ej.setTmpFolder(foldername);

				List<EmailDocList> files = new ArrayList<EmailDocList>();

				// saveParts fills and returns the same list; afterwards it holds one entry per
				// part whose bytes were fully copied to disk.
				files = saveParts(message.getContent(),ej.getSubject(),  foldername, files);		

				// TUNE BODY TEXT AND ADD SUBJECT AND OTHER INFORMATION.
				files = UpdateBody(files,ej);		

				ej.setJobs(files);
				this.log.setLogDebugData(i + " Handling Mail Number of Files/Attchemnets: " + files.size());			

				RetCode ret = this.rm.doPostAddNewEmailJobs(RetCode.class, ej);

				// Only code 200 keeps the folder; any other code deletes it together with every
				// file saved for this mail.
				if ( ret.getRet_code() == 200 ){
					this.log.setLogStandardData(i +" E-Mail has been accepted by Gespage Mobile");				
				}
				else if (ret.getRet_code() != 200 ){
					this.log.setLogStandardErrorData(i +" Error processing email on Gespage" + " ret code="+ ret.getRet_code());
					this.file.doDeleteFolder(foldername);
				}	

			} catch (Exception ex) {
				this.log.setLogData(i + " Error handling mail from " + from,ex);			
				this.file.doDeleteFolder(foldername);
			}
			i++;
		}		

	}

	/**
	 * Handles one MIME level: nested multiparts recurse into this method with the same list, and
	 * leaf parts are copied into folder and appended to files. Unnamed text parts become
	 * bodymail.html or bodymail.txt, and named parts keep only their last path segment. Errors are
	 * logged per part, so one bad part does not stop the others.
	 */
	public List<EmailDocList> saveParts(Object content,String filename,String folder,List<EmailDocList> files) throws java.io.IOException, MessagingException {

		OutputStream out = null;
		InputStream in = null;
		String BodyTextFileName =""; 
		String BodyHTMLFileName ="";
		EmailDocList eFile = null;
		String DocName = "";

		try {  

			if (content instanceof Multipart) {

				Multipart multi = ((Multipart)content);
				int parts = multi.getCount();
				this.log.setLogDebugData("NUMBER parts/attachments in mail: " + parts);
				for (int j=0; j < parts; j++) {

					MimeBodyPart part = null;

					try{						
						eFile = new EmailDocList();
						part = (MimeBodyPart)multi.getBodyPart(j);

						boolean hasContent = true;

						// If reading the content throws IOException, the part is not probed as a
						// multipart and falls through to the raw byte copy below.
						try {
							if ( part.getContent() == null ){
								this.log.setLogStandardErrorData("Content is NULL, do not handle mail/attachment");
							}							
						}
						catch ( IOException e ) { hasContent=false; }

						if ( hasContent && part.getContent() instanceof Multipart){
							saveParts(part.getContent(),filename, folder ,files);
						}
						else {
							String NewFileName ="";
							if ( part.getFileName() == null  ){

								// Unnamed text parts are taken as the mail body and get the
								// subject as document name.
								if(part.isMimeType("text/html") ) {
									BodyHTMLFileName = folder + "bodymail.html";
									NewFileName = BodyHTMLFileName;
									DocName = filename;
									eFile.setEmailBody(true);
								}
								else if ( part.isMimeType("text/plain") ) {
									BodyTextFileName = folder + "bodymail.txt";
									NewFileName = BodyTextFileName;
									DocName = filename;
									eFile.setEmailBody(true);
								}
								else {
									eFile.setEmailBody(false);
									try {
										// An unnamed non-text part gets a generated name only when
										// its disposition is attachment; a part with no
										// disposition throws here and is logged by the catch.
										if ( part.getDisposition().toUpperCase().matches("ATTACHMENT") ){
											DocName = "Unknown_Name_" + this.tool.getRandomAlphaNumber() + ".unkown";
											NewFileName = folder + DocName;
											this.log.setLogDebugData("UPS, Bad file name?, Generate a new name:" + NewFileName);
										}
									}
									catch (Exception e) {										
										this.log.setLogData("ERROR AT: " + part.getDisposition(), e);
									}
								}
							}
							else {
								eFile.setEmailBody(false);
								String tmpFile = part.getFileName();
								this.log.setLogDebugData("ATTACHED FILES: " + tmpFile);
								// smtp_help is a shared field, so its encoding type is cleared
								// before each name is parsed and decoded.
								this.smtp_help.setMessageEncodingType("");
								this.smtp_help.parseEncoding(tmpFile);

								// Keeps only the last path segment, so the file lands inside
								// folder. A name already saved there gets a random prefix; the
								// document keeps its name.
								tmpFile = attachmentFileName(this.smtp_help.parseData(tmpFile));
								NewFileName = folder + ( new File(folder + tmpFile).exists() ? this.tool.getRandomAlphaNumber() + "_" : "" ) + tmpFile;
								DocName = tmpFile;

							}

							this.log.setLogDebugData("MIMI TYPE: " + part.getContentType());
							this.log.setLogDebugData("FILENAME: " + DocName);	
							this.log.setLogDebugData("CONTENT: " + part.getContentID());

							eFile.setDocumentName(DocName);
							eFile.setFileName(NewFileName);
							// UpdateBody later passes this charset on to FormatMailBody when it
							// edits the body file.
							eFile.setCharset( this.cc.formatCharset( part.getContentType() ) );
							eFile.setContentID( this.cc.formatContentID( part.getContentID() ) );

							try {		
								// Copies the part's decoded stream one byte at a time; the entry
								// is added only after the whole stream has been read.
								out = new FileOutputStream(new File(NewFileName));
								in = part.getInputStream();
								int k;

								while ((k = in.read()) != -1) {
									out.write(k);
								}

								files.add(eFile);					
								if (out != null ) { out.flush();out.close(); }
								in.close();

							}
							catch (Exception e) {
								if (out != null ) { out.flush();out.close(); }
								if (in != null ) { in.close(); }
								this.log.setLogData("COULD NOT SAVE DOCUMENT: " + DocName + " TO FILE: " + NewFileName,e);
							}
						}
					}			
					catch (Exception e) {					

						this.log.setLogData("Mail error", e);

						if ( part != null){
							this.log.setLogDebugData("ID: " + part.getContentID() );
							this.log.setLogDebugData("" + part.getFileName());
						}
					}		

				}
			}
			else
			{
				// A message that is not multipart yields one body entry, first written to
				// bodymail.txt.
				this.log.setLogDebugData("SINGLE MAIL") ;
				eFile = new EmailDocList();
				DocName = filename;
				BodyTextFileName =  folder + "bodymail.txt";
				String BodyHtmlFileName =  folder + "bodymail.html";

				eFile.setDocumentName(DocName);
				eFile.setCharset("");
				eFile.setContentID("");
				eFile.setEmailBody(true);

				// Non-multipart content is cast to String; a failed cast is logged by the outer
				// catch.
				String body =  ((String)content);

				try{
					out = new FileOutputStream(new File(BodyTextFileName));
					// The body is encoded with the platform default charset, and the entry's
					// charset stays empty.
					out.write(body.getBytes());
					out.close();
					files.add(eFile);

					// The saved file is inspected instead of trusting the headers; if it is HTML
					// it is renamed, because UpdateBody checks the name for html to pick HTML
					// handling.
					this.docP = new DocumentProperties( RemoteCommon.staticSP.isDebug() );
					this.docP.setFileProperties(BodyTextFileName);
					this.log.setLogDebugData("MIME: " + this.docP.getMimiType());

					// a plain body may still contain html
					if (this.docP.getMimiType().matches("text/html")){						
						this.file.renameFileOrDirectory(BodyTextFileName, BodyHtmlFileName);
						eFile.setFileName(BodyHtmlFileName);
					}
					else {
						eFile.setFileName(BodyTextFileName);
					}

				}				
				catch (Exception e){
					this.log.setLogData("Could not save text body mail: ", e);
				}

			}
		} catch (Exception e) {			
			this.log.setLogData("Error saving mail attachemnt",e);
		}

		if ( in != null) in.close();
		if ( out != null) { out.flush(); out.close(); }


		// CHECK IF WE HAVE BOTH BODY TEXT AND HTML, USE THE HTML ONE
		if ( !BodyHTMLFileName.isEmpty() & !BodyTextFileName.isEmpty() ){

			for( int i = 0; i <= files.size()-1;i++){
				EmailDocList f = files.get(i);

				// prefer html, delete the text
				if ( BodyTextFileName.equals(f.getFileName())){
					this.log.setLogDebugData("FILE IN LIST IS DELETED, WE USE HTML OVER TEXT: " + f.getFileName());
					// The loop ends right after the removal, so the shifted indices are never
					// read.
					files.remove(i);
					this.file.doDeleteFile(BodyTextFileName);
					break;
				}
			}

		}

		return files;
	}

	/**
	 * Edits the first entry whose file name contains bodymail and picks HTML or text handling by
	 * whether that name contains html. For HTML it adds the header block and repairs a document
	 * that FormatMailBody reports as invalid. It then replaces the list with the result of
	 * setSubjectAndCorrectImages.
	 */
	public List<EmailDocList> UpdateBody(List<EmailDocList> files,EmailJobs ej){

		String FileName = "bodymail";
		String ext = "html"; 


		for (EmailDocList f : files)
		{
			if ( f.getFileName().contains(FileName)){

				FormatMailBody html = new FormatMailBody(f.getFileName(),f.getCharset(),RemoteCommon.staticSP.isDebug());


				if (  f.getFileName().contains(ext) ) {
					html.setAddSubjectFromAndTime(f.getDocumentName(), this.userLanguage.Return_Lang("$Message_subject"), ej.getFromAddress(), this.userLanguage.Return_Lang("$Message_From"), this.userLanguage.Return_Lang("$Message_Time"));
					if ( !html.isHtmlDocumentVaild() ) {
						this.log.setLogDebugData("BODY MAIL: FIXING BAD FORMATED HTML");
						html.setFixBadHtmlDocument();
					}
					files = html.setSubjectAndCorrectImages(files);
				}
				else {		
					this.log.setLogDebugData("FILE IS TEXT FOR MAIL BODY");
					html.setSubjectToTextFile(f.getDocumentName(), this.userLanguage.Return_Lang("$Message_subject"), ej.getFromAddress(), this.userLanguage.Return_Lang("$Message_From"), this.userLanguage.Return_Lang("$Message_Time"));
				}

				// Stopping after the first body also keeps the for-each from reading on after
				// files has been reassigned.
				break;
			}

		}


		return files;
	}

	/**
	 * Keeps what follows the last / or \, so C:\tmp\report.pdf becomes report.pdf; a name that
	 * ends in a separator, or is . or .., gets a generated name, and null passes through.
	 */
	private String attachmentFileName(String name) {

		if (name == null) return name;
		String base = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
		if (base.isEmpty() || base.equals(".") || base.equals("..")) {
			base = "Unknown_Name_" + this.tool.getRandomAlphaNumber() + ".unkown";
		}
		return base;
	}

	/**
	 * Copies every character except the double quote.
	 */
	private String removeQuotes(String stringToModify) {
		StringBuilder oldStringBuffer = new StringBuilder(stringToModify);
		StringBuffer newStringBuffer = new StringBuffer();
		int length = oldStringBuffer.length();

		for (int i = 0; i < length; i++) {

			char c = oldStringBuffer.charAt(i);

			// Only double quotes are removed; an apostrophe may belong to the address.
			if (c != '\"' ) {
				newStringBuffer.append(c);
			}
		}

		return new String(newStringBuffer);
	}

	private String cleanMail(String adress){

		adress = removeQuotes(adress);

		// Only the text between the first < and the first > is kept.
		if ( adress.contains("<")){
			int start = adress.indexOf("<")+1;
			int stop = adress.indexOf(">");
			adress = adress.substring(start, stop);	
		}

		return adress;
	}


}
