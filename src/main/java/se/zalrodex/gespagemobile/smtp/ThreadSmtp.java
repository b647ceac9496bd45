/*
 * Serves one SMTP session on an accepted socket and forwards each received message to a remote
 * service. run records the client's address and port in an SMTPJobs record, sends the greeting and
 * enters handleCommands, which reads trimmed lines and moves through HELO/EHLO, MAIL FROM, RCPT TO
 * and DATA by tracking the last accepted command. handleData scans the message line by line with a
 * small state machine in DATA_COMMAND, collecting the subject, the body text and the attachments
 * into an SmtpHelper. setFinale then writes the attachments to a temporary folder and posts the
 * job. QUIT, a closed or failing stream and any other error surface as exceptions that run turns
 * into a sign-off and a socket close.
 */
package se.zalrodex.gespagemobile.smtp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.InternalServerErrorException;

import se.zalrodex.gespagemobile.helper.SmtpHelper;
import se.zalrodex.gespagemobile.rmservice.RemoteService;
import se.zalrodex.helper.FilesHelper;
import se.zalrodex.helper.Tools;
import se.zalrodex.helper.logger.Log;
import se.zalrodex.helper.network.Computer;
import se.zalrodex.memory.gespagemobile.FileStore;
import se.zalrodex.memory.gespagemobile.RetCode;
import se.zalrodex.memory.mail.EmailDocList;
import se.zalrodex.memory.mail.SMTPJobs;
import se.zalrodex.memory.staticvalue.gespagmobile.RemoteCommon;

public class ThreadSmtp implements Runnable {

	/**
	 * *********************************************
	 * SMTP MESSAGE CODES
	 * *********************************************
	 */
	private static final String WELCOME_MESSAGE = "220 Welcome to Gespage Mobile V8.2.1";
	/**
	 * Sent from run's catch block just before the socket is closed, whatever exception ended the
	 * session.
	 */
	private static final String MESSAGE_DISCONNECT = "221 SMTP server signing off.";
	private static final String MESSAGE_OK = "250 OK";
	private static final String MESSAGE_OK_DATA = "250 OK: queued as ";
	private final static String MESSAGE_COMMAND_ORDER_INVALID = "503 Command not allowed here.";
	/**
	 * Sent by handleRcptTo only when logging or storing the recipient throws.
	 */
	private static final String MESSAGE_USER_NOT_LOCAL = "550 User does not exist.";
	/**
	 * Sent by handleMailFrom when parseAddress yields null or an empty string.
	 */
	private static final String MESSAGE_USER_INVALID = "451 Address is invalid.";
	private final static String MESSAGE_SEND_DATA = "354 Start mail input; end with <CRLF>.<CRLF>";
	private static final String MESSAGE_SAVE_MESSAGE_ERROR = "500 Error handling message.";
	private static final String MESSAGE_INVALID_COMMAND = "500 Command Unrecognized: ";
	private static final String MESSAGE_MESSAGE_TOO_LARGE = "552 Message size exceeds fixed maximum message size.";
	private static final String MESSAGE_NO_ACCEPTING = "552 not accepting mail from your ip ";

	/**
	 * *********************************************
	 * SMTP DATA COMMANDS SENT BY MAIL CLIENTER
	 * *********************************************
	 */
	private static final String COMMAND_HELO = "HELO";
	private static final String COMMAND_EHLO = "EHLO";
	private static final String COMMAND_RSET = "RSET";
	private static final String COMMAND_NOOP = "NOOP";
	private static final String COMMAND_QUIT = "QUIT";
	private static final String COMMAND_MAIL_FROM = "MAIL"; // must be parsed from "MAIL FROM:"
	private static final String COMMAND_RCPT_TO = "RCPT";   // must perse from "RCPT TO:"
	private static final String COMMAND_DATA = "DATA";

