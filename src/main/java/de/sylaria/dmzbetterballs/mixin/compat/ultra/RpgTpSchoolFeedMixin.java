/*
 * Replaces the SchoolRun.feed call inside the cue methods of SchoolService and OriginService.
 * UltraEventTpCredit.feed receives the run, the cue and the timestamp, and its result is the
 * outcome the service goes on to use.
 */
package de.sylaria.dmzbetterballs.mixin.compat.ultra;

import com.dmzultra.r3.combat.school.SchoolCue;
import com.dmzultra.r3.combat.school.SchoolRun;

import de.sylaria.dmzbetterballs.custom.UltraEventTpCredit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Both services feed cues to their run inside {@code cue}. */
@Mixin(targets = {"com.dmzultra.r3.combat.school.SchoolService", "com.dmzultra.origins.OriginService"}, remap = false)
public abstract class RpgTpSchoolFeedMixin {

    /** Routes the run's feed call through {@link UltraEventTpCredit}. */
    @Redirect(method = "cue", require = 1, allow = 1,
            at = @At(value = "INVOKE",
                    target = "Lcom/dmzultra/r3/combat/school/SchoolRun;feed(Lcom/dmzultra/r3/combat/school/SchoolCue;J)Lcom/dmzultra/r3/combat/school/SchoolRun$Outcome;"))
    private static SchoolRun.Outcome bdb$school(SchoolRun run, SchoolCue cue, long now) {
        // The run's own feed runs only if UltraEventTpCredit.feed calls it, and each service's cue
        // must hold exactly one feed call for the mixin to apply.
        return UltraEventTpCredit.feed(run, cue, now);
    }
}
