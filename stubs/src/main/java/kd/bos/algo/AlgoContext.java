/*
 * Stand-in for the platform's Algo engine, written from the project's calls: the DataSets created
 * on this thread while the context is open are released when it closes; reading one afterwards
 * fails. Contexts nest.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class AlgoContext implements AutoCloseable {
    private static final ThreadLocal<AlgoContext> CURRENT = new ThreadLocal<>();
    private final AlgoContext parent = CURRENT.get();
    private final List<DataSet> dataSets = new ArrayList<>();
    private boolean closed;

    AlgoContext() {
        CURRENT.set(this);
    }

    static void register(DataSet dataSet) {
        AlgoContext context = CURRENT.get();
        if (context != null) {
            context.dataSets.add(dataSet);
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        dataSets.forEach(DataSet::release);
        dataSets.clear();
        if (CURRENT.get() == this) {
            if (parent == null) {
                CURRENT.remove();
            } else {
                CURRENT.set(parent);
            }
        }
    }
}
