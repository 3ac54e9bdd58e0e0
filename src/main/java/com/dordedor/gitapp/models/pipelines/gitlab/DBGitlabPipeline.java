/*
 * ActiveObjects entity for a pipeline in DB_GITLAB_PIPELINE, holding its ids, commit details, one
 * repository link and its jobs. Jobs are attached by setting each DBGitlabJob's pipeline, not from
 * this side.
 */
package com.dordedor.gitapp.models.pipelines.gitlab;

import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("DB_GITLAB_PIPELINE")
public interface DBGitlabPipeline extends Entity {
  Long getPipelineId();
  void setPipelineId(Long pipelineId);

  /**
   * Long here, while DBAzureRun keeps its project id as a String.
   */
  Long getProjectId();
  void setProjectId(Long projectId);

  String getSha();
  void setSha(String sha);

  String getRef();
  void setRef(String ref);

  String getStatus();
  void setStatus(String status);

  Date getCreatedAt();
  void setCreatedAt(Date createdAt);

  Date getUpdatedAt();
  void setUpdatedAt(Date updatedAt);

  String getWebUrl();
  void setWebUrl(String webUrl);

  String getCommitTitle();
  void setCommitTitle(String commitTitle);

  String getCommitUrl();
  void setCommitUrl(String commitUrl);

  /**
   * Stored as a foreign key to DBRepoData, as in DBAzurePipeline.
   */
  DBRepoData getRepository();
  void setRepository(DBRepoData dbRepoData);

  String getAccessToken();
  void setAccessToken(String accessToken);

  String getSecretKey();
  void setSecretKey(String secretKey);

  /**
   * Filled by ActiveObjects from DB_GITLAB_JOB rows whose gitlabPipeline refers to this row; there
   * is no setter.
   */
  @OneToMany
  public DBGitlabJob[] getGitlabJobs();
}
