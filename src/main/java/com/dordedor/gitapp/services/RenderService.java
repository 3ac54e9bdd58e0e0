/*
 * Renders templates to a string through the platform template renderer and adds the relative base
 * URL to every context. Callers get the rendered page, or an empty string after an I/O failure has
 * been reported.
 */
package com.dordedor.gitapp.services;

import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.JiraImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.UrlMode;
import com.atlassian.templaterenderer.TemplateRenderer;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Named
public class RenderService {

   private final Logger log = LoggerFactory.getLogger(RenderService.class);

   @JiraImport
   private final TemplateRenderer templateRenderer;

   @ComponentImport("com.atlassian.sal.api.ApplicationProperties")
   private ApplicationProperties applicationProperties;

   @Inject
   public RenderService(TemplateRenderer templateRenderer, ApplicationProperties applicationProperties) {
      this.templateRenderer = templateRenderer;
      this.applicationProperties = applicationProperties;
   }

   public String renderPage(String path, Map<String, Object> contextMap) {
      try {
         StringWriter writer = new StringWriter();
         // This writes into the caller's map, so the map must be mutable and any existing baseUrl
         // entry is replaced. A null map throws NullPointerException here.
         contextMap.put("baseUrl", applicationProperties.getBaseUrl(UrlMode.RELATIVE));
         templateRenderer.render(path, contextMap, writer);
         return writer.toString();
      } catch (IOException e) {
         SentrySender.sendErrors(e);
         log.warn("Rendering exception");
         return "";
      }
   }
}
