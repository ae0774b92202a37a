/* Replacement for a red-confirm bill head the tax platform lists: number, seller tax number, entry date, and
 * the red invoice number and issue date once issued. */
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

import java.util.Date;

public class RedConfirmDownloadHeadItem {

    private final String hzfpxxqrdbh;
    private final String xsfnsrsbh;
    private final Date lrrq;
    private final String hzfphm;
    private final String hzkprq;

    public RedConfirmDownloadHeadItem(String hzfpxxqrdbh, String xsfnsrsbh, Date lrrq, String hzfphm, String hzkprq) {
        this.hzfpxxqrdbh = hzfpxxqrdbh;
        this.xsfnsrsbh = xsfnsrsbh;
        this.lrrq = lrrq;
        this.hzfphm = hzfphm;
        this.hzkprq = hzkprq;
    }

    public String getHzfpxxqrdbh() {
        return hzfpxxqrdbh;
    }

    public String getXsfnsrsbh() {
        return xsfnsrsbh;
    }

    public Date getLrrq() {
        return lrrq;
    }

    public String getHzfphm() {
        return hzfphm;
    }

    public String getHzkprq() {
        return hzkprq;
    }
}
