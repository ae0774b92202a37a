/* Stand-in for the platform's conversion event after the fields are mapped (no members called). */
package kd.bos.entity.botp.plugin.args;

public class AfterFieldMappingEventArgs {
}
