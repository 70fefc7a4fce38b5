package com.peldefen.synccursecraft.staging;

/**
 * One operation of the staging plan.
 *
 * <ul>
 *   <li>{@linkplain Kind#INSTALL INSTALL} — move {@code stagedName} (a file in the staging
 *       directory, beside the plan) over {@code targetName} inside {@code mods/}.</li>
 *   <li>{@linkplain Kind#REMOVE REMOVE} — delete {@code targetName} from {@code mods/}.</li>
 * </ul>
 */
public record PlanOp(PlanOp.Kind kind, String stagedName, String targetName) {

    public enum Kind { INSTALL, REMOVE }

    public static PlanOp install(String stagedName, String targetName) {
        return new PlanOp(Kind.INSTALL, stagedName, targetName);
    }

    public static PlanOp remove(String targetName) {
        // A REMOVE op has no staged file. The empty name is never written out, because StagingPlan
        // writes only targetName for REMOVE.
        return new PlanOp(Kind.REMOVE, "", targetName);
    }
}
