// Forge stand-in's launcher part: names the stand-in's IMixinService to Mixin.
package standin.host;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

public final class MixinServiceBootstrap implements IMixinServiceBootstrap {
    @Override
    public String getName() {
        return "Forge stand-in";
    }

    @Override
    public String getServiceClassName() {
        return MixinService.class.getName();
    }

    @Override
    public void bootstrap() {}
}
