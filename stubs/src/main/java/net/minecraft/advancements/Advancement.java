// Stand-in for Minecraft's Advancement (SRG names): an id with named criteria (all required).
package net.minecraft.advancements;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;

public class Advancement {
    private final ResourceLocation id;
    private final Map<String, Criterion> criteria;

    public Advancement(ResourceLocation id, Map<String, Criterion> criteria) {
        this.id = id;
        this.criteria = Collections.unmodifiableMap(new LinkedHashMap<>(criteria));
    }

    /** getId */
    public ResourceLocation m_138327_() { return id; }
    /** getCriteria */
    public Map<String, Criterion> m_138325_() { return criteria; }
    @Override public String toString() { return "Advancement[" + id + "]"; }
}
