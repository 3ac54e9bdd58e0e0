/*
 * Stores git server connections through Active Objects and keeps their access token and password
 * encrypted. saveServer reuses a record or creates a new one, copies the request onto it, encrypts
 * it, saves it, and then removes repositories that the request no longer lists. A record is reused
 * when the request carries its id, or when a record of the same provider has matching decrypted
 * credentials. Each deletion removes the server's repositories through RepositoryService before it
 * deletes the server row. Writes through save happen only while the "delete-all-repos" status
 * allows them.
 */
package com.dordedor.gitapp.services.gitservice;

import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;
import com.dordedor.gitapp.models.entities.issueconnections.DBServer;
import com.dordedor.gitapp.models.entities.issueconnections.DBStatus;
import com.dordedor.gitapp.models.transfers.AddServerRequest;
import com.dordedor.gitapp.services.CryptoService;
import com.dordedor.gitapp.services.StatusService;
import com.dordedor.gitapp.util.UrlUtil;
import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.inject.Named;

import net.java.ao.Query;

import org.apache.commons.lang3.StringUtils;

@Named
@Scanned
public class ServerService {

    private ActiveObjects activeObjects;

    private RepositoryService repositoryService;

    private StatusService statusService;

    private CryptoService cryptoService;

    @Inject
    public ServerService(ActiveObjects activeObjects,
                         RepositoryService repositoryService,
                         StatusService statusService,
                         CryptoService cryptoService) {
        this.activeObjects = activeObjects;
        this.repositoryService = repositoryService;
        this.statusService = statusService;
        this.cryptoService = cryptoService;
    }

    public DBServer saveServer(AddServerRequest addServerRequest) {
        String customServerUrl = addServerRequest.getCustomServerUrl();
        // A custom URL wins, and a null or empty one falls back to the provider's default URL.
        String serverUrl = StringUtils.isEmpty(customServerUrl) ? addServerRequest.getGitProvider().getUrl() : customServerUrl;

        // A reused record comes back with decrypted credentials, and its repositories may already
        // be gone if the credentials changed.
        DBServer dbServer = createNewOrGetOld(addServerRequest);

        dbServer.setAccessToken(addServerRequest.getAccessToken());
        dbServer.setGitProvider(addServerRequest.getGitProvider().name());
        // Lowercased so the filter is stored in one form, and an empty filter is stored as null.
        dbServer.setGroupFilter(StringUtils.isEmpty(addServerRequest.getGroupFilter()) ? null : addServerRequest.getGroupFilter().toLowerCase());
        dbServer.setPassword(addServerRequest.getPassword());
        dbServer.setUrlName(serverUrl);
        dbServer.setUserName(addServerRequest.getUsername());
        dbServer.setCloned(false);
        // A null list leaves the stored filter unchanged, while a list such as ["a","b"] is stored
        // as "a,b".
        if (Objects.nonNull(addServerRequest.getRepositories())) {
            dbServer.setFilterRepositories(String.join(",", addServerRequest.getRepositories()));
        }
        if (Objects.nonNull(addServerRequest.getSkippedRepositories())) {
            dbServer.setSkippedRepositories(String.join(",", addServerRequest.getSkippedRepositories()));
        }

        // Encryption must run on plain values right before saving, because it generates a fresh
        // key each time and would otherwise encrypt already encrypted data.
        save(encodeServerData(dbServer));
        // Runs after the save and compares the request's repositories, passed through
        // UrlUtil.urlConverter, with the URL names of the repositories already stored.
        deleteRepoIfNeed(addServerRequest, dbServer);

        return dbServer;
    }

    private void deleteRepoIfNeed(AddServerRequest addServerRequest, DBServer dbServer) {
        // Skipped when the request has no repository list or the server has no repositories yet,
        // as with a newly created one.
        if (Objects.nonNull(addServerRequest.getRepositories()) && Objects.nonNull(dbServer.getRepositories()) && dbServer.getRepositories().length > 0) {
            List<String> reposToDelete = getReposToDelete(
                    addServerRequest.getRepositories().stream().map(UrlUtil::urlConverter).collect(Collectors.toList()),
                    Arrays.asList(dbServer.getRepositories()).stream().map(DBRepoData::getUrlName).collect(Collectors.toList())
            );
            repositoryService.deleteAllReposByUrls(reposToDelete);
        }
    }

    /**
     * Takes the stored entries that the request lacks. Example: stored [a,b,c] and request [a,d]
     * give [b,c].
     */
    private List<String> getReposToDelete(List<String> reposFromRequest, List<String> reposFromDb) {
        return reposFromDb.stream().filter(repo -> !reposFromRequest.contains(repo)).collect(Collectors.toList());
    }

