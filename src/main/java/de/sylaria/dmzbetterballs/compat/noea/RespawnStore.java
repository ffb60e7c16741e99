/*
 * Lets saved data check, then apply, a before-to-after respawn change.
 */
package de.sylaria.dmzbetterballs.compat.noea;

public interface RespawnStore { boolean betterballs$matches(long before, long after); void betterballs$apply(long before, long after); }
