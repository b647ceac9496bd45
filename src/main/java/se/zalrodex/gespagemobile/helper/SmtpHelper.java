package se.zalrodex.gespagemobile.helper;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import se.zalrodex.helper.FilesHelper;
import se.zalrodex.helper.Tools;
import se.zalrodex.helper.crypt.Base64Coder;
import se.zalrodex.helper.logger.Log;
import se.zalrodex.memory.gespagemobile.FileStore;
import se.zalrodex.memory.mail.SMTPJobs;
import se.zalrodex.memory.staticvalue.gespagmobile.RemoteCommon;

public class SmtpHelper {
	public static final int MESSAGE_BASE64_ENCODED = 1;
	public static final int MESSAGE_QPRINT_ENCODED = 2;
	public static final int MESSAGE_RAW_ENCODED = 3;

	private String messageEncodingCharset = "";
	private String messageEncodingType = "";
	private int messageEncodingCharsetIndex = 0;
	private String bodyCharSet;

	private final FilesHelper file;
	private final Tools tool;

	private final Log log;

	private List<FileStore> fileInMemory;

	public SmtpHelper() {
		this.fileInMemory = new ArrayList<FileStore>();

		this.file = new FilesHelper();
		this.tool = new Tools();

		this.log = new Log(this.getClass().getName());

		// Check if staticSP has been declared
		if (RemoteCommon.staticSP != null) {
			// Console logging follows the debug flag only when staticSP is set.
			log.setLogToConcole(RemoteCommon.staticSP.isDebug());
		}
	}

	/*
	 * parseAddress parse the specified string to get the address.
	 * 
	 * @param String inputData: The string to parse.
	 * 
	 * @return The addresse or an empty string.
	 */
	public String parseAddress(String inputData) {
		// Keeps what lies between "<" and ">", or the whole string when there are no brackets. For
		// example, "Name <User@Host>" gives "user@host".
		int index = inputData.indexOf("<");
		if (index != -1) {
			inputData = inputData.substring(index + 1);
		}
		index = inputData.indexOf(">");
		if (index != -1) {
			inputData = inputData.substring(0, index);
		}
		return inputData.toLowerCase();
	}

	/*
	 * Detect the encoding method of an string
	 */
	private void DetectEncoding(String inputdata) {
		if (inputdata.contains("?B?")) {
			setMessageEncodingType("?B?");
			setMessageEncodingCharsetIndex(MESSAGE_BASE64_ENCODED);
		} else if (inputdata.contains("?Q?")) {
			setMessageEncodingType("?Q?");
			setMessageEncodingCharsetIndex(MESSAGE_QPRINT_ENCODED);
		} else if (inputdata.contains("?b?")) {
			setMessageEncodingType("?b?");
			setMessageEncodingCharsetIndex(MESSAGE_BASE64_ENCODED);
		} else if (inputdata.contains("?q?")) {
			setMessageEncodingType("?q?");
			setMessageEncodingCharsetIndex(MESSAGE_QPRINT_ENCODED);
		}
	}

	/**
	 * The type is cleared because a body part carries no encoded-word marker. Only the index
	 * drives parseBody.
	 */
	public void getContentEncoding(String inputdata) {
		if (inputdata.toLowerCase().contains("base64")) {
			// It MUST BONLY be ASCII data in base64
			setMessageEncodingType("");
			setMessageEncodingCharsetIndex(MESSAGE_BASE64_ENCODED);
		} else if (inputdata.toLowerCase().contains("quoted-printable")) {
			// It MUST BONLY be ASCII data in quoted-printable
			setMessageEncodingType("");
			setMessageEncodingCharsetIndex(MESSAGE_QPRINT_ENCODED);
		} else {
			// This must be raw data
			setMessageEncodingType("");
			setMessageEncodingCharsetIndex(MESSAGE_RAW_ENCODED);
		}
	}

