/* Stand-in for the platform's write-back event before a source row is closed (no members called). */
package kd.bos.entity.botp.plugin.args;

public class BeforeCloseRowEventArgs {
}
