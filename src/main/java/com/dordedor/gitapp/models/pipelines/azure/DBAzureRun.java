/*
 * ActiveObjects entity for one pipeline run in DB_AZURE_RUN, carrying the same fields as
 * AzureRunDTO plus a link to its owning pipeline. Each getter/setter pair maps to one column, and
 * Entity supplies the integer primary key.
 */
package com.dordedor.gitapp.models.pipelines.azure;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("DB_AZURE_RUN")
public interface DBAzureRun extends Entity {
  /**
   * Boxed Long, so an unset run id reads as null, unlike the long in AzureRunDTO.
   */
  Long getRunId();
  void setRunId(Long runId);

  String getState();
  void setState(String state);

  String getResult();
  void setResult(String result);

  Date getCreatedDate();
  void setCreatedDate(Date createdDate);

  Date getFinishedDate();
  void setFinishedDate(Date finishedDate);

  String getName();
  void setName(String name);
  
  String getWebUrl();
  void setWebUrl(String webUrl);

  String getProjectId();
  void setProjectId(String projectId);

  String getRefName();
  void setRefName(String refName);

  String getCommitId();
  void setCommitId(String commitId);

  String getCommitMessage();
  void setCommitMessage(String commitMessage);

  String getCommitUrl();
  void setCommitUrl(String commitUrl);

  /**
   * Foreign key back to DBAzurePipeline; setting it is what makes this run appear in that
   * pipeline's getAzureRuns().
   */
  public DBAzurePipeline getAzurePipeline();
  public void setAzurePipeline(DBAzurePipeline azurePipeline);
}
