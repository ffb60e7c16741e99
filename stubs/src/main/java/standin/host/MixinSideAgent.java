// Forge stand-in's launcher part: Mixin platform agent reporting side CLIENT (one JVM runs both sides, so configs' client lists apply).
package standin.host;

import java.util.Collection;
import java.util.List;

import org.spongepowered.asm.launch.platform.IMixinPlatformServiceAgent;
import org.spongepowered.asm.launch.platform.MixinPlatformManager;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.util.IConsumer;

public final class MixinSideAgent implements IMixinPlatformServiceAgent {
    public MixinSideAgent() {}

    @Override
    public AcceptResult accept(MixinPlatformManager manager, IContainerHandle handle) {
        return AcceptResult.REJECTED;
    }

    @Override
    public String getPhaseProvider() {
        return null;
    }

    @Override
    public void prepare() {}

    @Override
    public void initPrimaryContainer() {}

    @Override
    public void inject() {}

    @Override
    public void init() {}

    @Override
    public String getSideName() {
        return MixinEnvironment.Side.CLIENT.name();
    }

    @Override
    public Collection<IContainerHandle> getMixinContainers() {
        return List.of();
    }

    @Override
    public void wire(MixinEnvironment.Phase phase, IConsumer<MixinEnvironment.Phase> phaseConsumer) {}

    @Override
    public void unwire() {}
}
