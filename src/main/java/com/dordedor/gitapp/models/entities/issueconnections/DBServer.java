/*
 * Active Objects entity for DB_SERVER: one git server connection with provider, URL, credentials,
 * group filter and cloned, download and error flags. getRepositories collects the DBRepoData rows
 * whose server reference points here.
 */
package com.dordedor.gitapp.models.entities.issueconnections;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("DB_SERVER")
public interface DBServer extends Entity
{
    void setSecretKey(String secretKey);
    String getSecretKey();
    void setGitProvider(String gitProvider);
    String getGitProvider();
    void setGroupFilter(String groupFilter);
    String getGroupFilter();
    void setUrlName(String urlName);
    String getUrlName();
    void setUserName(String userName);
    String getUserName();
    void setPassword(String password);
    String getPassword();
    void setAccessToken(String accessToken);
    String getAccessToken();
    void setCloned(boolean isCloned);
    boolean isCloned();
    void setDownloadStatus(boolean downloadStatus);
    boolean getDownloadStatus();
    void setErrorStatus(boolean errorStatus);
    boolean getErrorStatus();

    /**
     * The repository filter and skip lists are each kept as a single unbounded string, not as
     * related rows.
     */
    @StringLength(StringLength.UNLIMITED)
    void setFilterRepositories(String filterRepositories);
    String getFilterRepositories();

    @StringLength(StringLength.UNLIMITED)
    void setSkippedRepositories(String skippedRepositories);
    String getSkippedRepositories();


    @OneToMany
    DBRepoData[] getRepositories();
}
