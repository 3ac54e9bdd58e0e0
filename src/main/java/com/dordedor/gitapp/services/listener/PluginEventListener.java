/*
 * Links this plugin's lifecycle events from the host's event publisher to scheduler and log
 * housekeeping. The component registers itself once its properties are set and unregisters on
 * destroy, so its handlers only fire between the two. Enable and upgrade events for other plugins
 * are ignored. For this plugin both events re-resolve scheduler behaviour against the license, and
 * an upgrade also clears all stored logs.
 */
package com.dordedor.gitapp.services.listener;

import com.dordedor.gitapp.services.gitservice.RepositoryService;
import com.dordedor.gitapp.services.scheduler.SchedulersLocker;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.event.events.PluginUpgradingEvent;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class PluginEventListener implements InitializingBean, DisposableBean {

    @ComponentImport
    private final EventPublisher eventPublisher;
    private RepositoryService repositoryService;
    private SchedulersLocker schedulersLocker;

    private static final Logger log = LoggerFactory.getLogger(PluginEventListener.class);
    /**
     * Must equal the key carried by this plugin's events, or neither handler acts; the license
     * listener holds its own copy of the same value.
     */
    private static final String THIS_PLUGIN_KEY = "com.dordedor.gitapp.jira-git-integration";

    @Inject
    public PluginEventListener(
            final EventPublisher eventPublisher,
            final RepositoryService repositoryService,
            final SchedulersLocker schedulersLocker) {
        this.eventPublisher = eventPublisher;
        this.repositoryService = repositoryService;
        this.schedulersLocker = schedulersLocker;
    }

    /**
     * Called when the plugin has been enabled.
     *
     * @throws Exception
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // register ourselves with the EventPublisher
        eventPublisher.register(this);
    }

    /**
     * Called when the plugin is being disabled or removed.
     *
     * @throws Exception
     */
    @Override
    public void destroy() throws Exception {
        // unregister ourselves with the EventPublisher
        eventPublisher.unregister(this);
    }

    @EventListener
    public void listenForPluginEnabledEvent(PluginEnabledEvent pluginEnabledEvent) {
        String enabledPluginKey = pluginEnabledEvent.getPlugin().getKey();
        // The key is compared with equals against the constant, so enabling any other plugin does
        // nothing here.
        if (enabledPluginKey.equals(THIS_PLUGIN_KEY)) {
            schedulersLocker.schedulersBehaviourResolveWithLicenseCheck();
        }
    }

    @EventListener
    public void listenForPluginUpgradeEvent(PluginUpgradingEvent pluginUpgradingEvent) {
        String pluginKey = pluginUpgradingEvent.getPlugin().getKey();
        if (pluginKey.equals(THIS_PLUGIN_KEY)) {
            // On upgrade the scheduler state is resolved first, and then all logs are cleared
            // through the repository service.
            schedulersLocker.schedulersBehaviourResolveWithLicenseCheck();
            repositoryService.clearAllLogs();
        }
    }
}
