/*
 * ActiveObjects entity for one job in DB_GITLAB_JOB, each row tied to a DBGitlabPipeline; @Preload
 * loads all its columns eagerly, and Entity supplies the integer primary key.
 */
package com.dordedor.gitapp.models.pipelines.gitlab;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("DB_GITLAB_JOB")
public interface DBGitlabJob extends Entity {
  Long getJobId();
  void setJobId(Long jobId);

  String getStatus();
  void setStatus(String status);

  String getStage();
  void setStage(String stage);

  String getName();
  void setName(String name);

  String getRef();
  void setRef(String ref);

  Date getCreatedAt();
  void setCreatedAt(Date createdAt);

  Date getStartedAt();
  void setStartedAt(Date startedAt);

  Date getFinishedAt();
  void setFinishedAt(Date finishedAt);

  /**
   * Boxed Double, so a job with no recorded duration can stay null.
   */
  Double getDuration();
  void setDuration(Double duration);

  String getWebUrl();
  void setWebUrl(String webUrl);

  /**
   * Foreign key to the owning pipeline; setting it adds this job to that pipeline's
   * getGitlabJobs() result.
   */
  public DBGitlabPipeline getGitlabPipeline();
  public void setGitlabPipeline(DBGitlabPipeline gitlabPipeline);

  String getAccessToken();
  void setAccessToken(String accessToken);

  String getSecretKey();
  void setSecretKey(String secretKey);
}
