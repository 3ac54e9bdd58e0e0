/*
 * Configuration REST endpoints under /config that build HTML forms, add or edit git servers and
 * repositories, report load status, delete servers and repositories, and toggle log sending and
 * auto upload. Most endpoints hand their input straight to one service. Endpoints that add or edit
 * servers and repositories first stop every scheduler through SchedulersLocker and restart them in
 * a finally block. Delete endpoints pause only the server scheduler in the same way. After
 * construction, init replaces the JVM-wide default HTTPS socket factory once, which affects every
 * later HttpsURLConnection in the process.
 */
package com.dordedor.gitapp.controllers.config;

import com.dordedor.gitapp.exceptions.AlreadyExistsException;
import com.dordedor.gitapp.models.transfers.AddRepositoryTransfer;
import com.dordedor.gitapp.models.transfers.AddServerRequest;
import com.dordedor.gitapp.services.FormBuilder;
import com.dordedor.gitapp.services.gitprovider.GitProvider;
import com.dordedor.gitapp.services.gitservice.GitConfigService;
import com.dordedor.gitapp.services.gitservice.GitProviderDeterminant;
import com.dordedor.gitapp.services.gitservice.RepositoryService;
import com.dordedor.gitapp.services.gitservice.ServerService;
import com.dordedor.gitapp.services.scheduler.SchedulersLocker;
import com.dordedor.gitapp.services.scheduler.ServerScheduler;
import com.dordedor.gitapp.util.ValidationCheckService;
import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Objects;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.inject.Named;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;

import static com.dordedor.gitapp.util.UrlUtil.protocolIsHttps;
import static com.dordedor.gitapp.util.UrlUtil.urlConverter;

@Named
@Path("/config")
public class GitConfigController {
    /**
     * Every dependency is assigned once by the injecting constructor and never reassigned.
     */
    private GitConfigService gitConfigService;
    private FormBuilder formBuilder;
    private ValidationCheckService validationCheckService;
    private ServerService serverService;
    private GitProviderDeterminant gitProviderDeterminant;
    private ServerScheduler serverScheduler;
    private SchedulersLocker schedulersLocker;
    private RepositoryService repositoryService;
    private static final Logger log = LoggerFactory.getLogger(GitConfigController.class);

    @Inject
    public GitConfigController(GitConfigService gitConfigService, FormBuilder formBuilder,
                               ValidationCheckService validationCheckService, ServerService serverService,
                               GitProviderDeterminant gitProviderDeterminant,
                               ServerScheduler serverScheduler,
                               SchedulersLocker schedulersLocker, RepositoryService repositoryService) {
        this.gitConfigService = gitConfigService;
        this.formBuilder = formBuilder;
        this.validationCheckService = validationCheckService;
        this.serverService = serverService;
        this.gitProviderDeterminant = gitProviderDeterminant;
        this.serverScheduler = serverScheduler;
        this.schedulersLocker = schedulersLocker;
        this.repositoryService = repositoryService;
    }

