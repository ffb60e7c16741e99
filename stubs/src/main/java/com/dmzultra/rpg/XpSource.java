// Stand-in for dmzultra's RPG XP sources and their rates.
package com.dmzultra.rpg;

public enum XpSource {
    FOREIGN(1.0D),
    TP(0.01D);

    private final double rate;

    XpSource(double rate) { this.rate = rate; }

    public double rate() { return rate; }
}
