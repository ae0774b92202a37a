/* Replacement for the tax platform's red-confirm list request: who asks (tax number, role), the seller, the
 * bill number, the entry-date window and the page. */
package kd.imc.bdm.lqpt.model.request.base.redconfirmdownload;

import java.util.Date;

/**
 * Pages count from 1 with ten bills each unless set; the tax number, role and seller name can be
 * set but not read back.
 */
public class RedConfirmDownloadHeadRequest {

    private String nsrsbh;
    private String yhjslx;
    private String xsfmc;
    private String xsfnsrsbh;
    private String hzfpxxqrdbh;
    private int pageNumber = 1;
    private int pageSize = 10;
    private Date lrrqq;
    private Date lrrqz;

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public void setYhjslx(String yhjslx) {
        this.yhjslx = yhjslx;
    }

    public void setXsfmc(String xsfmc) {
        this.xsfmc = xsfmc;
    }

    public String getXsfnsrsbh() {
        return xsfnsrsbh;
    }

    public void setXsfnsrsbh(String xsfnsrsbh) {
        this.xsfnsrsbh = xsfnsrsbh;
    }

    public String getHzfpxxqrdbh() {
        return hzfpxxqrdbh;
    }

    public void setHzfpxxqrdbh(String hzfpxxqrdbh) {
        this.hzfpxxqrdbh = hzfpxxqrdbh;
    }

    public int getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public Date getLrrqq() {
        return lrrqq;
    }

    public void setLrrqq(Date lrrqq) {
        this.lrrqq = lrrqq;
    }

    public Date getLrrqz() {
        return lrrqz;
    }

    public void setLrrqz(Date lrrqz) {
        this.lrrqz = lrrqz;
    }
}
