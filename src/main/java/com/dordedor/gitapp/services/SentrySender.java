/*
 * Logs a throwable as a warning. When the global plugin setting ACTIVATE_LOGS_SEND reads as true,
 * it also sends the throwable to Sentry as an error event with the Jira build info attached. The
 * Sentry client is initialized by AuthFilter's post-construct hook.
 */
package com.dordedor.gitapp.services;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.util.BuildUtilsInfo;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import io.sentry.Sentry;
import io.sentry.event.Event;
import io.sentry.event.EventBuilder;
import io.sentry.event.interfaces.ExceptionInterface;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SentrySender {

    private static final Logger log = LoggerFactory.getLogger(SentrySender.class);

    public static void sendErrors(Throwable e) {
        PluginSettingsFactory pluginSettingsFactory = ComponentAccessor.getOSGiComponentInstanceOfType(PluginSettingsFactory.class);
        BuildUtilsInfo buildUtilsInfo = ComponentAccessor.getOSGiComponentInstanceOfType(BuildUtilsInfo.class);
        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        // The stored value is converted to text and passed to parseBoolean, so only "true" in any
        // letter case turns sending on; a missing setting or any other value leaves it off.
        Object activateLogsSetting = pluginSettings.get("ACTIVATE_LOGS_SEND");
        boolean isActive = false;
        if(Objects.nonNull(activateLogsSetting)){
            isActive = Boolean.parseBoolean(String.valueOf(activateLogsSetting));
        }
        // Logging happens whether or not sending is enabled.
        log.warn(e.getMessage(), e);
        if (isActive){
            Event event = new EventBuilder()
                    .withMessage(e.getMessage())
                    .withLevel(Event.Level.ERROR)
                    .withSentryInterface(new ExceptionInterface(e))
                    .withExtra("Jira Info", buildUtilsInfo)
                    .build();
            Sentry.capture(event);
        }
    }
}
