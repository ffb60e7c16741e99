// Stand-in for dmzultra's combat-school cue: what happened (kind, key) and whether it is locked.
package com.dmzultra.r3.combat.school;

public record SchoolCue(SchoolStep.Kind kind, String key, boolean locked) {
    public static SchoolCue of(SchoolStep.Kind kind, String key, boolean locked) { return new SchoolCue(kind, key, locked); }
}
