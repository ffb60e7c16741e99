// Stand-in for Minecraft's CriterionProgress (SRG names): whether (and when) one criterion was met.
package net.minecraft.advancements;

import java.util.Date;

public class CriterionProgress {
    private Date obtained;

    /** isDone */
    public boolean m_12911_() { return obtained != null; }
    /** grant */
    public void m_12913_() { obtained = new Date(); }
    /** revoke */
    public void m_12914_() { obtained = null; }
    /** getObtained */
    public Date m_12917_() { return obtained; }
}
