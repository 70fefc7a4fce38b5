package com.peldefen.synccursecraft.staging;

import com.peldefen.synccursecraft.util.SafeNames;

import java.util.ArrayList;
import java.util.List;

/**
 * Serializes the sync plan into the tab-separated {@code plan.txt}:
 *
 * <pre>
 *   INSTALL&lt;TAB&gt;staged-file.jar&lt;TAB&gt;target-file.jar
 *   REMOVE&lt;TAB&gt;old-file.jar
 * </pre>
 *
 * When reading, names are validated with {@link SafeNames}: an op with an unsafe name is dropped.
 */
public final class StagingPlan {

    static final String HEADER = "# SyncCurseCraft staging plan v1";

    private StagingPlan() {}

    public static String write(List<PlanOp> ops) {
        // The header starts with '#', so read skips it like any other comment line.
        StringBuilder out = new StringBuilder(HEADER).append('\n');
        for (PlanOp op : ops) {
            switch (op.kind()) {
                case INSTALL -> out.append("INSTALL\t").append(op.stagedName()).append('\t').append(op.targetName()).append('\n');
                case REMOVE -> out.append("REMOVE\t").append(op.targetName()).append('\n');
                default -> {}
            }
        }
        return out.toString();
    }

    /** Parses a plan, silently dropping any op whose names fail {@link SafeNames}. */
    public static List<PlanOp> read(String content) {
        List<PlanOp> ops = new ArrayList<>();
        if (content == null) return ops;
        // Splitting on \n and then stripping each line means files with CRLF line endings parse
        // the same way.
        for (String rawLine : content.split("\n")) {
            String line = rawLine.strip();
            if (line.isEmpty() || line.charAt(0) == '#') continue;
            // INSTALL needs exactly three fields and REMOVE exactly two. Any other count, an
            // unknown kind or an unsafe name drops that line.
            String[] parts = line.split("\t");
            if (parts.length == 3 && parts[0].equals("INSTALL")
                    && SafeNames.isSafeJarName(parts[1]) && SafeNames.isSafeJarName(parts[2])) {
                ops.add(PlanOp.install(parts[1], parts[2]));
            } else if (parts.length == 2 && parts[0].equals("REMOVE") && SafeNames.isSafeJarName(parts[1])) {
                ops.add(PlanOp.remove(parts[1]));
            }
        }
        return ops;
    }
}