	public void getCharsetEncoding(String inputdata) {
		String c = "";
		String inputdataTemp = inputdata.toUpperCase();
		if (inputdataTemp.contains("CHARSET")) {
			String[] splitt = inputdataTemp.split("\\;");
			for (String data : splitt) {
				if (data.contains("CHARSET")) {
					c = data;
					break;
				}
			}

			// The offset 8 skips "CHARSET=". The value comes out upper case and without quotes, so
			// " charset=utf-8" and " charset=\"utf-8\"" give "UTF-8".
			bodyCharSet = c.substring(c.indexOf("CHARSET") + 8).replace("\"", "");
		} else {
			bodyCharSet = "";
		}
	}

	/**
	 * Detects the encoded-word form and returns the charset name between the start of the ISO or
	 * UTF field and the encoding marker. For example, "=?UTF-8?B?SGVq?=" gives "UTF-8". As side
	 * effects it sets the encoding type, index and charset that parseData relies on, so it must
	 * run before parseData. ISO is checked first, so it wins when both appear.
	 */
	public String parseEncoding(String inputdata) {
		DetectEncoding(inputdata);

		// Parse ISO or UTF-8 fields
		String inputdataTemp = inputdata.toUpperCase();
		int index = inputdataTemp.indexOf("ISO");
		int index_UTF = inputdataTemp.indexOf("UTF");

		if ((index >= 0) | (index_UTF >= 0)) {
			// Remove pre-data
			if (index >= 0) {
				inputdata = inputdata.substring(index);
				inputdata = fixBadISO(inputdata);
			} else {
				inputdata = inputdata.substring(index_UTF);
				inputdata = fixBadUTF(inputdata);
			}

			// Gert the message encoding table (none when the type is not in this text)
			index = inputdata.indexOf(this.messageEncodingType);
			inputdata = inputdata.substring(0, Math.max(index, 0));
			this.setMessageEncodingCharset(inputdata);
		} else {
			// No message encoding charset has been found
			inputdata = "";
		}

		return inputdata;
	}

	/*
	 * parseBody convert all body data from base64 to real data.
	 * 
	 * @param List<String> tmpBody: All rad data that should be collected.
	 * 
	 * @param SMTPJobs smtpJobs: The the convertd base64 to.
	 */
	public void parseBody(List<String> tmpBody, SMTPJobs smtpJobs) {
		String tmpBodyString = "";
		// The body is decoded in its own charset (UTF-8 when it names none)
		this.setMessageEncodingCharset(bodyCharSet);
		// The lines are decoded as one text, so that a character or a soft line break that spans
		// two lines comes out whole.
		String inputdata = String.join("\r\n", tmpBody);
		// Line breaks and spaces are removed from base64 only, so that it decodes as one
		// string. Other text keeps its lines.
		if (this.messageEncodingCharsetIndex == MESSAGE_BASE64_ENCODED) {
			inputdata = tool.removeLineBrakesAndSpaces(inputdata);
		}
		try {
			switch (this.messageEncodingCharsetIndex) {
			case MESSAGE_BASE64_ENCODED:
				// only base64
				tmpBodyString = doConvertBase64(inputdata);
				break;
			case MESSAGE_QPRINT_ENCODED:
				// only qprint
				tmpBodyString = doConvertQPrintable(inputdata);
				break;
			default:
				// Check if we need to do a charset conversion, to make it
				// work with different variants of java virtual machine. Ex.
				// UTF-8 vs. CP1252
				String c = java.nio.charset.Charset.defaultCharset().name();
				// Raw bytes are reread in bodyCharSet only when it differs from the JVM
				// default name. Otherwise the text is taken as it is.
				tmpBodyString = inputdata;
				if (!c.equals(bodyCharSet)) {
					try {
						tmpBodyString = new String(inputdata.getBytes(c),
								bodyCharSet);
					} catch (UnsupportedEncodingException ex) {
						log.setLogStandardErrorData("Error converting "
								+ inputdata + ", "
								+ " between " + c + " and " + bodyCharSet);
					}
				}
				break;
			}

			log.setLogDebugData("Conbverted string: " + tmpBodyString);

			if (!tool.checkDataForNull(tmpBodyString, "", true).isEmpty()) {
				smtpJobs.setBody(tmpBodyString);
			} else {
				log.setLogStandardData("NO BODY IN MESSAGE");
				smtpJobs.setBody("");
			}
		} catch (IllegalArgumentException e) {
			log.setLogStandardErrorData("String is not base64, skip it: "
					+ inputdata);
		}
	}

