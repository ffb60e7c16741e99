// Stand-in for dmzultra's ledger run ids: a run name bound to an epoch.
package com.dmzultra.ledger;

public final class RunId {
    private RunId() {}

    public static String of(String name, int epoch) { return name + "#" + epoch; }
}
