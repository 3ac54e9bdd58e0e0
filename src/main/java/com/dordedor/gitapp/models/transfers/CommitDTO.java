/*
 * Holds one commit's data for transfer: where its repository lives and what it is called, the
 * commit's identity, message, time and author, its added, deleted and edited line totals, a list
 * of per-file change records and a GLCommitDiffDTO. Instances are filled in one of two ways:
 * through the nested builder, whose build() passes every collected value to the all-arguments
 * constructor, or through the no-argument constructor followed by setters. Every field is mutable
 * and takes part in equals, hashCode and toString. Changing any field after an instance is placed
 * in a hash-based set or map therefore changes its hash and can make it unfindable there.
 */
package com.dordedor.gitapp.models.transfers;

import java.util.Date;
import java.util.List;

public class CommitDTO {
    /**
     * Compared and hashed through GLCommitDiffDTO's own equals and hashCode, so that type's
     * equality rules decide in part whether two commits match.
     */
    private GLCommitDiffDTO GLCommitDiff;
    /**
     * Boxed Integer rather than int, so an unset ID stays null, and equals treats a null ID as
     * matching only another null ID.
     */
    private Integer ID;
    private String remoteOriginalUrl;
    private String repoName;
    private String commitUrl;
    private String shortSHAName;
    private String shortMessage;
    /**
     * Date is mutable and is stored by reference, so changing the passed-in Date afterwards also
     * changes this object's equals and hashCode results.
     */
    private Date commitTime;
    private String repoDirectoryPath;
    private String shaName;
    private String commitAuthorName;
    private Integer repoId;
    private String commitAuthorEmail;
    /**
     * The three line totals are stored exactly as given; nothing in this class derives them from,
     * or checks them against, the entries of commitDiffDto, so whoever fills the object must keep
     * them consistent.
     */
    private Integer linesAdded;
    private Integer linesDeleted;
    private Integer linesEdited;
    /**
     * Kept by reference: the constructor, setter, builder and getter all pass the same List object
     * along, so changes made to it elsewhere show up here and alter equals and hashCode.
     */
    private List<CommitDiffDto> commitDiffDto;

    /**
     * Each call returns a new builder whose fields all start as null, so any value not set before
     * build() stays null in the resulting CommitDTO.
     */
    public static CommitDTOBuilder builder() {
        return new CommitDTOBuilder();
    }

    /**
     * Parameter order must match the argument order in CommitDTOBuilder.build(). Many neighbouring
     * parameters share the type String or Integer, so a swapped pair would still compile and
     * silently store values in the wrong fields.
     */
    public CommitDTO(GLCommitDiffDTO GLCommitDiff, Integer ID, String remoteOriginalUrl, String repoName, String commitUrl, String shortSHAName, String shortMessage, Date commitTime, String repoDirectoryPath, String shaName, String commitAuthorName, Integer repoId, String commitAuthorEmail, Integer linesAdded, Integer linesDeleted, Integer linesEdited, List<CommitDiffDto> commitDiffDto) {
        this.GLCommitDiff = GLCommitDiff;
        this.ID = ID;
        this.remoteOriginalUrl = remoteOriginalUrl;
        this.repoName = repoName;
        this.commitUrl = commitUrl;
        this.shortSHAName = shortSHAName;
        this.shortMessage = shortMessage;
        this.commitTime = commitTime;
        this.repoDirectoryPath = repoDirectoryPath;
        this.shaName = shaName;
        this.commitAuthorName = commitAuthorName;
        this.repoId = repoId;
        this.commitAuthorEmail = commitAuthorEmail;
        this.linesAdded = linesAdded;
        this.linesDeleted = linesDeleted;
        this.linesEdited = linesEdited;
        this.commitDiffDto = commitDiffDto;
    }

    /**
     * Leaves every field null; callers using this form rely on the setters to supply whatever they
     * later read.
     */
    public CommitDTO() {
    }

    public GLCommitDiffDTO getGLCommitDiff() {
        return this.GLCommitDiff;
    }

    public Integer getID() {
        return this.ID;
    }

    public String getRemoteOriginalUrl() {
        return this.remoteOriginalUrl;
    }

    public String getRepoName() {
        return this.repoName;
    }

    public String getCommitUrl() {
        return this.commitUrl;
    }

    public String getShortSHAName() {
        return this.shortSHAName;
    }

