/* Stand-in for the platform's write-back event after the excess check (no members called). */
package kd.bos.entity.botp.plugin.args;

public class AfterExcessCheckEventArgs {
}
