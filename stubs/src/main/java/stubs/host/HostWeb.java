// Stand-in Jira host (the part of Jira that loads a plug-in): serves the plug-in's servlets, filter and REST
// resources with Jetty 9.4 and Jersey 1.19, and logs users in with HTTP Basic.
package stubs.host;

import com.atlassian.plugins.rest.common.multipart.FilePart;
import com.atlassian.plugins.rest.common.multipart.MultipartFormParam;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.core.spi.component.ComponentContext;
import com.sun.jersey.core.spi.component.ComponentScope;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import com.sun.jersey.spi.inject.Injectable;
import com.sun.jersey.spi.inject.InjectableProvider;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;
import javax.ws.rs.Consumes;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

final class HostWeb {
    /** The request being served on this thread (read by the multipart parameters). */
    static final ThreadLocal<HttpServletRequest> REQUEST = new ThreadLocal<>();

    private HostWeb() {
    }

    /**
     * A Jetty server with the login filter, the plain Jira pages, the plug-in's servlets under /plugins/servlet,
     * its filters and its REST resources (the given objects: resources and providers) under /rest/path/version.
     */
    static Server server(int port, HostUsers users, PluginDescriptor descriptor, Map<String, HttpServlet> servlets,
                         Map<String, Filter> filters, Map<PluginDescriptor.Rest, List<Object>> rest) {
        Server server = new Server(port);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/");
        EnumSet<DispatcherType> request = EnumSet.of(DispatcherType.REQUEST);
        // Plug-in filters run after the login filter, in map order, and on REQUEST dispatches
        // only, while Jira orders servlet-filter modules by their location and weight.
        context.addFilter(new FilterHolder(new LoginFilter(users)), "/*", request);
        filters.forEach((pattern, filter) -> context.addFilter(new FilterHolder(filter), pattern, request));
        context.addServlet(new ServletHolder(new LoginPage()), "/login.jsp");
        context.addServlet(new ServletHolder(new DashboardPage()), "/Dashboard.jspa");
        context.addServlet(new ServletHolder(new ResourceServlet(descriptor)), "/download/resources/*");
        servlets.forEach((pattern, servlet) -> context.addServlet(new ServletHolder(servlet), "/plugins/servlet" + pattern));
        rest.forEach((module, objects) -> {
            DefaultResourceConfig config = new DefaultResourceConfig();
            config.getFeatures().put(DefaultResourceConfig.FEATURE_DISABLE_WADL, true);
            config.getSingletons().addAll(objects);
            config.getSingletons().add(new JsonProvider());
            config.getSingletons().add(new MultipartParams());
            ServletHolder holder = new ServletHolder(new ServletContainer(config));
            holder.getRegistration().setMultipartConfig(new MultipartConfigElement(""));
            // Only the module's own version is mapped, while Jira's REST plug-in also answers
            // /rest/path/latest with the newest version.
            context.addServlet(holder, "/rest" + module.path + "/" + module.version + "/*");
        });
        server.setHandler(context);
        return server;
    }

    /** HTTP Basic login against the users file; the user is the logged-in user while the request runs. */
    static class LoginFilter implements Filter {
        private final HostUsers users;

        LoginFilter(HostUsers users) {
            this.users = users;
        }

