/*
 * ActiveObjects entity for a pipeline stored in table DB_AZURE_PIPELINE, linked to one repository
 * and owning its runs; @Preload makes queries load every column at once.
 */
package com.dordedor.gitapp.models.pipelines.azure;

import com.dordedor.gitapp.models.entities.issueconnections.DBRepoData;

import net.java.ao.Entity;
import net.java.ao.OneToMany;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

@Preload
@Table("DB_AZURE_PIPELINE")
public interface DBAzurePipeline extends Entity {
  Long getPipelineId();
  void setPipelineId(Long pipelineId);

  Long getRevision();
  void setRevision(Long revision);

  String getName();
  void setName(String name);
  
  String getWebUrl();
  void setWebUrl(String webUrl);

  String getAccessToken();
  void setAccessToken(String accessToken);

  String getSecretKey();
  void setSecretKey(String secretKey);

  /**
   * Entity-typed accessor, so ActiveObjects stores it as a foreign key to the DBRepoData row.
   */
  DBRepoData getRepository();
  void setRepository(DBRepoData dbRepoData);

  /**
   * Has no setter: ActiveObjects fills it from DBAzureRun rows whose azurePipeline refers to this
   * row, so links are made from the run side.
   */
  @OneToMany
  public DBAzureRun[] getAzureRuns();
}
