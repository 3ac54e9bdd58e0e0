/*
 * Carries one commit and its linked Jira issue key and summary to the activity stream; Lombok
 * generates the accessors, equals, hashCode, toString, a builder and both constructors.
 */
package com.dordedor.gitapp.activitystream;

import java.util.Date;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
public class GitActivityModel {
    private String authorName;
    private String authorEmail;
    private String commitUrl;
    private String shortMessage;
    private String remoteOriginUrl;
    private String repoName;
    private String shaName;
    private Date commitDate;

    //Jira Issue information
    private String issueKey;
    private String issueSummary;
}
