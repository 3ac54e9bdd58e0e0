/*
 * Active Objects entity for table DB_COMMIT_AUTHOR holding an author's email, git provider and
 * avatar URL, with email and avatar URL as unbounded text columns.
 */
package com.dordedor.gitapp.models.entities.issueconnections;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("DB_COMMIT_AUTHOR")
public interface DBCommitAuthor extends Entity
{
    @StringLength(value = StringLength.UNLIMITED)
    void setEmail(String email);
    String getEmail();

    void setGitProvider(String gitProvider);
    String getGitProvider();

    @StringLength(value=StringLength.UNLIMITED)
    void setAvatarUrl(String avatarUrl);
    String getAvatarUrl();
}
