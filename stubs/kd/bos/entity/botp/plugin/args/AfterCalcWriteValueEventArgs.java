/* Stand-in for the platform's write-back event after the value to write is calculated (no members called). */
package kd.bos.entity.botp.plugin.args;

public class AfterCalcWriteValueEventArgs {
}
