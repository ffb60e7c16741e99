// Stand-in for DragonMineZ's CommandWish: runs its commands as the server, for the player (%player% is the name).
package com.dragonminez.common.wish.wishes;

import com.dragonminez.common.wish.Wish;

import net.minecraft.server.level.ServerPlayer;

import org.slf4j.LoggerFactory;

public class CommandWish extends Wish {
    private final String[] commands;

    public CommandWish(String name, String description, String... commands) {
        super("command", name, description);
        this.commands = commands.clone();
    }

    public String[] getCommands() { return commands.clone(); }

    /** A failing command is logged; the others still run. */
    @Override
    public void grant(ServerPlayer player) {
        for (String command : commands) {
            String line = command.replace("%player%", player.m_7755_().getString());
            if (line.startsWith("/")) line = line.substring(1);
            try {
                player.f_8924_.m_129892_().m_82094_().execute(line, player.f_8924_.m_129893_().m_81329_(player).m_81325_(4));
            } catch (Exception error) {
                LoggerFactory.getLogger("DragonMineZ").warn("Wish command failed: {}", line, error);
            }
        }
    }
}
