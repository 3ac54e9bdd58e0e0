/*
 * Owns a single-thread scheduled task that re-indexes the repositories stored with no server every
 * 30 minutes, and switches it on and off together with ServerScheduler's hourly job.
 * schedulersBehaviourResolveWithLicenseCheck starts or stops both from the licence state. All
 * three control methods are synchronized on this instance, and a null repositoriesJob marks the
 * task as not scheduled, so repeated starts never stack jobs.
 */
package com.dordedor.gitapp.services.scheduler;

import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.dordedor.gitapp.services.SentrySender;
import com.dordedor.gitapp.services.gitservice.gitcloneservices.GitCloneFactory;
import com.dordedor.gitapp.services.misc.LicenseService;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.springframework.beans.factory.DisposableBean;

/**
 * Runs the background re-fetch of the repositories that belong to no server, and pauses and
 * resumes it together with the server scheduler. Nothing runs without a valid licence.
 */
@Named
public class SchedulersLocker implements DisposableBean {

    private static final long INTERVAL_MINUTES = 30;

    private final LicenseService licenseService;
    private final ServerScheduler serverScheduler;
    private final GitCloneFactory gitCloneFactory;
    @ComponentImport
    private final ActiveObjects activeObjects;
    /**
     * One thread, so a pass never overlaps another; it lives as long as the bean and ends in
     * destroy().
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> repositoriesJob;

    @Inject
    public SchedulersLocker(LicenseService licenseService, ServerScheduler serverScheduler,
                            GitCloneFactory gitCloneFactory, ActiveObjects activeObjects) {
        this.licenseService = licenseService;
        this.serverScheduler = serverScheduler;
        this.gitCloneFactory = gitCloneFactory;
        this.activeObjects = activeObjects;
    }

    /**
     * Repeated calls do not stack or fail: start schedules only when repositoriesJob is null, and
     * stop cancels only when it is set.
     */
    public synchronized void schedulersBehaviourResolveWithLicenseCheck() {
        if (licenseService.licenseIsValid()) {
            startSchedulers();
        } else {
            stopSchedulers();
        }
    }

    public synchronized void stopSchedulers() {
        if (repositoriesJob != null) {
            // false lets a pass already running finish and cancels only future runs; clearing the
            // field lets startSchedulers schedule a fresh job later.
            repositoriesJob.cancel(false);
            repositoriesJob = null;
        }
        // The server job is stopped even when this class had nothing scheduled.
        serverScheduler.stopServerScheduler();
    }

    /**
     * Resumes the jobs; without a valid licence they stay stopped.
     */
    public synchronized void startSchedulers() {
        // Checked again here because callers can reach this method directly, not only through
        // schedulersBehaviourResolveWithLicenseCheck.
        if (!licenseService.licenseIsValid()) {
            return;
        }
        if (repositoriesJob == null) {
            // The first run comes 30 minutes after starting, and each later run 30 minutes after
            // the previous pass ends, not after it began.
            repositoriesJob = executor.scheduleWithFixedDelay(this::reindexRepositories,
                    INTERVAL_MINUTES, INTERVAL_MINUTES, TimeUnit.MINUTES);
        }
        // startServerScheduler applies its own licence check and null guard.
        serverScheduler.startServerScheduler();
    }

    void reindexRepositories() {
        try {
            // Selects the rows whose SERVER_ID is null and hands the whole array to startReindex
            // in one call.
            gitCloneFactory.startReindex(activeObjects.find(DBRepoData.class, Query.select().where("SERVER_ID IS NULL")));
        } catch (Exception e) {
            SentrySender.sendErrors(e);
        }
    }

    @Override
    public void destroy() {
        // shutdownNow interrupts a running pass and drops pending runs when the container disposes
        // of the bean.
        executor.shutdownNow();
    }
}
