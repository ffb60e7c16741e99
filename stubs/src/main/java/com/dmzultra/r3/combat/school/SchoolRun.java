// Stand-in for dmzultra's combat-school run: progress through one trial's steps.
package com.dmzultra.r3.combat.school;

public final class SchoolRun {
    /** Ticks a step must wait after the previous one. */
    static final long SPACING = 20L;

    public enum Outcome { IGNORED, ADVANCED, PASSED }

    public final SchoolTrial trial;
    private int next;
    private long lastAt;
    private long touchedAt;

    public SchoolRun(SchoolTrial trial, long touchedAt) {
        this.trial = trial;
        this.touchedAt = touchedAt;
    }

    public int next() { return next; }
    public long lastAt() { return lastAt; }
    public long touchedAt() { return touchedAt; }

    /**
     * A cue matching the current step touches the run; it advances it when the spacing since the
     * previous step has passed.
     * Locked or other cues are ignored without change.
     */
    public Outcome feed(SchoolCue cue, long now) {
        if (cue.locked() || next >= trial.steps().size()) return Outcome.IGNORED;
        SchoolStep step = trial.steps().get(next);
        if (step.kind() != cue.kind() || !step.key().equals(cue.key())) return Outcome.IGNORED;
        touchedAt = Math.max(touchedAt, now);
        if (next > 0 && now - lastAt < SPACING) return Outcome.IGNORED;
        next++;
        lastAt = now;
        return next == trial.steps().size() ? Outcome.PASSED : Outcome.ADVANCED;
    }
}