	/**
	 * *********************************************
	 * SMTP MESSAGE DATA COMMANDS
	 * *********************************************
	 */
	private static final String COMMAND_DATA_SUBJECT = "SUBJECT";
	/**
	 * These names are compared with the upper-cased, trimmed text before a line's first colon, so
	 * the case of a header in the message does not matter.
	 */
	private static final String COMMAND_DATA_CONTENT_ENCODING = "CONTENT-TRANSFER-ENCODING";
	private static final String COMMAND_DATA_CONTENT_TYPE = "CONTENT-TYPE";
	private static final String COMMAND_DATA_CONTENT_DISPOSITION = "CONTENT-DISPOSITION";
	/**
	 * TEXT, ATTACHMENT and INLINE are found with contains on the upper-cased header argument, so
	 * they match anywhere in the value.
	 */
	private static final String CONTENT_TEXT = "TEXT";
	private static final String CONTENT_ATTACHMENT = "ATTACHMENT";
	private static final String CONTENT_INLINE = "INLINE";
	private static final String CONTENT_FILENAME = "FILENAME";
	/**
	 * A line starting with two dashes ends the body; in a file part any line containing them ends
	 * the file data.
	 */
	private static final String COMMAND_DATA_SEPARTOR = "--";
	private static final String COMMAND_DATA_MIME_VERSION = "MIME-VERSION";

	/**
	 * *********************************************
	 * CONNECTION STATE
	 * *********************************************
	 */
	public int NONE = 0;
	/**
	 * Session states held in lastCommand by handleCommands. MAIL FROM is accepted only after NONE,
	 * HELO, EHLO or RSET, and RCPT TO only after MAIL_FROM or RCPT_TO.
	 */
	public int HELO = 1;
	public int QUIT = 2;
	public int MAIL_FROM = 3;
	public int RCPT_TO = 4;
	public int DATA = 5;
	public int DATA_FINISHED = 6;
	public int RSET = 7;
	public int EHLO = 8;
	/**
	 * Current state of the DATA parser, set back to -1 for every message by resetMessage. -1
	 * matches none of the values below, so until a Subject or a Content-Disposition header is seen
	 * no state branch in handleData fires.
	 */
	public int DATA_COMMAND = -1;

	/**
	 * States of handleData's parser, stored in DATA_COMMAND. They share values with the session
	 * states above (SUBJECT and NONE are both 0), which does no harm because the two sets are
	 * never compared with each other.
	 */
	public int SUBJECT = 0;
	public int BODY_WAIT = 1;
	public int BODY = 2;
	public int CONTENT_TYPE = 3;
	public int FILE = 4;
	public int FILE_WAIT = 5;
	public int SEPARTOR = 6;

	/**
	 * ****************************************************
	 * STREAM & SOCKET
	 * ****************************************************
	 */
	private Socket clientSocket = null;
	/**
	 * Opened with autoflush, but print does not trigger autoflush, so write flushes after each
	 * reply.
	 */
	private PrintWriter out;
	private final FilesHelper file = new FilesHelper();
	private final Tools tool = new Tools();
	/**
	 * Shared by read for command lines and by handleData for raw message lines.
	 */
	private BufferedReader in;

	/**
	 * *****************************************************
	 * SMTP HELPER
	 * *****************************************************
	 */
	private SmtpHelper helper = new SmtpHelper();
	private final Computer com = new Computer();
	private final Log log = new Log(this.getClass().getName());
	/**
	 * Per-message record. resetMessage replaces it with a fresh one that keeps only the client's
	 * address, host name and connection id.
	 */
	private SMTPJobs smtpJobs = new SMTPJobs();
	/**
	 * One instance per session, built from RemoteCommon.staticGespageAppLocation and used only by
	 * setFinale.
	 */
	private RemoteService rm = new RemoteService(RemoteCommon.staticGespageAppLocation);
	/**
	 * Raw body lines collected in the BODY state and handed to helper.parseBody at the first
	 * separator line; replaced for each message.
	 */
	private List<String> tmpBody = new ArrayList<String>();

	/**
	 * *****************************************************
	 * CONSTRUCTOR
	 * *****************************************************
	 */
	public ThreadSmtp(final Socket socket) {
		// Only stores the socket; the streams are opened in run, so no reply can be written before
		// run has started.
		clientSocket = socket;
		log.setLogToConcole(RemoteCommon.staticSP.isDebug());
	}

