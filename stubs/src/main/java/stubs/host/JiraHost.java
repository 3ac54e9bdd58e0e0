// Stand-in Jira host (the part of Jira that loads a plug-in): finds the plug-in's atlassian-plugin.xml and classes
// on the class path, wires them with Spring, migrates and upgrades its ActiveObjects entities, and serves it over HTTP.
package stubs.host;

import com.atlassian.activeobjects.external.ActiveObjectsUpgradeTask;
import com.atlassian.activeobjects.external.ModelVersion;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.plugin.issuetabpanel.AbstractIssueTabPanel3;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.user.UserUtils;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.jira.util.BuildUtilsInfoImpl;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.web.Condition;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.event.PluginLicenseCheckEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.http.HttpServlet;
import javax.ws.rs.Path;
import javax.ws.rs.ext.Provider;

import net.java.ao.RawEntity;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;

public final class JiraHost {
    /** The package whose @Named/@Component classes become Spring beans. */
    public static final String APP_PACKAGE = "com.dordedor.gitapp";

    /** Where the host runs. Keys (in a properties file or as system properties prefixed "host."): port, home, users, issues, baseUrl. */
    public static class Settings {
        public int port = 2990;
        public File home = new File("jira-home");
        /** Default: users.properties in the home folder. */
        public File users;
        /** Default: issues.properties in the home folder. */
        public File issues;
        /** Default: http://localhost:port. */
        public String baseUrl;

        public static Settings load(Properties file) {
            Properties p = new Properties();
            p.putAll(file);
            System.getProperties().stringPropertyNames().stream().filter(n -> n.startsWith("host."))
                    .forEach(n -> p.setProperty(n.substring(5), System.getProperty(n)));
            Settings s = new Settings();
            s.port = Integer.parseInt(p.getProperty("port", String.valueOf(s.port)));
            s.home = new File(p.getProperty("home", s.home.getPath()));
            s.users = p.containsKey("users") ? new File(p.getProperty("users")) : null;
            s.issues = p.containsKey("issues") ? new File(p.getProperty("issues")) : null;
            s.baseUrl = p.getProperty("baseUrl");
            return s;
        }
    }

    private final Settings settings;
    private final PluginDescriptor descriptor;
    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    private final Map<Class<?>, Object> modules = new LinkedHashMap<>();
    private final List<String> upgradesRun = new ArrayList<>();
    private HostActiveObjects ao;
    private Server server;
    private int port;

    private JiraHost(Settings settings) throws Exception {
        this.settings = settings;
        this.port = settings.port;
        this.descriptor = PluginDescriptor.read(Thread.currentThread().getContextClassLoader());
    }

    public static JiraHost start(Settings settings) throws Exception {
        JiraHost host = new JiraHost(settings);
        try {
            host.start();
        } catch (Exception | Error e) {
            host.stop();
            throw e;
        }
        return host;
    }

    private void start() throws Exception {
        File home = settings.home.getAbsoluteFile();
        new File(home, "data").mkdirs();
        HostUsers users = new HostUsers(settings.users != null ? settings.users : new File(home, "users.properties"));
        HostIssues issues = new HostIssues(settings.issues != null ? settings.issues : new File(home, "issues.properties"));
        HostServices services = new HostServices(home, this::baseUrl, descriptor);
        HostServices.Events events = new HostServices.Events();
        HostServices.LicenseEvents licenseEvents = new HostServices.LicenseEvents();
        ao = new HostActiveObjects(new File(home, "data/db"), descriptor.key);
        List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
        for (String entity : descriptor.entities) {
            entities.add(type(entity));
        }
        ao.migrate(entities.toArray(new Class[0]));

        ComponentAccessor.register(JiraHome.class, services);
        ComponentAccessor.register(com.atlassian.jira.config.properties.ApplicationProperties.class, services);
        ComponentAccessor.register(PluginSettingsFactory.class, services);
        ComponentAccessor.register(BuildUtilsInfo.class, new BuildUtilsInfoImpl());
        ComponentAccessor.register(IssueManager.class, issues);
        ComponentAccessor.register(JiraAuthenticationContext.class, users);
        UserUtils.setLookup(users::user);

        Object[] beans = {services, users, issues, ao, events, licenseEvents};
        for (Object bean : beans) {
            context.getBeanFactory().registerSingleton("host" + bean.getClass().getSimpleName(), bean);
        }
        // The app's classes share one Spring context with the host services and are found on the
        // class path rather than loaded as an OSGi bundle, so no component imports limit which
        // services they see.
        context.scan(APP_PACKAGE);
        context.refresh();

        runUpgradeTasks(new File(home, "data/ao-model-version"));
        for (PluginDescriptor.Module module : descriptor.modules) {
            Object main = module.className.isEmpty() ? null : instance(module.className);
            // The tab panel's renderer ignores the view name asked for and renders the module's
            // one view, while Jira picks the named resource of the module descriptor.
            if (main instanceof AbstractIssueTabPanel3) {
                ((AbstractIssueTabPanel3) main).init((name, params) -> services.render(module.view, params));
            }
            // Conditions and context providers get an empty map rather than the module's param
            // values as in Jira.
            for (String part : module.parts.values()) {
                Object o = instance(part);
                if (o instanceof Condition) {
                    ((Condition) o).init(Collections.emptyMap());
                } else if (o instanceof ContextProvider) {
                    ((ContextProvider) o).init(Collections.emptyMap());
                }
            }
        }
        Map<String, HttpServlet> servlets = new LinkedHashMap<>();
        descriptor.servlets.forEach((pattern, cls) -> servlets.put(pattern, (HttpServlet) instance(cls)));
        servlets.put("/streams", new ActivityStreamPage(this));
        Map<String, Filter> filters = new LinkedHashMap<>();
        descriptor.filters.forEach((pattern, cls) -> filters.put(pattern, (Filter) instance(cls)));
        Map<PluginDescriptor.Rest, List<Object>> rest = new LinkedHashMap<>();
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(Path.class));
        scanner.addIncludeFilter(new AnnotationTypeFilter(Provider.class));
        for (PluginDescriptor.Rest module : descriptor.rests) {
            List<Object> objects = new ArrayList<>();
            for (String pkg : module.packages) {
                for (BeanDefinition found : scanner.findCandidateComponents(pkg)) {
                    objects.add(instance(found.getBeanClassName()));
                }
            }
            rest.put(module, objects);
        }

