/*
 * Active Objects entity for DB_REPO_DATA, one row per repository, with connection settings,
 * credentials, clone, download and error flags, and logs. Each row references its DBServer, the
 * foreign key that DBServer.getRepositories collects. Pipelines are not columns here: the two
 * @OneToMany getters gather the GitLab and Azure pipeline rows that reference this repository.
 */
package com.dordedor.gitapp.models.entities.issueconnections;

import com.dordedor.gitapp.models.pipelines.azure.DBAzurePipeline;
import com.dordedor.gitapp.models.pipelines.gitlab.DBGitlabPipeline;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

/**
 * @brief This interface is constructed for DB_REPO_DATA table
 *
 * @see OneToMany for embedded relation in one DBRepoData entity there can be more than one pipeline
 */
@Preload
@Table("DB_REPO_DATA")
public interface DBRepoData extends Entity
{
    void setSecretKey(String secretKey);
    String getSecretKey();
    void setServer(DBServer server);
    DBServer getServer();
    void setGitProvider(String gitProvider);
    String getGitProvider();
    void setUrlName(String urlName);
    String getUrlName();
    void setUserName(String userName);
    String getUserName();
    void setDefaultBranchName(String defaultBranchName);
    String getDefaultBranchName();
    void setPassword(String password);
    String getPassword();
    void setAccessToken(String accessToken);
    String getAccessToken();
    /**
     * The Long wrapper lets the column hold null, and unboxing a null value to long throws
     * NullPointerException, so callers must check for it.
     */
    void setConnectionInterval(Long connectionInterval);
    Long getConnectionInterval();
    void setLastUpdatedTime(Date lastUpdatedTime);
    Date getLastUpdatedTime();
    void setDownloadStatus(boolean downloadStatus);
    boolean getDownloadStatus();
    void setErrorStatus(boolean errorStatus);
    boolean getErrorStatus();
    void setCloneType(boolean cloneType);
    boolean getCloneType();
    void setSshPassphrase(String sshPassphrase);
    String getSshPassphrase();
    void setIsClonedToLocal(boolean isClonedToLocal);
    boolean getIsClonedToLocal();

    /**
     * Unbounded text column, so the stored log text is not limited to the default string length.
     */
    @StringLength(StringLength.UNLIMITED)
    String getLogs();
    void setLogs(String logs);

    /**
     * Each element is a DBGitlabPipeline row whose reference points back to this repository, and
     * the array is empty when none does.
     */
    @OneToMany
    DBGitlabPipeline[] getGitlabPipelines();

    @OneToMany
    DBAzurePipeline[] getAzurePipelines();
}