	/**
	 * *****************************************************
	 * RUN THIS THREAD
	 * *****************************************************
	 */
	@Override
	public void run() {
		// A read that blocks for longer than 90 seconds throws SocketTimeoutException, an
		// IOException that read turns into a RuntimeException and so into the sign-off path below.
		try {
			// set timeout
			clientSocket.setSoTimeout(90000);
			clientSocket.setKeepAlive(true);
			out = new PrintWriter(clientSocket.getOutputStream(), true);
			in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

			// Also fills the client fields of smtpJobs and the log id, so it must run before the
			// log line below reads them.
			if (isRemoteConnectionGood()) {

				log.setLogStandardData("Wait reading data from host = " + smtpJobs.getConnectingClientHostName() + ", ip = " + smtpJobs.getConnectingClient() + ", Thread id = " + smtpJobs.getConnectingID());

				// write welcome message
				write(WELCOME_MESSAGE);
				// handleCommands loops forever and only leaves by throwing, so this catch is the
				// normal end of every session: QUIT, a timeout, a closed stream (readLine gives
				// null and trim fails) or any parse error.
				try {
					handleCommands();
				} catch (Throwable e) {

					// if this is quit through
					log.setLogStandardData("Clossing connection for: " + smtpJobs.getConnectingClient());

					// write exit message
					write(MESSAGE_DISCONNECT);
					try {
						// Pauses half a second between the 221 reply and the close; an interrupt
						// only cuts the pause short.
						Thread.sleep(500);
					} catch (InterruptedException e1) {
					}

					// close socket for incomming connection
					clientSocket.close();
				}

			} else {
				log.setLogStandardErrorData("Close connection to localhost");
				try {
					if (out != null) {
						out.close();
					}
					if (in != null) {
						in.close();
					}
				} catch (Exception e) {
				}


				clientSocket.close();
			}
		} catch (IOException e) {
			// Only socket set-up and close failures reach here; errors inside handleCommands are
			// caught above.
			log.setLogData("Error in Thread", e);
		}
	}

	/**
	 * *****************************************************
	 * SET REMOTE CLIENT INFORMATION AND CHECK IF THIS IS A LOCAL CONNECTION
	 * *****************************************************
	 */
	private boolean isRemoteConnectionGood() {

		boolean remoteConnection = true;
		//get client DNS (hostname) and IP
		smtpJobs.setConnectingClient(clientSocket.getInetAddress().getHostAddress());
		// getHostName may do a reverse DNS lookup and falls back to the IP text when no name is
		// found.
		smtpJobs.setConnectingClientHostName(clientSocket.getInetAddress().getHostName());

		//use the client port as connection id
		smtpJobs.setConnectingID(clientSocket.getPort());
		// The client's source port serves as the session id, e.g. a client on port 51234 logs as
		// 51234 and gets temp folders named 51234_ followed by a random part.
		log.setLogID(Integer.toString(smtpJobs.getConnectingID()));

		// test with printer ip to get correct session
		log.setLogDebugData("Test with Printer IP to get correct session. IP: " + smtpJobs.getConnectingClient());

		// a local connection is only logged, the connection is still accepted
		if ((smtpJobs.getConnectingClient().equals("127.0.0.1"))
			|| (smtpJobs.getConnectingClientHostName().equalsIgnoreCase("localhost"))
			|| (smtpJobs.getConnectingClientHostName().equalsIgnoreCase(com.getLocalHostName()))) {
			log.setLogDebugData("ERROR: MAIL TO IT SELF ABORT (CONNECTING IP = " + smtpJobs.getConnectingClient() + " CONNECTING DNS NAME = " + smtpJobs.getConnectingClientHostName() + ", SERVER DNS NAME = " + com.getLocalHostName());
		}
		return remoteConnection;
	}