        server = HostWeb.server(settings.port, users, descriptor, servlets, filters, rest);
        IssuePage.mount(server, this);
        server.start();
        port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();

        events.publish(new PluginEnabledEvent(() -> descriptor.key));
        licenseEvents.publish(new PluginLicenseCheckEvent(descriptor.key));
    }

    /** Runs, in model-version order, the upgrade tasks newer than the version stored in the home folder; stores each. */
    private void runUpgradeTasks(File versionFile) throws IOException {
        ModelVersion current = ModelVersion.valueOf(versionFile.exists()
                ? new String(Files.readAllBytes(versionFile.toPath()), StandardCharsets.UTF_8) : "0");
        List<ActiveObjectsUpgradeTask> tasks = new ArrayList<>();
        descriptor.upgradeTasks.forEach(cls -> tasks.add((ActiveObjectsUpgradeTask) instance(cls)));
        tasks.sort(Comparator.comparing(ActiveObjectsUpgradeTask::getModelVersion));
        for (ActiveObjectsUpgradeTask task : tasks) {
            if (task.getModelVersion().compareTo(current) > 0) {
                task.upgrade(current, ao);
                current = task.getModelVersion();
                Files.write(versionFile.toPath(), current.toString().getBytes(StandardCharsets.UTF_8));
                upgradesRun.add(current.toString());
            }
        }
    }

    /** The module of this class: the Spring bean if there is one, else a new autowired instance. */
    private Object instance(String className) {
        Class<?> cls = type(className);
        // Instances are shared per class, so two modules naming one class get one object, while
        // Jira makes one per module; a class with exactly one Spring bean gets that bean.
        return modules.computeIfAbsent(cls, c -> context.getBeanNamesForType(c).length == 1
                ? context.getBean(c) : context.getAutowireCapableBeanFactory().createBean(c));
    }

    @SuppressWarnings("unchecked")
    static <T> Class<T> type(String className) {
        try {
            return (Class<T>) Class.forName(className, true, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public int port() {
        return port;
    }

    public String baseUrl() {
        return settings.baseUrl != null ? settings.baseUrl : "http://localhost:" + port;
    }

    public PluginDescriptor descriptor() {
        return descriptor;
    }

    /** A bean of the Spring context (host services and the app's components). */
    public <T> T bean(Class<T> type) {
        return context.getBean(type);
    }

    /** The instance the host made (or took from Spring) for a descriptor module class, or null. */
    public <T> T module(Class<T> type) {
        return type.cast(modules.get(type));
    }

    /** The model versions of the upgrade tasks this start ran, in the order they ran. */
    public List<String> upgradesRun() {
        return upgradesRun;
    }

    /** Stops Jetty, closes the Spring context (DisposableBean, @PreDestroy) and the database. */
    public void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
        context.close();
        if (ao != null) {
            ao.close();
        }
    }

    /** Starts the host: the argument, if any, is a properties file with the settings; "host.*" system properties win. */
    public static void main(String[] args) throws Exception {
        Properties file = new Properties();
        if (args.length > 0) {
            try (InputStream in = new FileInputStream(args[0])) {
                file.load(in);
            }
        }
        JiraHost host = start(Settings.load(file));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                host.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        System.out.println("Jira stand-in host: " + host.baseUrl() + " (home " + host.settings.home.getAbsolutePath()
                + "); upgrade tasks run: " + host.upgradesRun());
    }
}
