/*
 * Holds one r_2 value and, when c runs with an e_2 client and an f_2 object, hands the value to
 * the client's service through W and then calls c(null) on the f_2.
 */
package d0;

import a0.i_2;

import b0.r_2;

import q0.f_2;

/** Envia os dados guardados ao serviço de telemetria e conclui a tarefa. */
public final class b_2
implements i_2 {
    public final r_2 a;

    public b_2(r_2 data) {
        this.a = data;
    }

    @Override
    public final void c(Object clientObject, Object sourceObject) {
        r_2 data = this.a;
        e_2 client = (e_2)clientObject;
        f_2 source = (f_2)sourceObject;
        int n = d_2.n;
        a_2 service = (a_2)client.C();
        service.W(data);
        // Runs only after W returns, so if W throws, the f_2 is never completed.
        source.c(null);
    }
}
