/* Stand-in for the platform's write-back event after the amounts are added to the source row (no members called). */
package kd.bos.entity.botp.plugin.args;

public class AfterCommitAmountEventArgs {
}
