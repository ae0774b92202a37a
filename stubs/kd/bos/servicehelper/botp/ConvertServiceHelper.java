/* Stand-in for the platform's conversion service: pushes source bills to target bills by the rule in
 * the source's metadata (kd.bos.standin.Botp). */
package kd.bos.servicehelper.botp;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.standin.Botp;

public class ConvertServiceHelper {

    public static ConvertOperationResult push(PushArgs pushArgs) {
        return Botp.push(pushArgs);
    }
}
