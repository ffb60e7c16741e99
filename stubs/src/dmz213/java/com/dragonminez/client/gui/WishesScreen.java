// Stand-in for DragonMineZ 2.1.3's WishesScreen: a dragon type's wish rows as toggle buttons plus a confirm button that sends GrantWishC2S.
package com.dragonminez.client.gui;

import com.dragonminez.common.network.C2S.GrantWishC2S;
import com.dragonminez.common.network.NetworkHandler;
import com.dragonminez.common.wish.Wish;
import com.dragonminez.common.wish.WishManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class WishesScreen extends Screen {
    private final String dragonType;
    private final int maxWishesToSelect;
    private final List<Wish> availableWishes;
    private final List<Integer> selected = new ArrayList<>();

    public WishesScreen(String dragonType, int maxWishesToSelect) {
        super(Component.m_237115_("gui.dragonminez.wishes." + dragonType));
        this.dragonType = dragonType;
        this.maxWishesToSelect = Math.max(1, maxWishesToSelect);
        this.availableWishes = new ArrayList<>(WishManager.getClientWishes(dragonType));
    }

    /** One button per wish ("[x] " marks a selected one), then "Confirm (n/max)". */
    @Override
    protected void m_7856_() {
        int width = 260, x = (f_96543_ - width) / 2, y = 30;
        for (int i = 0; i < availableWishes.size(); i++) {
            int index = i;
            Wish wish = availableWishes.get(i);
            Component label = Component.m_237113_((selected.contains(index) ? "[x] " : "[ ] ") + Component.m_237115_(wish.getName()).getString());
            m_142416_(Button.m_253074_(label, button -> toggle(index)).m_252987_(x, y, width, 20)
                    .m_257505_(Tooltip.m_257550_(Component.m_237115_(wish.getDescription()))).m_253136_());
            y += 22;
        }
        m_142416_(Button.m_253074_(Component.m_237113_("Confirm (" + selected.size() + "/" + maxWishesToSelect + ")"),
                button -> confirmWishes()).m_252987_(x, y + 6, width, 20).m_253136_());
    }

    private void toggle(int index) {
        if (selected.contains(index)) selected.remove(Integer.valueOf(index));
        else if (selected.size() < maxWishesToSelect) selected.add(index);
        m_232761_();
    }

    /** Nothing is sent without a selection. */
    private void confirmWishes() {
        if (selected.isEmpty()) return;
        NetworkHandler.sendToServer(new GrantWishC2S(dragonType, List.copyOf(selected)));
        m_7379_();
    }
}