	/**
	 * Same rewrite as fixBadISO, but "''" always becomes "?Q?_" whether or not percent data
	 * follows.
	 */
	private String fixBadUTF(String inputdata) {
		int index = inputdata.toUpperCase().indexOf("UTF-8''");
		if (index >= 0) {
			inputdata = inputdata.substring(index);
			inputdata = inputdata.replace("''", "?Q?_");

			inputdata = inputdata.replace("%", "=");
			if (!inputdata.substring(inputdata.length() - 1).matches("=")) {
				inputdata = inputdata + "?=";
			}

			index = inputdata.toUpperCase().indexOf("UTF-8");
			if (index == 0) {
				inputdata = "=?" + inputdata;
			}

			// We know it is now in QPRINT format
			this.setMessageEncodingType("?Q?");
			this.setMessageEncodingCharsetIndex(SmtpHelper.MESSAGE_QPRINT_ENCODED);
		}
		return inputdata;
	}

	/**
	 * Rewrites an RFC 2231 parameter into a Q encoded word. For example, "iso-8859-1''%41%42"
	 * becomes "=?iso-8859-1?Q?_=41=42?=".
	 */
	private String fixBadISO(String inputdata) {
		/**
		 * Content-Disposition: attachment;
		 * filename*=iso-8859-1''%41%42%43%2E%70%64%66
		 */

		int index = inputdata.indexOf("''");
		if (index >= 0) {
			index = inputdata.toUpperCase().indexOf("ISO");
			inputdata = inputdata.substring(index);
			// This must come before the plain "''" replace and the "%" to "=" replace, because it
			// needs the "%" to tell whether percent data follows.
			inputdata = inputdata.replace("''%", "?Q?_%");
			inputdata = inputdata.replace("''", "?Q?");
			inputdata = inputdata.replace(";=", "");

			inputdata = inputdata.replace("%", "=");
			// A value already ending in "=" gets no extra terminator.
			if (!inputdata.substring(inputdata.length() - 1).matches("=")) {
				inputdata = inputdata + "?=";
			}

			index = inputdata.toUpperCase().indexOf("ISO");
			if (index == 0) {
				inputdata = "=?" + inputdata;
			}

			// We know it is now in QPRINT format
			this.setMessageEncodingType("?Q?");
			this.setMessageEncodingCharsetIndex(SmtpHelper.MESSAGE_QPRINT_ENCODED);
		}
		return inputdata;
	}

