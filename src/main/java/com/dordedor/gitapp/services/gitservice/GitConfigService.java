/*
 * Adds git servers and single repositories, clones them and keeps progress and cancel flags in the
 * global plugin settings so that polling calls can follow a running job. addServer and
 * actualizeServer pass a request to addAllRepos, which keeps only new URLs and calls
 * saveRepoDataToDB for each; that method stores the record, clones it and reports success. Server
 * progress lives under keys prefixed by the provider name plus the requested repository count, and
 * single-repository state lives under the converted URL. checkProgressUpdate and getStatus read
 * these keys, and the cancel methods set flags that the clone paths check. The class also lists a
 * server's remote repositories and stores two on/off settings.
 */
package com.dordedor.gitapp.services.gitservice;

import com.dordedor.gitapp.exceptions.AlreadyExistsException;
import com.dordedor.gitapp.exceptions.JgitNotAuthorized;
import com.dordedor.gitapp.exceptions.ValidationException;
import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.dordedor.gitapp.models.entities.issueconnections.DBServer;
import com.dordedor.gitapp.models.entities.issueconnections.DBStatus;
import com.dordedor.gitapp.models.transfers.AddRepositoryTransfer;
import com.dordedor.gitapp.models.transfers.AddServerRequest;
import com.dordedor.gitapp.services.SentrySender;
import com.dordedor.gitapp.services.StatusService;
import com.dordedor.gitapp.services.gitprovider.GitProvider;
import com.dordedor.gitapp.services.gitservice.gitcloneservices.GitCloneFactory;
import com.dordedor.gitapp.services.pipeline.PipelineManager;
import com.dordedor.gitapp.services.pipeline.PipelineManagerFactory;
import com.dordedor.gitapp.services.provider.ProviderFactory;
import com.dordedor.gitapp.services.provider.ProviderI;
import com.dordedor.gitapp.util.LogUtil;
import com.dordedor.gitapp.util.RepoPathUtil;
import com.dordedor.gitapp.util.TransferUtil;
import com.dordedor.gitapp.util.UrlUtil;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class GitConfigService {
    /**
     * Global settings store, created once in the constructor; every progress counter, cancel flag
     * and on/off setting of this class lives here as a string or list value.
     */
    private PluginSettings ps;

    private RepositoryService repositoryService;
    private GitCloneFactory gitCloneFactory;
    private GitProviderDeterminant gitProviderDeterminant;
    private GitStorageService gitStorageService;
    private ProviderFactory providerFactory;
    private ServerService serverService;
    private ActiveObjects activeObjects;
    private StatusService statusService;
    private PipelineManagerFactory pipelineManagerFactory;

    private static final Logger log = LoggerFactory.getLogger(GitConfigService.class);
    private static final String SERVER_CONFIG_TEMPLATE = "/templates/repo-server-config-page/server-config.vm";

    @Inject
    public GitConfigService(final PluginSettingsFactory pluginSettingsFactory,
                            final RepositoryService repositoryService,
                            final GitCloneFactory gitCloneFactory,
                            final GitStorageService gitStorageService,
                            final GitProviderDeterminant gitProviderDeterminant,
                            final ProviderFactory providerFactory,
                            final ServerService serverService,
                            final ActiveObjects activeObjects,
                            final StatusService statusService,
                            final PipelineManagerFactory pipelineManagerFactory) {
        this.repositoryService = repositoryService;
        this.ps = pluginSettingsFactory.createGlobalSettings();
        this.gitCloneFactory = gitCloneFactory;
        this.gitStorageService = gitStorageService;
        this.gitProviderDeterminant = gitProviderDeterminant;
        this.providerFactory = providerFactory;
        this.serverService = serverService;
        this.activeObjects = activeObjects;
        this.statusService = statusService;
        this.pipelineManagerFactory = pipelineManagerFactory;
    }

    /**
     * Returns the stored status value, or "empty" when none exists or reading fails. The terminal
     * values "true" and "error" are deleted on read, so a poller sees each one once; a status with
     * a null value throws inside the try and is also deleted and reported as "empty".
     */
    public String getStatus(String statusName) {
        try {
            DBStatus status = statusService.getStatus(statusName);
            if (!Objects.nonNull(status)) return "empty";
            String value = status.getValue();
            if (value.equals("true") || value.equals("error")) statusService.deleteStatus(statusName);
            return value;
        } catch (Exception e) {
            statusService.deleteStatus(statusName);
            return "empty";
        }
    }

    /**
     * Builds a JSON progress report from the keys addAllRepos writes under this prefix. Counts
     * appear only when "all-repos" is set. For example, all=5, saved=3, checked=5 with
     * server-status "true" gives {"all":"5","saved":"3","checked":"5","result":"true"}.
     */
    public String checkProgressUpdate(String url) {
        JsonObject data = new JsonObject();
        String allRepos = (String) ps.get(url + "all-repos");
        String savedRepos = (String) ps.get(url + "saved-repos");
        String checkedRepo = (String) ps.get(url + "checked-repos");
        String serverStatus = (String) ps.get(url + "server-status");
        List<String> defectiveRepos = (List<String>) ps.get(url + "defective-repos");
        // A missing server status becomes "" so that the equals check below cannot throw.
        String result = Objects.nonNull(serverStatus) ? serverStatus : "";
        if (Objects.nonNull(allRepos)) {
            data.addProperty("all", allRepos);
            if (Objects.nonNull(savedRepos)) {
                data.addProperty("saved", savedRepos);
            }
            if (Objects.nonNull(checkedRepo)) {
                data.addProperty("checked", checkedRepo);
            }
            if (Objects.nonNull(defectiveRepos) && !defectiveRepos.isEmpty()) {
                Gson gson = new Gson();
                data.add("defectiveRepos", gson.toJsonTree(defectiveRepos).getAsJsonArray());
            }
        }
        data.addProperty("result", result);
        // Once the run has reported success, its counters are cleared so the next poll starts
        // fresh. "false" keeps them for inspection, and "defective-repos" is left in place here;
        // addAllRepos clears it at the start of a run.
        if (result.equals("true")) {
            ps.remove(url + "server-status");
            ps.remove(url + "all-repos");
            ps.remove(url + "checked-repos");
            ps.remove(url + "saved-repos");
        }
        return data.toString();
    }

    /**
     * Rejects a server that serverService already knows with AlreadyExistsException and turns a
     * JgitNotAuthorized from the load into ValidationException; other exceptions propagate
     * unchanged.
     */
    public void addServer(AddServerRequest request) {
            if (serverService.serverAlreadyExists(request)) {
                throw new AlreadyExistsException();
            }
            log.info("START ADDING SERVER ...");
            // The key prefix is the provider name followed by the number of requested
            // repositories, e.g. GITHUB with 3 URLs gives "GITHUB3". Two requests with the same
            // provider and count therefore use the same keys.
            String indexUnique = request.getGitProvider().name() + request.getRepositories().size();
            // Clears what a previous run left under the same prefix, so a poll made before
            // addAllRepos writes new values does not show old numbers.
            ps.remove(indexUnique + "server-status");
            ps.remove(indexUnique + "all-repos");
            ps.remove(indexUnique + "checked-repos");
            ps.remove(indexUnique + "saved-repos");
            try {
                addAllRepos(request);
            } catch (JgitNotAuthorized e) {
                SentrySender.sendErrors(e);
                throw new ValidationException();
            }
    }

    /**
     * Does nothing when the request has no repository list. Otherwise it saves the server, then
     * stores and clones every URL not yet known, updating the progress keys after each one and
     * stopping early when a cancel flag appears.
     */
    private void addAllRepos(AddServerRequest request) {
        GitProvider gitProvider = request.getGitProvider();
        if (Objects.nonNull(request.getRepositories())) {
            String indexUnique = gitProvider.name() + request.getRepositories().size();
            // Ends up as "server-status". It stays true unless a repository fails to save or
            // clone, or an exception occurs; a cancel that breaks the loop leaves it true.
            boolean allReposLoaded = true;
            try {
                ps.remove(indexUnique + "delete-server-by-cancel");
                ps.remove(indexUnique + "defective-repos");
                // Only converted URLs that have neither a database record nor a local folder
                // remain, so "all-repos" counts new repositories only.
                List<String> repoUrls = getRepoUrls(request.getRepositories(), gitProvider);
                int addedRepos = 0;
                int checkedRepo = 0;
                DBServer dbServer = null;
                // The server row is created only when there is at least one new URL. Otherwise
                // dbServer stays null, no repository is attached to a server and the status update
                // after the loop is skipped.
                if (repoUrls.size() > 0) {
                     dbServer = serverService.saveServer(request);
                }
                    ps.put(indexUnique + "all-repos", String.valueOf(repoUrls.size()));
                    for (String repoUrl : repoUrls) {
                        // cancelCloneServer sets this flag from its request URL, so the loop stops
                        // only when that URL equals this prefix string. The flag is checked before
                        // each repository, so the clone already running finishes.
                        Object deleteServerByCancel = ps.get(indexUnique + "delete-server-by-cancel");
                        if (Objects.nonNull(deleteServerByCancel)) {
                            break;
                        }
                        // Checked again per URL because earlier iterations create records. For
                        // example, a URL listed twice is saved the first time and skipped the
                        // second.
                        if (!checkIfDBFolderExists(repoUrl, gitProvider)) {
                            AddRepositoryTransfer addRepositoryTransfer = TransferUtil.buildRepositoryTransferByAddServerRequest(repoUrl, request);
                            DBRepoData dbRepoData = repositoryService.getByUrlOrCreateDBRepo(repoUrl);
                            if (saveRepoDataToDB(dbRepoData, gitProvider.name(), addRepositoryTransfer, dbServer)) {
                                addedRepos ++;
                                ps.put(indexUnique + "saved-repos", String.valueOf(addedRepos));
                            } else {
                                // Appends the failing URL to the list already stored under
                                // "defective-repos", starting a new list when none exists.
                                List<String> defectiveReposList = new ArrayList<>();
                                Object defectiveReposObject = ps.get(indexUnique + "defective-repos");
                                if (Objects.isNull(defectiveReposObject)) {
                                    defectiveReposObject = new ArrayList<>();
                                }
                                if (defectiveReposObject instanceof List) {
                                    defectiveReposList = (List<String>) defectiveReposObject;
                                    defectiveReposList.add(repoUrl);
                                }
                                ps.put(indexUnique + "defective-repos", defectiveReposList);
                                allReposLoaded = false;
                            }
                        }
                        // Counts skipped URLs as well, so "checked" reaches "all" unless the loop
                        // is cancelled or throws.
                        checkedRepo++;
                        ps.put(indexUnique + "checked-repos", String.valueOf(checkedRepo));
                    }
                    // The server is marked cloned even when some repositories failed; those
                    // failures show in "server-status" and in the error flags set by
                    // saveRepoDataToDB.
                    if (Objects.nonNull(dbServer)) {
                        setServerStatus(dbServer, true);
                    }
            } catch (Exception e) {
                allReposLoaded = false;
                SentrySender.sendErrors(e);
                log.warn(e.getMessage() + "{}", e.toString());
                throw e;
            }
            finally {
                // Runs on success, failure and cancel alike, so checkProgressUpdate always gets a
                // final result. Removing the cancel flag keeps it from stopping the next run with
                // this prefix.
                ps.put(indexUnique + "server-status", String.valueOf(allReposLoaded));
                ps.remove(indexUnique + "delete-server-by-cancel");
            }
        }
    }

    /**
     * Normalises each URL with UrlUtil.urlConverter and drops those that already exist locally or
     * in the database.
     */
    private List<String> getRepoUrls(List<String> repoUrls, GitProvider gitProvider) {
        return repoUrls.stream()
                .map(UrlUtil::urlConverter)
                .filter(repoUrl -> !checkIfDBFolderExists(repoUrl, gitProvider)).collect(Collectors.toList());
    }

    /**
     * True when a DBRepoData row has this exact URL_NAME or the local repository path exists. An
     * IOException counts as existing, so the repository is skipped rather than cloned.
     */
    private boolean checkIfDBFolderExists(String url, GitProvider gitProvider) {
        try {
            Path path = Paths.get(RepoPathUtil.getPathToRepo(url, gitProvider));
            DBRepoData[] dbRepoData = activeObjects.find(DBRepoData.class, Query.select().where("URL_NAME = ?", url).limit(1));
            return dbRepoData.length>0 || Files.exists(path);
        } catch (IOException e) {
            SentrySender.sendErrors(e);
            log.error(e.getMessage());
            return true;
        }
    }

    /**
     * Runs one repository load and reports it through status keys prefixed by the converted URL:
     * "repo-loading" is "true" while the clone runs and "repo-status" holds the final result that
     * getStatus returns.
     */
    public void addRepository(final AddRepositoryTransfer request) {
        final String url = request.getUrl();
        final GitProvider gitProvider = gitProviderDeterminant.define(url);
        // Clears a cancel flag left by an earlier cancel, which would otherwise make
        // saveRepoDataToDB discard this load.
        ps.remove(UrlUtil.urlConverter(url) + "delete-repo-by-cancel");
        statusService.deleteStatus(UrlUtil.urlConverter(url) + "repo-status");
        statusService.saveStatus(UrlUtil.urlConverter(url) + "repo-loading", "true");
        DBRepoData dbRepoData = repositoryService.getByUrlOrCreateDBRepo(request.getUrl());
        final boolean result = saveRepoDataToDB(dbRepoData, gitProvider.name(), request, request.getDbServer());
        statusService.deleteStatus(UrlUtil.urlConverter(url) + "repo-loading");
        statusService.saveStatus(UrlUtil.urlConverter(url) + "repo-status", String.valueOf(result));
    }

    /**
     * Fills the record from the transfer, resets its error and download flags, saves it and
     * clones. It returns true only when the clone succeeds and no cancel arrived meanwhile. On
     * failure it flags the repository and, if given, its server.
     */
    public boolean saveRepoDataToDB(DBRepoData dbRepoData, String gitProvider, AddRepositoryTransfer repositoryTransfer, DBServer dbServer) {
        boolean isHttps = repositoryTransfer.isHttps();
        String repoUrl = repositoryTransfer.getUrl();
        dbRepoData.setGitProvider(gitProvider);
        dbRepoData.setUrlName(repoUrl);
        dbRepoData.setUserName(repositoryTransfer.getGitUsername());
        dbRepoData.setPassword(repositoryTransfer.getGitPassword());
        dbRepoData.setAccessToken(repositoryTransfer.getGitToken());
        dbRepoData.setConnectionInterval(0L);
        dbRepoData.setErrorStatus(false);
        dbRepoData.setDownloadStatus(false);
        dbRepoData.setCloneType(isHttps);
        dbRepoData.setSshPassphrase(repositoryTransfer.getPassphrase());
        if (Objects.nonNull(dbServer)) {
            dbRepoData.setServer(dbServer);
        }
        repositoryService.save(repositoryService.encodeRepositoryData(dbRepoData));
        // The clone service gets the record's ID through the transfer.
        repositoryTransfer.setRepoId(dbRepoData.getID());
        boolean successUpdate = false;
        try {
            // isHttps selects the clone service, HTTPS or otherwise.
            successUpdate = gitCloneFactory.getCloneService(isHttps).cloneRepository(repositoryTransfer, false);
        } catch (Exception e) {
            // The stack trace is kept on the record; successUpdate stays false, so the failure
            // branch below runs.
            dbRepoData.setLogs(LogUtil.formatLog(ExceptionUtils.getStackTrace(e)));
            repositoryService.save(dbRepoData);
        }
        // cancelCloneRepo ran while the repository loaded: what the clone linked or wrote since goes too
        if (Objects.nonNull(ps.remove(UrlUtil.urlConverter(repoUrl) + "delete-repo-by-cancel"))) {
            repositoryService.removeCommitsAndBranchesFromDB(dbRepoData.getID());
            repositoryService.removeRepoFromDisk(repoUrl, GitProvider.fromString(gitProvider), isHttps);
            return false;
        }
        if (successUpdate) {
            dbRepoData.setIsClonedToLocal(true);
            dbRepoData.setDownloadStatus(true);
            repositoryService.save(dbRepoData);
            // Pipelines are added only when the factory has a manager for this provider.
            Optional<PipelineManager> pipelineManager = pipelineManagerFactory.getPipelineManager(GitProvider.fromString(gitProvider));
            pipelineManager.ifPresent(manager -> manager.addPipelinesForRepository(dbRepoData));
        } else {
            dbRepoData.setErrorStatus(true);
            if (Objects.nonNull(dbServer)) {
                dbServer.setErrorStatus(true);
                serverService.save(dbServer);
            }
            repositoryService.save(dbRepoData);
            return false;
        }

        return true;
    }

    /**
     * Marks a load as cancelled and deletes what already exists for the repository. Both URL
     * lookups run before orElse picks one.
     */
    public void cancelCloneRepo(String url, boolean isHttps) {
        // addRepository stores the URL as it was given
        DBRepoData dbRepoData = Optional.ofNullable(repositoryService.getByUrl(url))
                .orElse(repositoryService.getByUrl(UrlUtil.urlConverter(url)));
        url = UrlUtil.urlConverter(url);
        GitProvider gitProvider = gitProviderDeterminant.define(url);
        // The flag uses the converted URL, which is the key saveRepoDataToDB checks after its
        // clone returns.
        ps.put(url + "delete-repo-by-cancel", "true");
        if (Objects.nonNull(dbRepoData)) {
            gitStorageService.deleteRepo(dbRepoData);
            repositoryService.removeRepoFromDisk(url, gitProvider, isHttps);
            repositoryService.removeCommitsAndBranchesFromDB(dbRepoData.getID());
        }
    }

    /**
     * Only sets the flag that addAllRepos polls and always returns true; nothing is deleted here.
     */
    public boolean cancelCloneServer(AddRepositoryTransfer request) {
        ps.put(request.getUrl() + "delete-server-by-cancel", "true");
        return true;
    }

    public void activateLogSend(Boolean active) {
        ps.put("ACTIVATE_LOGS_SEND", String.valueOf(active));
    }

    /**
     * Settings are stored as strings; a missing value reads as false, as does any text other than
     * "true" in any case.
     */
    public boolean isEnableLogSend() {
        Object setting = ps.get("ACTIVATE_LOGS_SEND");
        if (Objects.nonNull(setting)) {
            return Boolean.parseBoolean(String.valueOf(setting));
        } else {
            return false;
        }
    }

    /**
     * Same rule as isEnableLogSend, under its own key.
     */
    public boolean isEnableUpload() {
        Object setting = ps.get("ENABLE_AUTO_UPLOAD");
        if (Objects.nonNull(setting)) {
            return Boolean.parseBoolean(String.valueOf(setting));
        } else {
            return false;
        }
    }

    public void enableAutoUpload(Boolean state) {
        ps.put("ENABLE_AUTO_UPLOAD", String.valueOf(state));
    }

    /**
     * Maps each URL the provider lists for the server to whether it already exists locally or in
     * the database. A non-empty group filter is split on single spaces and keeps only matching
     * URLs.
     */
    public Map<String, Boolean> getAllRepos(AddServerRequest request) throws IOException {
        ProviderI provider = providerFactory.getProvider(request.getGitProvider());
        Set<String> allRepoUrls = provider.getAllRepoUrlsForServer(request);
        if (!StringUtils.isEmpty(request.getGroupFilter())) {
            String[] groups = request.getGroupFilter().split(" ");
            // A filter made only of spaces splits into zero groups, e.g. "  " gives an empty
            // array, so the unfiltered map below is returned.
            if (groups.length > 0) {
                return allRepoUrls.stream()
                        .filter(repo -> repoBelongsToGroups(groups, repo))
                        .collect(Collectors.toMap(repo -> repo, repo -> checkIfDBFolderExists(repo, request.getGitProvider())));
            }
        }
        return allRepoUrls.stream()
                .collect(Collectors.toMap(repo -> repo, repo -> checkIfDBFolderExists(repo, request.getGitProvider())));
    }

    /**
     * Marks each listed URL true when it appears in the server's comma-separated filter list.
     * Matching is exact with no trimming, so "a, b" holds " b" and does not mark "b".
     */
    public Map<String, Boolean> getAllReposFromServer(AddServerRequest addServerRequest) throws IOException {
        DBServer serverById = serverService.getServerById(addServerRequest.getServerId());
        List<String> allRepos = new ArrayList<>(getAllRepos(addServerRequest).keySet());
        List<String> filterRepos = new ArrayList<>();
        if (!StringUtils.isEmpty(serverById.getFilterRepositories())) {
            filterRepos = Arrays.asList(serverById.getFilterRepositories().split(","));
        }
        return allRepos.stream()
                .collect(Collectors.toMap(repo -> repo, filterRepos::contains));
    }

    /**
     * Saves the edited server, then reloads its repositories. actualizeServer catches its own
     * exceptions, so this catch covers the status update that follows.
     */
    public void saveServerAfterEdit(AddServerRequest addServerRequest) {
        DBServer server = serverService.saveServer(addServerRequest);
        try {
            actualizeServer(server);
            setServerStatus(server, true);
        } catch (Exception e) {
            SentrySender.sendErrors(e);
            server.setErrorStatus(true);
            setServerStatus(server, false);
        }
    }

    /**
     * A URL belongs to a group when the text left after removing its scheme-and-host part and its
     * repository name contains that group in lower case. The removals use regular expressions, and
     * a malformed URL counts as no match.
     */
    private boolean repoBelongsToGroups(String[] groups, String repoUrl) {
        String authorityWithProtocol;
        try {
            authorityWithProtocol = UrlUtil.getAuthorityWithProtocol(repoUrl);
            String repoName = RepoPathUtil.parseRepoName(repoUrl);
            for (String group : groups) {
                if (repoUrl.replaceAll(authorityWithProtocol, "")
                        .replaceAll(repoName.toLowerCase(), "").contains(group.toLowerCase())) {
                    return true;
                }
            }
        } catch (MalformedURLException e) {
            SentrySender.sendErrors(e);
        }
        return false;
    }

    /**
     * Does nothing when no server has this ID.
     */
    public void reindexServer(Integer serverId) {
        DBServer[] dbServers = activeObjects.find(DBServer.class, Query.select().where("ID = ?", serverId).limit(1));
        if (dbServers.length == 1) {
            actualizeServer(dbServers[0]);
        }
    }

    /**
     * Marks the server not cloned while it runs, clones any repositories in its stored list that
     * are not yet known, then reindexes every repository attached to the server. The request is
     * built from the decoded server data before encodeServerData runs on the same entity. Any
     * exception leaves the server flagged as an error and not cloned.
     */
    public void actualizeServer(DBServer server) {
        try {
            setServerStatus(server, false);
            AddServerRequest addServerRequest = TransferUtil.serverToAddServerRequest(serverService.decodeServerData(server));
            serverService.encodeServerData(server);
            addAllRepos(addServerRequest);
            gitCloneFactory.startReindex(activeObjects.find(DBRepoData.class, Query.select().where("SERVER_ID = ?", server.getID())));
            setServerStatus(server, true);
        } catch (Exception e) {
            SentrySender.sendErrors(e);
            server.setErrorStatus(true);
            setServerStatus(server, false);
        }
    }

    /**
     * Cloned and downloaded always change together and are saved at once.
     */
    private void setServerStatus(DBServer server, boolean status) {
        server.setCloned(status);
        server.setDownloadStatus(status);
        serverService.save(server);
    }
}
