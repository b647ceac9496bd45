/*
 * Wraps one JAX-RS client built for a single server location, with one method per route under the
 * mobile root path. Each typed method builds its path and query parameters, then goes through the
 * shared get or post helper; the download and delete methods call their target directly. JSON is
 * mapped by a Jackson ObjectMapper that ignores unknown properties. The client and the root target
 * are shared state: the constructor builds them and doReInitService replaces them. After close(),
 * doReInitService must run before any further request, because root still belongs to the closed
 * client.
 */
package se.zalrodex.gespagemobile.rmservice;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.ext.ContextResolver;

import org.glassfish.jersey.jackson.JacksonFeature;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import se.zalrodex.helper.logger.Log;
import se.zalrodex.memory.gespagemobile.FileJob;
import se.zalrodex.memory.gespagemobile.UpdateJobStatus;
import se.zalrodex.memory.mail.EmailJobs;
import se.zalrodex.memory.mail.SMTPJobs;

/**
 * REST client of the Gespage app server at the given location (e.g. http://host:7180). All routes
 * live under /gespage/rest/mobile and answer JSON, decoded into the type the caller asks for.
 * A reply other than 2xx throws the matching javax.ws.rs exception (500: InternalServerErrorException),
 * except a GET answered with 404, which gives null (nothing set up on the server).
 */
public class RemoteService {

    private static final String ROOT = "/gespage/rest/mobile";
    private final Log log = new Log(this.getClass().getName());
    private final String location;
    /**
     * Null only after close(); doReInitService builds a new one.
     */
    private Client client = null;
    /**
     * Base target for location plus ROOT. A WebTarget is immutable, so each path() or queryParam()
     * call in the route methods yields a new target and leaves root unchanged.
     */
    private WebTarget root = null;

    public RemoteService(String location) {
        this.location = location;
        doReInitService();
    }

    /** Drops the current client (if any) and builds a new one. */
    public void doReInitService() {
        // Closing first releases the previous client's connections, so repeated re-inits do not
        // leave old clients open.
        close();
        // With FAIL_ON_UNKNOWN_PROPERTIES off, a reply may carry fields the requested class lacks
        // without failing the decode.
        ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        // The ContextResolver makes the Jackson provider use this configured mapper instead of a
        // default one; it returns the same mapper for every type.
        client = ClientBuilder.newClient().register(JacksonFeature.class).register(new ContextResolver<ObjectMapper>() {
            @Override
            public ObjectMapper getContext(Class<?> type) {
                return mapper;
            }
        });
        root = client.target(location).path(ROOT);
    }

    public void close() {
        if (client != null) {
            client.close();
            client = null;
        }
    }

    public <T> T getWorkMode(Class<T> type, String version, String hostName) {
        // For example, version "3.1" and host "pc1" request workmode?version=3.1&host=pc1 under
        // the root.
        return get(type, root.path("workmode").queryParam("version", version).queryParam("host", hostName));
    }

    public <T> T getStandardParam(Class<T> type) {
        return get(type, root.path("param/standard"));
    }

    public <T> T getParamSMTPService(Class<T> type) {
        return get(type, root.path("param/smtp"));
    }

    public <T> T getParamPrinting(Class<T> type) {
        return get(type, root.path("param/printing"));
    }

    public <T> T getParamFetchMail(Class<T> type) {
        return get(type, root.path("param/fetchmail"));
    }

    public <T> T getParamDirectoryWatch(Class<T> type, String siteName) {
        return get(type, root.path("param/folderwatch").queryParam("site", siteName));
    }

    public <T> T getParamAdvScanWatch(Class<T> type, String siteName) {
        return get(type, root.path("param/advscan").queryParam("site", siteName));
    }

    public <T> T getPrintoutsPending(Class<T> type, String siteName) {
        return get(type, root.path("printjobs").queryParam("site", siteName));
    }

    /**
     * Downloads the file of a print job.
     * @return target, or "" when the download failed
     */
    public String getPrintJobFile(String jobId, String target) {
        // The response body is streamed straight into the target file. REPLACE_EXISTING overwrites
        // any file left by an earlier attempt.
        try (InputStream in = root.path("printjobs").path(jobId).path("file")
                .request(MediaType.APPLICATION_OCTET_STREAM).get(InputStream.class)) {
            Files.copy(in, Paths.get(target), StandardCopyOption.REPLACE_EXISTING);
            return target;
        } catch (Exception e) {
            log.setLogData("Unable to download the file of print job " + jobId + " to " + target, e);
            return "";
        }
    }

    public <T> T postUpdatePrintJobStatus(Class<T> type, UpdateJobStatus jobStatus) {
        return post(type, "printjobs/status", jobStatus);
    }

    /** Removes a pending print job; comment is sent as the text body. */
    public <T> T putDeletePrintJob(Class<T> type, String comment, String jobId) {
        // Unlike the GET routes, a 404 here is not caught and reaches the caller as an exception.
        return root.path("printjobs").path(jobId).path("delete").request(MediaType.APPLICATION_JSON)
                .put(Entity.text(comment), type);
    }

    public <T> T doPostAddNewSMTPJobs(Class<T> type, SMTPJobs smtpJobs) {
        return post(type, "jobs/smtp", smtpJobs);
    }

    public <T> T doPostAddNewEmailJobs(Class<T> type, EmailJobs emailJobs) {
        return post(type, "jobs/email", emailJobs);
    }

    public <T> T doPostAddDirWatchJob(Class<T> type, FileJob fileJob) {
        return post(type, "jobs/folder", fileJob);
    }

    /**
     * Only NotFoundException, a 404, is mapped to null; other error statuses and processing
     * failures propagate to the caller.
     */
    private <T> T get(Class<T> type, WebTarget target) {
        try {
            return target.request(MediaType.APPLICATION_JSON).get(type);
        } catch (NotFoundException e) {
            return null;
        }
    }

    /**
     * path may contain slashes: path() appends it as given, so "printjobs/status" becomes two
     * segments under the root.
     */
    private <T> T post(Class<T> type, String path, Object entity) {
        return root.path(path).request(MediaType.APPLICATION_JSON).post(Entity.json(entity), type);
    }
}
