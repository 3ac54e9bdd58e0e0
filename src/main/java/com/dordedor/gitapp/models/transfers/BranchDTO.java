/*
 * Describes one repository branch with its URLs and latest commit time; Lombok supplies accessors,
 * builder and constructors.
 */
package com.dordedor.gitapp.models.transfers;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Date;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class BranchDTO {
  private Integer repoID;
  private String repoUrl;
  private String repoName;
  private String branchUrl;
  private String branchName;
  private Date latestCommitTime;
  /**
   * Boxed Boolean, so it may be null as well as true or false.
   */
  private Boolean isMergedToMaster;
}
