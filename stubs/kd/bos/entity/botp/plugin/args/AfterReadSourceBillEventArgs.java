/* Stand-in for the platform's write-back event after the source bills are read (no members called). */
package kd.bos.entity.botp.plugin.args;

public class AfterReadSourceBillEventArgs {
}
