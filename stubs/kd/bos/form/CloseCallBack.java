/* Stand-in for the platform's close callback: which plug-in hears a child form close, and for what. */
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class CloseCallBack {

    private final Object plugin;
    private final String actionId;

    public CloseCallBack(IFormPlugin plugin, String actionId) {
        this.plugin = plugin;
        this.actionId = actionId;
    }

    public CloseCallBack(String className, String actionId) {
        this.plugin = className;
        this.actionId = actionId;
    }

    public Object getPlugin() {
        return plugin;
    }

    public String getActionId() {
        return actionId;
    }
}
