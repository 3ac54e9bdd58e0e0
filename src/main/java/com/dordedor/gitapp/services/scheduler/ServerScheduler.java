/*
 * Runs an hourly task on its own single thread that walks every stored DBServer. For each one it
 * first adds newly found repositories to the server's filter list when upload is enabled, then
 * calls gitConfigService.actualizeServer. SchedulersLocker starts and stops this job. A null
 * serversJob means not scheduled, and the start and stop methods are synchronized so they do not
 * interleave.
 */
package com.dordedor.gitapp.services.scheduler;

import com.dordedor.gitapp.models.entities.issueconnections.DBServer;
import com.dordedor.gitapp.models.transfers.AddServerRequest;
import com.dordedor.gitapp.services.SentrySender;
import com.dordedor.gitapp.services.gitservice.GitConfigService;
import com.dordedor.gitapp.services.gitservice.RepositoryService;
import com.dordedor.gitapp.services.gitservice.ServerService;
import com.dordedor.gitapp.services.misc.LicenseService;
import com.dordedor.gitapp.util.TransferUtil;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.io.IOException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.DisposableBean;

/**
 * Re-reads every server's repositories in the background. With auto upload on, a server's
 * repositories that are neither in its filter list nor in its skipped list are added on the pass.
 */
@Named
public class ServerScheduler implements DisposableBean {

    private static final long INTERVAL_MINUTES = 60;

    private final GitConfigService gitConfigService;
    private final ServerService serverService;
    private final RepositoryService repositoryService;
    private final LicenseService licenseService;
    @ComponentImport
    private final ActiveObjects activeObjects;
    /**
     * One thread, so passes never overlap; it is shut down in destroy().
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> serversJob;

    @Inject
    public ServerScheduler(GitConfigService gitConfigService, ServerService serverService,
                           RepositoryService repositoryService, LicenseService licenseService,
                           ActiveObjects activeObjects) {
        this.gitConfigService = gitConfigService;
        this.serverService = serverService;
        this.repositoryService = repositoryService;
        this.licenseService = licenseService;
        this.activeObjects = activeObjects;
    }

    public synchronized void stopServerScheduler() {
        if (serversJob != null) {
            // false lets a running pass finish; clearing the field lets the next start schedule
            // anew.
            serversJob.cancel(false);
            serversJob = null;
        }
    }

    /**
     * Resumes the job; without a valid licence it stays stopped.
     */
    public synchronized void startServerScheduler() {
        // Does nothing when already scheduled or when the licence is invalid; the first pass comes
        // 60 minutes after starting, and each later one 60 minutes after the previous pass ends.
        if (serversJob == null && licenseService.licenseIsValid()) {
            serversJob = executor.scheduleWithFixedDelay(this::actualizeServers,
                    INTERVAL_MINUTES, INTERVAL_MINUTES, TimeUnit.MINUTES);
        }
    }

    void actualizeServers() {
        for (DBServer server : activeObjects.find(DBServer.class)) {
            // The try sits inside the loop, so one server's failure goes to SentrySender while the
            // remaining servers are still processed, and no exception escapes to stop the
            // scheduled task.
            try {
                // Runs before actualizeServer, so the filter saved here is already stored when the
                // server is actualized.
                if (gitConfigService.isEnableUpload()) {
                    addNewRepositoriesToFilter(server);
                }
                gitConfigService.actualizeServer(server);
            } catch (Exception e) {
                SentrySender.sendErrors(e);
            }
        }
    }

    private void addNewRepositoriesToFilter(DBServer server) throws IOException {
        // The request is built from decodeServerData's result; encodeServerData is then called on
        // the same entity before the filter is set and the server saved.
        AddServerRequest request = TransferUtil.serverToAddServerRequest(serverService.decodeServerData(server));
        serverService.encodeServerData(server);
        // Starts from the stored filter, which may be null or empty; the isEmpty check below
        // treats the two alike.
        String filter = server.getFilterRepositories();
        for (String url : gitConfigService.getAllRepos(request).keySet()) {
            // Candidates are the keys of getAllRepos' map; any URL already in the request's
            // repositories or skipped repositories is left out.
            if (!request.getRepositories().contains(url) && !request.getSkippedRepositories().contains(url)) {
                // An empty filter becomes the URL itself; otherwise addFilterRepository combines
                // the two. With an empty filter and new URLs a and b, the filter becomes a, then
                // addFilterRepository(a, b).
                filter = StringUtils.isEmpty(filter) ? url : repositoryService.addFilterRepository(filter, url);
            }
        }
        // Saved even when no URL was new, in which case the filter is written back unchanged.
        server.setFilterRepositories(filter);
        serverService.save(server);
    }

    @Override
    public void destroy() {
        // shutdownNow interrupts a running pass and drops pending runs when the bean is disposed
        // of.
        executor.shutdownNow();
    }
}
