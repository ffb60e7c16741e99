// Stand-in for dmzultra's combat-school trial step: a cue kind and key to be met.
package com.dmzultra.r3.combat.school;

public record SchoolStep(Kind kind, String key) {
    public enum Kind { MOMENT, STRIKE }
}
