/*
 * Stand-in for the platform's Algo engine, written from the project's calls: join(other, type)
 * then on(leftField, rightField) ... select(leftFields, rightFields) and finish(). Keys match by
 * value (12.50 = 12.5); a null key matches nothing. LEFT keeps every left row in order, each
 * followed by its matches in right order (nulls when none); RIGHT keeps every right row in order,
 * with its matches in left order (nulls when none).
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {
    private final DataSet left;
    private final DataSet right;
    private final JoinType type;
    private final List<String> leftKeys = new ArrayList<>();
    private final List<String> rightKeys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, JoinType type) {
        this.left = left;
        this.right = right;
        this.type = type;
        this.leftFields = left.columns();
        this.rightFields = right.columns();
    }

    public JoinDataSet on(String leftField, String rightField) {
        leftKeys.add(leftField);
        rightKeys.add(rightField);
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields.clone();
        this.rightFields = rightFields.clone();
        return this;
    }

    public DataSet finish() {
        Expr.Item[] leftItems = Expr.items(leftFields, left.index());
        Expr.Item[] rightItems = Expr.items(rightFields, right.index());
        boolean rightDriven = type == JoinType.RIGHT;
        DataSet drive = rightDriven ? right : left;
        DataSet probe = rightDriven ? left : right;
        Expr.Ev[] driveKeys = keys(rightDriven ? rightKeys : leftKeys, drive);
        Expr.Ev[] probeKeys = keys(rightDriven ? leftKeys : rightKeys, probe);
        Map<List<Object>, List<Object[]>> probeRows = new HashMap<>();
        for (Object[] row : probe.rows()) {
            List<Object> key = Expr.key(probeKeys, row, false);
            if (key != null) {
                probeRows.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] row : drive.rows()) {
            List<Object> key = Expr.key(driveKeys, row, false);
            List<Object[]> matches = key == null ? Collections.emptyList() : probeRows.getOrDefault(key, Collections.emptyList());
            if (matches.isEmpty()) {
                matches = Collections.singletonList(null);
            }
            for (Object[] match : matches) {
                Object[] l = rightDriven ? match : row;
                Object[] r = rightDriven ? row : match;
                Object[] o = new Object[leftItems.length + rightItems.length];
                System.arraycopy(Expr.evalAll(leftItems, l), 0, o, 0, leftItems.length);
                System.arraycopy(Expr.evalAll(rightItems, r), 0, o, leftItems.length, rightItems.length);
                out.add(o);
            }
        }
        String[] columns = new String[leftItems.length + rightItems.length];
        System.arraycopy(Expr.names(leftItems), 0, columns, 0, leftItems.length);
        System.arraycopy(Expr.names(rightItems), 0, columns, leftItems.length, rightItems.length);
        return new DataSet(columns, out);
    }

    private static Expr.Ev[] keys(List<String> fields, DataSet dataSet) {
        Expr.Ev[] evs = new Expr.Ev[fields.size()];
        for (int i = 0; i < evs.length; i++) {
            evs[i] = Expr.compile(fields.get(i), dataSet.index());
        }
        return evs;
    }
}