    @PostConstruct
    private void init() {
        // Install a default socket factory that uses the platform's certificate validation
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            // Passing null key and trust managers makes the context use the JSSE defaults rather
            // than custom ones.
            sc.init(null, null, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (GeneralSecurityException e) {
            // Only the message is logged; the bean still finishes initializing and the previous
            // default socket factory stays in place.
            log.error(e.getMessage());
        }

    }

    @GET
    @Path("/createEditForm")
    @Produces(MediaType.TEXT_HTML)
    public Response createEditRepositoryForm(@QueryParam("repoId") Integer repoId) {
        // A missing repoId query parameter arrives here as null and is passed to the form builder
        // unchanged.
        return Response.ok(formBuilder.buildFormForEditRepository(repoId)).build();
    }

    @GET
    @Path("/createServerEditForm")
    @Produces(MediaType.TEXT_HTML)
    public Response createServerEditForm(@QueryParam("serverId") Integer serverId) {
        return Response.ok(formBuilder.buildFormForEditServer(serverId)).build();
    }

    @GET
    @Path("/createAddServerForm")
    @Produces(MediaType.TEXT_HTML)
    public Response createAddServerForm(@QueryParam("provider") GitProvider gitProvider) {
        // The provider query parameter is converted by JAX-RS into the GitProvider type before the
        // call.
        return Response.ok(formBuilder.buildFormForAddServer(gitProvider)).build();
    }

    @POST
    @Path("/getReposForFilter")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getReposForFilter(AddServerRequest addServerRequest) throws IOException {
        return Response.ok(gitConfigService.getAllReposFromServer(addServerRequest)).build();
    }

    @POST
    @Path("/saveServerAfterEdit")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response saveServerAfterEdit(AddServerRequest addServerRequest) {
        // Schedulers stay stopped while the edit runs, and the finally block restarts them even
        // when the service throws.
        schedulersLocker.stopSchedulers();
        try {
            gitConfigService.saveServerAfterEdit(addServerRequest);
        } finally {
            schedulersLocker.startSchedulers();
        }
        return Response.ok().build();
    }

    @GET
    @Path("/checkRepoLoading")
    @Produces(MediaType.APPLICATION_JSON)
    public Response checkRepoLoading(@QueryParam("url") String url) {
       // The status key is the converted URL with the suffix "repo-loading" appended;
       // checkRepoLoadedStatus builds its key the same way with "repo-status".
       return Response.ok(gitConfigService.getStatus(urlConverter(url) + "repo-loading")).build();
    }

    @GET
    @Path("/checkRepoLoadedStatus")
    @Produces(MediaType.APPLICATION_JSON)
    public Response checkRepoLoadedStatus(@QueryParam("url") String url) {
        return Response.ok(gitConfigService.getStatus(urlConverter(url) + "repo-status")).build();
    }

    @GET
    @Path("/reindexServer")
    @Produces(MediaType.APPLICATION_JSON)
    public Response reindexServer(@QueryParam("serverId") Integer serverId) {
        schedulersLocker.stopSchedulers();
        try {
            // The reindex runs with all schedulers paused and they restart in finally whether or
            // not it succeeds.
            gitConfigService.reindexServer(serverId);
        } finally {
            schedulersLocker.startSchedulers();
        }
        return Response.ok().build();
    }

    @GET
    @Path("/checkStatus")
    @Produces(MediaType.APPLICATION_JSON)
    public Response checkStatus(@QueryParam("statusName") String statusName) {
        // Unlike the URL-based checks above, the status name is used as the key with no conversion
        // or suffix.
        return Response.ok(gitConfigService.getStatus(statusName)).build();
    }

    @GET
    @Path("/checkProgressUpdate")
    @Produces(MediaType.APPLICATION_JSON)
    public Response checkProgressUpdate(@QueryParam("url") String url){
        // The raw url is passed here without going through urlConverter.
        return Response.ok(gitConfigService.checkProgressUpdate(url)).build();
    }

    @POST
    @Path("/addServer")
    @Produces(MediaType.TEXT_HTML)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response addServer(AddServerRequest request) {
        schedulersLocker.stopSchedulers();
        try {
            // With a single argument, isNoneEmpty is true only for a non-null, non-empty string,
            // so a blank custom URL skips trimming and validation. A whitespace-only URL does
            // pass, becomes "" after trimming, and is then validated.
            if (StringUtils.isNoneEmpty(request.getCustomServerUrl())) {
                request.setCustomServerUrl(request.getCustomServerUrl().trim());
                // Validation runs on the trimmed value, so surrounding spaces neither fail the
                // check nor get stored.
                validationCheckService.serverUrlCheck(request.getCustomServerUrl());
            }
            gitConfigService.addServer(request);
        } finally {
            schedulersLocker.startSchedulers();
        }
        // The response is status 303 with the manage page path as its body and no Location header.
        // If the service throws, this line is never reached.
        return Response.status(HttpStatus.SEE_OTHER.value()).entity("/plugins/servlet/git/repos/manage?serversTab=true").build();
    }

    @POST
    @Path("/getAllRepos")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getAllRepos(AddServerRequest addServerRequest) throws IOException {
        // The duplicate check runs before any repository listing is fetched, so an existing server
        // makes the request fail without contacting the git host.
        if (serverService.serverAlreadyExists(addServerRequest)) {
            throw new AlreadyExistsException();
        }
        return Response.ok(gitConfigService.getAllRepos(addServerRequest)).build();
    }

    @POST
    @Path("/addRepository")
    @Produces(MediaType.TEXT_HTML)
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    public Response addRepository(@MultipartFormParam("fileSSH")FilePart file, @MultipartFormParam("json") FilePart json) throws IOException {
        schedulersLocker.stopSchedulers();
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
            // The json part is read unconditionally, so the request must always include it; the
            // SSH key part is optional.
            AddRepositoryTransfer transfer = objectMapper.readValue(json.getInputStream(), AddRepositoryTransfer.class);
            // The key file is read only when the part is present and carries a name. Its bytes are
            // decoded as UTF-8 text, and try-with-resources closes the stream.
            if (Objects.nonNull(file) && Objects.nonNull(file.getName())) {
                StringWriter writer = new StringWriter();
                try (InputStream in = file.getInputStream()) {
                    IOUtils.copy(in, writer, "UTF-8");
                }
                String sshKey = writer.toString();
                transfer.setSshKey(sshKey);
            }
            // The token is trimmed only when it is non-null and non-empty; otherwise it is left as
            // sent.
            if (StringUtils.isNotEmpty(transfer.getGitToken())) {
                transfer.setGitToken(transfer.getGitToken().trim());
            }
            validationCheckService.repoUrlCheck(transfer.getUrl(), StringUtils.startsWith(transfer.getUrl(), "http"));
            // The provider is derived from the URL only after that URL has passed validation.
            transfer.setGitProvider(gitProviderDeterminant.define(transfer.getUrl()));
            // A non-empty result is returned as a 200 HTML form and the repository is not added. A
            // null or empty result falls through to addRepository and the 201 "OK!" response. In
            // both cases the finally block restarts the schedulers.
            String form = formBuilder.buildFormForAddRepository(transfer);
            if (StringUtils.isNotEmpty(form)) {
                return Response.ok(form).build();
            }
            gitConfigService.addRepository(transfer);
        } finally {
            schedulersLocker.startSchedulers();
        }
        return Response.status(HttpStatus.CREATED.value()).entity("OK!").build();
    }