	/**
	 * *****************************************************
	 * AFTER MESSAGE IS RECEIVEG WE SEND IT TO OUR CORE
	 * *****************************************************
	 */
	private void setFinale() {

		// create temp folder
		String tmpPath = file.testPath(RemoteCommon.staticSP.getTempFolder() + smtpJobs.getConnectingID() + "_" + tool.getRandomAlphaNumber());

		// write document out
		helper.doWriteFile(tmpPath);

		// set new list 
		List<EmailDocList> files = new ArrayList<EmailDocList>();

		//set folder for jobs
		smtpJobs.setTmpFolder(tmpPath);

		// Each attachment held by helper becomes one job entry whose file name is tmpPath and the
		// stored name joined with nothing between them, e.g. "/tmp/51234_ab12/" and "scan.pdf"
		// give "/tmp/51234_ab12/scan.pdf".
		EmailDocList eFile = null;

		for (FileStore fileStore : helper.getFileInMemory()) {
			eFile = new EmailDocList();
			eFile.setFileName(tmpPath + fileStore.getFileName());
			eFile.setDocumentName(fileStore.getFileName());
			eFile.setCharset(fileStore.getCharset());
			// Entries built here are always attachments, so the body flag is false for every one.
			eFile.setEmailBody(false);
			eFile.setContentID(fileStore.getContentID());
			files.add(eFile);
		}

		// An empty list is still posted; only the log line differs.
		if (files.isEmpty()) {
			log.setLogStandardErrorData("There is no attached jobs");
		} else {
			log.setLogStandardData("Number of attached documents to process: " + files.size());
		}

		smtpJobs.setJobs(files);

		// do post request
		try {
			// The job, with its folder, addresses, subject and file list, is posted, and the reply
			// code decides what happens to the temp folder.
			RetCode ret = rm.doPostAddNewSMTPJobs(RetCode.class, smtpJobs);

			// The folder is deleted only on code 500 or when the call throws
			// InternalServerErrorException; for every other code it is kept.
			if (ret.getRet_code() == 500) {
				log.setLogStandardErrorData("Critical Error processing email on Gespage ret code=" + ret.getRet_code());
				file.doDeleteFolder(tmpPath);
			} else if (ret.getRet_code() != 200) {
				log.setLogStandardErrorData("Error processing email on Gespage ret code=" + ret.getRet_code());
			} else {
				log.setLogStandardErrorData("Email has been processed by Gespage ret code=" + ret.getRet_code());
			}
		} catch (InternalServerErrorException e) {
			// Other runtime failures of the post propagate through handleCommands and end the
			// session in run's catch.
			log.setLogStandardErrorData("Gespage app-server throw an error: " + e.getMessage());
			file.doDeleteFolder(tmpPath);
		}

	}

	/**
	 * *****************************************************
	 * START A NEW MESSAGE ON THE SAME CONNECTION
	 * *****************************************************
	 */
	private void resetMessage() {
		// Called at each accepted MAIL FROM, so the recipients, subject, body lines, attachments
		// and parser state of an earlier message on the same connection do not carry into the next
		// one.
		SMTPJobs newJobs = new SMTPJobs();
		newJobs.setConnectingClient(smtpJobs.getConnectingClient());
		newJobs.setConnectingClientHostName(smtpJobs.getConnectingClientHostName());
		newJobs.setConnectingID(smtpJobs.getConnectingID());
		smtpJobs = newJobs;
		helper = new SmtpHelper();
		tmpBody = new ArrayList<String>();
		// -1 puts handleData back into no state, so a new message starts by looking for its
		// Subject header.
		DATA_COMMAND = -1;
	}

	/**
	 * *****************************************************
	 * CHECK QUIT COMMAND WHEN RECEIVE ANY COMMAND FROM CLIENT
	 * *****************************************************
	 */
	private void checkQuit(final String command) {
		// The command is already upper-cased, so "quit" ends the session too. The bare
		// RuntimeException unwinds through handleCommands to run's catch, which sends 221.
		if (command.equals(COMMAND_QUIT)) {
			throw new RuntimeException();
		}
	}

