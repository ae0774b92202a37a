/*
 * Declares a list plugin for the front-system configuration that adds only a logger.
 */
package kd.imc.sim.formplugin.billcenter;

import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class SimFrontSystemCfgListPlugin extends AbstractListPlugin {
	
	private static Log logger = LogFactory.getLog(SimFrontSystemCfgListPlugin.class);
}