    public String getShortMessage() {
        return this.shortMessage;
    }

    public Date getCommitTime() {
        return this.commitTime;
    }

    public String getRepoDirectoryPath() {
        return this.repoDirectoryPath;
    }

    public String getShaName() {
        return this.shaName;
    }

    public String getCommitAuthorName() {
        return this.commitAuthorName;
    }

    public Integer getRepoId() {
        return this.repoId;
    }

    public String getCommitAuthorEmail() {
        return this.commitAuthorEmail;
    }

    public Integer getLinesAdded() {
        return this.linesAdded;
    }

    public Integer getLinesDeleted() {
        return this.linesDeleted;
    }

    public Integer getLinesEdited() {
        return this.linesEdited;
    }

    /**
     * Returns the stored list itself rather than a copy, so adding or removing entries through it
     * changes this object.
     */
    public List<CommitDiffDto> getCommitDiffDto() {
        return this.commitDiffDto;
    }

    public void setGLCommitDiff(GLCommitDiffDTO GLCommitDiff) {
        this.GLCommitDiff = GLCommitDiff;
    }

    public void setID(Integer ID) {
        this.ID = ID;
    }

    public void setRemoteOriginalUrl(String remoteOriginalUrl) {
        this.remoteOriginalUrl = remoteOriginalUrl;
    }

    public void setRepoName(String repoName) {
        this.repoName = repoName;
    }

    public void setCommitUrl(String commitUrl) {
        this.commitUrl = commitUrl;
    }

    public void setShortSHAName(String shortSHAName) {
        this.shortSHAName = shortSHAName;
    }

    public void setShortMessage(String shortMessage) {
        this.shortMessage = shortMessage;
    }

    public void setCommitTime(Date commitTime) {
        this.commitTime = commitTime;
    }

    public void setRepoDirectoryPath(String repoDirectoryPath) {
        this.repoDirectoryPath = repoDirectoryPath;
    }

    public void setShaName(String shaName) {
        this.shaName = shaName;
    }

    public void setCommitAuthorName(String commitAuthorName) {
        this.commitAuthorName = commitAuthorName;
    }

    public void setRepoId(Integer repoId) {
        this.repoId = repoId;
    }

    public void setCommitAuthorEmail(String commitAuthorEmail) {
        this.commitAuthorEmail = commitAuthorEmail;
    }

    public void setLinesAdded(Integer linesAdded) {
        this.linesAdded = linesAdded;
    }

    public void setLinesDeleted(Integer linesDeleted) {
        this.linesDeleted = linesDeleted;
    }

    public void setLinesEdited(Integer linesEdited) {
        this.linesEdited = linesEdited;
    }

    public void setCommitDiffDto(List<CommitDiffDto> commitDiffDto) {
        this.commitDiffDto = commitDiffDto;
    }