	/**
	 * *****************************************************
	 * HANDLE SMTP COMMANDS
	 * *****************************************************
	 */
	private void handleCommands() {
		// Holds the last command that moved the session forward; NOOP, unknown commands and
		// rejected commands leave it unchanged.
		int lastCommand = NONE;
		while (true) {
			// read trims the line and the parsers split it at the first space, e.g. "mail
			// FROM:<a@b>" gives command MAIL and argument "FROM:<a@b>".
			String inputString = read();
			String command = parseSMTPCommand(inputString);
			String argument = parseSMTPArgument(inputString);

			/**
			 * ****************************************
			 * HANDLE HELO COMMAND
			 * ****************************************
			 */
			if (command.equals(COMMAND_HELO)) {
				log.setLogDebugData("CLIENT SAY HELO" );
				write("250 Hello " + argument);
				lastCommand = HELO;
				// Nothing follows the if chain inside the loop, so continue here has the same
				// effect as the other branches ending.
				continue;
			}
			/**
			 * ****************************************
			 * CLIENT WANT TO SENT EHLO
			 * ****************************************
			 */
			 else if (command.equals(COMMAND_EHLO)) {

				log.setLogDebugData("CLIENT SAY EHLO");
				// EHLO gets the same single-line reply as HELO, so no service extensions are
				// advertised to the client.
				write("250 Hello " + argument);
				lastCommand = EHLO;
			}
			/**
			 * ****************************************
			 * CLIENT WANT TO SEND NOOP
			 * ****************************************
			 */
			else if (command.equals(COMMAND_NOOP)) {
				log.setLogDebugData("CLIENT SAY NOOP");
				write(MESSAGE_OK);
			}
			/**
			 * ****************************************
			 * CLIENT WANT TO SEND RSET
			 * ****************************************
			 */
			else if (command.equals(COMMAND_RSET)) {
				log.setLogDebugData("CLIENT SAY RSET");
				write(MESSAGE_OK);
				// RSET only moves the state back; the message data itself is cleared by
				// resetMessage at the next MAIL FROM.
				lastCommand = RSET;
			}
			/**
			 * ****************************************
			 * CLIENT WANT TO SEND MAIL
			 * ****************************************
			 */
			else if (command.equals(COMMAND_MAIL_FROM)
				&& inputString.toUpperCase().startsWith("MAIL FROM:")) {
				// Reached only when the line starts with "MAIL FROM:" in any case; a MAIL line
				// without that exact prefix falls through to the unknown-command reply.
				log.setLogDebugData("CLIENT SAY MAIL");
				// First command of mail transaction
				if (((lastCommand == HELO) || (lastCommand == NONE) || (lastCommand == RSET) || (lastCommand == EHLO))) {
					// a new message keeps nothing of the one before
					resetMessage();
					// false is returned when the address is invalid
					if (handleMailFrom(inputString)) {
						// After an invalid sender the state stays as it was, so the client may
						// send MAIL FROM again.
						lastCommand = MAIL_FROM;
					}
				} else {
					write(MESSAGE_COMMAND_ORDER_INVALID);
				}
			}
			/**
			 * ****************************************
			 * CLIENT SAY RCPT TO:
			 * ****************************************
			 */
			else if (command.equals(COMMAND_RCPT_TO) && inputString.toUpperCase().startsWith("RCPT TO:")) {
				log.setLogDebugData("CLIENT SAY RCPT");
				// Several RCPT TO lines in a row are accepted, each one passed to handleRcptTo.
				if ((lastCommand == MAIL_FROM) || (lastCommand == RCPT_TO)) {
					handleRcptTo(inputString);
					lastCommand = RCPT_TO;
				} else {
					write(MESSAGE_COMMAND_ORDER_INVALID);
				}
			}
			/**
			 * ****************************************
			 * CLIENT WANT TO SEND DATA
			 * ****************************************
			 */
			else if (command.equals(COMMAND_DATA)) {
				log.setLogDebugData("CLIENT SAY DATA");
				if (lastCommand == RCPT_TO) {
					// handleData returns after the lone "." line; setFinale then hands the message
					// on, and the RSET state lets the client start another MAIL FROM on this
					// connection.
					handleData();
					// a message is handed on once its data has ended
					setFinale();
					lastCommand = RSET;
				} else {
					log.setLogDebugData("CLIENT SAY UNKOWN-1" );
					write(MESSAGE_COMMAND_ORDER_INVALID);
				}
			}
			/**
			 * ****************************************
			 * ERROR OR NO COMMAND
			 * ****************************************
			 */
			else {
				log.setLogDebugData("CLIENT SAY UNKOWN COMMAND " + command);
				// The reply echoes the upper-cased first word, e.g. "vrfy bob" gives "500 Command
				// Unrecognized: VRFY". An empty line gives an empty command and the same reply.
				write(MESSAGE_INVALID_COMMAND + command);
			}
		}
	}

