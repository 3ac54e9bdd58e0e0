// Stand-in Jira host: its users (from a file in the home folder) and the user services of Jira's APIs.
package stubs.host;

import com.atlassian.jira.bc.user.search.UserSearchService;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.jira.security.plugin.ProjectPermissionKey;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.streams.spi.UserProfileAccessor;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

/**
 * Users file: one user a line, {@code name=password,e-mail[,admin][,sysadmin]}; '#' starts a comment.
 * The logged-in user is the one the request logged in with (HTTP Basic), kept per thread.
 */
public class HostUsers implements JiraAuthenticationContext, UserManager, UserSearchService, PermissionManager, UserProfileAccessor {
    static final ThreadLocal<User> CURRENT = new ThreadLocal<>();

    private final Map<String, User> users = new LinkedHashMap<>();

    public static class User implements ApplicationUser, UserProfile {
        final long id;
        final String name, password, email;
        final boolean admin, sysadmin;

        User(long id, String name, String password, String email, boolean admin, boolean sysadmin) {
            this.id = id;
            this.name = name;
            this.password = password;
            this.email = email;
            this.admin = admin;
            this.sysadmin = sysadmin;
        }

        @Override
        public Long getId() {
            return id;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getEmailAddress() {
            return email;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public HostUsers(File file) throws IOException {
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            int eq = line.indexOf('=');
            if (line.trim().startsWith("#") || eq < 0) {
                continue;
            }
            String name = line.substring(0, eq).trim();
            List<String> fields = Arrays.stream(line.substring(eq + 1).split(",")).map(String::trim).collect(Collectors.toList());
            users.put(name, new User(users.size() + 1, name, fields.get(0), fields.size() > 1 ? fields.get(1) : "",
                    fields.contains("admin"), fields.contains("sysadmin")));
        }
    }

    /** The user with this name and password, else null. */
    User login(String name, String password) {
        User user = users.get(name);
        return user != null && user.password.equals(password) ? user : null;
    }

    public User user(String name) {
        // Looks names up case-sensitively, while Jira finds users by name regardless of case.
        return name == null ? null : users.get(name);
    }

    @Override
    public ApplicationUser getLoggedInUser() {
        return CURRENT.get();
    }

    @Override
    public UserKey getRemoteUserKey() {
        // The key is the user's name, while in Jira a user's key can differ from the name.
        return CURRENT.get() == null ? null : new UserKey(CURRENT.get().name);
    }

    @Override
    public boolean isAdmin(UserKey userKey) {
        User user = userKey == null ? null : users.get(userKey.getStringValue());
        return user != null && (user.admin || user.sysadmin);
    }

    @Override
    public boolean isSystemAdmin(UserKey userKey) {
        User user = userKey == null ? null : users.get(userKey.getStringValue());
        return user != null && user.sysadmin;
    }

    @Override
    public UserProfile getRemoteUser(HttpServletRequest request) {
        return CURRENT.get();
    }

    @Override
    public Iterable<ApplicationUser> findUsersByEmail(String email) {
        List<ApplicationUser> found = new ArrayList<>();
        users.values().stream().filter(u -> u.email.equalsIgnoreCase(email)).forEach(found::add);
        return found;
    }

    /** Any logged-in user may browse every project. */
    @Override
    public boolean hasPermission(ProjectPermissionKey permissionKey, Project project, ApplicationUser user) {
        // Ignores the permission key and project, so any logged-in user has every permission,
        // while Jira checks the project's permission scheme.
        return user != null;
    }

    @Override
    public com.atlassian.streams.api.UserProfile getUserProfile(String username) {
        // Gives just the name, even for unknown users, without the full name or profile links Jira
        // fills in.
        return new com.atlassian.streams.api.UserProfile.Builder(username).build();
    }
}
