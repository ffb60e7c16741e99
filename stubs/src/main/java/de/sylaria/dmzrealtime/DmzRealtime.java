// Stand-in for the dmzrealtime mod class: registers the operator command "/dragonball cooldown reset <earth|namek|super>",
// which clears that set's cooldown for every player.
package de.sylaria.dmzrealtime;

import de.sylaria.dmzrealtime.core.BallSet;
import de.sylaria.dmzrealtime.core.CooldownData;

import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.fml.common.Mod;

@Mod("dmzrealtime")
public final class DmzRealtime {
    public DmzRealtime() {
        MinecraftForge.EVENT_BUS.addListener(DmzRealtime::commands);
    }

    private static void commands(RegisterCommandsEvent event) {
        var reset = Commands.m_82127_("reset");
        for (BallSet set : BallSet.values()) {
            reset.then(Commands.m_82127_(set.id()).executes(c -> {
                CooldownData.get(c.getSource().m_81377_()).reset(set);
                c.getSource().m_288197_(() -> Component.m_237113_("Reset " + set.id() + " dragon ball cooldowns"), true);
                return 1;
            }));
        }
        event.getDispatcher().register(Commands.m_82127_("dragonball").requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("cooldown").then(reset)));
    }
}