    /**
     * Two instances are equal only when all seventeen fields match, with null matching only null.
     * Checks run from the Integer fields to the object fields and stop at the first mismatch.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof CommitDTO)) return false;
        final CommitDTO other = (CommitDTO) o;
        // Asking the other object's canEqual lets a subclass that overrides canEqual refuse
        // equality with a plain CommitDTO, which keeps equals symmetric across the hierarchy.
        if (!other.canEqual(this)) return false;
        final Object this$ID = this.getID();
        final Object other$ID = other.getID();
        if (this$ID == null ? other$ID != null : !this$ID.equals(other$ID)) return false;
        final Object this$repoId = this.getRepoId();
        final Object other$repoId = other.getRepoId();
        if (this$repoId == null ? other$repoId != null : !this$repoId.equals(other$repoId)) return false;
        final Object this$linesAdded = this.getLinesAdded();
        final Object other$linesAdded = other.getLinesAdded();
        if (this$linesAdded == null ? other$linesAdded != null : !this$linesAdded.equals(other$linesAdded))
            return false;
        final Object this$linesDeleted = this.getLinesDeleted();
        final Object other$linesDeleted = other.getLinesDeleted();
        if (this$linesDeleted == null ? other$linesDeleted != null : !this$linesDeleted.equals(other$linesDeleted))
            return false;
        final Object this$linesEdited = this.getLinesEdited();
        final Object other$linesEdited = other.getLinesEdited();
        if (this$linesEdited == null ? other$linesEdited != null : !this$linesEdited.equals(other$linesEdited))
            return false;
        final Object this$GLCommitDiff = this.getGLCommitDiff();
        final Object other$GLCommitDiff = other.getGLCommitDiff();
        if (this$GLCommitDiff == null ? other$GLCommitDiff != null : !this$GLCommitDiff.equals(other$GLCommitDiff))
            return false;
        final Object this$remoteOriginalUrl = this.getRemoteOriginalUrl();
        final Object other$remoteOriginalUrl = other.getRemoteOriginalUrl();
        if (this$remoteOriginalUrl == null ? other$remoteOriginalUrl != null : !this$remoteOriginalUrl.equals(other$remoteOriginalUrl))
            return false;
        final Object this$repoName = this.getRepoName();
        final Object other$repoName = other.getRepoName();
        if (this$repoName == null ? other$repoName != null : !this$repoName.equals(other$repoName)) return false;
        final Object this$commitUrl = this.getCommitUrl();
        final Object other$commitUrl = other.getCommitUrl();
        if (this$commitUrl == null ? other$commitUrl != null : !this$commitUrl.equals(other$commitUrl)) return false;
        final Object this$shortSHAName = this.getShortSHAName();
        final Object other$shortSHAName = other.getShortSHAName();
        if (this$shortSHAName == null ? other$shortSHAName != null : !this$shortSHAName.equals(other$shortSHAName))
            return false;
        final Object this$shortMessage = this.getShortMessage();
        final Object other$shortMessage = other.getShortMessage();
        if (this$shortMessage == null ? other$shortMessage != null : !this$shortMessage.equals(other$shortMessage))
            return false;
        final Object this$commitTime = this.getCommitTime();
        final Object other$commitTime = other.getCommitTime();
        // Date.equals compares millisecond values, so two distinct Date objects for the same
        // instant count as equal here.
        if (this$commitTime == null ? other$commitTime != null : !this$commitTime.equals(other$commitTime))
            return false;
        final Object this$repoDirectoryPath = this.getRepoDirectoryPath();
        final Object other$repoDirectoryPath = other.getRepoDirectoryPath();
        if (this$repoDirectoryPath == null ? other$repoDirectoryPath != null : !this$repoDirectoryPath.equals(other$repoDirectoryPath))
            return false;
        final Object this$shaName = this.getShaName();
        final Object other$shaName = other.getShaName();
        if (this$shaName == null ? other$shaName != null : !this$shaName.equals(other$shaName)) return false;
        final Object this$commitAuthorName = this.getCommitAuthorName();
        final Object other$commitAuthorName = other.getCommitAuthorName();
        if (this$commitAuthorName == null ? other$commitAuthorName != null : !this$commitAuthorName.equals(other$commitAuthorName))
            return false;
        final Object this$commitAuthorEmail = this.getCommitAuthorEmail();
        final Object other$commitAuthorEmail = other.getCommitAuthorEmail();
        if (this$commitAuthorEmail == null ? other$commitAuthorEmail != null : !this$commitAuthorEmail.equals(other$commitAuthorEmail))
            return false;
        final Object this$commitDiffDto = this.getCommitDiffDto();
        final Object other$commitDiffDto = other.getCommitDiffDto();
        // List.equals compares element by element in order using CommitDiffDto.equals, so the same
        // diffs listed in a different order make two commits unequal.
        if (this$commitDiffDto == null ? other$commitDiffDto != null : !this$commitDiffDto.equals(other$commitDiffDto))
            return false;
        return true;
    }

    /**
     * This base version accepts any CommitDTO, subclasses included; a subclass that adds state
     * would override it to accept only its own type.
     */
    protected boolean canEqual(Object other) {
        return other instanceof CommitDTO;
    }

