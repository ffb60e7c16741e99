// Stand-in for Minecraft's AdvancementProgress (SRG names): a player's per-criterion progress on an advancement.
package net.minecraft.advancements;

import java.util.LinkedHashMap;
import java.util.Map;

/** Done when every criterion is met. Host: new AdvancementProgress(advancement), then grant/revoke by name. */
public class AdvancementProgress {
    private final Map<String, CriterionProgress> criteria = new LinkedHashMap<>();

    public AdvancementProgress(Advancement advancement) {
        for (String name : advancement.m_138325_().keySet()) criteria.put(name, new CriterionProgress());
    }

    /** isDone */
    public boolean m_8193_() {
        if (criteria.isEmpty()) return false;
        for (CriterionProgress p : criteria.values()) if (!p.m_12911_()) return false;
        return true;
    }

    /** getCriterion: null for an unknown name. */
    public CriterionProgress m_8214_(String name) { return criteria.get(name); }

    /** grantProgress */
    public boolean m_8196_(String name) {
        CriterionProgress p = criteria.get(name);
        if (p == null || p.m_12911_()) return false;
        p.m_12913_();
        return true;
    }

    /** revokeProgress */
    public boolean m_8209_(String name) {
        CriterionProgress p = criteria.get(name);
        if (p == null || !p.m_12911_()) return false;
        p.m_12914_();
        return true;
    }
}
