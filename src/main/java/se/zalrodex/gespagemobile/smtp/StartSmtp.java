/*
 * Runs an SMTP listener on its own named thread. run opens a server socket on the port read from
 * RemoteCommon.staticPS, accepts connections in a loop and hands each accepted socket to a
 * ThreadSmtp task on a pool of worker threads. The debug flag in RemoteCommon.staticSP decides
 * whether the log also goes to the console.
 */
package se.zalrodex.gespagemobile.smtp;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import se.zalrodex.helper.logger.Log;
import se.zalrodex.memory.staticvalue.gespagmobile.RemoteCommon;

public class StartSmtp extends Thread {

	/**
	 * *********************************************
	 * LOG
	 * *********************************************
	 */
	private final Log log = new Log(this.getClass().getName());

	/**
	 * *********************************************
	 * CONSTRUCTOR
	 * *********************************************
	 */
	public StartSmtp() {
		super("Gespage Main SMTP Start Thread");
		log.setLogToConcole(RemoteCommon.staticSP.isDebug());
	}

	/**
	 * *********************************************
	 * RUNNING THE SERVER THREAD
	 * *********************************************
	 */
	@Override
	public void run() {
		// At most ten sessions are served at once; further accepted sockets wait in the pool's
		// queue until a worker is free.
		ExecutorService svc = Executors.newFixedThreadPool(10);
		boolean bRun = true;

		// try to start socket and start run
		try (ServerSocket listenSocket = new ServerSocket(RemoteCommon.staticPS.getSmtpServerPort())) {

			while (bRun) {
				Socket new_connection = listenSocket.accept();
				log.setLogStandardData("New Connection [port =" + listenSocket.getLocalPort() + " ] ");
				svc.execute(new ThreadSmtp(new_connection));
			}
		} catch (IOException ex) {
			// A failure to bind the port or to accept ends the loop. The pool is then shut down,
			// so sessions already submitted still run but no new ones are taken.
			log.setLogData("{start_smtp} Socket server crach\nError", ex);
		}
		// ask the service to shutdown
		svc.shutdown();
	}
}
