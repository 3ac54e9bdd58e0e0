// Stand-in Jira host: its plain services behind Jira's APIs (properties, home, Velocity views, i18n, dates,
// plug-in settings, web resource URLs, the licence server that never licenses, event publishing).
package stubs.host;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.config.properties.APKeys;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.datetime.DateTimeFormatter;
import com.atlassian.jira.datetime.DateTimeFormatterFactory;
import com.atlassian.jira.datetime.DateTimeStyle;
import com.atlassian.plugin.webresource.WebResourceUrlProvider;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.Method;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.apache.velocity.runtime.log.NullLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;

/** One object for the host's plain services; each API interface has this one implementation. */
public class HostServices implements ApplicationProperties, com.atlassian.jira.config.properties.ApplicationProperties,
        JiraHome, TemplateRenderer, I18nResolver, DateTimeFormatterFactory, DateTimeFormatter, PluginSettingsFactory,
        PluginSettings, WebResourceUrlProvider, PluginLicenseManager {
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm";
    private static final String DATE = "yyyy-MM-dd";

    private final File home;
    private final Supplier<String> baseUrl;
    private final String pluginKey;
    private final Properties i18n = new Properties();
    private final VelocityEngine velocity = new VelocityEngine();
    private final File settingsFile;
    private final ObjectMapper json = new ObjectMapper();
    private final Map<String, Object> settings;

    @SuppressWarnings("unchecked")
    public HostServices(File home, Supplier<String> baseUrl, PluginDescriptor descriptor) throws IOException {
        this.home = home;
        this.baseUrl = baseUrl;
        this.pluginKey = descriptor.key;
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try (InputStream in = descriptor.i18nLocation == null ? null : loader.getResourceAsStream(descriptor.i18nLocation + ".properties")) {
            if (in != null) {
                i18n.load(in);
            }
        }
        velocity.setProperty("resource.loader", "class");
        velocity.setProperty("class.resource.loader.class", ClasspathResourceLoader.class.getName());
        velocity.setProperty("runtime.log.logsystem.class", NullLogChute.class.getName());
        velocity.init();
        settingsFile = new File(home, "data/plugin-settings.json");
        settings = settingsFile.exists() ? json.readValue(settingsFile, TreeMap.class) : new TreeMap<>();
    }

    // --- base URL, display name, home

    @Override
    public String getBaseUrl(UrlMode urlMode) {
        // Only ABSOLUTE gives the full URL; every other mode, CANONICAL included, gives just the
        // path, whereas SAL's CANONICAL mode means the full canonical base URL.
        return urlMode == UrlMode.ABSOLUTE ? baseUrl.get() : URI.create(baseUrl.get()).getPath();
    }

    @Override
    public String getDisplayName() {
        return "Jira";
    }

    @Override
    public String getString(String key) {
        // Only the base URL key is answered and every other key gives null, unlike Jira, which
        // returns the configured value of each application property.
        return APKeys.JIRA_BASEURL.equals(key) ? baseUrl.get() : null;
    }

    @Override
    public File getHome() {
        return home;
    }

    @Override
    public String getStaticPluginResourceUrl(String moduleKey, String resourceName, com.atlassian.plugin.webresource.UrlMode urlMode) {
        return baseUrl.get() + "/download/resources/" + moduleKey + "/" + resourceName;
    }

    // --- Velocity views from the class path; a missing view renders a short note

    @Override
    public void render(String templateName, Map<String, Object> context, Writer writer) throws IOException {
        Template template;
        try {
            template = velocity.getTemplate(templateName.startsWith("/") ? templateName.substring(1) : templateName, "UTF-8");
        } catch (ResourceNotFoundException e) {
            writer.write("<p>Missing view: " + templateName + "</p>");
            return;
        }
        // as Jira's renderer does, every view also gets the plug-in's texts ($i18n) and the request being served ($req)
        Map<String, Object> all = new HashMap<>(context);
        all.putIfAbsent("i18n", this);
        if (HostWeb.REQUEST.get() != null) {
            all.putIfAbsent("req", HostWeb.REQUEST.get());
        }
        template.merge(new VelocityContext(all), writer);
        writer.flush();
    }

    /** Renders a view to a string (the host's module descriptors use it). */
    public String render(String templateName, Map<String, Object> context) {
        java.io.StringWriter writer = new java.io.StringWriter();
        try {
            render(templateName, context, writer);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return writer.toString();
    }

    @Override
    public String getText(String key) {
        return i18n.getProperty(key, key);
    }

    // --- dates: every style uses one plain pattern

    @Override
    public DateTimeFormatter formatter() {
        return this;
    }

    @Override
    public DateTimeFormatter withStyle(DateTimeStyle style) {
        // The style and the user's time zone are ignored, so every style formats with one pattern
        // in the JVM's zone, unlike Jira, which formats per style and per user.
        return this;
    }

    @Override
    public DateTimeFormatter forLoggedInUser() {
        return this;
    }

    @Override
    public String format(Date date) {
        return date == null ? "" : new SimpleDateFormat(DATE_TIME).format(date);
    }

    @Override
    public Date parse(String text) {
        for (String pattern : new String[]{DATE_TIME, DATE}) {
            try {
                return new SimpleDateFormat(pattern).parse(text.trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        throw new IllegalArgumentException("Not a date (" + DATE_TIME + "): " + text);
    }

    // --- global plug-in settings, kept in <home>/data/plugin-settings.json

    @Override
    public PluginSettings createGlobalSettings() {
        return this;
    }

    @Override
    public synchronized Object get(String key) {
        return settings.get(key);
    }

    @Override
    public synchronized Object put(String key, Object value) {
        // Any value type is stored, unlike SAL's PluginSettings, which rejects values other than
        // String, List and Map.
        Object old = value == null ? settings.remove(key) : settings.put(key, value);
        save();
        return old;
    }

    @Override
    public synchronized Object remove(String key) {
        Object old = settings.remove(key);
        save();
        return old;
    }

    private void save() {
        try {
            settingsFile.getParentFile().mkdirs();
            json.writeValue(settingsFile, settings);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // --- the licence server: there is never a licence

    @Override
    public Option<PluginLicense> getLicense() {
        // The fixed empty licence means the plug-in always sees itself as unlicensed, unlike the
        // Universal Plugin Manager, which returns the installed licence.
        return Option.none();
    }

    @Override
    public boolean isUserInLicenseRole(String userName) {
        return false;
    }

    @Override
    public Option<Integer> getCurrentUserCountInLicenseRole() {
        return Option.none();
    }

    @Override
    public String getPluginKey() {
        return pluginKey;
    }

    /** Registered objects get each published event through their @EventListener methods whose parameter fits it. */
    public abstract static class Listeners {
        private final List<Object> listeners = new CopyOnWriteArrayList<>();

        public void register(Object listener) {
            listeners.add(listener);
        }

        public void unregister(Object listener) {
            listeners.remove(listener);
        }

        public void publish(Object event) {
            for (Object listener : listeners) {
                for (Method m : listener.getClass().getMethods()) {
                    if (m.isAnnotationPresent(EventListener.class) && m.getParameterCount() == 1
                            && m.getParameterTypes()[0].isInstance(event)) {
                        try {
                            m.invoke(listener, event);
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException("Listener " + m + " failed", e.getCause() != null ? e.getCause() : e);
                        }
                    }
                }
            }
        }
    }

    public static class Events extends Listeners implements EventPublisher {
    }

    public static class LicenseEvents extends Listeners implements PluginLicenseEventRegistry {
    }
}
