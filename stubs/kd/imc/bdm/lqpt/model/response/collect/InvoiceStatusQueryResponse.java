/* Replacement for the tax platform's invoice status answer: the issue time, null when it knows no such invoice. */
package kd.imc.bdm.lqpt.model.response.collect;

import java.util.Date;

import kd.imc.bdm.lqpt.model.response.LqptResponse;

public class InvoiceStatusQueryResponse extends LqptResponse {

    private final Date kprq;

    public InvoiceStatusQueryResponse(String errcode, String description, Date kprq) {
        super(errcode, description);
        this.kprq = kprq;
    }

    public Date getKprq() {
        return kprq;
    }
}