    /**
     * Folds the same seventeen fields that equals compares, in the same order, so equal instances
     * hash alike; a field added to one of the two methods must also be added to the other.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $ID = this.getID();
        // Each step multiplies the running value by 59 and adds the field's hash, or 43 for null.
        // For example, a null ID gives 1*59+43 = 102 after this step, while an ID of 5 gives
        // 1*59+5 = 64; the int arithmetic wraps silently on overflow.
        result = result * PRIME + ($ID == null ? 43 : $ID.hashCode());
        final Object $repoId = this.getRepoId();
        result = result * PRIME + ($repoId == null ? 43 : $repoId.hashCode());
        final Object $linesAdded = this.getLinesAdded();
        result = result * PRIME + ($linesAdded == null ? 43 : $linesAdded.hashCode());
        final Object $linesDeleted = this.getLinesDeleted();
        result = result * PRIME + ($linesDeleted == null ? 43 : $linesDeleted.hashCode());
        final Object $linesEdited = this.getLinesEdited();
        result = result * PRIME + ($linesEdited == null ? 43 : $linesEdited.hashCode());
        final Object $GLCommitDiff = this.getGLCommitDiff();
        result = result * PRIME + ($GLCommitDiff == null ? 43 : $GLCommitDiff.hashCode());
        final Object $remoteOriginalUrl = this.getRemoteOriginalUrl();
        result = result * PRIME + ($remoteOriginalUrl == null ? 43 : $remoteOriginalUrl.hashCode());
        final Object $repoName = this.getRepoName();
        result = result * PRIME + ($repoName == null ? 43 : $repoName.hashCode());
        final Object $commitUrl = this.getCommitUrl();
        result = result * PRIME + ($commitUrl == null ? 43 : $commitUrl.hashCode());
        final Object $shortSHAName = this.getShortSHAName();
        result = result * PRIME + ($shortSHAName == null ? 43 : $shortSHAName.hashCode());
        final Object $shortMessage = this.getShortMessage();
        result = result * PRIME + ($shortMessage == null ? 43 : $shortMessage.hashCode());
        final Object $commitTime = this.getCommitTime();
        result = result * PRIME + ($commitTime == null ? 43 : $commitTime.hashCode());
        final Object $repoDirectoryPath = this.getRepoDirectoryPath();
        result = result * PRIME + ($repoDirectoryPath == null ? 43 : $repoDirectoryPath.hashCode());
        final Object $shaName = this.getShaName();
        result = result * PRIME + ($shaName == null ? 43 : $shaName.hashCode());
        final Object $commitAuthorName = this.getCommitAuthorName();
        result = result * PRIME + ($commitAuthorName == null ? 43 : $commitAuthorName.hashCode());
        final Object $commitAuthorEmail = this.getCommitAuthorEmail();
        result = result * PRIME + ($commitAuthorEmail == null ? 43 : $commitAuthorEmail.hashCode());
        final Object $commitDiffDto = this.getCommitDiffDto();
        // List.hashCode depends on element order and on each CommitDiffDto's hashCode, matching
        // the order-sensitive list comparison in equals.
        result = result * PRIME + ($commitDiffDto == null ? 43 : $commitDiffDto.hashCode());
        return result;
    }

    /**
     * Reads every field through its getter and prints null for unset ones. The nested GLCommitDiff
     * and each list element are expanded through their own toString, so the output grows with the
     * number of changed files.
     */
    public String toString() {
        return "CommitDTO(GLCommitDiff=" + this.getGLCommitDiff() + ", ID=" + this.getID() + ", remoteOriginalUrl=" + this.getRemoteOriginalUrl() + ", repoName=" + this.getRepoName() + ", commitUrl=" + this.getCommitUrl() + ", shortSHAName=" + this.getShortSHAName() + ", shortMessage=" + this.getShortMessage() + ", commitTime=" + this.getCommitTime() + ", repoDirectoryPath=" + this.getRepoDirectoryPath() + ", shaName=" + this.getShaName() + ", commitAuthorName=" + this.getCommitAuthorName() + ", repoId=" + this.getRepoId() + ", commitAuthorEmail=" + this.getCommitAuthorEmail() + ", linesAdded=" + this.getLinesAdded() + ", linesDeleted=" + this.getLinesDeleted() + ", linesEdited=" + this.getLinesEdited() + ", commitDiffDto=" + this.getCommitDiffDto() + ")";
    }

    /**
     * Collects values one at a time: each setter stores its argument and returns the same builder
     * so calls chain, and a repeated call for the same field overwrites the earlier value.
     */
    public static class CommitDTOBuilder {
        private GLCommitDiffDTO GLCommitDiff;
        private Integer ID;
        private String remoteOriginalUrl;
        private String repoName;
        private String commitUrl;
        private String shortSHAName;
        private String shortMessage;
        private Date commitTime;
        private String repoDirectoryPath;
        private String shaName;
        private String commitAuthorName;
        private Integer repoId;
        private String commitAuthorEmail;
        private Integer linesAdded;
        private Integer linesDeleted;
        private Integer linesEdited;
        private List<CommitDiffDto> commitDiffDto;