    @GET
    @Path("/cancelCloneRepo")
    public Response cancelCloneRepo(@QueryParam("url") String url) {
        // The HTTPS flag is computed from the same url string that identifies the clone being
        // cancelled.
        gitConfigService.cancelCloneRepo(url, protocolIsHttps(url));
        return Response.ok().build();
    }

    @POST
    @Path("/cancelCloneServer")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response cancelCloneServer(AddRepositoryTransfer request) {
        boolean isDeleted = gitConfigService.cancelCloneServer(request);
        if (isDeleted) {
            return Response.ok().build();
        }
        // When nothing was deleted the method returns null, which JAX-RS sends as 204 No Content
        // instead of 200.
        return null;
    }

    @DELETE
    @Path("/deleteById")
    public Response deleteById(@QueryParam("repoId") Integer repoId) {
        // Deletions pause only the server scheduler, not the full scheduler set that
        // SchedulersLocker controls, and restart it in finally.
        serverScheduler.stopServerScheduler();
        try {
            repositoryService.deleteRepo(repoId);
        } finally {
            serverScheduler.startServerScheduler();
        }
        return Response.ok().build();
    }

    @DELETE
    @Path("/deleteServerById")
    public Response deleteServerById(@QueryParam("serverId") Integer serverId) {
        serverScheduler.stopServerScheduler();
        try {
            serverService.deleteById(serverId);
        } finally {
            serverScheduler.startServerScheduler();
        }
        return Response.ok().build();
    }

    @DELETE
    @Path("/deleteAllServers")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response deleteAllServers() {
        serverScheduler.stopServerScheduler();
        try {
            // Removes every server while the server scheduler is paused.
            serverService.deleteAll();
        } finally {
            serverScheduler.startServerScheduler();
        }
        return Response.ok().build();
    }

    @DELETE
    @Path("/deleteSelectedServers")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response deleteSelectedServers(List<Integer> ids) {
        serverScheduler.stopServerScheduler();
        try {
            // The ids come from the JSON body of this DELETE request.
            serverService.deleteBySelectedIds(ids);
        } finally {
            serverScheduler.startServerScheduler();
        }
        return Response.ok().build();
    }

    @DELETE
    @Path("/deleteAllRepo")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response deleteAllRepos() {
        serverScheduler.stopServerScheduler();
        try {
            repositoryService.deleteAllRepos();
        } finally {
            serverScheduler.startServerScheduler();
        }
        return Response.ok().build();
    }

    @GET
    @Path("/activateLogsSend")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response activateLogsSend(@QueryParam("active") Boolean active) {
        // A missing active parameter arrives as null and is forwarded unchanged.
        gitConfigService.activateLogSend(active);
        return Response.ok().build();
    }

    @GET
    @Path("/isEnableLogsSend")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response isEnableLogsSend() {
        // The body is whatever value the service returns, with no conversion.
        return Response.ok().entity(gitConfigService.isEnableLogSend()).build();
    }

    @GET
    @Path("/enableAutoUpload")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response enableAutoUpload(@QueryParam("state") Boolean state) {
        // A missing state parameter arrives as null and is forwarded unchanged.
        gitConfigService.enableAutoUpload(state);
        return Response.ok().build();
    }

    @GET
    @Path("/isEnableUpload")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response isEnableUpload() {
        return Response.ok().entity(gitConfigService.isEnableUpload()).build();
    }

    @DELETE
    @Path("/deleteSelectedRepo")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response deleteSelectedRepos(List<String> urls) {
        serverScheduler.stopServerScheduler();
        try {
            // Repositories are chosen by URL strings from the body rather than by id, unlike
            // deleteById.
            repositoryService.deleteAllReposByUrls(urls);
        } finally {
            serverScheduler.startServerScheduler();
        }
        return Response.ok().build();
    }

    @GET
    @Path("/getLogs")
    public Response getLogs(@QueryParam("repoId") int repoId) {
        // repoId is a primitive int, so a missing query parameter becomes 0 instead of null.
        return Response.ok().entity(repositoryService.getLogs(repoId)).build();
    }

    @PUT
    @Path("/clearLogs")
    public Response clearLogs(@QueryParam("repoId") int repoId) {
        // A missing repoId here also becomes 0, and that value is passed to clearRepoLogs.
        repositoryService.clearRepoLogs(repoId);
        return Response.ok().build();
    }

}