	/**
	 * *****************************************************
	 * GET MAIL FROM ADDRESS AND CHECK IF IT IS A VALID ADDRESS
	 * *****************************************************
	 */
	private boolean handleMailFrom(final String inputString) {

		boolean mailok = false;
		// substring(10) drops the ten characters of "MAIL FROM:"; handleCommands has already
		// checked that prefix, so the index is always in range.
		String fromAddress = helper.parseAddress(inputString.substring(10));
		try {

			if ((fromAddress != null) && (!fromAddress.isEmpty())) {

				mailok = true;
				log.setLogDebugData("FROM ADDRESS: " + fromAddress);
				smtpJobs.setFromAddress(fromAddress);

			} else {
				log.setLogStandardErrorData("UNKNOW/EMPTY FROM ADDRESS");
			}

		} catch (Exception e) {
		}

		if (mailok) {
			write(MESSAGE_OK);
		} else {
			write(MESSAGE_USER_INVALID);
		}

		// handleCommands moves to MAIL_FROM only when this is true.
		return mailok;
	}

	/**
	 * *****************************************************
	 * GET RCPT TO: ADDRESS AND CHECK IF IS A VALID ADDRESS
	 * *****************************************************
	 */
	// If its not a valid addres refuse to receive mail
	private void handleRcptTo(final String inputString) {

		// substring(8) drops "RCPT TO:", which handleCommands has checked. Unlike handleMailFrom,
		// any parsed value is stored as it is; only an exception while logging or storing it gives
		// the 550 reply.
		String toAddress = helper.parseAddress(inputString.substring(8));

		try {
			log.setLogDebugData("ADDRESS TO: '" + toAddress + "'");
			smtpJobs.setToAddresses(toAddress);
			write(MESSAGE_OK);
		} catch (Exception iae) {
			write(MESSAGE_USER_NOT_LOCAL);
		}
	}

