/*
 * Stand-in for the Play services client library: the source of a task, which a call completes once
 * with its result.
 */
package q0;

public class f_2 {
    private boolean concluida;
    private Object resultado;

    public void c(Object result) {
        if (concluida) {
            throw new IllegalStateException("tarefa já concluída");
        }
        resultado = result;
        concluida = true;
    }

    // The result; the task must be complete.
    public Object a() {
        if (!concluida) {
            throw new IllegalStateException("tarefa não concluída");
        }
        return resultado;
    }
}
