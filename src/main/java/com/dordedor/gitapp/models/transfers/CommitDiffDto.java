/*
 * Describes one changed file within a commit: its edited, added and deleted line counts, a change
 * type held as free text, and the file's name. CommitDTO keeps a list of these. Values arrive
 * either through the nested builder, whose build() passes them to the five-argument constructor,
 * or through the no-argument constructor and setters. All five fields take part in equals,
 * hashCode and toString, so changing one after the object is stored in a hash-based collection, or
 * inside a CommitDTO already stored in one, changes the hash used to find it.
 */
package com.dordedor.gitapp.models.transfers;

public class CommitDiffDto {
    private Integer lineEdited;
    private Integer linesAdded;
    private Integer linesDeleted;
    /**
     * Plain String, so equals compares it case-sensitively and nothing here restricts which values
     * it may hold.
     */
    private String changeType;
    private String changedFileName;

    public static CommitDiffDtoBuilder builder() {
        return new CommitDiffDtoBuilder();
    }

    /**
     * Argument order must match CommitDiffDtoBuilder.build(); the three adjacent Integer counts
     * can be swapped without any compile error, silently mixing up added, deleted and edited
     * totals.
     */
    public CommitDiffDto(Integer lineEdited, Integer linesAdded, Integer linesDeleted, String changeType, String changedFileName) {
        this.lineEdited = lineEdited;
        this.linesAdded = linesAdded;
        this.linesDeleted = linesDeleted;
        this.changeType = changeType;
        this.changedFileName = changedFileName;
    }

    /**
     * Leaves every field null until the setters fill them.
     */
    public CommitDiffDto() {
    }

    public Integer getLineEdited() {
        return this.lineEdited;
    }

    public Integer getLinesAdded() {
        return this.linesAdded;
    }

    public Integer getLinesDeleted() {
        return this.linesDeleted;
    }

    public String getChangeType() {
        return this.changeType;
    }

    public String getChangedFileName() {
        return this.changedFileName;
    }

    public void setLineEdited(Integer lineEdited) {
        this.lineEdited = lineEdited;
    }

    public void setLinesAdded(Integer linesAdded) {
        this.linesAdded = linesAdded;
    }

    public void setLinesDeleted(Integer linesDeleted) {
        this.linesDeleted = linesDeleted;
    }

    public void setChangeType(String changeType) {
        this.changeType = changeType;
    }

    public void setChangedFileName(String changedFileName) {
        this.changedFileName = changedFileName;
    }

    /**
     * Null-safe field-by-field comparison: all five fields must match, with null matching only
     * null, and the first mismatch ends the check.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof CommitDiffDto)) return false;
        final CommitDiffDto other = (CommitDiffDto) o;
        // Calling canEqual on the other object keeps equals symmetric if a subclass narrows what
        // it will accept.
        if (!other.canEqual(this)) return false;
        final Object this$lineEdited = this.getLineEdited();
        final Object other$lineEdited = other.getLineEdited();
        if (this$lineEdited == null ? other$lineEdited != null : !this$lineEdited.equals(other$lineEdited))
            return false;
        final Object this$linesAdded = this.getLinesAdded();
        final Object other$linesAdded = other.getLinesAdded();
        if (this$linesAdded == null ? other$linesAdded != null : !this$linesAdded.equals(other$linesAdded))
            return false;
        final Object this$linesDeleted = this.getLinesDeleted();
        final Object other$linesDeleted = other.getLinesDeleted();
        if (this$linesDeleted == null ? other$linesDeleted != null : !this$linesDeleted.equals(other$linesDeleted))
            return false;
        final Object this$changeType = this.getChangeType();
        final Object other$changeType = other.getChangeType();
        if (this$changeType == null ? other$changeType != null : !this$changeType.equals(other$changeType))
            return false;
        final Object this$changedFileName = this.getChangedFileName();
        final Object other$changedFileName = other.getChangedFileName();
        if (this$changedFileName == null ? other$changedFileName != null : !this$changedFileName.equals(other$changedFileName))
            return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof CommitDiffDto;
    }

    /**
     * Starts at 1, then for each field multiplies by 59 and adds the field's hash or 43 for null.
     * An all-null instance gives 102, 6061, 357642, 21100921 and finally 1244954382.
     */
    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $lineEdited = this.getLineEdited();
        result = result * PRIME + ($lineEdited == null ? 43 : $lineEdited.hashCode());
        final Object $linesAdded = this.getLinesAdded();
        result = result * PRIME + ($linesAdded == null ? 43 : $linesAdded.hashCode());
        final Object $linesDeleted = this.getLinesDeleted();
        result = result * PRIME + ($linesDeleted == null ? 43 : $linesDeleted.hashCode());
        final Object $changeType = this.getChangeType();
        result = result * PRIME + ($changeType == null ? 43 : $changeType.hashCode());
        final Object $changedFileName = this.getChangedFileName();
        result = result * PRIME + ($changedFileName == null ? 43 : $changedFileName.hashCode());
        return result;
    }

    public String toString() {
        return "CommitDiffDto(lineEdited=" + this.getLineEdited() + ", linesAdded=" + this.getLinesAdded() + ", linesDeleted=" + this.getLinesDeleted() + ", changeType=" + this.getChangeType() + ", changedFileName=" + this.getChangedFileName() + ")";
    }

    /**
     * Each setter stores its value and returns the same builder for chaining; setting a field
     * twice keeps only the last value.
     */
    public static class CommitDiffDtoBuilder {
        private Integer lineEdited;
        private Integer linesAdded;
        private Integer linesDeleted;
        private String changeType;
        private String changedFileName;

        /**
         * Package-private, so outside this package a builder is obtained only through
         * CommitDiffDto.builder().
         */
        CommitDiffDtoBuilder() {
        }

        public CommitDiffDtoBuilder lineEdited(Integer lineEdited) {
            this.lineEdited = lineEdited;
            return this;
        }

        public CommitDiffDtoBuilder linesAdded(Integer linesAdded) {
            this.linesAdded = linesAdded;
            return this;
        }

        public CommitDiffDtoBuilder linesDeleted(Integer linesDeleted) {
            this.linesDeleted = linesDeleted;
            return this;
        }

        public CommitDiffDtoBuilder changeType(String changeType) {
            this.changeType = changeType;
            return this;
        }

        public CommitDiffDtoBuilder changedFileName(String changedFileName) {
            this.changedFileName = changedFileName;
            return this;
        }

        /**
         * Each call creates a new CommitDiffDto from the current values; fields never set are
         * passed as null.
         */
        public CommitDiffDto build() {
            return new CommitDiffDto(lineEdited, linesAdded, linesDeleted, changeType, changedFileName);
        }

        public String toString() {
            return "CommitDiffDto.CommitDiffDtoBuilder(lineEdited=" + this.lineEdited + ", linesAdded=" + this.linesAdded + ", linesDeleted=" + this.linesDeleted + ", changeType=" + this.changeType + ", changedFileName=" + this.changedFileName + ")";
        }
    }
}