        /**
         * Package-private, so code outside this package obtains a builder only through
         * CommitDTO.builder().
         */
        CommitDTOBuilder() {
        }

        public CommitDTOBuilder GLCommitDiff(GLCommitDiffDTO GLCommitDiff) {
            this.GLCommitDiff = GLCommitDiff;
            return this;
        }

        public CommitDTOBuilder ID(Integer ID) {
            this.ID = ID;
            return this;
        }

        public CommitDTOBuilder remoteOriginalUrl(String remoteOriginalUrl) {
            this.remoteOriginalUrl = remoteOriginalUrl;
            return this;
        }

        public CommitDTOBuilder repoName(String repoName) {
            this.repoName = repoName;
            return this;
        }

        public CommitDTOBuilder commitUrl(String commitUrl) {
            this.commitUrl = commitUrl;
            return this;
        }

        public CommitDTOBuilder shortSHAName(String shortSHAName) {
            this.shortSHAName = shortSHAName;
            return this;
        }

        public CommitDTOBuilder shortMessage(String shortMessage) {
            this.shortMessage = shortMessage;
            return this;
        }

        public CommitDTOBuilder commitTime(Date commitTime) {
            this.commitTime = commitTime;
            return this;
        }

        public CommitDTOBuilder repoDirectoryPath(String repoDirectoryPath) {
            this.repoDirectoryPath = repoDirectoryPath;
            return this;
        }

        public CommitDTOBuilder shaName(String shaName) {
            this.shaName = shaName;
            return this;
        }

        public CommitDTOBuilder commitAuthorName(String commitAuthorName) {
            this.commitAuthorName = commitAuthorName;
            return this;
        }

        public CommitDTOBuilder repoId(Integer repoId) {
            this.repoId = repoId;
            return this;
        }

        public CommitDTOBuilder commitAuthorEmail(String commitAuthorEmail) {
            this.commitAuthorEmail = commitAuthorEmail;
            return this;
        }

        public CommitDTOBuilder linesAdded(Integer linesAdded) {
            this.linesAdded = linesAdded;
            return this;
        }

        public CommitDTOBuilder linesDeleted(Integer linesDeleted) {
            this.linesDeleted = linesDeleted;
            return this;
        }

        public CommitDTOBuilder linesEdited(Integer linesEdited) {
            this.linesEdited = linesEdited;
            return this;
        }

        public CommitDTOBuilder commitDiffDto(List<CommitDiffDto> commitDiffDto) {
            this.commitDiffDto = commitDiffDto;
            return this;
        }

        /**
         * Can be called more than once; each call yields a new CommitDTO, but all of them share
         * the commitDiffDto list and commitTime Date objects the builder holds.
         */
        public CommitDTO build() {
            return new CommitDTO(GLCommitDiff, ID, remoteOriginalUrl, repoName, commitUrl, shortSHAName, shortMessage, commitTime, repoDirectoryPath, shaName, commitAuthorName, repoId, commitAuthorEmail, linesAdded, linesDeleted, linesEdited, commitDiffDto);
        }

        /**
         * Reads the builder's fields directly, showing what build() would use at this moment.
         */
        public String toString() {
            return "CommitDTO.CommitDTOBuilder(GLCommitDiff=" + this.GLCommitDiff + ", ID=" + this.ID + ", remoteOriginalUrl=" + this.remoteOriginalUrl + ", repoName=" + this.repoName + ", commitUrl=" + this.commitUrl + ", shortSHAName=" + this.shortSHAName + ", shortMessage=" + this.shortMessage + ", commitTime=" + this.commitTime + ", repoDirectoryPath=" + this.repoDirectoryPath + ", shaName=" + this.shaName + ", commitAuthorName=" + this.commitAuthorName + ", repoId=" + this.repoId + ", commitAuthorEmail=" + this.commitAuthorEmail + ", linesAdded=" + this.linesAdded + ", linesDeleted=" + this.linesDeleted + ", linesEdited=" + this.linesEdited + ", commitDiffDto=" + this.commitDiffDto + ")";
        }
    }
}