        @Override
        public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain) throws IOException, ServletException {
            HttpServletRequest request = (HttpServletRequest) req;
            // Every request must carry Basic credentials because no session is kept, while Jira
            // also logs in by form and remembers the user in a session.
            String header = request.getHeader("Authorization");
            HostUsers.User user = null;
            if (header != null && header.regionMatches(true, 0, "Basic ", 0, 6)) {
                String[] pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
                user = users.login(pair[0], pair.length > 1 ? pair[1] : "");
                if (user == null) {
                    challenge((HttpServletResponse) resp);
                    return;
                }
            }
            HostUsers.CURRENT.set(user);
            REQUEST.set(request);
            try {
                chain.doFilter(req, resp);
            } finally {
                HostUsers.CURRENT.remove();
                REQUEST.remove();
            }
        }

        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void destroy() {
        }
    }

    static void challenge(HttpServletResponse resp) throws IOException {
        resp.setHeader("WWW-Authenticate", "Basic realm=\"Jira\"");
        resp.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    }

    /** Asks for a login; once logged in, goes on to os_destination (else the dashboard). */
    static class LoginPage extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            // Sends a Basic challenge instead of showing Jira's login form.
            if (HostUsers.CURRENT.get() == null) {
                challenge(resp);
                return;
            }
            String destination = req.getParameter("os_destination");
            resp.sendRedirect(destination != null ? destination : "/Dashboard.jspa");
        }
    }

    static class DashboardPage extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            HostUsers.User user = HostUsers.CURRENT.get();
            resp.setContentType("text/html;charset=UTF-8");
            // A fixed page, with none of the gadgets of Jira's dashboard.
            resp.getWriter().write("<html><body><h1>Dashboard</h1><p>" + (user == null ? "Not logged in" : "Logged in as " + user.getName())
                    + "</p><p><a href=\"/plugins/servlet/git/configuration\">Git settings</a></p></body></html>");
        }
    }

    /** The web resources' files: /download/resources/moduleKey/name, read from the class path. */
    static class ResourceServlet extends HttpServlet {
        private final PluginDescriptor descriptor;

        ResourceServlet(PluginDescriptor descriptor) {
            this.descriptor = descriptor;
        }

        @Override
        protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String[] path = String.valueOf(req.getPathInfo()).substring(1).split("/", 2);
            Map<String, String> files = descriptor.webResources.get(path[0]);
            String location = files == null || path.length < 2 ? null : files.get(path[1]);
            InputStream in = location == null ? null : Thread.currentThread().getContextClassLoader().getResourceAsStream(location);
            if (in == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            try (InputStream data = in) {
                String type = getServletContext().getMimeType(path[1]);
                resp.setContentType(type != null ? type : "application/octet-stream");
                byte[] buffer = new byte[8192];
                for (int n; (n = data.read(buffer)) > 0; ) {
                    resp.getOutputStream().write(buffer, 0, n);
                }
            }
        }
    }

    /**
     * JSON bodies with Jackson 2 (its own JAX-RS provider needs JAX-RS 2, while Jersey 1 serves JAX-RS 1.1);
     * like that provider it leaves strings, bytes and streams to Jersey's own providers.
     */
    @Provider
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public static class JsonProvider implements MessageBodyReader<Object>, MessageBodyWriter<Object> {
        private final ObjectMapper mapper = new ObjectMapper();

        @Override
        public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
            return type != String.class && type != byte[].class && !InputStream.class.isAssignableFrom(type)
                    && !java.io.Reader.class.isAssignableFrom(type);
        }

        @Override
        public Object readFrom(Class<Object> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                               MultivaluedMap<String, String> headers, InputStream entity) throws IOException {
            return mapper.readValue(entity, mapper.constructType(genericType));
        }

        @Override
        public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
            return isReadable(type, genericType, annotations, mediaType) && !StreamingOutput.class.isAssignableFrom(type);
        }

        @Override
        public long getSize(Object value, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
            return -1;
        }

        @Override
        public void writeTo(Object value, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
                            MultivaluedMap<String, Object> headers, OutputStream entity) throws IOException {
            entity.write(mapper.writeValueAsBytes(value));
        }
    }

    /** Gives @MultipartFormParam("name") parameters the named part of a multipart/form-data request, or null. */
    @Provider
    public static class MultipartParams implements InjectableProvider<MultipartFormParam, Type> {
        @Override
        public ComponentScope getScope() {
            return ComponentScope.PerRequest;
        }

        @Override
        public Injectable<FilePart> getInjectable(ComponentContext context, MultipartFormParam param, Type type) {
            // The declared parameter type is ignored and a single FilePart is always built, while
            // Atlassian's REST plug-in also fills Collection<FilePart> parameters with every part
            // of that name.
            return () -> {
                try {
                    Part part = REQUEST.get().getPart(param.value());
                    return part == null ? null : new FilePart() {
                        @Override
                        public InputStream getInputStream() throws IOException {
                            return part.getInputStream();
                        }

                        @Override
                        public String getName() {
                            return part.getSubmittedFileName();
                        }
                    };
                } catch (IOException | ServletException e) {
                    throw new IllegalStateException(e);
                }
            };
        }
    }
}