	/*
	 * parseAttchedFileName parse the specified string to get the file name.
	 * 
	 * @param String inputData: The string to parse.
	 * 
	 * @return The filename or "".
	 */
	public String parseAttchedFileName(String inputdata) {
		// Start by removing all pre data

		// Check for both split types.
		int index, iParseSize;
		String ParseCommand, InputDataToUpperCase;

		InputDataToUpperCase = inputdata.toUpperCase();
		ParseCommand = "NAME";
		iParseSize = 4;

		// "NAME" also matches inside "FILENAME", so the "FILENAME" branch runs only when neither
		// word appears as "NAME".
		if (!InputDataToUpperCase.contains(ParseCommand)) {
			ParseCommand = "FILENAME";
			iParseSize = 8;
		}

		// Last part
		index = InputDataToUpperCase.indexOf(ParseCommand) + iParseSize;
		inputdata = inputdata.substring(index);

		// Remove any following header data
		index = inputdata.toUpperCase().indexOf("CONTENT");
		if (index >= 0) {
			inputdata = inputdata.substring(0, index);
		}
		inputdata = inputdata.replace("\"", "");

		// Special case for ISO-8859-1 / UTF-8
		String sData = parseEncoding(inputdata).toUpperCase();
		// Special case to handel "*"
		if (!sData.isEmpty()) {
			if (sData.contains("UTF-8")) {
				inputdata = fixBadUTF(inputdata);
			} else if (sData.contains("ISO")) {
				inputdata = fixBadISO(inputdata);
			}

			inputdata = parseData(inputdata);
		}

		// Remove all = issues
		inputdata = inputdata.replaceAll("\\=", "");

		// Keeps only the part before the first ";" so that trailing parameters are dropped.
		index = inputdata.indexOf(";");
		if (index >= 0) {
			inputdata = inputdata.substring(0, index);
		}

		return inputdata;
	}

	/*
	 * parseSubject parse the specified string the subject text.
	 * 
	 * @param String inputData: The string to parse.
	 * 
	 * @return The subject.
	 */
	public String parseSubject(String inputdata) {
		String UpperCase = inputdata.toUpperCase();

		int index = UpperCase.indexOf("THREAD-TOPIC:");
		if (index >= 0) {
			// 13 is the length of "THREAD-TOPIC:".
			inputdata = inputdata.substring(index + 13);
		}

		// The subject's encoded words leave the body's transfer encoding as it was
		int bodyEncodingIndex = this.messageEncodingCharsetIndex;
		// Start by detection of messae encoding charset
		String sData = parseEncoding(inputdata);
		if (!sData.isEmpty()) {
			// We have messge encoding char set
			inputdata = parseData(inputdata);
		}
		// No message encoding charset: the original data is returned
		this.messageEncodingCharsetIndex = bodyEncodingIndex;
		return inputdata;
	}

	/**
	 * Decodes each encoded word in turn and joins the results. parseEncoding is rerun on the
	 * remainder, so every word may carry its own charset and encoding.
	 */
	public String parseData(String inputdata) {
		String ReturnData = "";
		String ReturnDataTemp = "";

		// Check if we have encoding type
		if (!this.messageEncodingType.isEmpty()) {
			int index = inputdata.indexOf(this.messageEncodingType);

			if (this.messageEncodingCharsetIndex == MESSAGE_BASE64_ENCODED) {
				// Skips the three-character "?B?" marker so only the base64 payload is decoded. Q
				// data keeps the whole word, which decodeText expects.
				inputdata = inputdata.substring(index + 3);
			}

			while (true) {
				// Check for the end of data. Q data still holds its marker, which may be followed by an
				// escape such as "?Q?=C3", so the end is searched after it.
				index = inputdata.indexOf("?=", this.messageEncodingCharsetIndex == MESSAGE_QPRINT_ENCODED ? index + 3 : 0);
				// Check if we have full c-char set
				if (index >= 0) {
					if (this.messageEncodingCharsetIndex == MESSAGE_BASE64_ENCODED) {
						// only base64
						ReturnDataTemp = doConvertBase64(inputdata.substring(0,
								index));
					} else if (this.messageEncodingCharsetIndex == MESSAGE_QPRINT_ENCODED) {
						// only qprint
						ReturnDataTemp = doConvertQPrintableSimple(inputdata.substring(0, index + 2));
					}

					// Remove the part that we just has encoded
					inputdata = inputdata.substring(index + 2);

					// Add all data to one and the same string
					ReturnData = ReturnData + ReturnDataTemp;
				}

				parseEncoding(inputdata);

				// Check for end of data: go on only with a word that has its end
				index = inputdata.indexOf(this.messageEncodingType);
				if (index >= 0 && inputdata.indexOf("?=", index + 3) >= 0) {
					if (this.messageEncodingCharsetIndex == MESSAGE_BASE64_ENCODED) {
						inputdata = inputdata.substring(index + 3);
					}
					continue;
				}
				// The text after the last word, or a word without its end, is kept as it is
				ReturnData = ReturnData + inputdata;
				break;
			}
		} else {
			// This is raw data
			ReturnData = inputdata;
		}

		// Special handling of this!
		// =?ISO-8859-1?Q?=41?==?ISO-8859-1?Q?=2E?==?ISO-8859-1?Q?=78?==?ISO-8859-1?Q?=6C?==?ISO-8859-1?Q?=73''=?'',]
		int iBadData = ReturnData.indexOf("''");
		int iIsoData = ReturnData.toLowerCase().indexOf("iso");

		if (iBadData >= 0 && iIsoData >= 0 && iIsoData <= iBadData) {
			String badData = ReturnData.substring(iIsoData, iBadData + 2);
			ReturnData = ReturnData.replace(badData, "");
		}

		return ReturnData;
	}

