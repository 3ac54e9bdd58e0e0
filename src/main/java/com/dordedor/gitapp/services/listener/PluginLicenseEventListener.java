/*
 * Reacts to license events from the plugin manager's license event registry by re-resolving
 * scheduler behaviour against the current license. The component registers itself once its
 * properties are set and unregisters on destroy, so events are only received between the two.
 * Change, check and removal events all lead to the same schedulersBehaviourResolveWithLicenseCheck
 * call. Each one acts only when the event names this plugin's key, and events for other plugins
 * are ignored.
 */
package com.dordedor.gitapp.services.listener;

import com.dordedor.gitapp.services.scheduler.SchedulersLocker;
import com.atlassian.event.api.EventListener;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.upm.api.license.PluginLicenseEventRegistry;
import com.atlassian.upm.api.license.event.PluginLicenseChangeEvent;
import com.atlassian.upm.api.license.event.PluginLicenseCheckEvent;
import com.atlassian.upm.api.license.event.PluginLicenseRemovedEvent;

import javax.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class PluginLicenseEventListener implements InitializingBean, DisposableBean {

    @ComponentImport
    private final PluginLicenseEventRegistry pluginLicenseEventRegistry;
    private final SchedulersLocker schedulersLocker;

    private static final Logger log = LoggerFactory.getLogger(PluginLicenseEventListener.class);
    /**
     * Must match the key that this plugin's license events report, and also the copy in the
     * lifecycle listener; if it does not match, all three handlers stop acting without any error.
     */
    private static final String THIS_PLUGIN_KEY = "com.dordedor.gitapp.jira-git-integration";


    @Inject
    public PluginLicenseEventListener(
            final PluginLicenseEventRegistry pluginLicenseEventRegistry,
            final SchedulersLocker schedulersLocker) {
        this.pluginLicenseEventRegistry = pluginLicenseEventRegistry;
        this.schedulersLocker = schedulersLocker;
    }

    /**
     * Called when the plugin has been enabled.
     *
     * @throws Exception
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        // register ourselves with the license event registry
        pluginLicenseEventRegistry.register(this);
    }

    /**
     * Called when the plugin is being disabled or removed.
     *
     * @throws Exception
     */
    @Override
    public void destroy() throws Exception {
        // unregister ourselves with the license event registry
        pluginLicenseEventRegistry.unregister(this);
    }

    @EventListener
    public void listenForPluginLicenseChangeEvent(PluginLicenseChangeEvent pluginLicenseChangeEvent) {
        // Each handler leaves the decision to SchedulersLocker: the event type only triggers a
        // re-check and does not choose an outcome.
        if (pluginLicenseChangeEvent.getPluginKey().equals(THIS_PLUGIN_KEY)) {
            schedulersLocker.schedulersBehaviourResolveWithLicenseCheck();
        }
    }

    @EventListener
    public void listenForPluginLicenseCheckedEvent(PluginLicenseCheckEvent pluginLicenseCheckEvent) {
        if (pluginLicenseCheckEvent.getPluginKey().equals(THIS_PLUGIN_KEY)) {
            schedulersLocker.schedulersBehaviourResolveWithLicenseCheck();
        }
    }

    @EventListener
    public void listenForPluginLicenseRemovedEvent(PluginLicenseRemovedEvent pluginLicenseRemovedEvent) {
        // Removal triggers the same re-check as change and check events; this listener passes no
        // license state of its own.
        if (pluginLicenseRemovedEvent.getPluginKey().equals(THIS_PLUGIN_KEY)) {
            schedulersLocker.schedulersBehaviourResolveWithLicenseCheck();
        }
    }
}