	// gets data until a <CRLF>.<CRLF>
	/**
	 * *****************************************************
	 * GET MESSAGE DATA
	 * *****************************************************
	 */
	private void handleData() {
		// After the 354 reply, lines are read untrimmed until one equals "."; each line is tested
		// against the two header checks and then against the state chain below.
		write(MESSAGE_SEND_DATA);
		log.setLogDebugData("ACCEPT DATA:");
		try {
			// readLine gives null at end of stream; the equals call in the loop test then throws
			// NullPointerException, which is not caught here and ends the session in run.
			String inputString = in.readLine();
			String FileName = "";
			String Subject = "";
			FileStore files = null;

			while (!inputString.equals(".")) {

				log.setLogDebugData("Read Data: " + inputString);
				// E.g. "Content-Type: text/plain; charset=utf-8" gives command CONTENT-TYPE and
				// argument "text/plain; charset=utf-8"; a line without a colon is both its own
				// command and its own argument.
				String Command = parseDataCommand(inputString);
				String CMD_ARG = parseDataArgument(inputString);

				/**
				 * ************************************************
				 * GET BODY CONTENT_TYPE
				 * ************************************************
				 */
				if (Command.equals(COMMAND_DATA_CONTENT_ENCODING)) {
					log.setLogDebugData("CODING: " + CMD_ARG);
					// These two header checks sit outside the state chain, so they update helper
					// for every matching line, in the top headers and in each MIME part alike.
					helper.getContentEncoding(CMD_ARG);
				}

				/**
				 * ************************************************
				 * GET BODY CHAR SET
				 * ************************************************
				 */
				if (Command.equals(COMMAND_DATA_CONTENT_TYPE)) {
					log.setLogDebugData("CONTENT TYPE=" + CMD_ARG);
					helper.getCharsetEncoding(CMD_ARG);
					log.setLogDebugData("CHAR SET IS: " + helper.getBodyCharSet());
				}


				/**
				 * ************************************************
				 * GET BODY Subject
				 * ************************************************
				 */
				if (Command.equals(COMMAND_DATA_SUBJECT)) {
					DATA_COMMAND = SUBJECT;
					Subject = CMD_ARG;

				} else if ((DATA_COMMAND == SUBJECT) && inputString.trim().startsWith("=?")) {
					// An encoded-word continuation line, one that starts with "=?" after trimming,
					// is appended to the subject untrimmed.
					Subject = Subject + inputString;

				} else if (((DATA_COMMAND == SUBJECT) && (Command.equals(COMMAND_DATA_CONTENT_TYPE) && CMD_ARG.toUpperCase().contains(CONTENT_TEXT)))) {
					// A text Content-Type seen while still in SUBJECT stores the subject and moves
					// on to wait for the blank line that opens the body.
					smtpJobs.setSubject(helper.parseSubject(Subject));
					DATA_COMMAND = BODY_WAIT;

				} else if (((DATA_COMMAND == SUBJECT) && (Command.equals(COMMAND_DATA_MIME_VERSION)))) {
					// MIME-Version also stores the subject but keeps the SUBJECT state, so a later
					// text Content-Type can still start the body.
					smtpJobs.setSubject(helper.parseSubject(Subject));


					/**
					 * ************************************************
					 * GET BODY Data
					 * ************************************************
					 */
				} // WAIT FOR BODY
				else if (DATA_COMMAND == BODY_WAIT && CMD_ARG.equals("")) {
					// The argument is "" only for a blank line or for a line ending in its first
					// colon, so normally the blank line after the text part's headers starts the
					// body.
					log.setLogDebugData("BODY WAIT '" + inputString + "'");
					DATA_COMMAND = BODY;

				} // GET BODY DATA
				else if (DATA_COMMAND == BODY) {
					// A line starting with "--", normally the next MIME boundary, ends the body:
					// the charset and transfer encoding seen so far are copied to smtpJobs and the
					// collected lines are parsed.
					if (inputString.startsWith(COMMAND_DATA_SEPARTOR)) {
						DATA_COMMAND = SEPARTOR;
						log.setLogDebugData("BODY ENDED [" + helper.getBodyCharSet() + ", " + helper.getMessageEncodingCharsetIndex() + "]");
						smtpJobs.setBodyCharset(helper.getBodyCharSet());
						smtpJobs.setBodyTransferEncoding(helper.getMessageEncodingCharsetIndex());
						helper.parseBody(tmpBody, smtpJobs);
					} else {
						tmpBody.add(inputString);
						log.setLogDebugData("BODY=" + inputString);
					}

					/**
					 * ************************************************
					 * GET FILES ATTACHMENT
					 * ************************************************
					 */
				} else if (Command.equals(COMMAND_DATA_CONTENT_DISPOSITION) && (CMD_ARG.toUpperCase().contains(CONTENT_ATTACHMENT) || CMD_ARG.toUpperCase().contains(CONTENT_INLINE))) {
					// Inline parts are only logged and their data is not stored. An attachment
					// keeps the whole disposition line for file name parsing and waits for the
					// blank line that ends the part's headers.
					if (CMD_ARG.toUpperCase().contains(CONTENT_INLINE)) {
						log.setLogDebugData("NO INLINE FILE ");
					} else {
						// PREPARE FOR READING FILE SOURCE
						DATA_COMMAND = FILE_WAIT;
						FileName = inputString;
					}
				} else if (DATA_COMMAND == FILE_WAIT && CMD_ARG.equals("")) {
					// The blank line ends the part headers: the collected disposition text becomes
					// a base file name, and the following lines become file data.
					files = new FileStore();
					FileName = toBaseFileName(helper.parseAttchedFileName(FileName));
					files.setFileName(FileName);
					log.setLogDebugData("FILENAME IS: " + FileName);
					DATA_COMMAND = FILE;

				} else if (DATA_COMMAND == FILE_WAIT) {

					// append continuation lines until the file name is closed by a quote
					String t = FileName.substring(FileName.length() - 1);

					// Every non-blank line in FILE_WAIT reaches here, and it is appended only
					// while the collected text does not yet end in a double quote.
					if (!t.matches("\"")) {

						// A split parameter line is cut after its second "*", e.g. "
						// filename*1*=part2.pdf" becomes "=part2.pdf"; with a single "*" only the
						// text after it stays.
						int ind = inputString.indexOf("*");
						if (ind >= 0) {
							inputString = inputString.substring(ind + 1);
							ind = inputString.indexOf("*");
							if (ind >= 0) {
								inputString = inputString.substring(ind + 1);
							}
						}


						FileName = FileName + inputString;
					}
				} else if (DATA_COMMAND == FILE) {
					// Any line containing "--" ends the file, while the body needs it at the start
					// of the line. The FileStore is handed to helper only at this point, so a file
					// whose part is not closed before "." is never stored.
					if (inputString.contains(COMMAND_DATA_SEPARTOR)) {
						DATA_COMMAND = SEPARTOR;
						log.setLogDebugData("ADD FILES: " + FileName);
						helper.setFiles(files);
					} else {
						// Each data line is passed to setFileData as it arrives.
						files.setFileData(inputString);
					}
				}

				inputString = in.readLine();
			}
		} catch (IOException ioe) {
			// An I/O error becomes a RuntimeException that ends the session through run, so
			// setFinale is not called for this message.
			throw new RuntimeException();
		}

		log.setLogDebugData("DATA HAVE ENDED");
		try {
			// The 250 reply goes out once the whole message has been read; setFinale runs after
			// it, so the client is answered before the message is handed on.
			write(MESSAGE_OK_DATA);
		} catch (Exception se1) {
			write(MESSAGE_SAVE_MESSAGE_ERROR);
			throw new RuntimeException(se1.getMessage());
		}
	}

