/*
 * Works out once which DragonMineZ generation is installed and caches the answer. It reads the
 * GrantWishC2S class file as bytes with ASM rather than loading the class. It then checks for an
 * int field named dragonEntityId.
 */
package de.sylaria.dmzbetterballs.mixin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import net.minecraftforge.fml.loading.FMLLoader;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.slf4j.LoggerFactory;

public final class DmzGeneration {
    /**
     * Null means not yet inspected; after a successful check every call returns the cached value.
     */
    private static Boolean modern;

    // Newer DragonMineZ packets carry the dragon's entity id instead of the dragon type
    public static boolean modern() {
        if (modern != null) return modern;
        var dmz = FMLLoader.getLoadingModList().getModFileById("dragonminez");
        if (dmz == null) throw new IllegalStateException("DragonMineZ is required");
        try (InputStream in = Files.newInputStream(dmz.getFile().findResource("com/dragonminez/common/network/C2S/GrantWishC2S.class"))) {
            var node = new ClassNode();
            // SKIP_CODE leaves method bodies unparsed, since only the field declarations are
            // needed.
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
            // The descriptor "I" matches only a field of primitive int type.
            modern = node.fields.stream().anyMatch(field -> field.name.equals("dragonEntityId") && field.desc.equals("I"));
            LoggerFactory.getLogger("dmzbetterdragonballs").info("DragonMineZ bytecode selected {} hooks", modern ? "2.2" : "2.1.3 legacy");
            return modern;
        } catch (IOException e) {
            // On failure modern stays null, so a later call inspects the file again.
            throw new IllegalStateException("Cannot inspect DragonMineZ packet generation", e);
        }
    }
}