	/**
	 * Do a base64 conversion of the input data.
	 */
	private String doConvertBase64(String inputdata) {
		// Decode errors are not caught here; they reach the catch in parseBody. An unknown charset
		// falls back to the platform default.
		try {
			inputdata = new String(Base64Coder.decode(inputdata),
					this.messageEncodingCharset);
		} catch (UnsupportedEncodingException ex) {
			try {
				inputdata = new String(Base64Coder.decode(inputdata));
			} catch (Exception ex1) {
				log.setLogData("Error in convertBase64", ex);
			}
		}

		return inputdata;
	}

	private String doConvertQPrintable(String inputdata) {
		ByteArrayInputStream bais = new ByteArrayInputStream(inputdata.getBytes());
		try {
			// If decoding fails, the input is returned unchanged.
			InputStream decoded = javax.mail.internet.MimeUtility.decode(bais, "quoted-printable");
			inputdata = convertStreamToString(decoded,
					this.messageEncodingCharset);
		} catch (javax.mail.MessagingException me) {
		}

		try {
			bais.close();
		} catch (java.io.IOException ioe) {
		}
		return inputdata;
	}

	/**
	 * Do a QPrintable conversion of the input data.
	 */
	private String doConvertQPrintableSimple(String inputdata) {
		try {
			// A chunk starting "==" loses one character so it starts with "=?". For example,
			// "==?UTF-8?Q?a?=" becomes "=?UTF-8?Q?a?=".
			if (inputdata.indexOf("==") == 0) {
				inputdata = inputdata.substring(1);
			}

			inputdata = javax.mail.internet.MimeUtility.decodeText(inputdata);
		} catch (UnsupportedEncodingException e) {
		}
		return inputdata;
	}

	/**
	 * Returns "" for a null stream or any read failure.
	 */
	private String convertStreamToString(java.io.InputStream is,
			String Charset) {
		String sReturData = "";
		try {
			if (is != null) {
				java.io.Writer writer = new java.io.StringWriter();

				char[] buffer = new char[1024];
				try {
					java.io.Reader reader = new java.io.BufferedReader(
							new java.io.InputStreamReader(is, Charset));

					int n;
					while ((n = reader.read(buffer)) != -1) {
						writer.write(buffer, 0, n);
					}
				} finally {
					is.close();
				}
				sReturData = writer.toString();
			}
		} catch (Exception e) {
		}

		if (is != null) {
			try {
				is.close();
			} catch (java.io.IOException ioe) {
			}
		}

		return sReturData;
	}

