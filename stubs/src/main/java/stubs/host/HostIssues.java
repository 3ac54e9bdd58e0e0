// Stand-in Jira host: its issues and projects (from a file in the home folder) behind Jira's issue APIs.
package stubs.host;

import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.project.ProjectManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/** Issues file: one issue a line, {@code KEY-1=summary}; the project is the key's prefix. */
public class HostIssues implements IssueManager, ProjectManager {
    private final Map<String, IssueImpl> issues = new LinkedHashMap<>();
    private final Map<String, ProjectImpl> projects = new LinkedHashMap<>();

    public static class ProjectImpl implements Project {
        final String key;

        ProjectImpl(String key) {
            this.key = key;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String toString() {
            return key;
        }
    }

    public static class IssueImpl implements MutableIssue {
        final String key, summary;
        final Project project;

        IssueImpl(String key, String summary, Project project) {
            this.key = key;
            this.summary = summary;
            this.project = project;
        }

        @Override
        public String getKey() {
            return key;
        }

        @Override
        public String getSummary() {
            return summary;
        }

        @Override
        public Project getProjectObject() {
            return project;
        }

        @Override
        public String toString() {
            return key;
        }
    }

    public HostIssues(File file) throws IOException {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            int dash = line.lastIndexOf('-', eq);
            if (line.trim().startsWith("#") || eq < 0 || dash < 0) {
                continue;
            }
            String key = line.substring(0, eq).trim().toUpperCase();
            ProjectImpl project = projects.computeIfAbsent(key.substring(0, key.lastIndexOf('-')), ProjectImpl::new);
            issues.put(key, new IssueImpl(key, line.substring(eq + 1).trim(), project));
        }
    }

    @Override
    public MutableIssue getIssueObject(String key) {
        return key == null ? null : issues.get(key);
    }

    @Override
    public MutableIssue getIssueByKeyIgnoreCase(String key) {
        return key == null ? null : issues.get(key.toUpperCase());
    }

    /**
     * This stub keeps no key history, so this is the same lookup as getIssueObject. In Jira,
     * getIssueObject also finds an issue by a key it had before a move, while this method does
     * not.
     */
    @Override
    public MutableIssue getIssueByCurrentKey(String key) {
        return getIssueObject(key);
    }

    @Override
    public Project getProjectByCurrentKey(String key) {
        return key == null ? null : projects.get(key);
    }
}