    private DBServer createNewOrGetOld(AddServerRequest addServerRequest) {
        // Stays empty unless exactly one record is found, and an empty array leads to creating a
        // new record.
        DBServer[] dbServers = new DBServer[0];
        // in case of editing we get existing server
        if (Objects.isNull(addServerRequest.getServerId())) {
            DBServer existServer = null;
            for (DBServer server : activeObjects.find(DBServer.class,
                    Query.select().where("GIT_PROVIDER = ?", addServerRequest.getGitProvider().name()))) {
                // Decrypts the entity in place so the comparison below uses plain text, and the
                // decrypted record is the one reused.
                server = decodeServerData(server);
                // The first record wins that has a non-empty equal token, or a non-empty username
                // and password that both equal the request's.
                if ((StringUtils.isNotEmpty(server.getAccessToken()) && server.getAccessToken().equals(addServerRequest.getAccessToken()))
                        || (StringUtils.isNoneEmpty(server.getUserName(), server.getPassword())
                        && server.getUserName().equals(addServerRequest.getUsername())
                        && server.getPassword().equals(addServerRequest.getPassword()))) {
                    existServer = server;
                    break;
                }
            }
            if (!Objects.isNull(existServer)) {
                dbServers = new DBServer[]{existServer};
            }
        } else {
            // When editing, the record is found by id and decrypted in place so needDeleteRepos
            // compares plain credentials.
            dbServers = activeObjects.find(DBServer.class,
                    Query.select().where("ID = ?", addServerRequest.getServerId()));
            for (DBServer server : dbServers) {
                decodeServerData(server);
            }
        }

        if (dbServers.length == 1) {
            // Changed credentials invalidate the existing repositories, so all of them are removed
            // before the record is reused.
            if (needDeleteRepos(addServerRequest, dbServers[0])) {
                repositoryService.deleteReposByServer(dbServers[0]);
            }
            return dbServers[0];
        } else {
            return activeObjects.create(DBServer.class);
        }
    }

    /**
     * A username and password pair takes precedence over a token, and the method returns true if
     * either value differs. Otherwise a non-empty token is compared, e.g. request "t1" against
     * stored "t2" gives true. With neither given, it always returns true.
     */
    private boolean needDeleteRepos(AddServerRequest addServerRequest, DBServer dbServer) {
        String password = addServerRequest.getPassword();
        String accessToken = addServerRequest.getAccessToken();
        String username = addServerRequest.getUsername();
        if (!StringUtils.isEmpty(username) && !StringUtils.isEmpty(password)) {
            return !username.equals(dbServer.getUserName()) || !password.equals(dbServer.getPassword());
        } else if (!StringUtils.isEmpty(accessToken)) {
            return !accessToken.equals(dbServer.getAccessToken());
        } else {
            return true;
        }
    }

    /**
     * An unknown id does nothing, and the repositories are deleted before the server row.
     */
    public void deleteById(Integer id) {
        DBServer[] dbServers = activeObjects.find(DBServer.class,
                Query.select().where("ID = ?", id).limit(1));
        if (dbServers.length == 1) {
            repositoryService.deleteReposByServer(dbServers[0]);
            activeObjects.delete(dbServers[0]);
        }
    }

    public void save(DBServer dbServer) {
        DBStatus status = statusService.getStatus("delete-all-repos");
        // A missing status, "error" or "true" permits the write, and any other value skips it
        // without notice.
        if (Objects.isNull(status) || status.getValue().equals("error") || status.getValue().equals("true")) {
            dbServer.save();
        }
    }

    public void deleteBySelectedIds(List<Integer> ids) {
        ids.forEach(this::deleteById);
    }

    public void deleteAll() {
        // Each id goes through deleteById, which queries the record again and removes its
        // repositories first.
        Arrays.stream(activeObjects.find(DBServer.class)).map(DBServer::getID).forEach(this::deleteById);
    }

    /**
     * Returns the stored record without decrypting it, so the token and password are still
     * encrypted.
     */
    public DBServer getServerById(Integer id) {
        DBServer[] dbServers = activeObjects.find(DBServer.class,
                Query.select().where("ID = ?", id).limit(1));
        if (dbServers.length == 1) {
            return dbServers[0];
        } else {
            return null;
        }
    }

    /**
     * Unlike createNewOrGetOld, an equal username alone counts as a match, and the password is not
     * compared.
     */
    public boolean serverAlreadyExists(AddServerRequest addServerRequest) {
        for (DBServer server : activeObjects.find(DBServer.class,
                Query.select().where("GIT_PROVIDER = ?", addServerRequest.getGitProvider().name()))) {
            server = decodeServerData(server);
            if ((StringUtils.isNotEmpty(server.getAccessToken()) && server.getAccessToken().equals(addServerRequest.getAccessToken())) ||
                    (StringUtils.isNotEmpty(server.getUserName()) && server.getUserName().equals(addServerRequest.getUsername()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the record's key on each call and mutates and returns the same entity, leaving
     * empty credentials untouched.
     */
    public DBServer encodeServerData(DBServer server) {
        server.setSecretKey(cryptoService.generateKey());
        if (StringUtils.isNotEmpty(server.getAccessToken())) {
            server.setAccessToken(cryptoService.encode(server.getAccessToken(), server.getSecretKey()));
        }
        if (StringUtils.isNotEmpty(server.getPassword())) {
            server.setPassword(cryptoService.encode(server.getPassword(), server.getSecretKey()));
        }
        return server;
    }

    /**
     * Decrypts with the key stored on the record and only changes the entity in memory, without
     * saving it.
     */
    public DBServer decodeServerData(DBServer server) {
        if (StringUtils.isNotEmpty(server.getAccessToken())) {
            server.setAccessToken(cryptoService.decode(server.getAccessToken(), server.getSecretKey()));
        }
        if (StringUtils.isNotEmpty(server.getPassword())) {
            server.setPassword(cryptoService.decode(server.getPassword(), server.getSecretKey()));
        }
        return server;
    }

}
