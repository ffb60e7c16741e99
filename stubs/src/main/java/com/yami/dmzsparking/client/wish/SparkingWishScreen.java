// Stand-in for DMZ Sparking's wish screen: a DragonMineZ WishesScreen with Sparking's own rows (toggle buttons) and a
// "Grant (n/max)" button; send() hands the selection to the server as one GrantWishC2S.
package com.yami.dmzsparking.client.wish;

import com.dragonminez.client.gui.WishesScreen;
import com.dragonminez.common.network.C2S.GrantWishC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.WishManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class SparkingWishScreen extends WishesScreen {
    private final int entityId;
    private final int count;
    private final List<Wish> wishes;
    private final List<Integer> selected = new ArrayList<>();

    public SparkingWishScreen(int entityId, String dragonType, int count) {
        super(entityId, dragonType, count);
        this.entityId = entityId;
        this.count = Math.max(1, count);
        this.wishes = List.copyOf(WishManager.getClientWishes(dragonType));
    }

    @Override
    protected void m_7856_() {
        int width = 260, x = (f_96543_ - width) / 2, y = 30;
        for (int i = 0; i < wishes.size(); i++) {
            int index = i;
            String name = Component.m_237115_(wishes.get(i).getName()).getString();
            m_142416_(Button.m_253074_(Component.m_237113_((selected.contains(index) ? "[x] " : "[ ] ") + name), b -> toggle(index))
                    .m_252987_(x, y, width, 20).m_253136_());
            y += 22;
        }
        m_142416_(Button.m_253074_(Component.m_237113_("Grant (" + selected.size() + "/" + count + ")"), b -> send())
                .m_252987_(x, y + 6, width, 20).m_253136_());
    }

    private void toggle(int index) {
        if (selected.contains(index)) selected.remove(Integer.valueOf(index));
        else if (selected.size() < count) selected.add(index);
        m_232761_();
    }

    /** Sends the selection (nothing without one) and closes the screen. */
    public void send() {
        if (selected.isEmpty()) return;
        List<List<UUID>> targets = new ArrayList<>();
        for (int i = 0; i < selected.size(); i++) targets.add(List.of());
        NetworkHandler.sendToServer(new GrantWishC2S(entityId, List.copyOf(selected), targets));
        m_7379_();
    }
}
