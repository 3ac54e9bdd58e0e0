// Stand-in Jira host (the part of Jira that loads a plug-in): reads the plug-in's atlassian-plugin.xml.
package stubs.host;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** The descriptor's modules as plain lists, read from the class path. */
public class PluginDescriptor {
    public static final String FILE = "atlassian-plugin.xml";

    public String key;
    public String i18nLocation;
    public final List<String> entities = new ArrayList<>();
    public final List<String> upgradeTasks = new ArrayList<>();
    /** url-pattern (under /plugins/servlet) to servlet class. */
    public final Map<String, String> servlets = new LinkedHashMap<>();
    /** url-pattern to filter class. */
    public final Map<String, String> filters = new LinkedHashMap<>();
    /** REST modules: path, version, packages. */
    public final List<Rest> rests = new ArrayList<>();
    /** Module key to (resource name to class-path location) of the web resources. */
    public final Map<String, Map<String, String>> webResources = new LinkedHashMap<>();
    /** Every other module that names a class (tab panel, web panels, conditions, activity streams). */
    public final List<Module> modules = new ArrayList<>();

    public static class Rest {
        public String path, version;
        public final List<String> packages = new ArrayList<>();
    }

    /** A module with its element name, key, class, Velocity view and nested classes (condition, providers). */
    public static class Module {
        public String type, key, className, view;
        public final Map<String, String> parts = new LinkedHashMap<>();
    }

    public static PluginDescriptor read(ClassLoader loader) throws Exception {
        PluginDescriptor d = new PluginDescriptor();
        try (InputStream in = loader.getResourceAsStream(FILE)) {
            if (in == null) {
                throw new IllegalStateException(FILE + " is not on the class path");
            }
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
            d.key = root.getAttribute("key");
            for (Element e : children(root, null)) {
                switch (e.getTagName()) {
                    case "plugin-info":
                        // The plugin-info block is skipped, so the name, version, vendor and
                        // parameters are not read in this stub, whereas Jira's plug-in loader
                        // reads them as the plug-in's metadata.
                        break;
                    case "resource":
                        if ("i18n".equals(e.getAttribute("type"))) {
                            // Each i18n resource replaces the location kept before it, so only the
                            // last one counts in this stub, whereas Jira loads every i18n resource
                            // the descriptor declares.
                            d.i18nLocation = e.getAttribute("location");
                        }
                        break;
                    case "ao":
                        children(e, "entity").forEach(x -> d.entities.add(x.getTextContent().trim()));
                        children(e, "upgradeTask").forEach(x -> d.upgradeTasks.add(x.getTextContent().trim()));
                        break;
                    case "rest":
                        Rest r = new Rest();
                        r.path = e.getAttribute("path");
                        r.version = e.getAttribute("version");
                        children(e, "package").forEach(x -> r.packages.add(x.getTextContent().trim()));
                        d.rests.add(r);
                        break;
                    case "servlet":
                    case "servlet-filter":
                        Map<String, String> target = e.getTagName().equals("servlet") ? d.servlets : d.filters;
                        children(e, "url-pattern").forEach(x -> target.put(x.getTextContent().trim(), e.getAttribute("class")));
                        break;
                    case "web-resource":
                        Map<String, String> files = new LinkedHashMap<>();
                        children(e, "resource").forEach(x -> files.put(x.getAttribute("name"), x.getAttribute("location")));
                        d.webResources.put(d.key + ":" + e.getAttribute("key"), files);
                        break;
                    default:
                        Module m = new Module();
                        m.type = e.getTagName();
                        m.key = e.getAttribute("key");
                        m.className = e.getAttribute("class");
                        for (Element x : children(e, null)) {
                            if (x.getTagName().equals("resource") && "view".equals(x.getAttribute("name"))) {
                                m.view = x.getAttribute("location");
                            } else if (x.hasAttribute("class")) {
                                m.parts.put(x.getTagName(), x.getAttribute("class"));
                            }
                        }
                        d.modules.add(m);
                }
            }
        }
        return d;
    }

    private static List<Element> children(Element parent, String tag) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            if (nodes.item(i) instanceof Element && (tag == null || ((Element) nodes.item(i)).getTagName().equals(tag))) {
                list.add((Element) nodes.item(i));
            }
        }
        return list;
    }
}