	/**
	 * *****************************************************
	 * READ FROM SOCKET CLIENT
	 * *****************************************************
	 */
	private String read() {

		try {
			// Trimming first means leading spaces do not hide a command; a null line at end of
			// stream throws NullPointerException here.
			String inputLine = in.readLine().trim();

			return inputLine;
		} catch (IOException ioe) {
			throw new RuntimeException();
		}
	}

	/**
	 * *****************************************************
	 * WRITE BACK TO SOCKET CLIENT
	 * *****************************************************
	 */
	private void write(final String message) {

		log.setLogDebugData("Writing: " + message);
		// SMTP needs CRLF line ends on every platform, so print with an explicit "\r\n" is used
		// instead of println.
		out.print(message + "\r\n");
		out.flush();
	}

	/**
	 * *****************************************************
	 * PARSERS
	 * *****************************************************
	 */
	private String parseSMTPCommand(final String inputString) {
		// A line with no space is upper-cased whole, e.g. "quit" gives QUIT; otherwise only the
		// first word is kept. Both paths check for QUIT, so the caller never receives it.
		int index = inputString.indexOf(" ");
		String command = "";

		if (index == -1) {
			command = inputString.toUpperCase();
			checkQuit(command);
		} else {
			command = inputString.substring(0, index).toUpperCase();
			checkQuit(command);
		}
		return command;
	}

	/*
	 * THIS METHODE FOR GET REALLY COMMAND FORM RECIVED DATA
	 */
	private String parseDataCommand(final String inputString) {
		int index = inputString.indexOf(":");
		String command = "";

		if (index == -1) {
			command = inputString.toUpperCase();
		} else {
			command = inputString.substring(0, index).toUpperCase().trim();
		}
		return command;
	}

	/*
	 * THIS METHODE KEEPS ONLY THE LAST NAME PART OF AN ATTACHED FILE NAME
	 */
	private String toBaseFileName(final String name) {
		if (name == null) {
			return null;
		}
		// Keeps the text after the last slash or backslash, e.g. "C:\scans\a.pdf" and "dir/a.pdf"
		// both give "a.pdf"; a null name is passed through as null.
		int index = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		return index >= 0 ? name.substring(index + 1) : name;
	}

	/*
	 * THIS METHODE FOR SMTP COMMAND
	 */
	private String parseSMTPArgument(final String inputString) {
		// Everything after the first space, e.g. "HELO host1" gives "host1"; a command without an
		// argument gives "".
		int index = inputString.indexOf(" ");
		if (index == -1) {
			return "";
		} else {
			return inputString.substring(index + 1);
		}
	}

	/*
	 * THIS METHODE FOR MESSAGE DATA
	 */
	private String parseDataArgument(final String inputString) {
		// Unlike parseSMTPArgument, a line without a colon is returned whole, not as "". Only the
		// first colon splits, so values containing colons stay intact.
		int index = inputString.indexOf(":");

		if (index == -1) {
			return inputString;
		} else {
			return inputString.substring(index + 1).trim();
		}
	}
}