	/*
	 * doWriteFile write a specified file to disk.
	 * 
	 * @param String tmpFolder: The temp folder that should be use to store data
	 * (if needed).
	 */
	public void doWriteFile(String tmpFolder) {
		FileStore FileData = null;
		if (fileInMemory.size() > 0) {
			// Create folders if needed
			file.doCreateFolders(tmpFolder);

			for (int i = 0; i <= fileInMemory.size() - 1; i++) {
				FileData = fileInMemory.get(i);
				if (!isDirectlyInFolder(tmpFolder, FileData.getFileName())) {
					log.setLogStandardErrorData("UNABLE TO WRITE FILE: "
							+ tmpFolder + FileData.getFileName());
					// A refused file does not stop the remaining files from being written.
					continue;
				}
				doWriteFile(FileData, tmpFolder + FileData.getFileName(), true);
			}
		}
	}

	/*
	 * Check that the file name stays directly inside the folder.
	 */
	private boolean isDirectlyInFolder(String folder, String fileName) {
		// A null or empty name is refused, so that file is logged and skipped.
		if (fileName == null || fileName.isEmpty()) {
			return false;
		}
		try {
			java.io.File target = new java.io.File(folder + fileName)
					.getCanonicalFile();
			// Taking the parent of folder plus "x" gives the canonical folder. Names with
			// separators or ".." resolve to another parent and are refused.
			java.io.File expected = new java.io.File(folder + "x")
					.getCanonicalFile().getParentFile();
			return target.getParentFile() != null
					&& target.getParentFile().equals(expected);
		} catch (java.io.IOException e) {
			return false;
		}
	}

	/*
	 * doWriteFile write a specified file to disk.
	 * 
	 * @param FileStore FileData: The file to write.
	 * 
	 * @param String File: The name off the file to create on disk.
	 * 
	 * @param boolean saveAsAtached: Set true is the file that is created should
	 * be handel as an attached file.
	 */
	private void doWriteFile(FileStore FileData, String File,
			boolean saveAsAtached) {
		String Data = "";
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(File);

			// Each stored chunk is base64-decoded and appended in list order. Empty chunks are
			// skipped.
			for (int ia = 0; ia <= FileData.getFileData().size() - 1; ia++) {
				Data = FileData.getFileData().get(ia);
				if (!Data.isEmpty()) {
					byte[] decoded = Base64Coder.decode(Data);
					fos.write(decoded);
				}
			}
			fos.close();
		} catch (Exception e1) {
			log.setLogStandardErrorData("UNABLE TO WRITE FILE: " + File);
			log.setLogStandardErrorData("ERROR MESSAGE WRITE FILE: " + e1);
			// After a failure the partly written file stays on disk. The last chunk is logged to
			// help find the bad data.
			log.setLogStandardErrorData("LAST DATA: " + Data);

		}

		if (fos != null) {
			try {
				fos.close();
			} catch (java.io.IOException ioe) {
			}
		}
	}

	public String getMessageEncodingCharset() {
		return messageEncodingCharset;
	}

	public void setMessageEncodingCharset(String messageEncodingTable) {
		this.messageEncodingCharset = tool.checkDataForNull(
				messageEncodingTable, "UTF-8", true);
	}

	public String getMessageEncodingType() {
		return messageEncodingType;
	}

	public void setMessageEncodingType(String messageEncodingType) {
		this.messageEncodingType = tool.checkDataForNull(messageEncodingType,
				"", true);
	}

	public int getMessageEncodingCharsetIndex() {
		return this.messageEncodingCharsetIndex;
	}

	public void setMessageEncodingCharsetIndex(int messageEncodingTypeIndex) {
		this.messageEncodingCharsetIndex = messageEncodingTypeIndex;
	}

	public List<FileStore> getFileInMemory() {
		return fileInMemory;
	}

	public void setFiles(FileStore files) {
		this.fileInMemory.add(files);
	}

	public String getBodyCharSet() {
		return bodyCharSet;
	}

	public void setBodyCharSet(String bodyCharSet) {
		this.bodyCharSet = bodyCharSet;
	}
}
