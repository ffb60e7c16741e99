// Stand-in for dmzultra's dragon wish screen: a board of wish rows for a DragonMineZ dragon; picks are sent as GrantWishC2S.
// It takes the place of DragonMineZ's plain wish screen as that opens (after DMZ Sparking, which takes it first).
package com.dmzultra.wishes.client;

import com.dragonminez.client.gui.WishesScreen;
import com.dragonminez.common.network.C2S.GrantWishC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.WishManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.TickEvent;

public final class DragonWishScreen extends Screen {
    private final int entity;
    private final int count;
    private final List<Row> rows = new ArrayList<>();
    private final List<Integer> picked = new ArrayList<>();

    private record Row(int index, String name) {}

    public DragonWishScreen(int entity, int count) {
        super(Component.m_237115_("screen.dmzultra.wishes.title"));
        this.entity = entity;
        this.count = count;
    }

    /** ClientTickEvent START: a plain DragonMineZ wish screen that has just opened becomes this screen, with its catalog as the board. */
    public static void replace(TickEvent.ClientTickEvent event) {
        Minecraft client = Minecraft.m_91087_();
        if (event.phase != TickEvent.Phase.START || client.f_91080_ == null || client.f_91080_.getClass() != WishesScreen.class) return;
        WishesScreen plain = (WishesScreen) client.f_91080_;
        DragonWishScreen screen = new DragonWishScreen(plain.getEntityId(), plain.getMaxWishesToSelect());
        CompoundTag board = new CompoundTag();
        board.m_128405_("Entity", plain.getEntityId());
        ListTag wishes = new ListTag();
        List<Wish> catalog = WishManager.getClientWishes(plain.getDragonType());
        for (int i = 0; i < catalog.size(); i++) {
            CompoundTag row = new CompoundTag();
            row.m_128405_("I", i);
            row.m_128359_("Name", catalog.get(i).getName());
            wishes.add(row);
        }
        board.m_128365_("Wishes", wishes);
        screen.board(board);
        client.m_91152_(screen);
    }

    /** Shows the board {Entity, Wishes:[{I, Name}]} when it is for this screen's dragon. */
    public void board(CompoundTag board) {
        if (board.m_128451_("Entity") == entity) {
            rows.clear();
            picked.clear();
            ListTag wishes = board.m_128437_("Wishes", 10);
            for (int i = 0; i < wishes.size(); i++) {
                CompoundTag row = wishes.m_128728_(i);
                rows.add(new Row(row.m_128451_("I"), row.m_128461_("Name")));
            }
            if (f_96541_ != null) m_232761_();
        }
    }

    @Override
    protected void m_7856_() {
        int y = 25;
        int width = Math.min(280, f_96543_ - 12);
        int x = (f_96543_ - width) / 2;
        for (Row row : rows) {
            m_142416_(Button.m_253074_(Component.m_237115_(row.name()), button -> pick(row.index())).m_252987_(x, y, width, 20).m_253136_());
            y += 24;
        }
    }

    private void pick(int index) {
        if (picked.size() >= count || picked.contains(index)) return;
        picked.add(index);
        if (picked.size() == Math.min(count, rows.size())) grant();
    }

    /** Sends the picked board indices for this dragon and closes the screen. */
    private void grant() {
        List<List<UUID>> targets = new ArrayList<>();
        for (int i = 0; i < picked.size(); i++) targets.add(List.of());
        NetworkHandler.sendToServer(new GrantWishC2S(entity, List.copyOf(picked), List.copyOf(targets)));
        if (f_96541_ != null) f_96541_.m_91152_(null);
    }
}
