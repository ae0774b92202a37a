/* Replacement for the outside print-template service: the templates a run registers per entity, every
 * one permitted to every user. */
package kd.bos.template.orgctrl.service;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PrintTemplateServiceFactory {

    private static final PrintTemplateService SERVICE = new PrintTemplateService();

    public static PrintTemplateService getService() {
        return SERVICE;
    }

    public static class PrintTemplateService {

        private final Map<String, Map<String, String>> templates = new ConcurrentHashMap<>();

        /** Stand-in only: registers a template (id and name) of an entity. */
        public void register(String entity, String tplId, String name) {
            templates.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(tplId, name);
        }

        /** Stand-in only: whether a template is registered. */
        public boolean exists(String tplId) {
            return templates.values().stream().anyMatch(t -> t.containsKey(tplId));
        }

        /** Stand-in only: drops every template. */
        public void clear() {
            templates.clear();
        }

        public Map<String, String> getUserPermPrintTemplateMap(String entity, String appId) {
            return new LinkedHashMap<>(templates.getOrDefault(entity, Collections.emptyMap()));
        }
    }
}
