/*
 * Chooses a clone service for each repository and reindexes a batch of repositories in parallel.
 * `startReindex` queues one task per repository on a cached thread pool. Each task picks its
 * service through `getCloneService` using the repository's clone type, then calls
 * `reindexRepository`. The caller blocks until the pool drains, or until two waits of `AWAIT_TIME`
 * seconds have passed.
 */
package com.dordedor.gitapp.services.gitservice.gitcloneservices;

import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.dordedor.gitapp.services.SentrySender;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class GitCloneFactory {

    private RegularGitCloneService regularGitCloneService;
    private SSHGitCloneService sshGitCloneService;
    /**
     * Timeout in seconds for each of the two waits, so `startReindex` can block for roughly 1200
     * seconds at most.
     */
    private final int AWAIT_TIME = 600;
    private final Logger log = LoggerFactory.getLogger(GitCloneFactory.class);

    @Inject
    public GitCloneFactory(RegularGitCloneService regularGitCloneService,
                           SSHGitCloneService sshGitCloneService) {
        this.regularGitCloneService = regularGitCloneService;
        this.sshGitCloneService = sshGitCloneService;
    }

    /**
     * A true flag returns the regular (username/password/token) service and false returns the SSH
     * service; the repository's clone type is passed in as this flag.
     */
    public GitCloneService getCloneService(boolean isRegular) {
        return isRegular ? regularGitCloneService : sshGitCloneService;
    }

    public void startReindex(DBRepoData[] repositories){

        ExecutorService executorService = Executors.newCachedThreadPool();

        try {
            for (DBRepoData repository : repositories) {
                executorService.execute(new Thread(
                        ()-> getCloneService(repository.getCloneType()).reindexRepository(repository),
                        repository.getUrlName())
                );
            }

            // `shutdown` stops new submissions but lets queued tasks finish; without it
            // `awaitTermination` could not return true.
            executorService.shutdown();
            if (!executorService.awaitTermination(AWAIT_TIME, TimeUnit.SECONDS)) {
                // After the first timeout, the remaining tasks are interrupted and given one more
                // wait of the same length.
                executorService.shutdownNow();
                if (!executorService.awaitTermination(AWAIT_TIME, TimeUnit.SECONDS)) {
                    log.error("Threads pool did not terminate");
                }
            }
        } catch (InterruptedException ie) {
            SentrySender.sendErrors(ie);
            log.error(ie.getLocalizedMessage());
            executorService.shutdownNow();
            // Restores the interrupt flag swallowed by the catch, so callers up the stack can
            // still see the interruption.
            Thread.currentThread().interrupt();
        }

    }

}
